/*
 * Builds a horizontal, scrollable strip of image tabs inside one LinearLayout and keeps it in step
 * with a ViewPager both ways. A page change marks its tab, and a tab tap or setCurrentTab turns
 * the pager. Tabs can be added before or after the pager is attached. A tab's position is read at
 * tap time from its place among the strip's children, so inserting a tab shifts the ones after it.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.filter.more.stickerfilter.StickerFilter;
import com.util.AssetsUtils;
import com.video.editor.R;
import com.video.editor.util.DisplayUtil;

import java.io.IOException;

/**
 * A row of icon tabs over a ViewPager, the tab of the current page marked; a tap on a tab turns the
 * pager to its page. A tab's icon is a drawable, or the frames of an asset folder (1.png, 2.png,
 * ...) played in a loop.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabs;
    private ViewPager viewPager;
    private int currentTab;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        // All tabs live in this single child, because a HorizontalScrollView holds only one.
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentTab(position);
            }
        });
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == currentTab);
        }
        // Checks the pager's item first, so a change that came from the pager is not sent back to
        // it.
        if (viewPager != null && viewPager.getCurrentItem() != currentTab) {
            viewPager.setCurrentItem(currentTab);
        }
    }

    /** A tab at index showing a drawable. */
    public void addTab(int index, int iconResId) {
        addTab(index, getResources().getDrawable(iconResId));
    }

    /** A tab at index playing the frames of an asset folder. */
    public void addTab(int index, String assetFolder) {
        AnimationDrawable frames = new AnimationDrawable();
        try {
            // Loads frames 1.png up to N.png, where N is the number of entries listed in the
            // folder, so the folder must hold only frames numbered one after another.
            for (int i = 1; i <= getContext().getAssets().list(assetFolder).length; i++) {
                frames.addFrame(new BitmapDrawable(getResources(),
                        AssetsUtils.loadAsset(getContext(), assetFolder + "/" + i + ".png", null)), StickerFilter.FRAME_MS);
            }
        } catch (IOException e) {
            // An unreadable folder leaves the animation with only the frames added so far,
            // possibly none.
            e.printStackTrace();
        }
        // Loops without end; it is started right after the tab is added.
        frames.setOneShot(false);
        addTab(index, frames);
        frames.start();
    }

    private void addTab(int index, Drawable icon) {
        ImageView tab = new ImageView(getContext());
        int padding = DisplayUtil.dipToPx(8);
        tab.setPadding(padding, padding, padding, padding);
        tab.setImageDrawable(icon);
        tab.setBackgroundResource(R.drawable.sticker_tab_background);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the index up at tap time, so it stays correct after tabs are inserted in
                // front.
                setCurrentTab(tabs.indexOfChild(v));
            }
        });
        tabs.addView(tab, index, new LinearLayout.LayoutParams(DisplayUtil.dipToPx(48), LinearLayout.LayoutParams.MATCH_PARENT));
        tab.setSelected(index == currentTab);
    }
}
