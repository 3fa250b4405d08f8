/*
 * Built once per activity. The constructor sets up the invisible popup and listens to its layouts,
 * and start() shows it once the activity's window has a token. Every layout pass of the popup runs
 * onGlobalLayout, which turns the gap below the popup's visible frame into a height.
 */
package com.video.editor.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard over an activity: an invisible window as tall as the screen that the
 * keyboard resizes; each time its visible part changes, the keyboard's height (how far the
 * window's bottom rose) goes to the observer.
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final View measureView;
    private KeyboardHeightObserver observer;
    private int keyboardHeight;
    // the lowest the window reached: its bottom with no keyboard
    private int fullBottom;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        measureView = new View(activity);
        setContentView(measureView);
        // ADJUST_RESIZE together with INPUT_METHOD_NEEDED makes the keyboard shrink the popup's
        // frame rather than cover it. The zero width set below keeps the popup out of sight, while
        // its full height spans the screen.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(null);
        measureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /** Opens the measuring window over the activity once the activity's window is up. */
    public void start() {
        final View parent = activity.getWindow().getDecorView();
        // Posted so that it runs after the decor view is set up: without a window token
        // showAtLocation would fail, and a popup already open is not shown twice.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (!isShowing() && parent.getWindowToken() != null) {
                    showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        measureView.getWindowVisibleDisplayFrame(visible);
        // fullBottom starts at 0 and only grows, so it settles at the bottom seen with no
        // keyboard. For example, 2200 with the keyboard raising the bottom to 1400 gives 800.
        fullBottom = Math.max(fullBottom, visible.bottom);
        int height = fullBottom - visible.bottom;
        // Without an observer keyboardHeight stays put, so the first change after one is set is
        // still reported.
        if (height != keyboardHeight && observer != null) {
            keyboardHeight = height;
            observer.onKeyboardHeightChanged(height, activity.getResources().getConfiguration().orientation);
        }
    }
}
