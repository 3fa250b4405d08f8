/*
 * Lists stickers from one of three asset-path groups in a RecyclerView and hands the tapped
 * sticker's bitmaps to a listener. The constructor registers the emoji, still and animated groups
 * in that order, and selectGroup points currentPaths at one of them, which drives both
 * getItemCount and binding. Binding a path containing "dyn" builds a looping AnimationDrawable
 * from numbered frame files, cached per position; any other path decodes one bitmap, cached by
 * path. A tap decodes the sticker again at a larger size for the listener, and decoded bitmaps are
 * kept in bitmaps so recycleBitmaps can free them together.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.camera.function.main.util.MobClickUtil;
import com.util.AssetsUtils;
import com.video.editor.bean.StickerInfo;
import com.video.editor.coom.R;
import com.video.editor.util.BitmapUtils;
import com.video.editor.util.DisplayUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerListAdapter extends RecyclerView.Adapter {

    protected String[] dynamicStickerUrls = {
            "http://203.0.113.10/video_editor/dynamic_sticker/dyn2.zip"
    };

    // emoji
    protected String[] emojiStickerPaths = {
            "sticker" + File.separator + "emojis" + File.separator + "1.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "2.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "3.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "4.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "5.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "6.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "7.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "8.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "9.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "10.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "11.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "12.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "13.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "14.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "15.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "16.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "17.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "18.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "19.png.png",
            "sticker" + File.separator + "emojis" + File.separator + "20.png.png",
    };

    //dynamic

    protected String[] dynamicStickerPaths = {

            //dyn1
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_13",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_15",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_23",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_24",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_31",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_38",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_39",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_69",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_29",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_53",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_59",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_60",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_66",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_79",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_82",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_83",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_50",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_51",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_52",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_54",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_55",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_56",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_57",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_58",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_08",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_10",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_11",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_12",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_16",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_17",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_18",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "lineanimationtrail_19",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_02",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_05",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_06",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_08",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_11",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_12",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_15",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniloveyou_16",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_03",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_04",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_07",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_08",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_09",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_11",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_12",
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "midnightglow_14",
    };

    // my sticker
    protected String[] stickerPathsA = {
            "sticker" + File.separator + "A" + File.separator + "A01.png",
            "sticker" + File.separator + "A" + File.separator + "A02.png",
            "sticker" + File.separator + "A" + File.separator + "A03.png",
            "sticker" + File.separator + "A" + File.separator + "A04.png",
            "sticker" + File.separator + "A" + File.separator + "A05.png",
            "sticker" + File.separator + "A" + File.separator + "A06.png",
            "sticker" + File.separator + "A" + File.separator + "A07.png",
            "sticker" + File.separator + "A" + File.separator + "A08.png",
            "sticker" + File.separator + "A" + File.separator + "A09.png",
            "sticker" + File.separator + "A" + File.separator + "A10.png",
            "sticker" + File.separator + "A" + File.separator + "B01.png",
            "sticker" + File.separator + "A" + File.separator + "B02.png",
            "sticker" + File.separator + "A" + File.separator + "B03.png",
            "sticker" + File.separator + "A" + File.separator + "B04.png",
            "sticker" + File.separator + "A" + File.separator + "B05.png",
            "sticker" + File.separator + "A" + File.separator + "C01.png",
            "sticker" + File.separator + "A" + File.separator + "C02.png",
            "sticker" + File.separator + "A" + File.separator + "C03.png",
            "sticker" + File.separator + "A" + File.separator + "C04.png",
            "sticker" + File.separator + "A" + File.separator + "C05.png",
    };

    /**
     * Indexed by selectGroup; the constructor fills it as 0 = emoji, 1 = stickerPathsA, 2 =
     * dynamicStickerPaths.
     */
    private List<String[]> stickerGroups = new ArrayList<>();
    /**
     * Starts as the same array as group 0, so before any selectGroup call the list shows the emoji
     * group.
     */
    private String[] currentPaths = emojiStickerPaths;

    private Context context;
    private OnStickerListItemClickListener listener;
    private String logTag = getClass().getName();
    /**
     * Position within the current group whose selection marker is shown; -1 marks nothing.
     */
    private int selectedIndex = -1;
    private int currentGroup = 0;

    /**
     * Holds every bitmap this adapter decodes, so recycleBitmaps can free them. It grows on each
     * cell's first bind and on each dynamic-sticker click.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Gets one entry the first time a cell's sticker is decoded during binding, so its order
     * follows bind order, not item positions.
     */
    private List<StickerInfo> stickerInfos = new ArrayList<>();

    /**
     * Keyed by adapter position, not by path. Only dynamicStickerPaths entries contain "dyn", so
     * only that group adds entries here, and a cell bound again reuses its drawable and frames.
     */
    HashMap<Integer, AnimationDrawable> animationCache = new HashMap<>();
    /**
     * Keyed by asset path, so a still item is decoded on its first bind only.
     */
    HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * The cast holds because createStickerHolder is the only source of holders for this adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStickerHolder((StickerListHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerHolder(parent, viewType);
    }

    /**
     * The add order fixes the index each group has in selectGroup.
     */
    public StickerListAdapter(Context context) {
        this.context = context;

        stickerGroups.add(emojiStickerPaths);
        stickerGroups.add(stickerPathsA);
        stickerGroups.add(dynamicStickerPaths);
    }

    public StickerListHolder createStickerHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new StickerListHolder(view);
    }

    public void bindStickerHolder(final StickerListHolder holder, final int position) {
        // Every entry of dynamicStickerPaths contains "dyn" and no emoji or A path does, so this
        // picks the animated branch for that group only.
        if (currentPaths[position].contains("dyn")) {
            String[] names = new String[]{};

            AssetManager am = context.getResources().getAssets();
            try {
                // The number of entries in the sticker's asset folder is used as its frame count;
                // if listing fails, names stays empty and the drawable gets no frames.
                names = am.list(currentPaths[position]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AnimationDrawable animationDrawable = animationCache.get(position);
            if (animationDrawable == null) {
                animationDrawable = new AnimationDrawable();

                // Cached before the frames are added; the same object is filled in below, so the
                // cache ends up holding the complete drawable.
                animationCache.put(position, animationDrawable);
                StickerInfo stickerInfo = new StickerInfo();

                // frames are stored as 1.png, 2.png, ... inside the sticker folder
                for (int i = 0; i < names.length; i++) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Frame i is read from file (i + 1).png, so a folder must hold contiguously
                    // numbered frames: a folder with 3 entries reads 1.png, 2.png and 3.png. Each
                    // frame is scaled to 35 dp for the list icon.
                    Bitmap bitmap = BitmapUtils.scaleBitmap(AssetsUtils.loadAsset(context,
                            currentPaths[position] + File.separator + (i + 1) + ".png", options),
                            DisplayUtil.dipToPx(35), true);
                    Log.d(logTag, "onBindViewHolder: bitmap.getbytecount = " + bitmap.getByteCount());
                    // Each frame shows for 66 ms.
                    animationDrawable.addFrame(new BitmapDrawable(bitmap), 66);

                    stickerInfo.getBitmaps().add(bitmap);
                    // Set on every pass but always to the same value, names.length.
                    stickerInfo.setFrameCount(names.length);

                    // Tracked so recycleBitmaps can free it later.
                    bitmaps.add(bitmap);
                }
                stickerInfos.add(stickerInfo);
            }
            holder.iconView.setImageDrawable(animationDrawable);
            // A cached drawable rebound to a new view keeps running, so it is started only when it
            // is not already running.
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
            // false makes the animation loop instead of stopping after the last frame.
            animationDrawable.setOneShot(false);
        } else {
            // Path-keyed check, so a still sticker is decoded and its StickerInfo appended only on
            // its first bind.
            if (!bitmapCache.containsKey(currentPaths[position])) {
                Bitmap bitmap = loadBitmap(context, currentPaths[position]);
                bitmapCache.put(currentPaths[position], bitmap);

                StickerInfo stickerInfo = new StickerInfo();
                stickerInfo.getBitmaps().add(bitmap);
                stickerInfo.setFrameCount(1);
                stickerInfos.add(stickerInfo);

                bitmaps.add(bitmap);
            }
            holder.iconView.setImageBitmap(bitmapCache.get(currentPaths[position]));
        }

        // A new listener is set on every bind and captures this bind's position.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded even when no listener is set, so the marker still moves.
                selectedIndex = position;
                List<Bitmap> bitmapList = new ArrayList<>();
                // Without a listener nothing is decoded or logged; the tap only redraws the list.
                if (listener != null) {

                    // Analytics event whose value is the tapped asset path.
                    MobClickUtil.onEvent(context, "edit_click_sticker_tab_para", currentPaths[position]);

                    // Dynamic stickers are decoded again here rather than reusing the 35 dp list
                    // frames, because the listener gets the larger 75 dp size.
                    if (currentPaths[position].contains("dynamicsticker")) {
                        String[] names = new String[]{};

                        AssetManager am = context.getResources().getAssets();
                        try {
                            names = am.list(currentPaths[position]);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Any exception from decoding or from the callback is caught and shows a
                        // toast instead; frames decoded before the failure stay in bitmaps.
                        try {
                            for (int i = 0; i < names.length; i++) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Same numbered-frame rule as in binding, scaled to 75 dp.
                                Bitmap bitmap = BitmapUtils.scaleBitmap(AssetsUtils.loadAsset(context,
                                        currentPaths[position] + File.separator + (i + 1) + ".png", options),
                                        DisplayUtil.dipToPx(75), true);
                                bitmapList.add(bitmap);
                                bitmaps.add(bitmap);
                            }
                            // true tells the listener the list holds every animation frame in
                            // order.
                            listener.onStickerSelected(bitmapList, true);
                        }catch (Exception e){
                            Toast.makeText(context, "Loading stickers, please wait and try again.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            // The tapped cell's own asset, decoded again as a dynamic sticker's
                            // frames are.
                            bitmapList.add(loadBitmap(context, currentPaths[position]));
                            // false tells the listener the list holds a single still bitmap.
                            listener.onStickerSelected(bitmapList, false);
                        }catch (Exception e){
                            Toast.makeText(context, "Loading stickers, please wait and try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Full redraw so the old cell hides its marker and the tapped one shows it.
                notifyDataSetChanged();
            }
        });

        // Both branches are set because holders are recycled; without the GONE branch a reused
        // view could keep an old marker.
        if (selectedIndex == position) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the current group, so it changes after selectGroup.
        return currentPaths.length;
    }

    public void setOnStickerListItemClickListener(OnStickerListItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the frames in play order for an animated sticker, or one bitmap for a still one, with
     * isDynamicSticker saying which.
     */
    public interface OnStickerListItemClickListener {
        void onStickerSelected(List<Bitmap> bitmaps, boolean isDynamicSticker);
    }

    /**
     * index must be 0 to 2, following the constructor order; any other value makes List.get throw
     * IndexOutOfBoundsException. The new group starts with no item marked.
     */
    public void selectGroup(int index) {
        currentPaths = stickerGroups.get(index);
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    static class StickerListHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView selectView;

        public StickerListHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(com.video.editor.R.id.iv_sticker);
            selectView = itemView.findViewById(com.video.editor.R.id.iv_sticker_select);
        }
    }

    /**
     * Decodes one asset at full size. Returns null when the asset cannot be opened, and
     * BitmapFactory.decodeStream also gives null for data it cannot decode.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        AssetManager am = context.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = am.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Recycles each tracked bitmap once and then empties the list. bitmapCache and animationCache
     * are not cleared here, so they still refer to the recycled bitmaps afterwards.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) != null) {
                bitmaps.get(i).recycle();
                bitmaps.set(i, null);
            }
        }
        bitmaps.clear();
    }
}
