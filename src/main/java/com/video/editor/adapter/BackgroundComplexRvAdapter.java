/*
 * Builds a two-section background picker: one color row of view type 1, followed by one texture
 * cell of type 2 per entry in backgroundTextures. addItemType lays the sections end to end in
 * itemTypes and records each section's first position in typeOffsets, so a global position minus
 * its section's offset gives the index into that section's data. Listeners set on the adapter are
 * handed to each holder on every bind, so a listener set after binding reaches a holder only when
 * it is rebound. The adapter keeps the most recently created holder of each type, which
 * releaseTextureHolder uses.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundComplexRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * View type of each adapter position, in order; its size is the item count.
     */
    private List<Integer> itemTypes = new ArrayList<>();
    /**
     * Maps a view type to the adapter position where its section begins; with one label and 18
     * textures, type 1 maps to 0 and type 2 to 1.
     */
    private Map<Integer, Integer> typeOffsets = new HashMap<>();
    private List<String> texturePaths = new ArrayList<>();
    public OnBgColorAddClickListener bgColorAddListener;
    public OnBitmapItemClickListener bitmapClickListener;
    public OnBlurItemClickListener blurClickListener;
    private BgColorRvHolder colorHolder;
    private BgBlurAndBitmapRvHolder textureHolder;

    /**
     * Only its size is used: its single entry yields one color row.
     */
    private List<String> labels = new ArrayList<>();

    public BackgroundComplexRvAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        for (int i = 0; i < backgroundTextures.length; i++) {
            texturePaths.add(backgroundTextures[i]);
        }
        labels.add("Add Label");
        // The order of these calls sets the section order: labels first, so the color row is
        // position 0 and the textures take positions 1 to 18.
        addItemType(1, labels);
        addItemType(2, texturePaths);
    }

    // Records the first adapter position of this type, then one entry per item
    private void addItemType(int type, List list) {
        // The offset is the list size taken before this section's entries are appended.
        typeOffsets.put(type, itemTypes.size());
        for (int i = 0; i < list.size(); i++) {
            itemTypes.add(type);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 1 or 2, but itemTypes holds only those two.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                // Each new holder replaces the stored one, so colorHolder and textureHolder refer
                // only to the most recently created holder of each type.
                colorHolder = new BgColorRvHolder(context, inflater.inflate(R.layout.item_bgcolor, parent, false));
                viewHolder = colorHolder;
                break;
            case 2:
                textureHolder = new BgBlurAndBitmapRvHolder(context, inflater.inflate(R.layout.item_background_texture, parent, false));
                viewHolder = textureHolder;
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Example: position 5 has type 2 and offset 1, so offsetPosition is 4, which selects
        // backgroundTextures[4].
        int offsetPosition = position - typeOffsets.get(viewType);
        switch (viewType) {
            case 1:
                BgColorRvHolder colorViewHolder = (BgColorRvHolder) holder;
                colorViewHolder.setOnBgColorAddClickListener(bgColorAddListener);
                // The color row takes no data; its holder builds its own color list.
                colorViewHolder.bind(null, position);
                break;
            case 2:
                BgBlurAndBitmapRvHolder bitmapViewHolder = (BgBlurAndBitmapRvHolder) holder;
                bitmapViewHolder.setOnBlurItemClickListener(blurClickListener);
                bitmapViewHolder.setOnBitmapItemClickListener(bitmapClickListener);
                // The global position, not offsetPosition, goes to the holder, whose click
                // handling tests it: position 1 is the first texture cell.
                bitmapViewHolder.bind(texturePaths.get(offsetPosition), position);
                break;
        }
    }

    public void setOnBitmapItemClickListener(OnBitmapItemClickListener bitmapItemClickListener) {
        bitmapClickListener = bitmapItemClickListener;
    }

    public void setOnBlurItemClickListener(OnBlurItemClickListener blurItemClickListener) {
        blurClickListener = blurItemClickListener;
    }

    public void setOnBgColorAddClickListener(OnBgColorAddClickListener addClickListener) {
        bgColorAddListener = addClickListener;
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /**
     * Only the most recently created texture holder is asked to recycle, but the bitmap list it
     * recycles is static and so shared by all texture holders.
     */
    public void releaseTextureHolder() {
        if (textureHolder != null) {
            textureHolder.recycleBitmaps();
        }
    }

    public interface OnBlurItemClickListener {
        void onBlurSelected(int position);
    }

    public interface OnBitmapItemClickListener {
        void onBitmapSelected(Bitmap bitmap, String typePath);
    }

    public interface OnBgColorAddClickListener {
        void onColorAdd(int color);
    }


    /**
     * Asset-relative paths in display order; the first entry sits at adapter position 1, which the
     * texture holder treats as the blur choice.
     */
    public static final String backgroundTextures[] =
            {
                    "sticker/bg_textures/background_18.jpg",
                    "sticker/bg_textures/background_1.jpg",
                    "sticker/bg_textures/background_2.jpg",
                    "sticker/bg_textures/background_3.jpg",
                    "sticker/bg_textures/background_4.jpg",
                    "sticker/bg_textures/background_5.jpg",
                    "sticker/bg_textures/background_6.jpg",
                    "sticker/bg_textures/background_7.jpg",
                    "sticker/bg_textures/background_8.jpg",
                    "sticker/bg_textures/background_9.jpg",
                    "sticker/bg_textures/background_10.jpg",
                    "sticker/bg_textures/background_11.jpg",
                    "sticker/bg_textures/background_12.jpg",
                    "sticker/bg_textures/background_13.jpg",
                    "sticker/bg_textures/background_14.jpg",
                    "sticker/bg_textures/background_15.jpg",
                    "sticker/bg_textures/background_16.jpg",
                    "sticker/bg_textures/background_17.jpg"
            };

}
