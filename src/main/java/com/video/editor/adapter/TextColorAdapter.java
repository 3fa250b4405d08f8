/*
 * Shows a fixed palette of colour swatches and reports the tapped one to a TextColorAction. Each
 * bind parses one hex entry into a rounded swatch colour and marks the item whose position equals
 * selectedPosition. A tap logs an analytics event chosen by mode, moves selectedPosition, requests
 * a redraw and then passes the position and the "#"-prefixed hex string to the listener.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;
import com.video.editor.coom.R;
import com.video.editor.view.XCRoundRectImageView;

public class TextColorAdapter extends RecyclerView.Adapter {

    /**
     * Position of the marked swatch; -1 marks none.
     */
    public int selectedPosition = -1;
    private Context context;
    private TextColorAction actionListener;
    /**
     * Six-digit RGB hex without the leading '#', which binding and the click callback prepend.
     */
    public String[] colorValues =
            new String[]{
                    "ff5c5c",
                    "ffbd4a",
                    "fff952",
                    "99e265",
                    "35b729",
                    "44d9e6",
                    "2eb2ff",
                    "5271ff",
                    "b760e6",
                    "ff63b1",
                    "000000",
                    "666666",
                    "a8a8a8",
                    "d9d9d9",
                    "73bd1e",
                    "0087ba",
                    "f47b5f",
            };
    // selects which analytics event is reported on click (0 or 1)
    private int mode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColorHolder((ColorHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColorHolder(parent, viewType);
    }

    public TextColorAdapter(Context context, TextColorAction actionListener) {
        // Stored as the application context and used only for analytics events.
        this.context = context.getApplicationContext();
        this.actionListener = actionListener;
    }

    @Override
    public int getItemCount() {
        return colorValues.length;
    }

    public ColorHolder createColorHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_color_item, parent, false);
        return new ColorHolder(view);
    }

    private int currentColor = 0;

    public void bindColorHolder(ColorHolder holder, final int position) {
        // Prepending '#' to a six-digit value gives an opaque colour: "ff5c5c" becomes 0xFFFF5C5C.
        // The field is overwritten on every bind, so it holds the last bound item's colour, not
        // the selected one.
        currentColor = Color.parseColor("#" + colorValues[position]);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(currentColor);
        holder.colorIcon.setColor(currentColor);
        holder.colorIcon.setRadius(8);

        holder.colorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 0) {
                    // The event value is 1-based: the first swatch, position 0, is reported as
                    // "1".
                    MobclickAgent.onEvent(context, "edit_click_text_color_para", "" + (position + 1));
                } else if (mode == 1) {
                    MobclickAgent.onEvent(context, "edit_add_text_color_para", "" + (position + 1));
                }
                selectedPosition = position;
                notifyDataSetChanged();
                // The listener is called after the redraw is requested, with the colour in
                // "#rrggbb" form.
                actionListener.onColorSelected(position, "#" + colorValues[position]);
            }
        });
        // 选中颜色
        if (selectedPosition == position) {
            holder.frameLayout.setBackgroundResource(com.base.common.R.drawable.shape_fliter_item_bg);
        } else {
            // Resource 0 clears the background, so a recycled view does not keep another item's
            // selection frame.
            holder.frameLayout.setBackgroundResource(0);
        }
    }

    public class ColorHolder extends RecyclerView.ViewHolder {
        public XCRoundRectImageView colorIcon;
        public FrameLayout frameLayout;

        public ColorHolder(View itemView) {
            super(itemView);
            frameLayout = itemView.findViewById(com.video.editor.R.id.frame_item_layout);
            colorIcon = itemView.findViewById(com.video.editor.R.id.icon);
        }
    }

    public interface TextColorAction {
        void onColorSelected(int selectedPosition, String selectedColor);
    }
}
