/*
 * Backs a thumbnail strip with a list of VideoEditInfo that only grows through addInfo or empties
 * through clearInfos, and each change rebinds every row. Every row is inflated from the one layout
 * the constructor chose. Binding sets the row's width from itemSize or from the frame, then shows
 * the bitmap in the holder's thumb. infos is package-visible so subclasses can walk it and empty
 * it.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.video.editor.R;
import com.video.editor.bean.VideoEditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The trim bar's thumbnails, one row per frame as the frames arrive. A row is itemSize px wide, or
 * as wide as its frame when itemSize is 0.
 */
public class VideoTrimRvAdapter extends RecyclerView.Adapter<VideoTrimRvAdapter.ThumbHolder> {
    private final LayoutInflater inflater;
    private final int itemSize;
    private final int layout;
    final List<VideoEditInfo> infos = new ArrayList<>();

    public VideoTrimRvAdapter(Context context, int itemSize) {
        this(context, itemSize, R.layout.video_thumb_item_layout);
    }

    /** layout: a row whose root takes the width and whose R.id.thumb shows the frame. */
    VideoTrimRvAdapter(Context context, int itemSize, int layout) {
        inflater = LayoutInflater.from(context);
        this.itemSize = itemSize;
        this.layout = layout;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        VideoEditInfo info = infos.get(position);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // A positive itemSize always wins; otherwise the frame's own width is used. For example,
        // itemSize 0 with a 120 px frame gives 120, and itemSize 0 with no bitmap yet gives 0, so
        // the row takes no width until it is bound again with a frame.
        params.width = itemSize > 0 || info.getBitmap() == null ? itemSize : info.getBitmap().getWidth();
        holder.itemView.setLayoutParams(params);
        holder.thumb.setImageBitmap(info.getBitmap());
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    /** Adds a row; all rows are bound anew, since the strip's end space moves to the new last row. */
    public void addInfo(VideoEditInfo info) {
        infos.add(info);
        notifyDataSetChanged();
    }

    public void clearInfos() {
        infos.clear();
        notifyDataSetChanged();
    }

    static final class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;

        ThumbHolder(View itemView) {
            super(itemView);
            // The row layout must hold an ImageView with id thumb, since binding sets the image on
            // it.
            thumb = itemView.findViewById(R.id.thumb);
        }
    }
}
