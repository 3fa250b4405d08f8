/*
 * Shows a fixed row of ten adjustment tools, each an icon with a label, and tracks which one is
 * highlighted. The labels, normal icons and selected icons are three parallel arrays read by the
 * same position, and getItemCount takes its count from labels alone. A tap on an icon stores its
 * position in selectedIndex, tells the registered listener, then redraws every row so that the old
 * and new selection swap icon and text color. setSelectedIndex changes the selection without a
 * redraw, so the caller must refresh the list for it to show.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ColorUtils;
import com.video.editor.coom.R;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<String[]> itemList = new ArrayList<>();
    private OnAdjustmentClickListener listener;
    private String logTag = getClass().getName();
    /**
     * Position of the highlighted tool, starting at 0, the first tool. A value outside 0..9
     * matches no row, so every row is drawn unhighlighted.
     */
    private int selectedIndex = 0;
    private int pendingIndex = 0;
    protected String[] labels = new String[]{"BRIGHTNESS", "CONTRAST", "WARMTH",
            "SATURATION", "SHADOWS", "HIGHLIGHTS", "HUE",
            "VIGNETTE", "SHARPEN", "FADE"};

    /**
     * Must hold one entry per label, in the same order as labels; the same holds for
     * selectedIconIds, since bindItem indexes all three arrays with one position.
     */
    protected int[] iconIds = new int[]{R.drawable.ic_brightness, R.drawable.ic_constract,
            R.drawable.ic_warmth, R.drawable.ic_saturation,
            R.drawable.ic_shadows, R.drawable.ic_highlights,
            R.drawable.ic_hue, R.drawable.ic_vigette,
            R.drawable.ic_sharpen, R.drawable.ic_fade
    };
    protected int[] selectedIconIds = new int[]{R.drawable.ic_brightness_selected, R.drawable.ic_constract_selected,
            R.drawable.ic_warmth_selected, R.drawable.ic_saturation_selected,
            R.drawable.ic_shadows_selected, R.drawable.ic_highlights_selected,
            R.drawable.ic_hue_selected, R.drawable.ic_vigette_selected,
            R.drawable.ic_sharpen_selected, R.drawable.ic_fade_selected
    };

    public AdjustmentAdapter(Context context) {
        this.context = context;
    }

    public AdjustmentHolder createHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adjustment_item_layout, parent, false);
        return new AdjustmentHolder(itemView);
    }

    /**
     * Chooses the selected or normal icon and text color by comparing position with selectedIndex,
     * then wires the tap. The position is captured as final, so the click handler reports the
     * position this row was bound with.
     */
    public void bindItem(AdjustmentHolder holder, final int position) {
        holder.label.setText(labels[position]);
        if (selectedIndex == position) {
            holder.icon.setImageResource(selectedIconIds[position]);
            holder.label.setTextColor(ColorUtils.string2Int("#3d89fb"));
        } else {
            holder.icon.setImageResource(iconIds[position]);
            holder.label.setTextColor(ColorUtils.string2Int("#ffffff"));
        }
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the full redraw below; that redraw rebinds every row, which is
                // what moves the highlight off the previously selected one.
                selectedIndex = position;
                Log.d(logTag, "onBindViewHolder123 mListener = " + listener);
                if (listener != null) {
                    listener.onAdjustmentClick(position);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only updates the field; rows already on screen keep their look until the adapter is
     * notified.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds AdjustmentHolder.
        bindItem((AdjustmentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public void setOnAdjustmentClickListener(OnAdjustmentClickListener onAdjustmentClickListener) {
        listener = onAdjustmentClickListener;
    }

    static class AdjustmentHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;

        public AdjustmentHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(com.video.editor.R.id.iv_ajust_icon);
            label = itemView.findViewById(com.video.editor.R.id.tv_adjust_name);
        }
    }

    /**
     * Receives the tapped tool's position, 0 to 9, which is also its index in labels.
     */
    public interface OnAdjustmentClickListener {
        void onAdjustmentClick(int position);
    }

}
