/*
 * Adds a title and an icon to the timeline bubble, and the icon shows a sticker's first frame. The
 * timeline must call setBaseImageView before setup, because setup finds the child views and then
 * calls refresh, which reads the sticker's bitmaps. refresh can be called again whenever the
 * sticker's frames change.
 */
package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.video.editor.R;
import com.video.editor.util.DisplayUtil;

/**
 * The bubble of one sticker (or text) on the sticker timeline: its icon (a selected text shows its
 * text instead), above the bar of its time range. ProgressRecyclerView places it. The root of
 * bubble_handle_layout.
 */
public class BubbleHandleView extends HandleView {

    public TextView titleView;

    private BaseImageView baseImageView;

    public BubbleHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every sticker bubble sits 8 dp from the top, converted to pixels before any layout.
        setBubbleTop(DisplayUtil.dipToPx(8));
    }

    /** Finds its views and shows its sticker; the sticker must be set first. */
    public void setup() {
        titleView = findViewById(R.id.tv_bubble_title);
        iconView = findViewById(R.id.iv_bubble_icon);
        refresh();
    }

    /** Shows the sticker's first frame again, after the sticker changed. */
    public void refresh() {
        if (iconView != null && !baseImageView.getBitmaps().isEmpty()) {
            iconView.setImageBitmap(baseImageView.getBitmaps().get(0));
        }
    }

    public BaseImageView getBaseImageView() {
        return baseImageView;
    }

    public void setBaseImageView(BaseImageView baseImageView) {
        this.baseImageView = baseImageView;
    }
}
