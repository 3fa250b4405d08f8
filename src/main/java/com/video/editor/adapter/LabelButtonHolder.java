/*
 * Binds the "Add Label" row of ComplexRvAdapter. Tapping its rl_add_label view calls the
 * OnLabelAddClickListener that the adapter passes in on each bind, and does nothing while none is
 * set.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.video.editor.R;

/**
 * Label Button点击
 *
 */
class LabelButtonHolder extends TypeAbstractViewHolder {

    RelativeLayout addLabelView;

    private ComplexRvAdapter.OnLabelAddClickListener labelAddListener;


    public LabelButtonHolder(Context context, View itemView) {
        super(context, itemView);
        addLabelView = itemView.findViewById(R.id.rl_add_label);
    }

    @Override
    public void bindData(Object dataSource, int position) {
        addLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the tap happens, so a listener set after binding still
                // takes effect.
                if (null != labelAddListener) {
                    labelAddListener.onLabelAddClick();
                }
            }
        });

    }

    public void setLabelAddClickListener(ComplexRvAdapter.OnLabelAddClickListener listener) {
        labelAddListener = listener;
    }

}
