/*
 * Hosts a horizontal list of background colors inside one cell and turns a tap on a color into a
 * call carrying that color's value. bind does nothing, because the list and its adapter are set up
 * once when the holder is created.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.video.editor.coom.R;

class BgColorRvHolder extends TypeAbstractViewHolder {
    RecyclerView colorList;
    BackgroundColorAdapter colorAdapter;
    LinearLayoutManager layoutManager;
    private BackgroundComplexRvAdapter.OnBgColorAddClickListener colorAddListener;

    public BgColorRvHolder(Context context, View itemView) {
        super(context, itemView);
        colorList = itemView.findViewById(R.id.list_color);
        colorAdapter = new BackgroundColorAdapter(context);
        colorList.setAdapter(colorAdapter);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(layoutManager);
        // The callback reads colorAddListener at tap time, so whichever listener the parent
        // adapter's bind set last is the one that fires; before any is set, taps are dropped.
        colorAdapter.setOnColorItemClickListener(new BackgroundColorAdapter.OnColorItemClickListener() {
            @Override
            public void onColorItemClick(int position) {
                if (colorAddListener != null) {
                    // The position from the color adapter indexes its colors array to get the
                    // color value that is passed on.
                    colorAddListener.onColorAdd(colorAdapter.colors[position]);
                }
            }
        });
    }

    @Override
    public void bind(Object item, int position) {

    }

    public void setOnBgColorAddClickListener(BackgroundComplexRvAdapter.OnBgColorAddClickListener addClickListener) {
        colorAddListener = addClickListener;
    }

}
