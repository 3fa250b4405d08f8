/*
 * Shows the entries of colors as a row of fixed-size swatch views and reports taps by position, so
 * the caller maps a position back to its colour through colors. The swatches are plain Views built
 * in code, not inflated. Binding only sets a swatch's background and its click handler. The item
 * count is the array's length, so the row never changes size.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.video.editor.util.DisplayUtil;

/**
 * The row of background colours, one square swatch each. A tap hands the swatch's position to the
 * listener; colors gives the colour at each position.
 */
public class BackgroundColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final int[] colors = {Color.WHITE, Color.BLACK, 0xff666666, 0xffff5c5c, 0xffffbd4a,
            0xfffff952, 0xff99e265, 0xff35b729, 0xff44d9e6, 0xff2eb2ff, 0xff5271ff, 0xffb760e6, 0xffff63b1};
    private Context context;
    private OnColorItemClickListener colorItemClickListener;

    public BackgroundColorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(context);
        // Each swatch is 36 dp square with 6 dp on every side, so a cell takes 48 dp along the
        // row: at density 3 that is a 108 px swatch with 18 px on each side.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(DisplayUtil.dipToPx(36), DisplayUtil.dipToPx(36));
        params.setMargins(DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6));
        swatch.setLayoutParams(params);
        return new RecyclerView.ViewHolder(swatch) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setBackgroundColor(colors[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap made before a listener is set is dropped.
                if (colorItemClickListener != null) {
                    colorItemClickListener.onColorItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    public void setOnColorItemClickListener(OnColorItemClickListener listener) {
        colorItemClickListener = listener;
    }

    public interface OnColorItemClickListener {
        void onColorItemClick(int position);
    }
}
