/*
 * Shows a list of fonts in which the first six positions are asset fonts, previewed as sample text
 * in that typeface, and every later position is a remote font shown by a preview image that Glide
 * loads. Tapping an asset row moves the selection and reports the asset path through
 * IFontListAction.onFontSelected. Tapping a remote row moves the selection too, then either
 * reports an already saved font file at once, or downloads the file, writes it into the font
 * directory and reports it through onFontDownloaded. Both remote cases report through
 * messageHandler on the main looper. selectedPosition is shared by binding, click handling and
 * setCurrentTextSticker, and marks the one highlighted row. appendFonts grows the remote list page
 * by page.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.camera.s9.camera.R;
import com.progress.loading.rotate.RotateLoading;
import com.umeng.analytics.MobclickAgent;
import com.video.editor.util.HttpUtil;
import com.video.editor.util.ProgressResponseBody;
import com.video.editor.util.TypefaceResourceUtils;
import com.video.editor.view.TextSticker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private IFontListAction fontActionListener;
    private boolean loading = false;
    private boolean hasMoreFonts = true;
    /**
     * Bound to the main looper so the download callback can stop a row's loading spinner on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only indices 0 to 5 are shown as rows or looked up, through position in binding and clicks
     * and through the first loop of setCurrentTextSticker.
     */
    public String[] builtInFontPaths = {
            "fonts/Roboto-Regular.ttf",
            "fonts/PlayfairDisplay-Regular.otf",
            "fonts/PlayfairDisplaySC-Regular.otf",
            "fonts/Roboto-Medium.ttf",
            "fonts/Bangers-Regular.ttf",
            "fonts/Merak-Free.otf",
            "fonts/SHOWG.TTF",
            "fonts/Azedo-Light.otf",
            "fonts/DancingScript-Regular.ttf",
            "font/oami-regular.otf",
            "fonts/LithosPro-Regular.otf",
            "fonts/legendary ultra light.ttf",
            "fonts/Futrista.otf",
            "fonts/PlayfairDisplaySC-Regular.otf",
            "fonts/Archistico Simple.ttf",
            "fonts/Azedo-Light.otf",
            "fonts/Thin_Line_Font.otf",

    };

    public int[] fontPreviewIcons = {R.drawable.typeface_brookes8, R.drawable.typeface_firstcrush, R.drawable.typeface_agentletouch, R.drawable.typeface_agnezlovely,
            R.drawable.typeface_beneathyourbeautiful, R.drawable.typeface_bpilialena, R.drawable.typeface_cool};

    private AssetManager assetManager;
    private List<String> previewUrls; //预览图
    /**
     * Indexed like previewUrls: the remote row at position p uses entry p - 6, and the text after
     * the last slash becomes the saved file's name.
     */
    private List<String> fontUrls;
    private List<String> fontNames;
    /**
     * Chooses which analytics event a tap logs: 0 and 1 each have their own event name, and any
     * other value logs nothing.
     */
    private int mode;

    /**
     * Runs on the main thread. what 0 shows the failure toast. what 1 calls onFontDownloaded with
     * arg1, the tapped adapter position, and obj, the font file name only; it is skipped when no
     * listener is set.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //网络失败
                    Toast.makeText(context, "Network failure, please try again", Toast.LENGTH_SHORT).show();
                    break;
                case 1: //下载完成
                    if (fontActionListener != null) {
                        Log.d("FontListAdapter", "handleMessage: message.arg1 = " + msg.arg1);
                        fontActionListener.onFontDownloaded(msg.arg1, (String) msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public boolean isLoading() {
        return loading;
    }

    /**
     * The lists are kept by reference, so appendFonts adds into the caller's previewUrls list;
     * previewUrls must be non-null, since its size is read right away.
     */
    public FontListAdapter(Context context, IFontListAction fontActionListener, List<String> previewUrls, List<String> fontUrls, List<String> fontNames, int mode) {
        this.context = context;
        this.fontActionListener = fontActionListener;
        this.mode = mode;
        this.previewUrls = previewUrls;
        this.fontUrls = fontUrls;
        this.fontNames = fontNames;
        this.assetManager = this.context.getAssets();

        Log.d("FontListAdapter", "FontListAdapter: " + this.previewUrls.size());
    }

    @Override
    public int getItemCount() {
        // With 10 preview URLs there are 16 rows, and positions 6 to 15 map to previewUrls entries
        // 0 to 9.
        Log.d("FontListAdapter", "getItemCount: " + previewUrls.size());
        // the first 6 items are bundled asset fonts, the rest are remote fonts
        return previewUrls.size() + 6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout, which holds both the text preview and the image; the
        // bind step shows one of them and hides the other by position.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_font_panel, parent, false);
        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position < 6) {
            // The typeface is created again from the asset on every bind of the row, using the
            // path at the same index as the position.
            Typeface tf = Typeface.createFromAsset(assetManager, builtInFontPaths[position]);
            ((FontViewHolder) holder).previewText.setText("ABCDEFGHIJ");
            ((FontViewHolder) holder).previewText.setTypeface(tf);
            ((FontViewHolder) holder).serverImage.setVisibility(View.GONE);
            ((FontViewHolder) holder).previewText.setVisibility(View.VISIBLE);
        } else {
            // The remote row at position p shows previewUrls[p - 6], so position 8 loads the third
            // URL.
            final String url = previewUrls.get(position - 6);
            Glide.with(context)
                    .load(url)
                    .centerCrop()
                    .crossFade()
                    .override(200, 200)
                    .thumbnail(0.1f)
                    .into(((FontViewHolder) holder).serverImage);
            ((FontViewHolder) holder).serverImage.setVisibility(View.VISIBLE);
            ((FontViewHolder) holder).previewText.setVisibility(View.GONE);
        }
        // The click listener is set on each bind because the captured position changes when a
        // holder is recycled for another row.
        bindFontClick((FontViewHolder) holder, position);

        // Visibility is set again together with the background so the highlight lands on the view
        // being shown; the resource 0 branch clears a highlight left on a recycled holder.
        if (selectedPosition == position) {
            if (position < 6) {
                ((FontViewHolder) holder).previewText.setBackgroundResource(com.base.common.R.drawable.shape_fliter_item_bg);
                ((FontViewHolder) holder).serverImage.setVisibility(View.GONE);
                ((FontViewHolder) holder).previewText.setVisibility(View.VISIBLE);
            } else {
                ((FontViewHolder) holder).serverImage.setBackgroundResource(com.base.common.R.drawable.shape_fliter_item_bg);
                ((FontViewHolder) holder).serverImage.setVisibility(View.VISIBLE);
                ((FontViewHolder) holder).previewText.setVisibility(View.GONE);
            }
        } else {
            if (position < 6) {
                ((FontViewHolder) holder).previewText.setBackgroundResource(0);
                ((FontViewHolder) holder).serverImage.setVisibility(View.GONE);
                ((FontViewHolder) holder).previewText.setVisibility(View.VISIBLE);
            } else {
                ((FontViewHolder) holder).serverImage.setBackgroundResource(0);
                ((FontViewHolder) holder).serverImage.setVisibility(View.VISIBLE);
                ((FontViewHolder) holder).previewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * loadingView is this row's spinner, started when a remote font download begins.
     */
    public class FontViewHolder extends RecyclerView.ViewHolder {
        public TextView previewText;
        public ImageView serverImage;
        public RotateLoading loadingView;

        public FontViewHolder(View itemView) {
            super(itemView);
            previewText = itemView.findViewById(com.video.editor.R.id.font_panel_view);
            loadingView = itemView.findViewById(com.video.editor.R.id.loading);
            serverImage = itemView.findViewById(com.video.editor.R.id.font_server_view);
        }
    }

    /**
     * position and holder are captured as finals, so each listener acts on the row it was bound
     * for.
     */
    private void bindFontClick(final FontViewHolder holder, final int position) {
        if (position < 6) {
            holder.previewText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("FontListAdapter", "onClick: 12345");

                    //友盟统计
                    if (mode == 0) {
                        // The event value is the one-based row number, so position 0 logs "1".
                        MobclickAgent.onEvent(context, "edit_click_text_font_para", "" + (position + 1));
                    } else if (mode == 1) {
                        MobclickAgent.onEvent(context, "edit_add_text_font_para", "" + (position + 1));
                    }

                    // The old position is kept so both the previous and the new selection redraw;
                    // it is -1 when no row was selected.
                    int oldPosition = selectedPosition;
                    // Called without a null check, so fontActionListener must be set before an
                    // asset row is tapped.
                    fontActionListener.onFontSelected(builtInFontPaths[position]);
                    selectedPosition = position;
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.serverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //友盟统计
                    if (mode == 0) {
                        MobclickAgent.onEvent(context, "edit_click_text_font_para", "" + (position + 1));
                    } else if (mode == 1) {
                        MobclickAgent.onEvent(context, "edit_add_text_font_para", "" + (position + 1));
                    }

                    int oldPosition = selectedPosition;
                    selectedPosition = position;
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(position);

                    Log.d("FontListAdapter", "mSelectPosition = " + position);
                    // The local path is the font directory joined with the URL's last path
                    // segment; a URL ending in /fonts/Abc.ttf maps to Abc.ttf inside that
                    // directory.
                    String fontFilePath = TypefaceResourceUtils.getFontDirectory(context) + File.separator + fontUrls.get(position - 6).substring(fontUrls.get(position - 6).lastIndexOf("/") + 1);
                    // An existing file is reported through the same what = 1 message that a
                    // finished download sends, so the listener sees one path for both cases.
                    if (fileExists(fontFilePath)) {
                        Message message = messageHandler.obtainMessage();
                        message.what = 1;
                        message.obj = fontUrls.get(position - 6).substring(fontUrls.get(position - 6).lastIndexOf("/") + 1);
                        message.arg1 = position;    //下载完字体记录的Position
                        messageHandler.sendMessage(message);
                    } else {
                        notifyDataSetChanged();  //refresh selected state
                        // The spinner is stopped only in onResponse, after the file has been
                        // written successfully.
                        holder.loadingView.start();
                        Log.d("FontListAdapter", "onClick: holder.getPosition() = " + holder.getPosition());
                        // Results return through messageHandler and mainHandler, both bound to the
                        // main looper, so the toast, the listener call and the spinner stop all
                        // run on the main thread.
                        HttpUtil.download(fontUrls.get(position - 6), new ProgressResponseBody.ProgressListener() {
                            @Override
                            public void onProgress(long bytesRead, long contentLength, boolean done) {
                                // Example: 512 bytes read of 2048 gives 25. An empty body (such
                                // as a 404's) has a length of 0 and gives 0.
                                final long progress = contentLength > 0 ? 100 * bytesRead / contentLength : 0;

                            }
                        }, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A failure only posts the toast; the selection stays on the
                                // tapped row.
                                Message message = messageHandler.obtainMessage();
                                message.what = 0;
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response != null) {
                                    // The whole body is read into memory first, so the file is
                                    // written in a single call.
                                    byte[] responseBytes = response.body().bytes();
                                    Log.d("FontListAdapter", "onResponse: fontFilePath = " + TypefaceResourceUtils.getFontDirectory(context)
                                            + File.separator + fontUrls.get(position - 6).substring(fontUrls.get(position - 6).lastIndexOf("/") + 1));
                                    // The file is written before the what = 1 message is sent, so
                                    // the listener is notified only after the write has succeeded.
                                    // An error status (such as 404) or a failed write keeps no file
                                    // and is reported as a failure, so a later tap downloads again.
                                    if (!response.isSuccessful() || !writeBytesToFile(responseBytes, TypefaceResourceUtils.getFontDirectory(context), fontUrls.get(position - 6).substring(fontUrls.get(position - 6).lastIndexOf("/") + 1))) {
                                        // Deleting the file makes fileExists return false on the
                                        // next tap, and onFailure is reused only to post the what
                                        // = 0 toast.
                                        new File(fontFilePath).delete();
                                        onFailure(call, null);
                                        return;
                                    }
                                    Message message = messageHandler.obtainMessage();
                                    message.what = 1;
                                    message.obj = fontUrls.get(position - 6).substring(fontUrls.get(position - 6).lastIndexOf("/") + 1);
                                    message.arg1 = position;    //下载完字体记录的Position
                                    messageHandler.sendMessage(message);

                                    // Posted after the what = 1 message, so the listener call runs
                                    // before the spinner stops.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("FontListAdapter", "run: stop");
                                            holder.loadingView.stop();
                                        }
                                    });


                                }
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Returns false when nothing exists at the path, or when building the File throws, as it does
     * for a null path.
     */
    public boolean fileExists(String path) {
        boolean exist = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                exist = true;
            }
        } catch (Exception e) {
            return false;
        }
        return exist;
    }

    /**
     * -1 means no row is highlighted; any other value is an adapter position, 0 to 5 for asset
     * rows and 6 or more for remote ones.
     */
    private int selectedPosition = -1;

    public void appendFonts(List<String> fonts, boolean hasMore) {
        // A page is added only while the remote total stays below 27. With 20 URLs, a page of 6 is
        // added (26), but a page of 7 is dropped whole, and hasMoreFonts then stays unchanged.
        if (fonts != null && previewUrls.size() + fonts.size() < 27) {
            previewUrls.addAll(fonts);
            hasMoreFonts = hasMore;
            notifyDataSetChanged();
        }
    }

    public void clearFonts() {
        // Replaces the list rather than clearing it, so the caller's list keeps its entries. No
        // notify is sent, so rows change only on the next refresh.
        previewUrls = new ArrayList<>();
    }

    public int getRemoteCount() {
        return previewUrls.size();
    }

    /**
     * onFontSelected receives an asset path. onFontDownloaded receives the adapter position and
     * the file name only, which lies in TypefaceResourceUtils.getFontDirectory.
     */
    public interface IFontListAction {
        void onFontSelected(String fontPath);

        void onFontDownloaded(int position, String fontName);
    }

    /**
     * Creates the directory if needed and overwrites any existing file of that name. Errors are
     * printed, not thrown; false tells the caller that the write failed.
     */
    public static boolean writeBytesToFile(byte[] bytes, String directory, String fileName) {
        OutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            File destDir = new File(directory);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            File file = new File(directory + File.separator + fileName);
            Log.d("FontListAdapter", "byte2File: file = " + file.getAbsolutePath());
            os = new FileOutputStream(file);
            bos = new BufferedOutputStream(os);
            bos.write(bytes);
            bos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing bos also closes os, and closing a FileOutputStream twice does nothing; the
            // os branch matters when bos was never created.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private TextSticker currentTextSticker;

    /**
     * Selects the row whose font matches the sticker's font file name. The asset paths of the six
     * asset rows are checked first, then TypefaceResourceUtils.netFontNames, mapped to
     * index + 6. If nothing matches, the previous selection stays.
     */
    public void setCurrentTextSticker(TextSticker textSticker) {
        // textSticker and its font path must be non-null, since both are dereferenced here.
        Log.d("FontListAdapter", "setCurrentTextSticker: textSticker.getFontPath() = " + textSticker.getFontPath());
        currentTextSticker = textSticker;

        // Only the part after the last slash is compared: fonts/Bangers-Regular.ttf gives
        // Bangers-Regular.ttf, which selects row 4. An empty name, from a path ending in a slash,
        // is contained in every path and selects row 5.
        String currentTextStickerFontName = textSticker.getFontPath().substring(textSticker.getFontPath().lastIndexOf("/") + 1);
        Log.d("FontListAdapter", "setCurrentTextSticker: currentTextStickerFontName = " + currentTextStickerFontName);

        boolean found = false;
        // The loop does not stop at a match, so when several paths contain the name the highest
        // index wins; the remote loop below works the same way.
        for (int i = 0; i < 6; i++) {
            // This is a substring match over the asset rows only; later entries of
            // builtInFontPaths (one repeats row 2's font) are no rows.
            if (builtInFontPaths[i].contains(currentTextStickerFontName)) {
                selectedPosition = i;
                found = true;
            }
        }
        if (!found) {
            for (int i = 0; i < TypefaceResourceUtils.netFontNames.length; i++) {
                if (TypefaceResourceUtils.netFontNames[i].contains(currentTextStickerFontName)) {
                    selectedPosition = i + 6;
                }
            }
        }

        // Rebinds every row so the old highlight is cleared and the new one drawn.
        notifyDataSetChanged();
    }
}
