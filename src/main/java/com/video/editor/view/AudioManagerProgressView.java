/*
 * Shows a horizontally scrolling RecyclerView timeline with audio clips drawn on top of it as
 * "bubble" views. It also draws a selectable range panel with left and right handles, and a white
 * line fixed at the centre of the screen. The overlay views are not real children: initViews and
 * addBubble inflate them without attaching them, and onMeasure, onLayout and dispatchDraw handle
 * them by hand. Every position is a screen x in pixels, taken from scrollOffset, which onScrolled
 * keeps up to date. Time maps to pixels at 20dp per second from the head position. A down, move,
 * up sequence finds, drags or selects a bubble and reports to the listener. initViews must run
 * before the first measure or touch.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ColorUtils;
import com.video.editor.VideoEditActivity;
import com.video.editor.audio.AudioInfo;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.VibratorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class AudioManagerProgressView extends RecyclerView {

    private IProgressRecyclerViewListener listener;

    public List<AudioHandleView> bubbleHandleList;
    private RelativeLayout scrollPanelView;
    private RelativeLayout leftHandleView;
    private RelativeLayout rightHandleView;
    private LinearLayout centerLine;

    private int startOffset = DisplayUtil.dipToPx(0);
    /**
     * Used to find the timeline head (half this width) and the 12.5% edge zones that trigger
     * auto-scroll.
     */
    private int screenWidth;
    /**
     * Pixel width of the whole timeline, set from outside; it fixes the end position and the
     * ms-per-pixel ratio in getVideoProgress.
     */
    private int rangeWidth;
    private long duration;
    /**
     * Top y of the panel, handles and centre line; each bubble's colour strip is drawn just above
     * it.
     */
    private int panelTop = DisplayUtil.dipToPx(55);
    private int handleOffset = DisplayUtil.dipToPx(50);
    /**
     * Screen x of the panel's edges. Selecting or dragging a bubble copies that bubble's range
     * here, and onMeasure turns the difference into the panel width.
     */
    private int scrollPanelLeft;
    private int scrollPanelRight;
    /**
     * The selected bubble. refreshBubbleStyles dereferences it whenever the list is non-empty, so
     * it must be set by then.
     */
    private AudioHandleView currentBubble;
    private List<AudioInfo> audioInfoList;

    private String tag = getClass().getName();

    /**
     * Starts at 0 and drops by dx on each scroll. Its negation is the distance scrolled from the
     * timeline start to the centre line.
     */
    private int scrollOffset = 0;
    private boolean silentScroll;
    private boolean forceNotify;

    /**
     * Gates layout, drawing and hit-testing of the panel and handles. addBubble and selection turn
     * it on; removeBubble turns it off.
     */
    private boolean layoutSlider;
    /**
     * Next index into colorList for addBubble; it wraps to 0 after the last colour.
     */
    int colorIndex = 0;

    /**
     * Each constructor sets the same defaults: an empty bubble list, the screen width in pixels
     * and a panel spanning 40dp to 180dp. The overlay views are not created until initViews runs.
     */
    public AudioManagerProgressView(Context context) {
        super(context);
        bubbleHandleList = new ArrayList<>();
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        scrollPanelLeft = DisplayUtil.dipToPx(40);
        scrollPanelRight = DisplayUtil.dipToPx(180);
        this.context = context;
    }


    public AudioManagerProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubbleHandleList = new ArrayList<>();
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        scrollPanelLeft = DisplayUtil.dipToPx(40);
        scrollPanelRight = DisplayUtil.dipToPx(180);
        this.context = context;
    }

    public AudioManagerProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        bubbleHandleList = new ArrayList<>();
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        scrollPanelLeft = DisplayUtil.dipToPx(40);
        scrollPanelRight = DisplayUtil.dipToPx(180);
    }

    /**
     * Passing this as parent with attachToRoot false gives each view RecyclerView layout params,
     * which onMeasure then edits, without adding it as a child. It must be called before the first
     * measure, since onMeasure reads scrollPanelView's params.
     */
    public void initViews() {

        scrollPanelView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.scroll_panel_layout, this, false);
        leftHandleView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.audio_manager_handle_left, this, false);
        rightHandleView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.audio_manager_handle_right, this, false);
        centerLine = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.center_whiteline_layout, this, false);
        initBubbleColors();
    }


    /**
     * Appends twelve colours that addBubble hands out in turn. Calling it again would append
     * duplicates and lengthen the cycle.
     */
    public void initBubbleColors() {
        colorList.add("#6ba9b6");
        colorList.add("#8c79d3");
        colorList.add("#5badea");
        colorList.add("#d279d3");
        colorList.add("#ce659b");
        colorList.add("#d37979");
        colorList.add("#d29f6e");
        colorList.add("#e8c86f");
        colorList.add("#c8d164");
        colorList.add("#678fcf");
        colorList.add("#6b7483");
        colorList.add("#65a8b5");

    }

    public void setScrollPanelLeft(int scrollPanelLeft) {
        this.scrollPanelLeft = scrollPanelLeft;
    }

    public void setScrollPanelRight(int scrollPanelRight) {
        this.scrollPanelRight = scrollPanelRight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    private boolean touching;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false early from MOVE skips super.onTouchEvent, so the list does not scroll
        // while a bubble or the panel is being dragged.
        touching = true;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                longPressed = false;
                longPressHandled = false;
                downX = event.getX();
                downY = event.getY();
                // The hit rects are refreshed only in onLayout and are only meaningful while the
                // slider is laid out, so otherwise all three flags are cleared.
                if (layoutSlider) {
                    inScrollPanelRect = scrollPanelHitRect.contains((int) downX, (int) downY);
                    inLeftHandleRect = leftHandleHitRect.contains((int) downX, (int) downY);
                    inRightHandleRect = rightHandleHitRect.contains((int) downX, (int) downY);
                } else {
                    inScrollPanelRect = inLeftHandleRect = inRightHandleRect = false;
                }
                // This may replace scrollPanelLeft/Right with the touched bubble's range, so the
                // down snapshot below must be taken after it.
                findTouchedBubble();
                downScrollPanelLeft = scrollPanelLeft;
                downScrollPanelRight = scrollPanelRight;
                downScrollPanelWidth = scrollPanelView.getMeasuredWidth();

                // Only a down on the panel starts the 400ms long-press timer, and only there is a
                // double tap checked against the previous down and up.
                if (inScrollPanelRect) {
                    // message 2 marks a long press on the scroll panel
                    longPressHandler.removeMessages(2);
                    longPressHandler.sendEmptyMessageDelayed(2, 400L);
                    if (upEvent != null && downEvent != null) {
                        if (isDoubleTap(downEvent, upEvent, event)) {
                            // The listener is called without a null check here, so it must be set
                            // before the user can touch the panel.
                            listener.onBubbleDoubleTap(currentBubble);
                        }
                    }
                    // The event is copied because the framework reuses MotionEvent objects after
                    // dispatch.
                    downEvent = MotionEvent.obtain(event);
                }

                break;


            case MotionEvent.ACTION_MOVE:
                Log.d(tag, "onTouchEvent: inScrollPlanRect = " + inScrollPanelRect);
                // These flags are reset on every move; moveScrollPanel sets edgeAutoScroll again
                // while the finger stays in an edge zone.
                edgeAutoScroll = false;
                rightHandleDragging = false;
                leftHandleDragging = false;
                // A move of more than 7dp cancels a pending long press, so a quick swipe scrolls
                // the list instead of grabbing the panel.
                int xMoved = DisplayUtil.px2dp(x - downX);
                if (Math.abs(xMoved) > 7) {
                    longPressHandler.removeMessages(2);
                }
                Log.d(tag, "onTouchEvent: isLongPress = " + longPressed);
                for (int i = 0; i < bubbleHandleList.size(); i++) {
                    Log.d(tag, "onTouchEvent: i = " + i);
                    Log.d(tag, "onTouchEvent: mBubbleHandleList.get(i).isInControl() = " + bubbleHandleList.get(i).isInControl());
                    Log.d(tag, "onTouchEvent: mBubbleHandleList.get(i).isInRect() = " + bubbleHandleList.get(i).isInRect());
                    // A bubble that was already in control and was hit on down (inRect set by
                    // findTouchedBubble) is dragged at once, with no long press needed.
                    if (bubbleHandleList.get(i).isInControl() && bubbleHandleList.get(i).isInRect()) {
                        moveScrollPanel(event);
                        return false;
                    }
                }

                // A down on the bare panel becomes a drag only after the long-press message has
                // set longPressed.
                if (inScrollPanelRect && longPressed) {
                    moveScrollPanel(event);
                    return false;
                }

                // Moves that start on either handle are consumed without scrolling the list;
                // nothing is resized here.
                if (inLeftHandleRect) {
                    return false;
                }

                if (inRightHandleRect) {
                    return false;
                }

                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                longPressed = false;
                edgeAutoScroll = false;
                upEvent = MotionEvent.obtain(event);
                // Stops any edge auto-scroll loop, which otherwise reposts itself for as long as
                // it runs.
                removeCallbacks(autoScrollLeftRunnable);
                removeCallbacks(autoScrollRightRunnable);
                Log.d(tag, "onTouchEvent: up ");
                longPressHandler.removeMessages(2);
                longPressed = false;
                int moved = (int) (downX - event.getX());
                // Less than 2dp of horizontal travel between down and up counts as a tap and
                // selects the bubble under it.
                if (Math.abs(moved) < DisplayUtil.dipToPx(2)) {
                    selectBubbleAt(event);
                }
                // Clearing inRect means a later move cannot drag a bubble until a new down hits it
                // again.
                for (int i = 0; i < bubbleHandleList.size(); i++) {

                    bubbleHandleList.get(i).setInRect(false);
                }

                requestLayout();
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    float downX = 0;
    float downY = 0;
    int downScrollPanelLeft = 0;
    int downScrollPanelRight = 0;
    int preScrollPanelLeft = 0;
    int lastBubbleLeft = 0;
    int downScrollPanelWidth = 0;
    boolean inScrollPanelRect = false;
    boolean inLeftHandleRect = false;
    boolean inRightHandleRect = false;
    private boolean longPressed = false;
    private boolean longPressHandled = false;
    private final static int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    /**
     * Maximum time in ms between the previous release and the new down for the pair to count as a
     * double tap.
     */
    private final static int maxTapIntervalMs = 200;
    private MotionEvent downEvent;
    private MotionEvent upEvent;
    private boolean dragging = false;

    // a second tap soon after the last release and close to it counts as a double tap
    private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent curEvent) {
        // Example: a down 150ms after the last up, 60px right and 70px below it, gives 3600 + 4900
        // = 8500, which is under 10000 (a 100px radius), so it is a double tap. Only the previous
        // up is compared; firstDown is not read.
        long timeSinceFirstTap = curEvent.getEventTime() - firstUp.getEventTime();
        if (timeSinceFirstTap > maxTapIntervalMs) {
            return false;
        }
        int deltaX = (int) firstUp.getX() - (int) curEvent.getX();
        int deltaY = (int) firstUp.getY() - (int) curEvent.getY();
        return (deltaX * deltaX + deltaY * deltaY < 10000);
    }

    /**
     * Filled in list order, so the top of the stack is the last-drawn bubble, which is the one
     * visually on top.
     */
    Stack<AudioHandleView> selectedBubbleStack = new Stack<>();
    Rect bubbleHitRect;

    /**
     * Walks from the end of the list, the last drawn, so overlapping bubbles resolve to the
     * visible one. Only a bubble already in control is accepted. The rect uses the laid-out left
     * and the bubble's own top.
     */
    private void findTouchedBubble() {
        for (int i = bubbleHandleList.size() - 1; i >= 0; i--) {
            AudioHandleView hitBubbleHandleView = bubbleHandleList.get(i);
            bubbleHitRect = new Rect();
            bubbleHitRect.set(hitBubbleHandleView.getLeft(), hitBubbleHandleView.getBubbleTop(), hitBubbleHandleView.getLeft() + hitBubbleHandleView.getMeasuredWidth(), hitBubbleHandleView.getBubbleTop() + hitBubbleHandleView.getMeasuredHeight());
            Log.d(tag, "onBubbleHandleDown: currentBubbleHandleRect.contains((int) downX, (int) downY) = " + bubbleHitRect.contains((int) downX, (int) downY));
            if (bubbleHitRect.contains((int) downX, (int) downY)) {
                if (hitBubbleHandleView.isInControl()) {
                    hitBubbleHandleView.setInRect(true);
                    currentBubble = hitBubbleHandleView;

                    scrollPanelLeft = hitBubbleHandleView.getScrollLeft();
                    scrollPanelRight = hitBubbleHandleView.getScrollRight();
                    break;
                }
            }
        }
    }

    private void selectBubbleAt(MotionEvent event) {
        selectedBubbleStack.clear();
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
            bubbleHandleView.setInRect(false);
            bubbleHitRect = new Rect();
            bubbleHitRect.set(bubbleHandleView.getLeft(), bubbleHandleView.getBubbleTop(), bubbleHandleView.getLeft() + bubbleHandleView.getMeasuredWidth(), bubbleHandleView.getBubbleTop() + bubbleHandleView.getMeasuredHeight());
            if (bubbleHitRect.contains((int) event.getX(), (int) event.getY())) {
                // A bubble counts only if both the down point and the up point fall inside it.
                if (bubbleHitRect.contains((int) downX, (int) downY)) {
                    selectedBubbleStack.push(bubbleHandleView);
                }
            }
        }
        // With several overlapping bubbles, tapping again on the selected top one cycles the
        // selection. For a list A,B,C with C in control, C moves to the front and B is selected
        // and moved to the end, giving C,A,B.
        if (selectedBubbleStack.size() > 1) {
            if (selectedBubbleStack.peek().isInControl()) {
                AudioHandleView topBubbleHandleView = selectedBubbleStack.pop();
                topBubbleHandleView.setInControl(false);
                bubbleHandleList.remove(topBubbleHandleView);
                bubbleHandleList.add(0, topBubbleHandleView);
                AudioHandleView lastBubbleHandleView = selectedBubbleStack.peek();
                clearBubbleControl();
                lastBubbleHandleView.setInControl(true);
                lastBubbleHandleView.setInRect(false);
                bubbleHandleList.remove(lastBubbleHandleView);
                bubbleHandleList.add(lastBubbleHandleView);
                currentBubble = lastBubbleHandleView;
                scrollPanelLeft = lastBubbleHandleView.getScrollLeft();
                scrollPanelRight = lastBubbleHandleView.getScrollRight();
                layoutSlider = true;
                listener.onBubbleSelected(currentBubble);

            } else {
                AudioHandleView topBubbleHandleView = selectedBubbleStack.pop();
                clearBubbleControl();
                topBubbleHandleView.setInControl(true);
                topBubbleHandleView.setInRect(false);
                currentBubble = topBubbleHandleView;

                scrollPanelLeft = topBubbleHandleView.getScrollLeft();
                scrollPanelRight = topBubbleHandleView.getScrollRight();

                bubbleHandleList.remove(topBubbleHandleView);
                bubbleHandleList.add(topBubbleHandleView);
                layoutSlider = true;
                listener.onBubbleSelected(currentBubble);
            }
        } else if (selectedBubbleStack.size() == 1) {
            AudioHandleView topBubbleHandleView = selectedBubbleStack.pop();
            clearBubbleControl();
            topBubbleHandleView.setInControl(true);
            topBubbleHandleView.setInRect(false);
            currentBubble = topBubbleHandleView;

            scrollPanelLeft = topBubbleHandleView.getScrollLeft();
            scrollPanelRight = topBubbleHandleView.getScrollRight();

            bubbleHandleList.remove(topBubbleHandleView);
            bubbleHandleList.add(topBubbleHandleView);
            layoutSlider = true;
            listener.onBubbleSelected(currentBubble);
        }

        // Runs even when the tap hit nothing, which restyles the list around the unchanged
        // currentBubble.
        refreshBubbleStyles();
    }

    /**
     * Selects the bubble whose AudioInfo equals the given one and brings it to the top. Unlike a
     * tap, it does not notify the listener or restyle the bubbles.
     */
    public void setCertainAudioBubbleHandleInControl(AudioInfo audioInfo) {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
            if (bubbleHandleView.getAudioInfo().equals(audioInfo)) {

                clearBubbleControl();
                bubbleHandleView.setInControl(true);
                bubbleHandleView.setInRect(false);
                currentBubble = bubbleHandleView;
                scrollPanelLeft = bubbleHandleView.getScrollLeft();
                scrollPanelRight = bubbleHandleView.getScrollRight();
                bubbleHandleList.remove(bubbleHandleView);
                bubbleHandleList.add(bubbleHandleView);
                layoutSlider = true;
                requestLayout();
                invalidate();
                break;

            }
        }
    }


    /**
     * Removes the first bubble with a matching AudioInfo, drops control from all the others and
     * hides the panel and handles.
     */
    public void removeBubble(AudioInfo audioInfo) {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
            if (bubbleHandleView.getAudioInfo().equals(audioInfo)) {
                Log.d(tag, "deleteCurrentBubbleHandleView: ");
                bubbleHandleList.remove(bubbleHandleView);

                clearBubbleControl();
                layoutSlider = false;
                requestLayout();
                invalidate();
                break;
            }
        }
    }

    public void clearBubbleControl() {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            bubbleHandleList.get(i).setInControl(false);
        }
    }

    private boolean edgeAutoScroll = false;
    private boolean rightHandleDragging = false;
    private boolean leftHandleDragging = false;
    // keep scrolling while the panel is dragged near a screen edge
    private Runnable autoScrollRightRunnable = () -> {
        Log.d(tag, "run: ");
        // Each run scrolls 45px and reposts itself after 100ms. The loop ends only when
        // moveScrollPanel or ACTION_UP removes it.
        smoothScrollBy(45, 0);
        postDelayed(this.autoScrollRightRunnable, 100);
    };
    private Runnable autoScrollLeftRunnable = () -> {
        Log.d(tag, "run: left");
        smoothScrollBy(-45, 0);
        postDelayed(this.autoScrollLeftRunnable, 100);
    };

    private void moveScrollPanel(MotionEvent event) {
        // Cancelled on every move and re-posted only if the finger is still in an edge zone, so
        // scrolling stops as soon as the finger leaves it.
        removeCallbacks(autoScrollRightRunnable);
        removeCallbacks(autoScrollLeftRunnable);
        float distance = event.getX() - downX;
        Log.d(tag, "onScrollPlanMove: mScrollPanelLeft = " + scrollPanelLeft);
        Log.d(tag, "onScrollPlanMove: preScrollPanelLeft = " + preScrollPanelLeft);
        Log.d(tag, "onScrollPlanMove: downScrollPanelLeft = " + downScrollPanelLeft);
        Log.d(tag, "onScrollPlanMove: offsetX = " + distance);
        // The panel follows the finger from where it was at down. Example: down left 200 and a
        // 50px move give left 250, and right shifts by the same 50.
        scrollPanelLeft = (int) (downScrollPanelLeft + distance);
        scrollPanelRight = (int) (downScrollPanelRight + distance);
        // The right 12.5% of the screen (945px on a 1080px screen). Past the timeline end the
        // panel is clamped; otherwise auto-scroll to the right starts.
        if (event.getX() >= screenWidth * 0.875) {
            edgeAutoScroll = true;
            if (scrollPanelLeft > getEndPosition() && distance > 0) {
                scrollPanelLeft = getEndPosition();
                scrollPanelRight = scrollPanelLeft + scrollPanelView.getMeasuredWidth();
            } else {
                postDelayed(autoScrollRightRunnable, 0);
            }
        }
        // The left 12.5% of the screen. It auto-scrolls only while the timeline start (head) is
        // off-screen at x <= 0; otherwise the panel is clamped to the head.
        if (event.getX() <= screenWidth * (0.125)) {
            edgeAutoScroll = true;
            if (getHeadPosition() > 0) {
                if (scrollPanelLeft < getHeadPosition()) {
                    scrollPanelLeft = getHeadPosition();
                    scrollPanelRight = scrollPanelLeft + scrollPanelView.getMeasuredWidth();
                }
            } else {
                postDelayed(autoScrollLeftRunnable, 0);
            }
        }
        // While moving right, the panel's left edge may not pass the timeline end. The width is
        // kept from the measured panel width.
        if (scrollPanelLeft > getEndPosition() && distance > 0) {
            scrollPanelLeft = getEndPosition();
            scrollPanelRight = scrollPanelLeft + scrollPanelView.getMeasuredWidth();
        }
        if (scrollPanelLeft < getHeadPosition() && distance < 0) {
            scrollPanelLeft = getHeadPosition();
            scrollPanelRight = scrollPanelLeft + scrollPanelView.getMeasuredWidth();
        }
        // Storing the range on the bubble is what makes layoutBubbles move it on the next layout
        // pass.
        if (currentBubble != null) {
            currentBubble.setScrollLeft(scrollPanelLeft);
            currentBubble.setScrollRight(scrollPanelRight);
        }

        if (listener != null) {
            // The edges are converted to ms from the timeline start at 20dp per second.
            listener.onBubbleDragged(currentBubble, pxToTime(scrollPanelLeft), pxToTime(scrollPanelRight), duration);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The panel width is refreshed from its edges before measuring, so a drag or a new
        // selection resizes it. The overlays are measured with this view's own specs because they
        // are not real children.
        ViewGroup.LayoutParams params = scrollPanelView.getLayoutParams();
        params.width = scrollPanelRight - scrollPanelLeft;
        scrollPanelView.setLayoutParams(params);
        this.measuredWidthSpec = widthSpec;
        this.measuredHeightSpec = heightSpec;
        measureChild(scrollPanelView, widthSpec, heightSpec);
        measureChild(leftHandleView, widthSpec, heightSpec);
        measureChild(rightHandleView, widthSpec, heightSpec);
        measureChild(centerLine, widthSpec, heightSpec);
        measureBubbles(widthSpec, heightSpec);
    }


    private void measureBubbles(int widthSpec, int heightSpec) {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            measureChild(bubbleHandleList.get(i), widthSpec, heightSpec);
        }
    }

    private int measuredWidthSpec;
    private int measuredHeightSpec;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(tag, "onLayout: mScrollPanelLeft = " + scrollPanelLeft);
        Log.d(tag, "onLayout: mScrollPanelRight = " + scrollPanelRight);
        if (currentBubble != null)
            Log.d(tag, "onLayout: mScrollPanelRight2" + currentBubble.getScrollRight());
        Log.d(tag, "onLayout: mScrollPanelView.getMeasuredWidth()= " + scrollPanelView.getMeasuredWidth());
        Log.d(tag, "onLayout: layoutSlider = " + layoutSlider);
        // The panel sits between its edges, the left handle ends at the panel's left edge and the
        // right handle starts at its right edge.
        if (layoutSlider) {
            scrollPanelView.layout(scrollPanelLeft, panelTop, scrollPanelRight, panelTop + scrollPanelView.getMeasuredHeight());
            leftHandleView.layout(scrollPanelLeft - leftHandleView.getMeasuredWidth(), panelTop, scrollPanelLeft, panelTop + leftHandleView.getMeasuredHeight());
            rightHandleView.layout(scrollPanelRight, panelTop, scrollPanelRight + rightHandleView.getMeasuredWidth(), panelTop + rightHandleView.getMeasuredHeight());


        }
        // A 4dp line centred on the screen; it marks the playback position read by
        // getVideoProgress.
        centerLine.layout(screenWidth / 2 - DisplayUtil.dipToPx(2), panelTop, screenWidth / 2 + DisplayUtil.dipToPx(2), panelTop + centerLine.getMeasuredHeight());
        layoutBubbles();
        // The hit rects are taken after layout so the next ACTION_DOWN tests the current
        // positions.
        scrollPanelView.getHitRect(scrollPanelHitRect);
        leftHandleView.getHitRect(leftHandleHitRect);
        rightHandleView.getHitRect(rightHandleHitRect);

    }

    Rect scrollPanelHitRect = new Rect();
    Rect leftHandleHitRect = new Rect();
    Rect rightHandleHitRect = new Rect();

    public void layoutBubbles() {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
            Log.d(tag, "layoutBubbbleHandleView: bubbleHandleView.getScrollLeft() = " + bubbleHandleView.getScrollLeft());
            Log.d(tag, "layoutBubbbleHandleView: mScrollPanelLeft = " + scrollPanelLeft);
            Log.d(tag, "layoutBubbbleHandleView: bubbleHandleView.RIGHT = " + (bubbleHandleView.getScrollLeft() + bubbleHandleView.getMeasuredWidth()));
            // The x comes from the bubble's stored range, but the width is its measured width
            // (42dp or 150dp from refreshBubbleStyles). The clip's length is shown by the colour
            // strip in drawBubbles.
            bubbleHandleView.layout(bubbleHandleView.getScrollLeft(), bubbleHandleView.getBubbleTop(), bubbleHandleView.getScrollLeft() + bubbleHandleView.getMeasuredWidth(), bubbleHandleView.getBubbleTop() + bubbleHandleView.getMeasuredHeight());
        }
    }


    // every bubble is shown as a small icon, only the current one shows its name
    public void refreshBubbleStyles() {


        // Each bubble is reset to 42x42dp at top 8dp, then the current one becomes 150x37dp at top
        // 13dp, so both kinds end at 50dp and share a baseline.
        if (bubbleHandleList.size() > 0) {
            for (int i = 0; i < bubbleHandleList.size(); i++) {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                ViewGroup.LayoutParams lp = bubbleHandleView.getLayoutParams();
                lp.width = DisplayUtil.dipToPx(42);
                lp.height = DisplayUtil.dipToPx(42);
                bubbleHandleView.setBubbleTop(DisplayUtil.dipToPx(8));
                bubbleHandleView.setLayoutParams(lp);
                bubbleHandleView.nameView.setVisibility(GONE);
                bubbleHandleView.iconView.setVisibility(VISIBLE);
                bubbleHandleView.iconView.setImageResource(R.drawable.audio_bubble_icon);
            }
            ViewGroup.LayoutParams lp = currentBubble.getLayoutParams();
            lp.width = DisplayUtil.dipToPx(150);
            lp.height = DisplayUtil.dipToPx(37);
            currentBubble.setBubbleTop(DisplayUtil.dipToPx(13));
            currentBubble.setLayoutParams(lp);
            currentBubble.nameView.setVisibility(VISIBLE);
            currentBubble.nameView.setText(currentBubble.getAudioInfo().getTitle());
            currentBubble.iconView.setVisibility(GONE);

        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlays are drawn after the list items so they sit on top. Bubbles are drawn last,
        // in list order, so the last bubble in the list is topmost.
        super.dispatchDraw(canvas);
        if (layoutSlider) {
            drawChild(canvas, scrollPanelView, getDrawingTime());
            drawChild(canvas, leftHandleView, getDrawingTime());
            drawChild(canvas, rightHandleView, getDrawingTime());
        }
        drawChild(canvas, centerLine, getDrawingTime());
        drawBubbles(canvas);
    }

    private void drawBubbles(Canvas canvas) {
        for (int i = 0; i < bubbleHandleList.size(); i++) {
            try {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                Log.d(tag, "layoutBubbbleHandleView:   bubbleHandleView.getLeft = " + bubbleHandleView.getScrollLeft());
                drawChild(canvas, bubbleHandleView, getDrawingTime());

                // A 2dp strip from panelTop-7dp to panelTop-5dp in the bubble's colour, spanning
                // its full time range. An exception for one bubble is caught so the others still
                // draw.
                Rect rect = new Rect(bubbleHandleView.getScrollLeft(), panelTop - DisplayUtil.dipToPx(7), bubbleHandleView.getScrollRight(), panelTop - DisplayUtil.dipToPx(5));
                Paint paint = new Paint();
                paint.setColor(bubbleHandleView.getBackColor());
                canvas.drawRect(rect, paint);
            } catch (Exception e) {

            }
        }
    }

    Context context;

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
    }

    private int lastHeadPosition;
    private int lastEndPosition;

    @Override
    public void onScrolled(int dx, int dy) {

        // While invisible the scroll is not counted, so scrollOffset and the overlay positions
        // stay unchanged.
        if (getVisibility() == View.INVISIBLE) return;
        super.onScrolled(dx, dy);
        scrollOffset -= dx;
        // The listener hears only user drags and flings; a programmatic scrollBy from
        // scrollToPositionPx runs while the state is idle.
        if (listener != null && (getScrollState() == SCROLL_STATE_DRAGGING || getScrollState() == SCROLL_STATE_SETTLING))
            listener.onScrollPositionChanged(dx, dy, getVideoProgress());
        ViewGroup.LayoutParams params = scrollPanelView.getLayoutParams();
        params.width = scrollPanelRight - scrollPanelLeft;
        scrollPanelView.setLayoutParams(params);
        // How far the timeline start moved on screen since the last call. Example: scrolling
        // forward 30px gives dx 30, scrollOffset -30 and a delta of -30, so every unheld overlay
        // shifts 30px left.
        int headOffsetDelta = (getHeadPosition() - lastHeadPosition);
        lastHeadPosition = getHeadPosition();
        lastEndPosition = getEndPosition();
        // During edge auto-scroll the bubble in control stays under the finger while every other
        // bubble moves with the timeline.
        if (edgeAutoScroll) {
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandleList.size(); i++) {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                if (bubbleHandleView.isInControl()) {

                } else {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + headOffsetDelta);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + headOffsetDelta);
                }
            }
            requestLayout();
        } else if (leftHandleDragging) {
            scrollPanelLeft += headOffsetDelta;
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandleList.size(); i++) {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                if (bubbleHandleView.isInControl()) {
                    bubbleHandleView.setScrollLeft(scrollPanelLeft);
                } else {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + headOffsetDelta);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + headOffsetDelta);
                    Log.d(tag, "onScrolled: bubbleHandleView.v() = " + bubbleHandleView.getScrollRight());
                }
            }
            requestLayout();
        } else if (rightHandleDragging) {
            scrollPanelRight += headOffsetDelta;
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandleList.size(); i++) {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                if (bubbleHandleView.isInControl()) {

                } else {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + headOffsetDelta);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + headOffsetDelta);
                }
            }
            requestLayout();
        } else {
            // Plain scrolling shifts all bubbles and the panel by the same delta, so they stay
            // aligned with the timeline.
            for (int i = 0; i < bubbleHandleList.size(); i++) {
                AudioHandleView bubbleHandleView = bubbleHandleList.get(i);
                bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + headOffsetDelta);
                bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + headOffsetDelta);
            }
            scrollPanelLeft += headOffsetDelta;
            scrollPanelRight += headOffsetDelta;
            lastEndPosition = getEndPosition();
            requestLayout();
        }

    }

    private long getVideoProgress() {
        // Example: a 60000ms duration over 2400px is 25ms/px, so 480px scrolled gives 12000ms.
        // This agrees with the 20dp-per-second scale only when rangeWidth equals the duration in
        // seconds times 20dp.
        float msPerPx = (float) duration / rangeWidth;
        int scrollX = getDistanceBetweenRvHeadToMiddle();
        Log.d(tag, "caculateVideoProgress: scrollX = " + scrollX);
        return (long) (msPerPx * scrollX);
    }

    // 20dp of timeline stands for one second
    private int pxToTime(int positionPx) {
        Log.d(tag, "caculateTimeAtCertainPx: positionPx = " + positionPx);
        // Example at 3px per dp (20dp = 60px): position 420 with the head at 240 gives 180/60 = 3,
        // so 3000ms.
        int time = (int) (((float) (positionPx - getHeadPosition()) / (float) DisplayUtil.dipToPx(20)) * 1000f);
        Log.d(tag, "caculateTimeAtCertainPx: time = " + time);
        return time;

    }


    /**
     * Inverse of pxToTime, giving a screen x. Example with the same numbers: 3000ms gives 3 * 60 +
     * 240 = 420.
     */
    public int timeToPx(int time) {
        Log.d(tag, "caculatePxAtCertainTime: time = " + time);
        Log.d(tag, "caculatePxAtCertainTime: getHeadPosition = " + getHeadPosition());
        int positionPx = (int) ((time / 1000f) * (float) DisplayUtil.dipToPx(20) + getHeadPosition());
        Log.d(tag, "caculatePxAtCertainTime: positionPx = " + positionPx);
        return positionPx;
    }

    public void updateProgress(int toPositionMs, boolean silentScroll, boolean forceNotify) {
        Log.d(tag, "updateProgress: toPositionMs = " + toPositionMs);
        Log.d(tag, "updateProgress: (int)(toPositionMs/((float)DisplayUtil.dipToPx(20)) = " + (int) ((float) toPositionMs / DisplayUtil.dipToPx(20)));
        // The target is measured from the timeline start, the same reference as
        // getDistanceBetweenRvHeadToMiddle, not from the head on screen.
        int toPositionPx = (int) ((toPositionMs / 1000f) * (float) DisplayUtil.dipToPx(20));
        // Example at 3px per dp: 3000ms becomes 180px from the timeline start.
        scrollToPositionPx(toPositionPx, silentScroll, forceNotify);

    }

    /**
     * Sets scrollOffset directly; the head then lies at this value plus half the screen width.
     */
    public void setHeadPosition(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void scrollToPositionPx(int toPositionPx, boolean silentScroll, boolean forceNotify) {
        int currentPosition = getDistanceBetweenRvHeadToMiddle();
        Log.d(tag, "scrollToPositionPx: currentPosition = " + currentPosition);
        Log.d(tag, "scrollToPositionPx: toPositionPx = " + toPositionPx);
        Log.d(tag, "scrollToPositionPx: getHeadPosition = " + getHeadPosition());
        Log.d(tag, "scrollToPositionPx: rangeWidth = " + rangeWidth);
        // Example: 100px already scrolled and a target of 180 gives scrollBy(80). onScrolled then
        // updates scrollOffset and shifts the overlays.
        int moveWidth = toPositionPx - currentPosition;
        Log.d(tag, "scrollToPositionPx: offset = " + moveWidth);
        Log.d(tag, "scrollToPositionPx: 20dp = " + DisplayUtil.dipToPx(20));
        this.silentScroll = silentScroll;
        this.forceNotify = forceNotify;
        this.scrollBy(moveWidth, 0);
    }

    @Override
    protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
        return super.awakenScrollBars(startDelay, invalidate);
    }

    /**
     * Screen x of the timeline start. With no scroll it sits at the centre line, for example 540
     * on a 1080px screen.
     */
    private int getHeadPosition() {
        return scrollOffset + (screenWidth / 2);
    }

    /**
     * Positive once the timeline has been scrolled forward; it is 0 when the start sits under the
     * centre line.
     */
    private int getDistanceBetweenRvHeadToMiddle() {
        return -scrollOffset;
    }

    private int getEndPosition() {
        return getHeadPosition() + rangeWidth;
    }

    /**
     * Right edge of the last visible item, capped at the screen width; 0 when the layout manager
     * is not a LinearLayoutManager.
     */
    private int getEndVisiblePosition() {
        if (this.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) this.getLayoutManager());
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            View view = layoutManager.findViewByPosition(lastPosition);
            Log.d(tag, "getScrollXDistance: position = " + lastPosition);
            if (view.getRight() > screenWidth) {
                return screenWidth;
            } else {
                return view.getRight();
            }
        }
        return 0;

    }

    List<String> colorList = new ArrayList<>();

    /**
     * The bubble's range comes from its clip times via timeToPx, relative to the current head.
     * colorList must already be filled by initViews, or the colour lookup fails. The new bubble
     * goes last in the list, so it draws on top, and becomes currentBubble.
     */
    public void addBubble(List<AudioInfo> audioInfos, AudioInfo info) {
        audioInfoList = audioInfos;
        AudioHandleView bubbleHandleView = (AudioHandleView) LayoutInflater.from(getContext()).inflate(R.layout.audio_handle_layout, this, false);
        bubbleHandleView.setAudioInfo(info);
        bubbleHandleView.setStartTime(info.getStartTime());
        bubbleHandleView.setEndTime(info.getEndTime());
        bubbleHandleView.setScrollLeft(timeToPx(info.getStartTime()));
        bubbleHandleView.setScrollRight(timeToPx(info.getEndTime()));
        bubbleHandleView.initView();
        // mutate gives this bubble its own drawable state, so setColor does not recolour other
        // bubbles that share the resource.
        GradientDrawable gradientDrawable = (GradientDrawable) this.getResources().getDrawable(R.drawable.container_fastscroll_popup_bg).mutate();
        int backColor = ColorUtils.string2Int(colorList.get(colorIndex));

        bubbleHandleView.setBackColor(backColor);

        gradientDrawable.setColor(backColor);

        bubbleHandleView.setBackground(gradientDrawable);
        layoutSlider = true;
        // With twelve colours, the thirteenth bubble reuses the first colour.
        colorIndex++;
        if (colorIndex >= colorList.size()) {
            colorIndex = 0;
        }
        bubbleHandleList.add(bubbleHandleView);
        currentBubble = bubbleHandleView;
        refreshBubbleStyles();

    }

    public void removeOutOfRangeBubbles() {
        // Walked from the end, since the listener removes the bubble from the list.
        for (int i = bubbleHandleList.size() - 1; i >= 0; i--) {
            AudioHandleView audioHandleView = bubbleHandleList.get(i);
            // A bubble is out of range when its left edge lies past the timeline end, for example
            // after rangeWidth shrinks. The listener must be set here.
            if (audioHandleView.getScrollLeft() > getEndPosition()) {
                listener.onBubbleOutOfRange(audioHandleView);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Rebuilds the current bubble's range from its AudioInfo times at the current head, which
     * discards any drag offset not stored in AudioInfo. The panel follows it.
     */
    public void resetCurrentBubble() {
        if (currentBubble != null) {
            currentBubble.setScrollLeft(timeToPx(currentBubble.getAudioInfo().getStartTime()));
            currentBubble.setScrollRight(timeToPx(currentBubble.getAudioInfo().getEndTime()));
            scrollPanelLeft = currentBubble.getScrollLeft();
            scrollPanelRight = currentBubble.getScrollRight();
            Log.d(tag, "resetCurrentPosition: mScrollPanelLeft = " + scrollPanelLeft);
            Log.d(tag, "resetCurrentPosition: mScrollPanelRight = " + scrollPanelRight);
            requestLayout();
            invalidate();
        }
    }

    public void setRangeWidth(int rangeWidth) {
        this.rangeWidth = rangeWidth;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getScrollPanelLeft() {
        return scrollPanelLeft;
    }

    public int getScrollPanelRight() {
        return scrollPanelRight;
    }

    public void setProgressRecyclerViewListener(IProgressRecyclerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Drag callbacks carry start and end times in ms from the timeline start. Scroll callbacks
     * carry the progress from getVideoProgress.
     */
    public interface IProgressRecyclerViewListener {
        void onBubbleDragged(AudioHandleView audioHandleView, int startTime, int endTime, long duration);

        void onBubbleSelected(AudioHandleView audioHandleView);

        void onBubbleDoubleTap(AudioHandleView audioHandleView);

        void onBubbleOutOfRange(AudioHandleView audioHandleView);

        void onScrollPositionChanged(int offsetX, int offsetY, long videoProgress);
    }

    /**
     * Created on the thread that builds the view, so its messages run there. A delayed message 2
     * turns the held panel press into a drag-ready long press and vibrates for 15ms. The context
     * must be a VideoEditActivity for the cast to succeed.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Log.d(tag, "handleMessage: 123");
                    longPressed = true;
                    longPressHandled = false;
                    VibratorUtil.vibrate((VideoEditActivity) getContext(), 15L);
                    break;
                case 3:
                    longPressHandled = true;
                    break;
                default:
                    break;
            }
        }
    };
}
