/*
 * Shows a strip of video thumbnails whose row count and per-row widths are set by the caller, not
 * taken from the thumbnails added so far. setItemCount and setThumbWidths must be called before
 * binding. Thumbnails then arrive one at a time through addThumb, and each one refreshes only its
 * own row. Rows that have no thumbnail yet show a border drawable or nothing, depending on
 * setShowBorder. The bitmaps of added thumbnails are kept so recycleBitmaps can free them.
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

public class ProgressRvAdapter extends RecyclerView.Adapter {

    private List<VideoEditInfo> videoInfos = new ArrayList<>();
    private List<Bitmap> bitmaps = new ArrayList<>();
    private Context context;
    private String logTag = this.getClass().getName();
    private LayoutInflater inflater;
    /**
     * The last position bound; it is only read for logging.
     */
    private int currentPosition;
    /**
     * Independent of the number of thumbnails added; it stays 0 until setItemCount is called, so
     * no rows show before then.
     */
    private int itemCount;
    private int thumbSize;
    /**
     * One pixel width per row; it needs at least itemCount entries because bind reads the entry at
     * each position.
     */
    private List<Integer> thumbWidths;
    private boolean showBorder;

    public ProgressRvAdapter(Context context, int thumbSize) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.thumbSize = thumbSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.video_thumb_item_layout, viewGroup, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        VideoHolder holder = (VideoHolder) viewHolder;
        this.currentPosition = position;

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.thumbLayout.getLayoutParams();
        // Every row gets a 55dp top margin and its own width. With widths {120, 120, 60}, row 2 is
        // 60px wide.
        layoutParams.topMargin = DisplayUtil.dipToPx(55);
        layoutParams.width = thumbWidths.get(position);
        holder.thumbLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.thumb.getLayoutParams();
        holder.thumb.setLayoutParams(params);

        Log.d(logTag, "onBindViewHolder: lists.get(position).thumbWidth 2= " + DisplayUtil.dipToPx(20) * 3);

        // Rows past the added thumbnails take the border if showBorder is set, else no image. For
        // example, with 3 thumbnails, positions 3 and later get the border.
        if(videoInfos.size() - 1 >= position){
            holder.thumb.setImageBitmap(videoInfos.get(position).getBitmap());
        }else{
            holder.thumb.setImageResource(showBorder ? R.drawable.thumb_border : 0);
        }
    }

    @Override
    public int getItemCount() {
        Log.d(logTag, "getItemCount: itemCount = " + itemCount);
        Log.d(logTag, "getItemCount: lists.size = " + videoInfos.size());
        return itemCount;
    }


    public final class VideoHolder extends RecyclerView.ViewHolder {

        public FrameLayout thumbLayout;
        public ImageView thumb;

        VideoHolder(View itemView) {

            super(itemView);
            thumb = itemView.findViewById(com.video.editor.R.id.thumb);
            thumbLayout = itemView.findViewById(com.video.editor.R.id.thumb_layout);
            Log.d(logTag, "VideoHolder: position = " + currentPosition);
        }
    }

    /**
     * Empties the thumbnail list but not bitmaps, and notifies nothing. Rows bound afterwards fall
     * back to the border or no image.
     */
    public void clearInfos(){
        videoInfos.clear();
    }

    /**
     * Recycles each tracked bitmap and empties the list. Rows still showing them must be cleared
     * or rebound first.
     */
    public void recycleBitmaps(){
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) != null) {
                bitmaps.get(i).recycle();
                bitmaps.set(i, null);
            }
        }
        bitmaps.clear();
    }

    /**
     * Only the row at the new thumbnail's index is rebound; the third thumbnail added rebinds row
     * 2. The thumbnail appears only if that index is below itemCount.
     */
    public void addThumb(VideoEditInfo info){
        videoInfos.add(info);
        bitmaps.add(info.bitmap);
        notifyItemChanged(videoInfos.size() - 1);
    }

    /**
     * Nothing is notified, so set this before the adapter is attached or call a notify method
     * afterwards.
     */
    public void setItemCount(int count){
        Log.d(logTag, "setItemCount: itemCount = " + count);
        this.itemCount = count;
    }

    public void setThumbWidths(List<Integer> widths){
        this.thumbWidths = widths;
    }

    /**
     * Takes effect only for rows bound after the call.
     */
    public void setShowBorder(boolean showBorder){
        this.showBorder = showBorder;
    }
}
