/*
 * Shows a single cell holding the bitmap of the first AudioInfo added, with the cell sized to that
 * info's item width. getItemCount is fixed at 1, so only position 0 is bound; infos added after
 * the first are kept but not shown, though recycleBitmaps still frees their bitmaps.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.editor.audio.AudioInfo;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioTrimRvAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<AudioInfo> infos = new ArrayList<>();
    private int itemSize;
    private int currentPosition;
    private String logTag = getClass().getName();

    public AudioTrimRvAdapter(Context context, int itemSize) {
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
        layoutParams.topMargin = DisplayUtil.dipToPx(5);
        // Before the first addInfo, infos is empty, so the cell keeps whatever width and image it
        // already had.
        if (infos.size() - 1 >= position) {
            layoutParams.width = infos.get(position).getItemWidth();
            videoHolder.thumbLayout.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoHolder.thumb.getLayoutParams();
            videoHolder.thumb.setLayoutParams(params);
            videoHolder.thumb.setImageBitmap(infos.get(position).getBitmap());
        }
    }

    /**
     * Does not notify the adapter, so the cell keeps its old bitmap until it is rebound.
     */
    public void clearInfos() {
        infos.clear();
    }

    public void addInfo(AudioInfo info) {
        infos.add(info);
        // With only one cell, only the first addInfo, at index 0, refreshes anything visible.
        notifyItemChanged(infos.size() - 1);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Skips missing or already recycled bitmaps, so a second call finds nothing more to recycle;
     * each recycled info has its bitmap set to null, and infos itself stays filled until
     * clearInfos.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).getBitmap() != null && !infos.get(i).getBitmap().isRecycled()) {
                infos.get(i).getBitmap().recycle();
                infos.get(i).setBitmap(null);
            }
        }
    }

    public final class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public FrameLayout thumbLayout;

        VideoHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(com.video.editor.R.id.thumb);
            thumbLayout = itemView.findViewById(com.video.editor.R.id.thumb_layout);
            // currentPosition here is the position of the most recent bind, because holders are
            // created before they are bound.
            Log.d(logTag, "VideoHolder: position = " + currentPosition);
        }
    }
}
