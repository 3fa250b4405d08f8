/*
 * Builds a RecyclerView list of two sections: one "Add Label" row of view type 1, then twenty
 * bubble sticker rows of view type 2, one per asset path. The constructor records each row's type
 * in itemTypes and each section's first position in typeOffsets. onBindViewHolder subtracts that
 * offset to index the section's own list. On every bind it also passes the adapter's click
 * listener to the holder, so a listener set at any time reaches each row the next time it binds.
 * refreshBubbles forwards to the sticker holder created last.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds one entry per adapter position, giving that row's view type, so its size is the item
     * count.
     */
    private List<Integer> itemTypes = new ArrayList<>();
    /**
     * Maps a view type to the position of its section's first row; with the constructor's
     * sections, 1 maps to 0 and 2 maps to 1.
     */
    private Map<Integer, Integer> typeOffsets = new HashMap<>();
    private Context context;
    private LayoutInflater inflater;
    //添加标签点击
    public OnLabelAddClickListener labelAddListener;
    //贴纸点击
    public OnBubbleTextItemClickListener bubbleListener;


    //贴纸
    public static final String[] bubbleImagePaths = {"sticker/bubble/bubble1.png", "sticker/bubble/bubble2.png", "sticker/bubble/bubble3.png",
            "sticker/bubble/bubble4.png", "sticker/bubble/bubble5.png", "sticker/bubble/bubble6.png", "sticker/bubble/bubble7.png",
            "sticker/bubble/bubble8.png", "sticker/bubble/bubble9.png", "sticker/bubble/bubble10.png", "sticker/bubble/bubble11.png",
            "sticker/bubble/bubble12.png", "sticker/bubble/bubble13.png", "sticker/bubble/bubble14.png", "sticker/bubble/bubble15.png",
            "sticker/bubble/bubble16.png", "sticker/bubble/bubble17.png", "sticker/bubble/bubble18.png", "sticker/bubble/bubble19.png",
            "sticker/bubble/bubble20.png"
    };

    /**
     * Only the most recently created sticker holder is kept, because onCreateViewHolder overwrites
     * this field each time it inflates a type 2 row.
     */
    private BubbleListHolder bubbleHolder;
    //标签放入集合
    private List<String> bubbleItems = new ArrayList<>();
    private List<String> labelItems = new ArrayList<>();
    private LabelButtonHolder labelHolder;

    public ComplexRvAdapter(Context context) {
        this.context=context;
        inflater = LayoutInflater.from(context);

        for (int i = 0; i < bubbleImagePaths.length; i++) {
            bubbleItems.add(bubbleImagePaths[i]);
        }

        //添加标签
        labelItems.add("Add Label");
        // The order matters: adding the label section first gives it offset 0, so the stickers
        // start at position 1.
        addSection(1, labelItems);

        //添加贴纸
        addSection(2, bubbleItems);

    }


    /**
     * 添加ItemType
     *
     * @param type  itemType
     * @param items 数据集合
     */
    private void addSection(int type, List items) {
        // A section starts where the earlier ones end; after the single label row, the sticker
        // section gets offset 1 and fills positions 1 through 20.
        int offset = itemTypes.size();
        typeOffsets.put(type, offset); //itemLable顺序存放
        for (int i = 0; i < items.size(); i++) {
            this.itemTypes.add(type);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to itemTypes.size() - 1.
        return itemTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null only for a view type other than 1 or 2, and the constructor's addSection
        // calls put only those two types into itemTypes.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                View label = inflater.inflate(R.layout.item_label_button, parent, false);
                labelHolder = new LabelButtonHolder(context, label);
                holder=labelHolder;
                break;
            case 2:
                View sticker = inflater.inflate(R.layout.item_sticker, parent, false);
                bubbleHolder = new BubbleListHolder(context, sticker);
                holder = bubbleHolder;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Turns the adapter position into an index in the section's own list: position 5 has type
        // 2 and offset 1, so it binds bubbleItems.get(4), the fifth sticker path, while the holder
        // still receives the full position 5.
        int pos = position - typeOffsets.get(viewType);
        switch (viewType) {
            case 1:
                LabelButtonHolder labelButtonHolder = (LabelButtonHolder) holder;
                // The listener is assigned again on every bind, so a recycled holder always
                // carries the adapter's current listener.
                labelButtonHolder.setLabelAddClickListener(labelAddListener);
                labelButtonHolder.bindData(labelItems.get(pos), position);
                break;
            case 2:
                BubbleListHolder bubbleListHolder = (BubbleListHolder) holder;
                bubbleListHolder.setOnBubbleTextItemClickListener(bubbleListener);
                bubbleListHolder.bind(bubbleItems.get(pos), position);
                break;
        }
    }


    public void setBubbleTextItemClickListener(OnBubbleTextItemClickListener listener) {
        bubbleListener = listener;
    }


    public void setLabelAddClickListener(OnLabelAddClickListener listener) {
        labelAddListener = listener;
    }


    @Override
    public int getItemCount() {
        // With the sections built in the constructor this is 21: one label row plus 20 sticker
        // rows.
        return itemTypes.size();
    }


    public interface OnLabelAddClickListener {

        /**
         * 添加标签
         */
        void onLabelAddClick();
    }

    public interface OnBubbleTextItemClickListener {
        void onBubbleClick(Bitmap bitmap);
    }


    /**
     * Asks only the last-created sticker holder to recycle its bitmaps, and does nothing before
     * any sticker row has been created.
     */
    public void refreshBubbles() {
        if (bubbleHolder != null) {
            bubbleHolder.recycleBitmaps();
        }
    }


}
