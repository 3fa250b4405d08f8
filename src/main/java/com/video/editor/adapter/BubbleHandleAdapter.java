/*
 * Provides a list of exactly one cell, inflated from the thumbnail item layout. onBindViewHolder
 * sets nothing, so the cell shows only what the layout defines and stays that way after creation.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.editor.bean.VideoEditInfo;
import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.List;

public class BubbleHandleAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<VideoEditInfo> infos = new ArrayList<>();
    private int itemSize;

    public BubbleHandleAdapter(Context context, int itemSize) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemSize = itemSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.video_thumb_item_layout, parent, false);
        return new VideoHolder(view);
    }

    /**
     * Left empty, so binding never changes the cell's image or size.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // Fixed at one regardless of any other state, so only position 0 is ever created.
        return 1;
    }

    private final class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public FrameLayout thumbLayout;

        /**
         * Both views are looked up once here, so later code can reach them without another search.
         */
        VideoHolder(View itemView) {
            super(itemView);
            thumbLayout = itemView.findViewById(com.video.editor.R.id.thumb_layout);
            thumb = itemView.findViewById(com.video.editor.R.id.thumb);
        }
    }
}
