package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.List;

public class RenderedStickerListAdapter extends RecyclerView.Adapter<RenderedStickerListAdapter.RenderedStickerListHolder> {

    private Context context;
    /**
     * Stored as given by the constructor, so changes made by the caller show up once the rows are
     * notified.
     */
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private OnRenderedStickerItemClickListener itemClickListener;
    protected int[] onIcons = new int[]{R.drawable.ic_tab_emoji_on, R.drawable.ic_tab_seal_on};
    protected int[] offIcons = new int[]{R.drawable.ic_tab_emoji_off, R.drawable.ic_tab_seal_off};
    private String logTag = this.getClass().getName();
    /**
     * -1 means no row has the border.
     */
    private int selectedPosition = -1;

    public RenderedStickerListAdapter(Context context, List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        this.context = context;
    }

    @Override
    public RenderedStickerListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_rendered_sticker, parent, false);
        return new RenderedStickerListHolder(v);
    }

    @Override
    public void onBindViewHolder(RenderedStickerListHolder holder, final int position) {
        // The position is captured at bind time, so notifyDataSetChanged must follow any change to
        // the list for taps to report current positions.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // All rows are redrawn before the listener runs, so the border has already moved
                // when onItemClick is called.
                notifyDataSetChanged();
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // Both branches show the same bitmap; only the background border differs.
        if (selectedPosition == position) {
            holder.image.setImageBitmap(bitmaps.get(position));
            holder.image.setBackgroundResource(R.drawable.iv_blue_border);
        } else {
            holder.image.setBackgroundResource(0);
            holder.image.setImageBitmap(bitmaps.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    public void setItemClickListener(OnRenderedStickerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    static class RenderedStickerListHolder extends RecyclerView.ViewHolder {

        ImageView image;

        public RenderedStickerListHolder(View view) {
            super(view);
            image = view.findViewById(com.video.editor.R.id.iv_rendered_sticker);
        }

    }

    public interface OnRenderedStickerItemClickListener {
        void onItemClick(int position);
    }
}
