/*
 * Extension reporting a horizontal RecyclerView's scroll state as first visible position, pixels
 * of that item scrolled off, and total scroll offset.
 */
package com.video.editor

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

fun RecyclerView.getFirstItemOffset(): Triple<Int, Int, Int> {
    return this.computeFirstItemOffset()
}

private fun RecyclerView.computeFirstItemOffset(): Triple<Int, Int, Int> {
    // The cast throws if the list uses any other layout manager.
    val linearLayoutManager = this.layoutManager as LinearLayoutManager
    val firstItem = linearLayoutManager.findFirstVisibleItemPosition()

    val firstItemView = linearLayoutManager.findViewByPosition(firstItem)
    if (null != firstItemView) {
        val itemWidth = firstItemView.width
        // Assumes equal item widths: position 3, width 100 and left -40 give (3, 40, 340).
        return Triple(firstItem, -firstItemView.left, firstItem * itemWidth - firstItemView.left)
    }
    // No view, as when the list is empty and the position is -1, gives zero offsets.
    return Triple(firstItem, 0, 0)
}
