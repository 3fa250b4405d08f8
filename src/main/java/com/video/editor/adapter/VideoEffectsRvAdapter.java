package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.video.editor.bean.VideoEditInfo;
import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails of the effects panel's strip, one cell each, in the order they arrive. A cell is
 * thumbWidth px wide, or as many px wide as its thumbnail when thumbWidth is 0.
 */
public class VideoEffectsRvAdapter extends RecyclerView.Adapter<VideoEffectsRvAdapter.ThumbHolder> {

    private final LayoutInflater inflater;
    private final int thumbWidth;
    private final List<VideoEditInfo> infos = new ArrayList<>();

    public VideoEffectsRvAdapter(Context context, int thumbWidth) {
        this.inflater = LayoutInflater.from(context);
        this.thumbWidth = thumbWidth;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbHolder(inflater.inflate(R.layout.fx_thumb_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        Bitmap bitmap = infos.get(position).getBitmap();
        holder.thumb.getLayoutParams().width = thumbWidth > 0 || bitmap == null ? thumbWidth : bitmap.getWidth();
        holder.thumb.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    public void addEditInfo(VideoEditInfo info) {
        infos.add(info);
        // all cells again: the strip's end spacing moves on to the new last one
        notifyDataSetChanged();
    }

    /** Drops the thumbnails (their bitmaps stay for the cells still showing them). */
    public void clear() {
        infos.clear();
        notifyDataSetChanged();
    }

    /** Drops the thumbnails and frees their bitmaps; the strip must not show them any more. */
    public void release() {
        for (VideoEditInfo info : infos) {
            Bitmap bitmap = info.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        infos.clear();
    }

    public static class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;

        ThumbHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(com.video.editor.R.id.iv_fx_thumb);
        }
    }
}
