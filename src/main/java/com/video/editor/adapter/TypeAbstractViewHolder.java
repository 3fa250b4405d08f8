package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base holder for typed list items. The context argument is accepted but not stored.
 */
public abstract class TypeAbstractViewHolder<T> extends RecyclerView.ViewHolder {

    public TypeAbstractViewHolder(Context context, View itemView) {
        super(itemView);
    }

    /** Shows item, the entry at the adapter position; bindData is the same call under another name. */
    public void bind(Object item, int position) {
        bindData(item, position);
    }

    public void bindData(Object dataSource, int position) {
    }

}
