/*
 * Lays out a strip of thumbnail cells whose count and per-cell widths are set from outside, and
 * fills the leading cells with bitmaps from the VideoEditInfo items added so far. setItemWidths
 * must supply at least itemCount widths before the list binds, since each bind reads the width for
 * its own position from that list. addInfo appends an item, keeps its bitmap in a separate list
 * for later recycling, and refreshes only the cell at the new index. Cells past the loaded items
 * show the border drawable or no image, depending on showBorder.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.editor.bean.VideoEditInfo;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioProgressRvAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<VideoEditInfo> infos = new ArrayList<>();
    private List<Bitmap> bitmaps = new ArrayList<>();
    private int itemSize;
    /**
     * Number of cells shown. It is set by setItemCount and does not depend on how many infos have
     * arrived, so cells can exist before their thumbnails do.
     */
    private int itemCount;
    private boolean showBorder;
    private int currentPosition;
    private String logTag = getClass().getName();
    /**
     * Pixel width for each position; must be set before the first bind, because onBindViewHolder
     * reads it for every cell.
     */
    private List<Integer> itemWidths;

    public AudioProgressRvAdapter(Context context, int itemSize) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemSize = itemSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.video_thumb_item_layout, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoHolder videoHolder = (VideoHolder) holder;
        currentPosition = position;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) videoHolder.thumbLayout.getLayoutParams();
        // Every cell is pushed down by the same 55 dp top margin, converted to pixels on each
        // bind.
        layoutParams.topMargin = DisplayUtil.dipToPx(55.0F);
        layoutParams.width = itemWidths.get(position);
        videoHolder.thumbLayout.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoHolder.thumb.getLayoutParams();
        videoHolder.thumb.setLayoutParams(params);
        // Rows past the loaded infos show the border drawable when showBorder is on. Otherwise
        // they show no image, not one a reused row showed before.
        if (infos.size() - 1 >= position) {
            Log.d(logTag, "onBindViewHolder: position= " + position);
            Log.d(logTag, "onBindViewHolder: lists.index = " + infos.get(position).index);
            Log.d(logTag, "onBindViewHolder: lists.size = " + infos.size());
            Log.d(logTag, "onBindViewHolder: lists.time()= " + infos.get(position).time);
            videoHolder.thumb.setImageBitmap(infos.get(position).getBitmap());
        } else {
            videoHolder.thumb.setImageResource(showBorder ? R.drawable.thumb_border : 0);
        }
    }

    @Override
    public int getItemCount() {
        Log.d(logTag, "getItemCount: itemCount = " + itemCount);
        Log.d(logTag, "getItemCount: lists.size = " + infos.size());
        return itemCount;
    }

    /**
     * Empties infos but not bitmaps, so recycleBitmaps still reaches the bitmaps of cleared items;
     * itemCount is left as it was.
     */
    public void clearInfos() {
        infos.clear();
    }

    /**
     * Recycles each non-null bitmap that addInfo kept, nulls its slot, then empties the list. The
     * items in infos still hold the same bitmap objects in their bitmap field, so those items must
     * not be bound again afterward.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) == null) {
                continue;
            }
            bitmaps.get(i).recycle();
            bitmaps.set(i, null);
        }
        bitmaps.clear();
    }

    public void addInfo(VideoEditInfo info) {
        infos.add(info);
        bitmaps.add(info.bitmap);
        Log.d(logTag, "addItemVideoInfo: lists.size() = " + infos.size());
        // The cell count comes from itemCount, not from infos, so adding an item changes an
        // existing cell instead of inserting one: with itemCount 10, the third addInfo refreshes
        // cell 2, which turns its border or blank image into the thumbnail.
        notifyItemChanged(infos.size() - 1);
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list for the new count to show.
     */
    public void setItemCount(int itemCount) {
        Log.d(logTag, "setItemCount: itemCount = " + itemCount);
        this.itemCount = itemCount;
    }

    public final class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public FrameLayout thumbLayout;

        VideoHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(com.video.editor.R.id.thumb);
            thumbLayout = itemView.findViewById(com.video.editor.R.id.thumb_layout);
            // currentPosition here is the position of the most recent bind on any holder, because
            // holders are created before they are bound.
            Log.d(logTag, "VideoHolder: position = " + currentPosition);
        }
    }

    public void setItemWidths(List<Integer> itemWidths) {
        this.itemWidths = itemWidths;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }
}
