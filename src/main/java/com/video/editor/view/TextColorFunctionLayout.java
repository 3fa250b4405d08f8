/*
 * Connects two lists, found once the layout is inflated, to the text sticker passed to
 * setCurrentTextSticker. The palette adapter reports colour picks and the add button, and the
 * recent adapter reports taps on used colours. A palette pick updates in place the recent list
 * that the recent adapter was given at creation, then hides the palette. Every colour reaches the
 * sticker as a string, and nothing is coloured until a sticker is set.
 */
package com.video.editor.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.video.editor.R;
import com.video.editor.adapter.RecentColorAdapter;
import com.video.editor.adapter.TextColorAdapter;

import java.util.ArrayList;

/**
 * The text popup's colours: a row of the colours used last (first, the add button, which opens the
 * palette) over the palette of text colours. A colour picked from the palette colours the text
 * sticker being edited and goes to the front of the row (five at most); a colour of the row
 * colours the sticker again.
 */
public class TextColorFunctionLayout extends RelativeLayout implements TextColorAdapter.TextColorAction,
        RecentColorAdapter.OnItemClickListener {
    private static final int RECENT_COLORS = 5;
    private final ArrayList<String> recentColors = new ArrayList<>();
    private RecentColorAdapter recentColorAdapter;
    private RecyclerView palette;
    private TextSticker currentTextSticker;

    public TextColorFunctionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        RecyclerView recent = findViewById(R.id.recent_color_list);
        recent.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recentColorAdapter = new RecentColorAdapter(recentColors);
        recentColorAdapter.setItemClickListener(this);
        recent.setAdapter(recentColorAdapter);
        palette = findViewById(R.id.paint_color_list);
        palette.setLayoutManager(new GridLayoutManager(getContext(), 6));
        palette.setAdapter(new TextColorAdapter(getContext(), this));
    }

    public void setCurrentTextSticker(TextSticker textSticker) {
        currentTextSticker = textSticker;
    }

    @Override
    public void onColorSelected(int selectedPosition, String selectedColor) {
        // Removing first and then inserting at 0 moves a repeated colour to the front instead of
        // adding a duplicate.
        recentColors.remove(selectedColor);
        recentColors.add(0, selectedColor);
        // Example: with five colours already listed, the new one pushes the oldest, now at index
        // 5, out.
        if (recentColors.size() > RECENT_COLORS) {
            recentColors.remove(RECENT_COLORS);
        }
        // Selects index 1, the newest colour, because the row's first item is the add button.
        recentColorAdapter.setSelectedIndex(1);
        recentColorAdapter.notifyDataSetChanged();
        palette.setVisibility(GONE);
        applyColor(selectedColor);
    }

    @Override
    public void onColorSelected(int color) {
        // Converts an int colour to "#rrggbb" without its alpha; for example, 0xFF00FF00 becomes
        // "#00ff00".
        applyColor(String.format("#%06x", color & 0xffffff));
    }

    @Override
    public void onAddColor(int selectedColor) {
        palette.setVisibility(palette.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    private void applyColor(String color) {
        if (currentTextSticker != null) {
            currentTextSticker.setStringFontColor(color);
        }
    }
}
