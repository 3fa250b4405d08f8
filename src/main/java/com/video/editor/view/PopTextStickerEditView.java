/*
 * Shows a bottom popup for editing a TextSticker's text, font, colour, bold and italic style. Each
 * text edit is passed to an OnTextSendListener, and each style choice is applied straight to the
 * sticker and redrawn. The constructor inflates the popup, binds the views, sets up the paged font
 * grid and starts keyboard-height tracking. It then loads the font config, either from a cached
 * fontJson.json or over HTTP with one backup URL. The three font lists are filled side by side,
 * then message 1 rebuilds the grid in pages of pageSize. showTextEditor must hand over a sticker
 * before style buttons or font and colour callbacks have any effect.
 */
package com.video.editor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.FileIOUtils;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.FontListAdapter;
import com.video.editor.adapter.TextColorAdapter;
import com.video.editor.bean.NetFont;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.HttpUtil;
import com.video.editor.util.KeyboardHeightObserver;
import com.video.editor.util.KeyboardHeightProvider;
import com.video.editor.util.NetFontThumbnailLoader;
import com.video.editor.util.TypefaceResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 弹出 文字贴图编辑界面
 */
public class PopTextStickerEditView implements View.OnClickListener, FontListAdapter.IFontListAction,
        TextColorAdapter.TextColorAction, KeyboardHeightObserver {

    private String logTag = PopTextStickerEditView.class.getSimpleName();
    /**
     * Number of font previews per page; getFontPage and the scroll listener step through
     * fontPreviews in blocks of this size.
     */
    private final int pageSize = 10;
    /**
     * Filled together by loadFonts so that index i of fontUrls, fontNames and fontPreviews
     * describes the same font; previews are paged, while URLs and names go to the adapter whole.
     */
    private List<String> fontUrls = new ArrayList<>();
    private List<String> fontNames = new ArrayList<>();
    private List<String> fontPreviews = new ArrayList<>();
    /**
     * Config URLs tried in order by loadFonts: a failed request to the first is retried once with
     * the second, and a failure on the second ends the chain.
     */
    private String primaryConfigUrl = "http://203.0.113.10/posterMake/fonts_cfg/fonts_cfg.txt";
    private String backupConfigUrl = "http://203.0.113.11/posterMake/fonts_cfg/fonts_cfg.txt";
    GridLayoutManager layoutManager;
    /**
     * Last visible grid position, updated in onScrolled and read when scrolling goes idle to
     * decide whether the end of the list was reached.
     */
    private int lastVisiblePosition = 0;
    ImageView confirmButton;
    // 编辑内容显示
     EditText      editText;

    private Context context;

    // 点击编辑的贴图
    private TextSticker   currentSticker;
    private PopupWindow popupWindow;

    //内容编辑布局
    private View contentView;
    private ImageView colorButton;
    private ImageView fontButton;
    private RelativeLayout colorListLayout;
    private LinearLayout fontListLayout;

    // 功能按钮
    private ImageView italicButton;
    private ImageView boldButton;
    private ImageView keyboardButton;
    private TextColorFunctionLayout colorLayout;
    private String currentText;
    private RecyclerView fontRecyclerView;

    /**
     * Handler on the main looper, used to run list changes and paging on the UI thread whatever
     * thread posts to it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private int selectedIndex = -1;
    private FontListAdapter fontListAdapter;
    /**
     * Largest keyboard height reported so far; it never decreases, so the popup keeps its full
     * height when the keyboard hides.
     */
    private int maxKeyboardHeight = 0;
    private KeyboardHeightProvider keyboardProvider;
    private boolean isKeyboardShowing;

    /**
     * Bound to the looper of the thread that builds this view; what == 1 means the font lists have
     * been refilled.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
            {
                // 字体配置加载完成后刷新字体列表
                refreshFontList();
                // refreshFontList only posts reloadFontPage, so this rebinding runs first and the
                // clear and reload of page 0 follow afterwards.
                setupFontRecycler();
            }

        }
    };

    // 设置 字体 contentview
    public void initFontPanel() {
        setupFontRecycler();
    }

    /**
     * Binds a two-column grid to the font list; the adapter is built once and reused, so later
     * calls only rebind it and replace the scroll listener.
     */
    private void setupFontRecycler() {
        fontRecyclerView.setHasFixedSize(false);
        layoutManager = new GridLayoutManager(context, 2);
        fontRecyclerView.setLayoutManager(layoutManager);
        if (fontListAdapter == null) {
            // Built before loadFonts runs in the constructor, so this first page is normally empty
            // and is filled later through reloadFontPage.
            fontListAdapter = new FontListAdapter(context, this, getFontPage(0, pageSize), fontUrls, fontNames, 0);
        }
        fontRecyclerView.setAdapter(fontListAdapter);
        // Clearing first keeps repeated calls from stacking listeners that would each load the
        // next page.
        fontRecyclerView.clearOnScrollListeners();
        fontRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滚动停止在最后一个条目时加载下一页字体
                if (newState == RecyclerView.SCROLL_STATE_IDLE)//RecyclerView停止滑动
                {
                    // Idle, not loading and the last item in view: the next page starts at the
                    // adapter's remote count, e.g. a remote count of 10 requests previews 10 to
                    // 19.
                    if ((!fontListAdapter.isLoading())
                            && (lastVisiblePosition + 1 == fontListAdapter.getItemCount())) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                loadFontPage(fontListAdapter.getRemoteCount(), pageSize + fontListAdapter.getRemoteCount());
                            }
                        });
                    }
                    // While the adapter reports a load in progress, the trigger is one position
                    // earlier, when the last visible position plus 2 equals the item count.
                    if ((fontListAdapter.isLoading()) && (lastVisiblePosition + 2 == fontListAdapter.getItemCount())) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                loadFontPage(fontListAdapter.getRemoteCount(), pageSize + fontListAdapter.getRemoteCount());
                            }
                        });
                    }
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Order matters: initViews reads the contentView made by initPopupWindow, and initFontPanel
     * needs the fontRecyclerView found by initViews.
     */
    public PopTextStickerEditView(Context context) {
        this.context = context;
        initPopupWindow();

        initViews();
        initFontPanel();

        // The context is cast to VideoEditActivity, so this view can only be built from that
        // activity.
        keyboardProvider = new KeyboardHeightProvider((VideoEditActivity) context);
        keyboardProvider.start();
        keyboardProvider.setKeyboardHeightObserver(this);
        // Fonts load last, after the adapter exists, because the results reach the grid through
        // fontListAdapter.
        loadFonts(primaryConfigUrl);
    }

    public void initViews() {

        editText = contentView.findViewById(R.id.ed_content);
        confirmButton = contentView.findViewById(com.video.editor.coom.R.id.iv_confirm);
        colorButton = contentView.findViewById(R.id.text_color);
        colorButton.setOnClickListener(new SelectColorBtnClick());

        // 颜色布局
        colorListLayout = contentView.findViewById(R.id.colorlist_layout);

        // 字体布局
        fontListLayout = this.contentView.findViewById(R.id.fontlist_layout);

        fontButton = contentView.findViewById(R.id.text_font);
        fontButton.setOnClickListener(new SelectFontBtnClick());

        fontRecyclerView = this.contentView.findViewById(R.id.paint_font_list);

        boldButton = contentView.findViewById(R.id.text_bold);
        italicButton = contentView.findViewById(R.id.text_italic);
        keyboardButton = contentView.findViewById(R.id.text_keyboard);

        editText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);

        // Every change is forwarded, including the setText calls made in showTextEditor.
        editText.addTextChangedListener(textWatcher);

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Sends the full current text, not the changed range; with no listener set, edits stay
            // only in the EditText.
            if (textSendListener != null) {
                String text = editable.toString();
                Log.d(logTag, "onTextChanged: tempstr2 = " + text);
                textSendListener.onTextSend(text);

            }
        }
    };

    /**
     * Inflates the layout and builds a new focusable popup; on a repeat call the previous popup is
     * dismissed first.
     */
    public void initPopupWindow() {
        if (contentView != null) {
            popupWindow.dismiss();
        }
        contentView = LayoutInflater.from(context).inflate(com.video.editor.coom.R.layout.pop_textsticker_edit_view, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);//宽width,高height
        // The popup is not resized for the keyboard; onKeyboardHeightChanged sets the content
        // height instead.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);//获取焦点
        popupWindow.setBackgroundDrawable(new BitmapDrawable());//设置背景
        // On dismiss the window alpha goes back to 1 and the colour and font panels are hidden.
        popupWindow.setOnDismissListener(new PopupDismissListener());

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches on the content to the child views and default
                // handling.
                return false;
            }
        });
        // Same view id as colorListLayout, held here as a TextColorFunctionLayout so the current
        // sticker can be passed to it.
        colorLayout = contentView.findViewById(R.id.colorlist_layout);
    }

    private void refreshFontList()
    {
        mainHandler.post(new Runnable() {
            public void run() {
                reloadFontPage();
            }
        });
    }

    /**
     * Empties the adapter, then loads the first page, previews 0 to pageSize - 1.
     */
    public void reloadFontPage()
    {
        fontListAdapter.clearFonts();
        loadFontPage(0, pageSize);
    }

    /**
     * Appends previews [start, end) to the adapter; an empty page is passed on as
     * appendFonts(null, false).
     */
    private void loadFontPage(int start, int end) {
        final List<String> fonts = getFontPage(start, end);
        if (fonts == null) {
            Toast.makeText(context, "Request failure", Toast.LENGTH_SHORT).show();
        }
        if (fonts.size() > 0)
        {
            fontListAdapter.appendFonts(fonts, true);
        }
        else
        {
            fontListAdapter.appendFonts(null, false);
        }
    }

    /**
     * 根据开始位置和结束位置返回对应的列表数据
     * @param start
     * @param end
     * @return
     */
    private List<String> getFontPage(int start, int end) {
        List<String> pageList = new ArrayList<>();

        // Indices past the end of fontPreviews are skipped, so with 25 previews getFontPage(20,
        // 30) returns 5 items and getFontPage(30, 40) returns none.
        for (int i = start; i < end; i++) {
            if (i < fontPreviews.size()) {
                pageList.add(fontPreviews.get(i));
            }
        }
        return pageList;
    }

    /**
     * Uses the cached fontJson.json when it exists; otherwise downloads cfgUrl, saves the body to
     * that file and fills the lists on the main thread. Both paths end by sending message 1.
     */
    private void loadFonts(String cfgUrl) {
        File file = new File(TypefaceResourceUtils.getFontDirectory(context) +
                File.separator+ "fontJson.json");
        // Cached path: entries are appended without clearing the lists and on the calling thread;
        // once the file exists, this method does not contact the network.
        if (file.exists()) {
            Log.d(logTag, "loadNetFontThumbnail: " + cfgUrl);
            String responseText = FileIOUtils.readFile2String(file);
            Log.d(logTag, "loadNetFontThumbnail: fontConfigText = "+ responseText);
            List<NetFont> fontCfgList = NetFontThumbnailLoader.parseNetFonts(responseText);
            // A null or empty parse leaves the lists unchanged, but message 1 is still sent.
            if (fontCfgList != null && fontCfgList.size() != 0) {
                for (int t = 0; t < fontCfgList.size(); t++) {

                    try {
                        fontPreviews.add(fontCfgList.get(t).previewUrl);
                        fontUrls.add(fontCfgList.get(t).url);
                        fontNames.add(fontCfgList.get(t).name);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //往主线程发送消息，刷新字体列表显示
            Message msg = messageHandler.obtainMessage();
            msg.what = 1;
            messageHandler.sendMessage(msg);

        } else {
            HttpUtil.sendRequest(cfgUrl, null,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d(logTag, "onResponse: onFailure = " );
                            // Retries once with the backup URL; when the backup itself fails, the
                            // chain stops and the lists stay as they were.
                            if (!cfgUrl.equals(backupConfigUrl)) {
                                loadFonts(backupConfigUrl);
                            }
                        }
                        @Override
                        public void onResponse(Call call,  Response response) throws IOException {
                            // A non-success status is treated like a network failure, so it also
                            // falls back to the backup URL.
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }
                            // The body can be read only once, so the string is kept for both the
                            // cache file and parsing.
                            String responseText = response.body().string();
                            try {
                                // A write failure is only logged; fonts still load from this
                                // response, but no cache file is left for the next construction.
                                writeStringToFile(responseText, TypefaceResourceUtils.getFontDirectory(context), "fontJson.json");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(logTag, "onResponse: responseText = " + responseText);
                            // the lists are read on the main thread, so they are refilled there
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    // Cleared before refilling so that a downloaded config
                                    // replaces, rather than extends, any earlier entries.
                                    fontPreviews.clear();
                                    fontUrls.clear();
                                    fontNames.clear();
                                    if (!TextUtils.isEmpty(responseText)) {
                                        List<NetFont> fontCfgList = NetFontThumbnailLoader.parseNetFonts(responseText);
                                        if (fontCfgList != null && fontCfgList.size() != 0) {
                                            for (int t = 0; t < fontCfgList.size(); t++) {

                                                try {
                                                    fontPreviews.add(fontCfgList.get(t).previewUrl);
                                                    fontUrls.add(fontCfgList.get(t).url);
                                                    fontNames.add(fontCfgList.get(t).name);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    //往主线程发送消息，刷新字体列表显示
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 1;
                                    messageHandler.sendMessage(msg);
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onFontSelected(String fontName)
    {
        applyFontAsset(fontName);
    }

    @Override
    public void onFontDownloaded(int position, String fontFile)
    {
        applyFontFile(fontFile);
    }

    /**
     * Resolves the downloaded file to a font path through TypefaceResourceUtils and applies it;
     * nothing happens before a sticker is set.
     */
    private void applyFontFile(String fontCachePath)
    {

        if (currentSticker != null) {
            currentSticker.setFontPathFromFile(TypefaceResourceUtils.getFontFilePath(context.getApplicationContext(), 0, fontCachePath));
            currentSticker.invalidate();
        }
    }

    /**
     * Applies a font bundled as an asset by name; expects showTextEditor to have set
     * currentSticker first.
     */
    private void applyFontAsset(String fontName)
    {
        currentSticker.setFontPathFromAsset(fontName);
        currentSticker.invalidate();

    }

    @Override
    public void onColorSelected(int position, String colorCode)
    {
        applyFontColor(colorCode);
    }

    /**
     * The colour string is passed to the sticker as given, and the sticker is redrawn.
     */
    private void applyFontColor(String colorCode)
    {
        if (currentSticker != null) {
            currentSticker.setStringFontColor(colorCode);
            currentSticker.invalidate();
        }
    }

    /**
     * Creates the folder and file as needed, then overwrites the whole file with the string's
     * bytes in the platform default charset.
     */
    public static void writeStringToFile(String string,String savedFilePath,String savedFileName) throws Exception {
        File filePath = new File(savedFilePath);
        if (!filePath.exists()){
            filePath.mkdirs();
        }
        File savedFile = new File(savedFilePath +"/"+savedFileName);
        if (!savedFile.exists()){
            savedFile.createNewFile();
        }
        byte[] bytes = string.getBytes();
        FileOutputStream fos = new FileOutputStream(savedFile);
        fos.write(bytes);
        fos.flush();
        fos.close();
    }

    /**
     * 设置屏幕透明度
     *
     * @param alpha
     */
    public void setWindowAlpha(float alpha) {
        // context must be an Activity; the alpha is applied to its window attributes.
        WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
        layoutParams.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Confirm dismisses the popup only when the text is at most 60 characters; longer text
        // shows a toast and returns with the popup still open.
        if (id != R.id.ed_content && id == com.video.editor.coom.R.id.iv_confirm) {
            if (editText.getText().toString().length() > 60) {

                Toast.makeText(context, "输入字符不能超过40个", Toast.LENGTH_SHORT).show();
                return;
            }
            dismissPopup();
        }
        // Style buttons act only once showTextEditor has set a sticker; each click toggles that
        // style and highlights the pressed button.
        if (currentSticker !=null) {
            if (view == boldButton) {
                if (!currentSticker.isBold()) {
                    currentSticker.setBold(true);
                    currentSticker.invalidate();
                }else{
                    currentSticker.setBold(false);

                    currentSticker.invalidate();
                }

                updateToolbarSelection(boldButton);
            } else if (view == italicButton) {
                Log.d(logTag, "onClick: mTextItalic");
                // Italic is a horizontal skew toggled between 0 and -0.2; any nonzero skew counts
                // as italic and is reset to 0.
                if (currentSticker.getSkewX() ==  -0.0)
                {
                    currentSticker.setSkewX( -0.2f );
                    currentSticker.invalidate();
                }else{
                    currentSticker.setSkewX( -0.0f );
                    currentSticker.invalidate();
                }
                updateToolbarSelection(italicButton);

            } else if (view == keyboardButton) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard only while the height observer reports it hidden; this button
                // never hides it.
                if (!isKeyboardShowing) {
                    inputMethodManager.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                updateToolbarSelection(keyboardButton);
            }
        }
    }

    /**
     * Resets all five toolbar icons to their plain drawable, then gives only the passed button its
     * selected drawable, so at most one is highlighted.
     */
    private void updateToolbarSelection(ImageView selectButton)
    {
        italicButton.setImageResource(com.video.editor.coom.R.drawable.ic_italic);
        boldButton.setImageResource(com.video.editor.coom.R.drawable.ic_bold);
        keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard);
        colorButton.setImageResource(com.video.editor.coom.R.drawable.ic_color);
        fontButton.setImageResource(com.video.editor.coom.R.drawable.ic_font);
        if (selectButton.equals(italicButton))
        {
            italicButton.setImageResource(com.video.editor.coom.R.drawable.ic_italic_selected);
        }
        else if (selectButton.equals(boldButton))
        {
            boldButton.setImageResource(com.video.editor.coom.R.drawable.ic_bold_selected);
        }
        else if (selectButton.equals(keyboardButton))
        {
            keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard_selected);
        }
        else if (selectButton.equals(colorButton))
        {
            colorButton.setImageResource(com.video.editor.coom.R.drawable.ic_color_selected);
        }
        else if (selectButton.equals(fontButton))
        {
            fontButton.setImageResource(com.camera.s9.camera.R.drawable.ic_text_selected);
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Called by KeyboardHeightProvider; a height of 0 or less means the keyboard is hidden.
        maxKeyboardHeight = maxKeyboardHeight > height ? maxKeyboardHeight : height;

        if (height > 0) {
            isKeyboardShowing = true;
        } else {
            isKeyboardShowing = false;
        }
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Built from the largest height seen, so a sequence of 0, 800, 0 keeps the content at 800
        // plus dipToPx(106) throughout, leaving room for the colour and font panels.
        layoutParams.height = maxKeyboardHeight + DisplayUtil.dipToPx(106);
        Log.d(logTag, "onKeyboardHeightChanged: height =  "+ height);
        contentView.setLayoutParams(layoutParams);
        // With the keyboard hidden, the keyboard button loses its highlight.
        if (height <= 0) {
            keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard);
        }
        Rect rect = new Rect();
        contentView.getLocalVisibleRect(rect);
    }

    /**
     * 隐藏 颜色 字体 编辑布局
     */
    private void hideLayouts() {
        colorListLayout.setVisibility(View.GONE);
        fontListLayout.setVisibility(View.GONE);
    }

    class PopupDismissListener implements PopupWindow.OnDismissListener {
        public void onDismiss() {
            setWindowAlpha(1.0f);
            hideLayouts();
        }
    }

    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Binds the sticker to the font adapter and colour layout on every call; text setup, showing
     * the popup and opening the keyboard happen only when the popup is not already showing.
     */
    public void showTextEditor(String currentText, TextSticker sticker) {
        currentSticker = sticker;
        fontListAdapter.setCurrentTextSticker(currentSticker);
        colorLayout.setCurrentTextSticker(currentSticker);

        if (popupWindow != null && !popupWindow.isShowing()) {

            // The fixed placeholder text is not copied into the field; the cursor is moved to the
            // end only for texts shorter than 40 characters.
            if (!currentText.equals("点击输入文字")) {
                this.currentText = currentText;
                editText.setText(currentText);

                if (currentText.length() < 40) {
                    editText.setSelection(currentText.length());
                }

            }

            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // Replaces the text just set with the sticker's own text, which the TextWatcher also
            // reports to the listener.
            editText.setText( currentSticker.getText());

            editText.setFocusable(true);
            // 获取焦点时选中全部文本内容
            editText.setSelectAllOnFocus(true);
            // 选中全部文本
            editText.selectAll();

            editText.requestFocus();

            editText.performClick();
            // The keyboard toggle waits 150 ms so that it runs after the popup is shown and the
            // field has focus.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 150);
        }
    }

    private void resetState(){

    }

    private boolean isFontMode = true;
    private boolean selectionLocked = false;

    // 点击选择字体
    private final class SelectFontBtnClick implements View.OnClickListener {
        /**
         * Hides the keyboard, sets the font-mode flags, then shows the font panel and hides the
         * colour panel.
         */
        public void onClick(View v) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            selectionLocked = false;
            isFontMode = true;
            resetState();

            fontListLayout.setVisibility(View.VISIBLE);
            colorListLayout.setVisibility(View.GONE);

            updateToolbarSelection(fontButton);
        }
    }

    // 点击选择颜色
    private final class SelectColorBtnClick implements View.OnClickListener {
        /**
         * Mirror of the font click: hides the keyboard, clears font mode and shows only the colour
         * panel.
         */
        public void onClick(View v) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            selectionLocked = false;
            isFontMode = false;
            resetState();

            colorListLayout.setVisibility(View.VISIBLE);
            fontListLayout.setVisibility(View.GONE);
            updateToolbarSelection(colorButton);
        }
    }

    /**
     * 编辑输入监听
     */
    public interface OnTextSendListener
    {
        void onTextSend(String textStr);
    }

    /**
     * Receives the full text after each edit; while it is null, edits are not forwarded.
     */
    public OnTextSendListener textSendListener;

    public void setOnTextSendListener(OnTextSendListener textSendListener)
    {
        this.textSendListener = textSendListener;

    }
}
