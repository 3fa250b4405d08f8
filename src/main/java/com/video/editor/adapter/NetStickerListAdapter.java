/*
 * Lists stickers stored on the device as thumbnails in a RecyclerView and hands the images of a
 * tapped sticker to a listener. A path that contains "dyn" is read as a folder of numbered PNG
 * frames and shown as a looping AnimationDrawable. Any other path is read as one image file.
 * Thumbnails are cached by adapter position, so binding a row again reuses them. Each decoded
 * thumbnail and each decoded frame of a tapped dynamic sticker is added to bitmapList, which
 * recycleBitmaps frees. A tap decodes the row's images again for the listener, marks that row
 * selected and redraws every row so the marker moves.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.base.common.utils.PackageCheckUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.camera.function.main.util.MobClickUtil;
import com.video.editor.bean.StickerInfo;
import com.video.editor.coom.R;
import com.video.editor.util.BitmapUtils;
import com.video.editor.util.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetStickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerListHolder> {

    private Context context;
    private List<String[]> pathArrays = new ArrayList<String[]>();
    private String[] stickerPathArray = new String[]{};
    /**
     * One local path per row; getItemCount is its size, and a "dyn" substring sends a row down the
     * animated branch both when bound and when tapped.
     */
    private List<String> stickerPaths = new ArrayList<String>();
    private OnStickerListItemClickListener itemClickListener;
    private String logTag = this.getClass().getName();
    /**
     * -1 means no row is selected, so every selectView starts hidden until the first tap.
     */
    private int selectedPosition = -1;
    private int pendingCount = 0;
    /**
     * Collects bitmaps decoded for thumbnails and for taps on dynamic stickers so that
     * recycleBitmaps can free them together.
     */
    public List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    /**
     * Each entry holds one sticker's bitmaps and frame count.
     */
    private List<StickerInfo> stickerInfos = new ArrayList<>();

    // Downloadable sticker packages
    public static final String[] stickerUrls = {
            "http://203.0.113.10/video_editor/dynamic_sticker/dyn2.zip",
            "http://203.0.113.10/video_editor/dynamic_sticker/dyn3.zip",
            "http://203.0.113.10/video_editor/dynamic_sticker/static3.zip",
            "http://203.0.113.10/video_editor/dynamic_sticker/static4.zip"
    };

    /**
     * The list is stored as given and nothing is notified, so the caller must refresh the rows.
     * The position-keyed caches are not cleared, so a position that already has a cached image
     * keeps showing it.
     */
    public void setStickerPaths(List<String> stickerPaths){
        this.stickerPaths = stickerPaths;
    }

    public NetStickerListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public StickerListAdapter.StickerListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the holder type of StickerListAdapter, which supplies iconView and selectView.
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new StickerListAdapter.StickerListHolder(v);
    }

    /**
     * One AnimationDrawable per position of a dynamic row, built on its first bind and reused
     * afterwards so the frames are decoded only once.
     */
    HashMap<Integer, AnimationDrawable> drawableCache = new HashMap<>();
    /**
     * Keyed by adapter position too: a still image is decoded on its row's first bind only.
     */
    HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    @Override
    public void onBindViewHolder(StickerListAdapter.StickerListHolder holder, final int position) {
        Log.d(logTag, "onBindViewHolder: position = " + position);
        if (stickerPaths.get(position).contains("dyn")) {
            // The number of files in the folder sets the frame count. With 12 files, frames 1.png
            // to 12.png are read.
            List<File> files = FileUtils.listFilesInDir(stickerPaths.get(position));
            AnimationDrawable anim = drawableCache.get(position);
            // The drawable is cached before any frame is decoded, so if decoding fails partway,
            // the partly filled drawable stays cached and is not rebuilt.
            if(anim == null){
                anim = new AnimationDrawable();
                drawableCache.put(position, anim);
                StickerInfo info = new StickerInfo();
                try {
                    //动态贴纸添加图片
                    for (int j = 1; j <= files.size(); j++) {
                        // Each frame is scaled to 35dp and shown for 66 ms, so a 15-frame sticker
                        // loops in about 990 ms.
                        Bitmap bitmap = BitmapFactory.decodeFile(stickerPaths.get(position) + File.separator + j+ ".png");
                        bitmap = BitmapUtils.scaleBitmap(bitmap, DisplayUtil.dipToPx(35), true);
                        anim.addFrame(new BitmapDrawable(bitmap), 66);
                        info.getBitmaps().add(bitmap);
                        info.setFrameCount(files.size());
                        bitmapList.add(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    Toast.makeText(context, "error: " + e, Toast.LENGTH_LONG).show();
                }
                // stickerInfos is appended in bind order, not stored by position.
                stickerInfos.add(info);
            }
            holder.iconView.setImageDrawable(anim);
            // Starting only when it is not already running means a rebind does not restart the
            // loop. setOneShot(false) keeps it repeating.
            if(!anim.isRunning()) anim.start();
                 anim.setOneShot(false);
        } else {
            if (!bitmapCache.containsKey(position)) {
                // decodeFile returns null when the file can't be decoded. That null is still
                // cached, so containsKey stays true and the decode is not tried again.
                Bitmap bitmap = BitmapFactory.decodeFile(stickerPaths.get(position));
                bitmapCache.put(position, bitmap);
                StickerInfo info = new StickerInfo();
                info.getBitmaps().add(bitmap);
                info.setFrameCount(1);
                stickerInfos.add(info);
                bitmapList.add(bitmap);
            }
            holder.iconView.setImageBitmap(bitmapCache.get(position));
        }

        // The listener captures the position from bind time, so a tap reports the row as it was
        // when last bound.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection moves even when no listener is set or the package check fails,
                // because notifyDataSetChanged below always runs.
                selectedPosition = position;
                List<Bitmap> bitmaps = new ArrayList<>();
                if (null != itemClickListener) {
                    MobClickUtil.onEvent(context,"edit_click_sticker_tab_para",stickerPaths.get(position));
                    if (stickerPaths.get(position).contains("dyn")) {
                        // Images reach the listener only when the check on the app's package name
                        // passes; otherwise the tap only moves the selection.
                        if (PackageCheckUtils.checkPackage(AppUtils.getAppPackageName())) {
                            List<File> files = FileUtils.listFilesInDir(stickerPaths.get(selectedPosition));
                            try {
                                // Uses the same frames as the thumbnail, decoded fresh at 70dp for
                                // the listener.
                                for (int j = 1; j <= files.size(); j++) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(stickerPaths.get(selectedPosition)
                                            + File.separator + j
                                            + ".png");
                                    // This copy is scaled to 70dp, twice the thumbnail size, and
                                    // each frame is also added to bitmapList.
                                    bitmap = BitmapUtils.scaleBitmap(bitmap, DisplayUtil.dipToPx(70), true);
                                    bitmaps.add(bitmap);
                                    bitmapList.add(bitmaps.get(j-1));
                                }

                                itemClickListener.onStickerClick(bitmaps, true);
                            } catch (Exception e) {
                                Toast.makeText(context, "Loading stickers, please wait and try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        try {
                            if (PackageCheckUtils.checkPackage(AppUtils.getAppPackageName())) {
                                // The tapped row's own file, decoded again as a dynamic sticker's
                                // frames are.
                                bitmaps.add(BitmapFactory.decodeFile(stickerPaths.get(selectedPosition)));
                                // A null first bitmap means the file could not be decoded, so the
                                // user gets an error toast instead of a callback.
                                if(bitmaps.size() > 0 && bitmaps.get(0) != null) {
                                    itemClickListener.onStickerClick(bitmaps, false);
                                }else{
                                    Toast.makeText(context, "Sticker error, file not found", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "Loading stickers, please wait and try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Redraws every row, so the previously selected row hides its selectView and the
                // tapped row shows it.
                notifyDataSetChanged();
            }
        });
        if (selectedPosition == position) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return stickerPaths.size();
    }

    public void setItemClickListener(OnStickerListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnStickerListItemClickListener {
        void onStickerClick(List<Bitmap> bitmaps, boolean isDynamic);
    }

    /**
     * The position is ignored; every row is redrawn.
     */
    public void refreshItem(int position){
        notifyDataSetChanged();
    }

    /**
     * Recycles every non-null bitmap in bitmapList and then empties it. Call it only once no row
     * or listener will draw these bitmaps, because a recycled Bitmap cannot be drawn.
     */
    public void recycleBitmaps(){

        Log.d(logTag, "recycle: mBitimapList.size()2 = " + bitmapList.size());
        for (int i = 0; i < bitmapList.size(); i++) {
            if (bitmapList.get(i) != null) {
                bitmapList.get(i).recycle();
                bitmapList.set(i, null);
            }
        }
        bitmapList.clear();

    }
}
