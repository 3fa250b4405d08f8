/*
 * Adds horizontal padding only at the first and last adapter positions of a RecyclerView; every
 * other item gets zero offsets on all sides. The last position comes from the item count given to
 * the constructor or setItemCount, and falls back to the RecyclerView state's count while that
 * value is zero or less.
 */
package com.video.editor.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of a thumbnail strip: the first item starts leftSpace in, the last item ends rightSpace
 * before the strip's end, so both can scroll to the playhead.
 */
public class VideoThumbSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int leftSpace;
    private int rightSpace;
    private int itemCount;

    public VideoThumbSpacingItemDecoration() {
    }

    /** The same space at both ends, before the first and after the last of itemCount items. */
    public VideoThumbSpacingItemDecoration(int space, int itemCount) {
        this.leftSpace = space;
        this.rightSpace = space;
        this.itemCount = itemCount;
    }

    public void setLeftSpace(int leftSpace) {
        this.leftSpace = leftSpace;
    }

    public void setRightSpace(int rightSpace) {
        this.rightSpace = rightSpace;
    }

    /** The number of items; until set, the adapter's count. */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With itemCount 0 and 12 items in the state, last is 11. A single item is both first and
        // last, so it gets both spaces. A view whose adapter position is NO_POSITION (-1) matches
        // neither end.
        int last = (itemCount > 0 ? itemCount : state.getItemCount()) - 1;
        outRect.set(position == 0 ? leftSpace : 0, 0, position == last ? rightSpace : 0, 0);
    }
}
