package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
    private final List<VideoEditInfo> infos = new ArrayList<>();

    public VideoTrimRvAdapter(Context context, int itemSize) {
        inflater = LayoutInflater.from(context);
        this.itemSize = itemSize;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbHolder(inflater.inflate(R.layout.video_thumb_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        VideoEditInfo info = infos.get(position);
        ViewGroup.LayoutParams params = holder.thumbLayout.getLayoutParams();
        params.width = itemSize > 0 || info.getBitmap() == null ? itemSize : info.getBitmap().getWidth();
        holder.thumbLayout.setLayoutParams(params);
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
        final FrameLayout thumbLayout;
        final ImageView thumb;

        ThumbHolder(View itemView) {
            super(itemView);
            thumbLayout = itemView.findViewById(R.id.thumb_layout);
            thumb = itemView.findViewById(R.id.thumb);
        }
    }
}
