/*
 * Shows a palette of recently used colours. Row 0 is an "add colour" button, and row i shows
 * colors[i-1] drawn over a white background. Tapping a colour row records it in selectedIndex,
 * rebinds rows 1 to 5 so the highlight moves, and passes the parsed colour to the listener.
 * Tapping row 0 calls onAddColor with the shared selectedColor field.
 */
package com.video.editor.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.video.editor.coom.R;
import com.video.editor.view.XCRoundRectImageView;

import java.util.ArrayList;

public class RecentColorAdapter extends RecyclerView.Adapter<RecentColorAdapter.RecentColorHolder> {
    /**
     * Shared by every row and written on each bind and each colour tap. onAddColor therefore
     * receives the value left by the latest bind or tap of any row, not a value belonging to row
     * 0.
     */
    private int selectedColor;
    private ArrayList<String> colors;

    /**
     * The list is stored as given. It must not be null, because getItemCount reads its size.
     */
    public RecentColorAdapter(ArrayList<String> colors) {
        this.colors = colors;
    }

    public class RecentColorHolder extends RecyclerView.ViewHolder {
        public XCRoundRectImageView icon;
        public XCRoundRectImageView background;
        public FrameLayout itemLayout;

        public RecentColorHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(com.video.editor.R.id.frame_item_layout);
            icon = itemView.findViewById(com.video.editor.R.id.icon);
            background = itemView.findViewById(com.video.editor.R.id.background);
        }
    }

    @Override
    public RecentColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_color_item, parent, false);
        return new RecentColorHolder(v);
    }

    /**
     * -1 means no colour row is highlighted.
     */
    public int selectedIndex = -1;

    @Override
    public void onBindViewHolder(final RecentColorHolder holder, final int position) {
        holder.icon.setRadius(8);
        holder.background.setRadius(8);
        if(selectedIndex == position){
            holder.itemLayout.setBackgroundResource(com.base.common.R.drawable.shape_fliter_item_bg);
        }else{
            holder.itemLayout.setBackgroundResource(0);

        }
        // Reset to white on every bind; a colour row's background layer takes this white before
        // its own colour is parsed below.
        selectedColor = Color.parseColor("#ffffff");

        if (position == 0) {
            holder.icon.setImageResource(R.drawable.color_btn_add);
            holder.background.setVisibility(View.GONE);
        } else if (colors != null) {
            holder.background.setVisibility(View.VISIBLE);
            holder.background.setColor(selectedColor);

            // Row 3 shows colors[2]. Color.parseColor throws IllegalArgumentException for a string
            // it cannot read.
            selectedColor = Color.parseColor(colors.get(position - 1));
            holder.icon.setColor(selectedColor);
        }

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    if (itemClickListener != null) {
                        itemClickListener.onAddColor(selectedColor);
                    }
                } else {
                    selectedIndex = position;
                    selectedColor = Color.parseColor(colors.get(position - 1));
                    // Rebinds the five rows from 1 to 5 so that their highlight matches the new
                    // selectedIndex.
                    notifyItemRangeChanged(1, 5);
                    if (itemClickListener != null) {
                        itemClickListener.onColorSelected(selectedColor);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button; an empty list still shows that button.
        return colors.size() + 1;
    }

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Nothing is notified; the highlight changes only when rows are next bound.
     */
    public void setSelectedIndex(int index){
        selectedIndex = index;
    }

    public interface OnItemClickListener {
        void onColorSelected(int color);

        void onAddColor(int selectedColor);
    }
}
