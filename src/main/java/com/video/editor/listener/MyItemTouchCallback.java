/*
 * Lets the clip strip's rows be dragged only left and right. onMove hands each swap of positions
 * to the adapter, which must reorder its own data and announce the move.
 */
package com.video.editor.listener;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press drag along the clip strip; each step of a drag is handed to the adapter. Swiping is
 * off, so no row is swiped away.
 */
public class MyItemTouchCallback extends ItemTouchHelper.Callback {

    /** An adapter whose rows can be dragged and dismissed. */
    public interface ItemTouchAdapter {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    private final ItemTouchAdapter adapter;

    public MyItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so the drag continues from the
        // target's place. For example, dragging row 2 over row 3 gives onItemMove(2, 3).
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
