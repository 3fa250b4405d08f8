package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.List;

public class RenderedStickerTextListAdapter extends RecyclerView.Adapter<RenderedStickerTextListAdapter.RenderedStickerListHolder> {

    private Context context;
    /**
     * Stored as given by the constructor; changes made by the caller appear after a notify call.
     */
    private List<String> texts = new ArrayList<String>();
    private OnRenderedStickerTextItemClickListener itemClickListener;
    protected int[] onIcons = new int[]{R.drawable.ic_tab_emoji_on, R.drawable.ic_tab_seal_on};
    protected int[] offIcons = new int[]{R.drawable.ic_tab_emoji_off, R.drawable.ic_tab_seal_off};
    private String logTag = this.getClass().getName();
    /**
     * -1 means no row is selected, so every row starts without a border.
     */
    private int selectedPosition = -1;

    public RenderedStickerTextListAdapter(Context context, List<String> strings) {
        this.texts = strings;
        this.context = context;
    }

    @Override
    public RenderedStickerListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_rendered_stickertext_layout, parent, false);
        return new RenderedStickerListHolder(v);
    }

    @Override
    public void onBindViewHolder(RenderedStickerListHolder holder, final int position) {
        // Each bind replaces the listener so that it holds this bind's position.
        holder.text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Redrawing before the callback means the listener runs with the border already on
                // the tapped row.
                notifyDataSetChanged();
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // Both branches set the same text; only the background border differs.
        if (selectedPosition == position) {

            holder.text.setText(texts.get(position));
            holder.text.setBackgroundResource(R.drawable.iv_blue_border);
        } else {
            holder.text.setText(texts.get(position));
            holder.text.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    static class RenderedStickerListHolder extends RecyclerView.ViewHolder {

        TextView text;

        public RenderedStickerListHolder(View view) {
            super(view);
            text = view.findViewById(com.video.editor.R.id.tv_rendered_stickertext);
        }

    }

    public interface OnRenderedStickerTextItemClickListener {
        void onItemClick(int position);
    }

    /**
     * If no listener is set, a tap still moves the border but reports nothing.
     */
    public void setItemClickListener(OnRenderedStickerTextItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
