/*
 * Gives the effects list the same scroll reading: first visible position, its hidden pixels and
 * its total offset.
 */
package com.video.editor

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

fun RecyclerView.getFxFirstItemOffset(): Triple<Int, Int, Int> {
    return this.computeFirstItemOffset()
}

private fun RecyclerView.computeFirstItemOffset(): Triple<Int, Int, Int> {
    // Only a LinearLayoutManager works here; any other manager makes this cast fail.
    val linearLayoutManager = this.layoutManager as LinearLayoutManager
    val firstItem = linearLayoutManager.findFirstVisibleItemPosition()

    val firstItemView = linearLayoutManager.findViewByPosition(firstItem)
    if (null != firstItemView) {
        val itemWidth = firstItemView.width
        // The total is position times the first item's width plus the hidden part, so uneven item
        // widths skew it.
        return Triple(firstItem, -firstItemView.left, firstItem * itemWidth - firstItemView.left)
    }
    // An empty list or unbound first position yields offsets of zero.
    return Triple(firstItem, 0, 0)
}
