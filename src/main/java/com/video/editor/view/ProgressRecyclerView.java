/*
 * Draws a timeline strip on top of a RecyclerView. A fixed white center line marks the current
 * time, colored bubbles mark sticker time ranges, and a slider panel with left and right handles
 * edits the range of the selected bubble. The slider, the line and the bubbles are inflated
 * without being attached, so onMeasure, onLayout and dispatchDraw measure, place and draw them by
 * hand, and onTouchEvent tests touches against rects captured in the last layout. Positions are
 * screen pixels tied to headPosition, which onScrolled updates on each list scroll so bubbles and
 * panel stay on their times. Time and pixels convert at 20 dp per second, and an
 * IProgressRecyclerViewListener hears about scrolling, handle and panel drags, and selection.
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
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.VibratorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ProgressRecyclerView extends RecyclerView {


    /**
     * Total length that calculateVideoProgress spreads over rangeWidth pixels; progress comes back
     * in the same unit.
     */
    private long duration;

    /**
     * When true, the panel and both handles are laid out, drawn and hit-tested; selecting a bubble
     * sets it and removing one clears it.
     */
    private boolean sliderVisible;
    private int measureWidthSpec;
    private int measureHeightSpec;

    /**
     * Pixel width of the whole timeline content. getEndPosition adds it to the head position and
     * calculateVideoProgress divides duration by it, so it should be set before scrolling starts.
     */
    private int rangeWidth;
    /**
     * Bubbles in draw order: later entries are drawn over earlier ones and are tested first by
     * findTouchedBubble, which is why a selected bubble is moved to the end.
     */
    public List<BubbleHandleView> bubbleHandles = new ArrayList<>();

    /**
     * Slider views created by inflateHandleViews, which must run before the first measure, touch
     * or scroll, since those paths use these views directly.
     */
    private RelativeLayout scrollPanel;
    private RelativeLayout leftHandle;
    private RelativeLayout rightHandle;

    private LinearLayout centerWhiteLine;
    /**
     * Bubble whose range the panel edits; panel and handle drags write their new edges back into
     * it.
     */
    private BubbleHandleView selectedBubble;

    /**
     * Y offset in pixels of the panel, handles and center line; the colored range bars are drawn
     * just above it.
     */
    private int panelTop = DisplayUtil.dipToPx(55);

    private int initialScrollLeft = DisplayUtil.dipToPx(0);
    private int initialScrollRight = DisplayUtil.dipToPx(50);


    private String logTag = getClass().getName();
    private int pressCount = 0;

    private boolean touching;
    /**
     * Head and end x seen by the previous onScrolled; the change in head x tells how far the
     * content moved.
     */
    private int lastHeadPosition;
    private int lastEndPosition;

    /**
     * Sticker list passed with the most recent addBubbleHandle call.
     */
    private List<BaseImageView> stickers;
    /**
     * Receives drag, scroll and selection events; handleBubbleClick calls it without a null check,
     * unlike the other call sites.
     */
    private IProgressRecyclerViewListener progressListener;



    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    // Message 2 marks a long press on the scroll panel, message 3 cancels it
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 2 is posted 400 ms after a press on the panel and removed on sideways
            // movement or lift, so it arrives only while a finger is held. The vibration casts the
            // context to VideoEditActivity, so this view has to live in that activity.
            switch (msg.what) {
                case 2:
                    Log.d(logTag, "handleMessage: 123");
                    isLongPress = true;
                    longPressCancelled = false;
                    VibratorUtil.vibrate((VideoEditActivity) getContext(), 15);
                    break;
                case 3:
                    longPressCancelled = true;
                    break;

            }
        }
    };


    /**
     * Hex colors handed out in turn to new bubbles. initBubbleColors fills the list, and
     * addBubbleHandle reads it by index, so it must not be empty by then.
     */
    private List<String> bubbleColors = new ArrayList<>();
    /**
     * Finger position at ACTION_DOWN; every drag measures its offset from here, not from the
     * previous move.
     */
    float downX = 0, downY = 0;
    /**
     * Panel edges and width copied at ACTION_DOWN, so a drag sets each edge to its value at the
     * press plus the total finger offset.
     */
    int scrollLeftAtDown = 0, scrollRightAtDown = 0, preScrollLeft = 0, tempGap = 0, panelWidthAtDown = 0;
    /**
     * Which slider part the press started on; set only on ACTION_DOWN and kept for the rest of the
     * gesture.
     */
    boolean inScrollPanelRect = false, inLeftHandleRect = false, inRightHandleRect = false;
    private boolean isLongPress = false;
    private boolean longPressCancelled = false;
    /**
     * Scratch stack of the bubbles under a tap, rebuilt on each handleBubbleClick; its top is the
     * hit bubble drawn highest.
     */
    Stack<BubbleHandleView> bubbleStack = new Stack<>();
    /**
     * Set when a drag reaches the screen's outer eighth; onScrolled reads them to decide which
     * positions follow the content. Each ACTION_MOVE clears them before the drag methods set the
     * one they need.
     */
    private boolean panelEdgeHit = false;
    private boolean leftHandleEdgeHit = false;
    private boolean rightHandleEdgeHit = false;

    /**
     * Scrolls the list right by 45 px every 100 ms by reposting itself. The chain runs until
     * removeCallbacks stops it, which each drag method does first and ACTION_UP also does.
     */
    private Runnable scrollRightRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "run: ");
            smoothScrollBy(45, 0);
            postDelayed(scrollRightRunnable, 100);
        }
    };

    /**
     * Mirror of scrollRightRunnable that steps 45 px to the left.
     */
    private Runnable scrollLeftRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "run: left");
            smoothScrollBy(-45, 0);
            postDelayed(scrollLeftRunnable, 100);
        }
    };


    /**
     * Hit areas captured at the end of onLayout; touches are tested against these, not against
     * live view positions.
     */
    Rect panelHitRect = new Rect();
    Rect leftHandleHitRect = new Rect();
    Rect rightHandleHitRect = new Rect();
    Rect bubbleHitRect = new Rect();

    /**
     * Screen x of the panel's left and right edges. The handles sit just outside them, and
     * onMeasure sizes the panel to right minus left.
     */
    private int scrollPanelLeft = DisplayUtil.dipToPx(40);
    private int scrollPanelRight = DisplayUtil.dipToPx(180);

    /**
     * Sum of the negated scroll deltas, so it equals minus the distance scrolled; 0 means time
     * zero sits under the screen center.
     */
    private int headPosition = 0;
    private boolean isPositionScroll = false;
    private boolean isSilentScroll = false;
    /**
     * Index of the next color in bubbleColors, wrapping to 0 after the last one.
     */
    int colorIndex = 0;

    /**
     * Context from the constructor; clipBubblesToEnd checks it for VideoEditActivity.
     */
    private Context context;
    /**
     * Field initializers run after super(), so getContext() is already available here.
     */
    private int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

    public ProgressRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public ProgressRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ProgressRecyclerView(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Inflates the slider views with this view as parent for their layout params, without
     * attaching them, and then fills the color list. Each call appends the twelve colors again.
     */
    public void inflateHandleViews() {
        scrollPanel = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.scroll_panel_layout, this, false);
        leftHandle = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.left_handle_layout, this, false);
        rightHandle = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.right_handle_layout, this, false);
        centerWhiteLine = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.center_whiteline_layout, this, false);
        initBubbleColors();
    }

    public void initBubbleColors() {
        bubbleColors.add("#6ba9b6");
        bubbleColors.add("#8c79d3");
        bubbleColors.add("#5badea");
        bubbleColors.add("#d279d3");
        bubbleColors.add("#ce659b");
        bubbleColors.add("#d37979");
        bubbleColors.add("#d29f6e");
        bubbleColors.add("#e8c86f");
        bubbleColors.add("#c8d164");
        bubbleColors.add("#678fcf");
        bubbleColors.add("#6b7483");
        bubbleColors.add("#65a8b5");
    }

    /**
     * Stores the left edge only; it shows after the next layout pass.
     */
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

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        touching = true;
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A new press clears the cancel flag; isLongPress itself is cleared only on
                // ACTION_UP.
                longPressCancelled = false;

                downX = e.getX();
                downY = e.getY();
                // Hit flags are set only while the slider is shown, and cleared while it is hidden.
                // The hit rects come from the last onLayout.
                if (sliderVisible) {
                    inScrollPanelRect = panelHitRect.contains((int) downX, (int) downY);
                    inLeftHandleRect = leftHandleHitRect.contains((int) downX, (int) downY);
                    inRightHandleRect = rightHandleHitRect.contains((int) downX, (int) downY);
                } else {
                    inScrollPanelRect = inLeftHandleRect = inRightHandleRect = false;
                }

                // Picks up a bubble already in control under the finger and loads its range into
                // the panel edges. It runs before the edges are copied below, so a drag starts
                // from that bubble's range.
                findTouchedBubble();
                scrollLeftAtDown = scrollPanelLeft;
                scrollRightAtDown = scrollPanelRight;
                // Width at press time, kept alongside the copied edges so drags work from the
                // gesture's start values.
                panelWidthAtDown = scrollPanel.getMeasuredWidth();
                // A long press registers 400 ms after the press, unless the finger moves more than
                // 7 dp sideways first or lifts.
                if (inScrollPanelRect) {
                    // Removing first leaves a single pending long press when presses come in quick
                    // succession.
                    this.longPressHandler.removeMessages(2);
                    this.longPressHandler.sendEmptyMessageDelayed(2, 400);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                Log.d(logTag, "onTouchEvent: inScrollPlanRect = " + inScrollPanelRect);

                // Edge flags describe only this move; the drag method called below sets the one it
                // needs.
                panelEdgeHit = false;
                leftHandleEdgeHit = false;
                rightHandleEdgeHit = false;
                // Sideways travel over 7 dp cancels a pending long press; once the long press has
                // fired, isLongPress stays set until lift.
                if (Math.abs(DisplayUtil.px2dp(e.getX() - downX)) > 7) {
                    longPressHandler.removeMessages(2);
                }

                Log.d(logTag, "onTouchEvent: isLongPress = " + isLongPress);

                // Dispatch order: a grabbed bubble drags the panel first, then a long-pressed
                // panel, then the left handle, then the right one. Returning false skips
                // super.onTouchEvent, so the list does not scroll under these drags. Any other
                // move falls through to normal RecyclerView scrolling.
                for (int i = 0; i < bubbleHandles.size(); i++) {
                    Log.d(logTag, "onTouchEvent: i = " + i);
                    Log.d(logTag, "onTouchEvent: mBubbleHandleList.get(i).isInControl() = " + bubbleHandles.get(i).isInControl());
                    Log.d(logTag, "onTouchEvent: mBubbleHandleList.get(i).isInRect() = " + bubbleHandles.get(i).isInRect());
                    if (bubbleHandles.get(i).isInControl() && bubbleHandles.get(i).isInRect()) {
                        moveScrollPanel(e);
                        return false;
                    }
                }

                // A press on the panel moves it only after the long press has fired; before that,
                // the move scrolls the list.
                if (inScrollPanelRect && isLongPress) {
                    moveScrollPanel(e);
                    return false;
                }
                if (inLeftHandleRect) {
                    moveLeftHandle(e);
                    return false;
                }

                if (inRightHandleRect) {
                    moveRightHandle(e);
                    return false;
                }


                break;

            case MotionEvent.ACTION_UP:
                touching = false;
                panelEdgeHit = false;
                // Lifting stops any edge auto-scroll chain.
                removeCallbacks(scrollLeftRunnable);
                removeCallbacks(scrollRightRunnable);
                Log.d(logTag, "onTouchEvent: up ");

                longPressHandler.removeMessages(2);
                if (isLongPress) {
                    isLongPress = false;
                }
                // Sideways travel under 3 dp counts as a tap. This check is in pixels, while the
                // long-press move check uses dp.
                if (Math.abs(downX - e.getX()) < DisplayUtil.dipToPx(3)) {
                    handleBubbleClick(e);
                }

                // inRect lasts for one gesture only.
                for (int i = 0; i < bubbleHandles.size(); i++) {
                    bubbleHandles.get(i).setInRect(false);
                }
                // Relayout applies any edge or selection change made during the gesture.
                requestLayout();
                invalidate();
                break;
            default:
                break;
        }

        // DOWN, UP and moves that were not consumed above also reach RecyclerView, so its own
        // scrolling and flinging keep working.
        return super.onTouchEvent(e);
    }


    /**
     * Scans from the end of the list, so the top-drawn bubble wins where bubbles overlap. Only a
     * bubble already in control can be grabbed; it gets inRect, becomes selectedBubble, and its
     * stored range becomes the panel edges. If none matches, these fields keep their previous
     * values.
     */
    private void findTouchedBubble() {
        for (int i = bubbleHandles.size() - 1; i >= 0; i--) {
            BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
            // The hit box uses the laid-out left and the bubble's own top, matching how
            // layoutBubbleHandles places it.
            bubbleHitRect.top = bubbleHandleView.getBubbleTop();
            bubbleHitRect.left = bubbleHandleView.getLeft();
            bubbleHitRect.bottom = bubbleHandleView.getMeasuredHeight() + bubbleHandleView.getBubbleTop();
            bubbleHitRect.right = bubbleHandleView.getLeft() + bubbleHandleView.getMeasuredWidth();
            if (bubbleHitRect.contains((int) downX, (int) downY) && bubbleHandleView.isInControl()) {

                bubbleHandleView.setInRect(true);
                selectedBubble = bubbleHandleView;
                scrollPanelLeft = bubbleHandleView.getScrollLeft();
                scrollPanelRight = bubbleHandleView.getScrollRight();
                break;
            }
        }
    }

    /**
     * Selects the bubble under a tap; the hit box is the bubble as laid out. The selected bubble
     * moves to the end of the list, so it is drawn last and found first by findTouchedBubble. A listener must be set, because
     * onBubbleSelected is called without a null check.
     */
    private void handleBubbleClick(MotionEvent e) {
        // The stack collects, in list order, each bubble that contains both the down point and the
        // up point, so its top is the highest-drawn hit.
        bubbleStack.clear();
        for (int i = 0; i < bubbleHandles.size(); i++) {
            BubbleHandleView bubbleHandleView = bubbleHandles.get(i);

            bubbleHandleView.setInRect(false);
            bubbleHitRect.top = bubbleHandleView.getBubbleTop();
            bubbleHitRect.left = bubbleHandleView.getLeft();
            bubbleHitRect.bottom = bubbleHandleView.getMeasuredHeight() + bubbleHandleView.getBubbleTop();
            bubbleHitRect.right = bubbleHandleView.getLeft() + bubbleHandleView.getMeasuredWidth();
            if (bubbleHitRect.contains((int) e.getX(), (int) e.getY())
                    && bubbleHitRect.contains((int) downX, (int) downY)) {
                bubbleStack.push(bubbleHandleView);
            }
        }
        // With overlapping hits, tapping the bubble already in control cycles to the one below it.
        // Example: list A, B, C all hit with C in control: C moves to index 0 and B is selected
        // and moved to the end, giving C, A, B. The next tap then selects A.
        if (bubbleStack.size() > 1) {
            if (bubbleStack.peek().isInControl()) {
                BubbleHandleView outBubble = bubbleStack.pop();
                outBubble.setInControl(false);
                bubbleHandles.remove(outBubble);
                bubbleHandles.add(0, outBubble);
                BubbleHandleView cBubble = bubbleStack.peek();
                clearControlState();
                cBubble.setInControl(true);
                cBubble.setInRect(false);
                bubbleHandles.remove(cBubble);
                bubbleHandles.add(cBubble);
                selectedBubble = cBubble;
                scrollPanelLeft = cBubble.getScrollLeft();
                scrollPanelRight = cBubble.getScrollRight();
                sliderVisible = true;
                progressListener.onBubbleSelected(cBubble);
            } else {
                // Top bubble not yet in control: it is selected directly, the same way as a single
                // hit.
                BubbleHandleView cBubble = bubbleStack.pop();
                clearControlState();
                cBubble.setInControl(true);
                cBubble.setInRect(false);
                selectedBubble = cBubble;
                scrollPanelLeft = cBubble.getScrollLeft();
                scrollPanelRight = cBubble.getScrollRight();
                bubbleHandles.remove(cBubble);
                bubbleHandles.add(cBubble);
                sliderVisible = true;

                progressListener.onBubbleSelected(cBubble);
            }
        } else if (bubbleStack.size() == 1) {
            // A single hit selects that bubble and moves it to the end of the list.
            BubbleHandleView cBubble = bubbleStack.pop();
            clearControlState();
            cBubble.setInControl(true);
            cBubble.setInRect(false);
            selectedBubble = cBubble;
            scrollPanelLeft = cBubble.getScrollLeft();
            scrollPanelRight = cBubble.getScrollRight();
            bubbleHandles.remove(cBubble);
            bubbleHandles.add(cBubble);
            sliderVisible = true;
            progressListener.onBubbleSelected(cBubble);
        }

        // Runs even when nothing was hit, resizing text bubbles for the current selection.
        refreshBubbles();

    }

    /**
     * Resets every text-sticker bubble to a 42 dp square icon placed 8 dp from the top, then gives
     * the selected one, if it is a text sticker, a 150 by 37 dp label at 13 dp. Bubbles for other
     * sticker types are left unchanged. The new sizes show at the next measure.
     */
    public void refreshBubbles() {
        if (bubbleHandles.size() > 0) {
            for(int i = 0; i < bubbleHandles.size(); i++) {
                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
                if (bubbleHandleView.getBaseImageView() instanceof TextSticker) {

                    ViewGroup.LayoutParams params = bubbleHandleView.getLayoutParams();
                    params.width = DisplayUtil.dipToPx(42);
                    params.height = DisplayUtil.dipToPx(42);
                    bubbleHandleView.setBubbleTop(DisplayUtil.dipToPx(8));
                    bubbleHandleView.setLayoutParams(params);

                    bubbleHandleView.titleView.setVisibility(View.GONE);
                    bubbleHandleView.iconView.setVisibility(View.VISIBLE);
                    bubbleHandleView.iconView.setImageResource(R.drawable.text_bubble_icon);
                }
            }
            // The selected text bubble is widened to show its text
            if (selectedBubble != null && selectedBubble.getBaseImageView() instanceof TextSticker) {
                ViewGroup.LayoutParams params = selectedBubble.getLayoutParams();
                params.width = DisplayUtil.dipToPx(150);
                params.height = DisplayUtil.dipToPx(37);

                selectedBubble.setBubbleTop(DisplayUtil.dipToPx(13));
                selectedBubble.setLayoutParams(params);

                selectedBubble.titleView.setVisibility(View.VISIBLE);
                selectedBubble.titleView.setText(((TextSticker) selectedBubble.getBaseImageView()).getText());
                selectedBubble.iconView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Selects the bubble for a given sticker the same way a tap does, matching by equals, but
     * without notifying the listener. Nothing changes if no bubble matches.
     */
    public void setCertainBubbleHandleInControl(BaseImageView baseImageView) {
        for (int i = 0; i < bubbleHandles.size(); i++) {
            BubbleHandleView cBubble = bubbleHandles.get(i);
            if (cBubble.getBaseImageView().equals(baseImageView)) {
                clearControlState();
                cBubble.setInControl(true);
                cBubble.setInRect(false);
                selectedBubble = cBubble;
                scrollPanelLeft = cBubble.getScrollLeft();
                scrollPanelRight = cBubble.getScrollRight();

                // Moving it to the end draws it on top and lets findTouchedBubble find it first.
                bubbleHandles.remove(cBubble);
                bubbleHandles.add(cBubble);
                sliderVisible = true;
                requestLayout();
                invalidate();
                break;
            }
        }
    }

    /**
     * Removes the first bubble whose sticker equals the argument, then clears every bubble's
     * control flag and hides the slider. The loop stops right after the removal, so the shifted
     * list is not walked further.
     */
    public void removeBubbleHandle(BaseImageView baseImageView) {
        for (int i = 0; i < bubbleHandles.size(); i++) {
            BubbleHandleView cBubble = bubbleHandles.get(i);
            if (cBubble.getBaseImageView().equals(baseImageView)) {
                bubbleHandles.remove(cBubble);
                clearControlState();
                sliderVisible = false;
                requestLayout();
                invalidate();
                break;
            }
        }
    }

    /**
     * Leaves no bubble in control; callers then give control to at most one.
     */
    public void clearControlState() {
        for (int i = 0; i < bubbleHandles.size(); i++) {
            bubbleHandles.get(i).setInControl(false);
        }
    }

    /**
     * Drags the whole panel by the finger's total offset since the press and keeps its width.
     * Example: edges 200 and 500 at the press with the finger 60 px to the right give 260 and 560.
     * The result is then held between time zero and the timeline end, stored into the selected
     * bubble, and reported to the listener as times.
     */
    private void moveScrollPanel(MotionEvent e) {
        removeCallbacks(scrollRightRunnable);
        removeCallbacks(scrollLeftRunnable);
        float offsetX = e.getX() - downX;
        Log.d(logTag, "onScrollPlanMove: mScrollPanelLeft = " + scrollPanelLeft);
        Log.d(logTag, "onScrollPlanMove: preScrollPanelLeft = " + preScrollLeft);

        scrollPanelLeft = (int) (scrollLeftAtDown + offsetX);
        scrollPanelRight = (int) (scrollRightAtDown + offsetX);

        // Right eighth of the screen, e.g. x >= 945 on a 1080 px screen. If the last item ends
        // before the screen edge, the panel stops at the timeline end; otherwise auto-scroll right
        // starts, and each later move restarts or stops it.
        if (e.getX() >= screenWidth * (7f / 8)) {
            panelEdgeHit = true;
            if (getEndVisiblePosition() < screenWidth) {
                if (scrollPanelRight > getEndPosition()) {
                    scrollPanelRight = getEndPosition();
                    scrollPanelLeft = scrollPanelRight - scrollPanel.getMeasuredWidth();
                }
            } else {
                postDelayed(scrollRightRunnable, 0);

            }
        }

        // In the left eighth of the screen: if time zero is on screen, the panel is pinned to the
        // head. Otherwise the view auto-scrolls left. panelEdgeHit marks both edges, because
        // onScrolled uses it for any panel drag.
        if (e.getX() <= screenWidth * (1f / 8f)) {
            panelEdgeHit = true;
            if (getHeadPosition() > 0) {
                if (scrollPanelLeft < getHeadPosition()) {
                    scrollPanelLeft = getHeadPosition();
                    scrollPanelRight = scrollPanelLeft + scrollPanel.getMeasuredWidth();
                }
            } else {
                postDelayed(scrollLeftRunnable, 0);

            }
        }

        // Direction-aware limits: moving right, the right edge stops at the end; moving left, the
        // left edge stops at time zero. Both keep the width.
        if (scrollPanelRight > getEndPosition() && offsetX > 0) {
            scrollPanelRight = getEndPosition();
            scrollPanelLeft = scrollPanelRight - scrollPanel.getMeasuredWidth();
        }

        if (scrollPanelLeft < getHeadPosition() && offsetX < 0) {
            scrollPanelLeft = getHeadPosition();
            scrollPanelRight = scrollPanelLeft + scrollPanel.getMeasuredWidth();
        }


        // The panel edges are the selected bubble's range, so the bubble follows the drag.
        if (selectedBubble != null) {
            selectedBubble.setScrollLeft(scrollPanelLeft);
            selectedBubble.setScrollRight(scrollPanelRight);
        }
        if (progressListener != null) {
            progressListener.onScrollPanelMoved(selectedBubble, pxToTime(scrollPanelLeft), pxToTime(scrollPanelRight));
        }

        requestLayout();
        invalidate();
    }

    /**
     * Moves only the left edge by the finger's offset since the press, leaving the right edge in
     * place, then resizes the panel to right minus left and reports the new start time.
     */
    private void moveLeftHandle(MotionEvent e) {
        removeCallbacks(scrollRightRunnable);
        removeCallbacks(scrollLeftRunnable);

        float offsetX = e.getX() - downX;
        scrollPanelLeft = scrollLeftAtDown + (int) offsetX;


        // In the left eighth, the edge stops at time zero once it passes it; otherwise auto-scroll
        // left starts.
        if (e.getX() <= screenWidth * (1f / 8f)) {
            leftHandleEdgeHit = true;
            if (getHeadPosition() >= 0 && scrollPanelLeft < getHeadPosition()) {
                scrollPanelLeft = getHeadPosition();
            } else {
                postDelayed(scrollLeftRunnable, 0);
            }
        }

        // Dragged into the right eighth: if the left edge crossed the right edge, it is stopped
        // there and auto-scroll right ends; otherwise the list auto-scrolls right.
        if (e.getX() >= screenWidth * (7f / 8f)) {
            leftHandleEdgeHit = true;
            if (scrollPanelRight < scrollPanelLeft) {
                scrollPanelLeft = scrollPanelRight;
                removeCallbacks(scrollRightRunnable);
            } else {
                Log.d(logTag, "onRightHandleMove: post");
                postDelayed(scrollRightRunnable, 0);
            }
        }

        // Moving left, the edge never goes past time zero.
        if (scrollPanelLeft <= getHeadPosition() && offsetX < 0) {
            scrollPanelLeft = getHeadPosition();
            offsetX = 0;
        }

        // Moving right until the width is zero or less snaps the edge to the right handle's left,
        // which the last layout placed at the panel's right edge.
        if (scrollPanelRight - scrollPanelLeft <= 0 && offsetX > 0) {
            scrollPanelLeft = rightHandle.getLeft();
        }

        if (selectedBubble != null) {
            selectedBubble.setScrollLeft(scrollPanelLeft);
        }
        if (progressListener != null) {
            progressListener.onLeftHandleMoved(selectedBubble, pxToTime(scrollPanelLeft));
        }

        // Writing the width here and requesting layout on both views applies the new size on the
        // next pass, with the handles following.
        ViewGroup.LayoutParams params = scrollPanel.getLayoutParams();
        int scrollViewWidth = scrollPanelRight - scrollPanelLeft;
        Log.d(logTag, "onLeftHandleMove: scrollViewWidth = " + scrollViewWidth);
        params.width = scrollViewWidth;
        scrollPanel.setLayoutParams(params);


        scrollPanel.requestLayout();
        requestLayout();
        invalidate();
    }

    /**
     * Right-edge counterpart of moveLeftHandle. The selected bubble and the listener get the raw
     * edge first. After the limits below, the bubble is written again, so the listener may see a
     * value past the end that the bubble does not keep.
     */
    private void moveRightHandle(MotionEvent e) {
        removeCallbacks(scrollRightRunnable);
        removeCallbacks(scrollLeftRunnable);

        float offsetX = e.getX() - downX;

        scrollPanelRight = scrollRightAtDown + (int) offsetX;


        if(selectedBubble != null) {

            selectedBubble.setScrollRight(scrollPanelRight);

        }

        if (progressListener != null) {
            progressListener.onRightHandleMoved(selectedBubble, pxToTime(scrollPanelRight));
        }
        // Right eighth: the edge is pinned to the end if the last item is on screen and the edge
        // passed the end; otherwise auto-scroll right starts.
        if (e.getX() >= screenWidth * (7f / 8)) {
            rightHandleEdgeHit = true;
            if (getEndVisiblePosition() < screenWidth && scrollPanelRight > getEndPosition()) {
                scrollPanelRight = getEndPosition();
            } else {
                postDelayed(scrollRightRunnable, 0);
            }
        }
        // Left eighth: the edge stops at the left edge if it crossed it; otherwise the list
        // auto-scrolls left.
        if (e.getX() <= screenWidth * (1f / 8)) {
            rightHandleEdgeHit = true;
            if (scrollPanelRight < scrollPanelLeft) {
                scrollPanelRight = scrollPanelLeft;
                removeCallbacks(scrollLeftRunnable);
            } else {
                Log.d(logTag, "onRightHandleMove: post");
                postDelayed(scrollLeftRunnable, 0);
            }
        }


        // Moving right, the edge never goes past the timeline end.
        if (scrollPanelRight >= getEndPosition() && offsetX > 0) {
            scrollPanelRight = getEndPosition();
            offsetX = 0;
        }

        // Collapsing to zero or negative width while moving left snaps the edge to the left
        // handle's right, which the last layout placed at the panel's left edge.
        if (scrollPanelRight - scrollPanelLeft <= 0 && offsetX < 0) {
            scrollPanelRight = leftHandle.getRight();
        }

        if(selectedBubble != null) {

            selectedBubble.setScrollRight(scrollPanelRight);

        }

        ViewGroup.LayoutParams params = scrollPanel.getLayoutParams();
        int scrollViewWidth = scrollPanelRight - scrollPanelLeft;
        Log.d(logTag, "onLeftHandleMove: scrollViewWidth = " + scrollViewWidth);
        params.width = scrollViewWidth;


        scrollPanel.setLayoutParams(params);
        scrollPanel.requestLayout();
        requestLayout();
        invalidate();
    }


    /**
     * Pulls the panel back inside the timeline: the right edge goes to at most the end and the
     * left edge to at least time zero. After each step, a zero or negative width is undone by
     * snapping to the opposite handle's laid-out edge.
     */
    public void clampScrollPanel() {

        if (scrollPanelRight >= getEndPosition()) {
            scrollPanelRight = getEndPosition();
        }

        if (scrollPanelRight - scrollPanelLeft <= 0) {
            scrollPanelRight = leftHandle.getRight();
        }

        if (scrollPanelLeft <= getHeadPosition()) {
            scrollPanelLeft = getHeadPosition();
        }

        if (scrollPanelRight - scrollPanelLeft <= 0) {
            scrollPanelLeft = rightHandle.getLeft();
        }

        requestLayout();
        invalidate();
    }

    /**
     * After RecyclerView measures its items, the unattached slider views and bubbles are measured
     * with the same specs. The panel first gets width right minus left, so its measured width
     * matches its edges.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = scrollPanel.getLayoutParams();
        params.width = scrollPanelRight - scrollPanelLeft;
        scrollPanel.setLayoutParams(params);
        measureWidthSpec = widthMeasureSpec;
        measureHeightSpec = heightMeasureSpec;
        measureChild(scrollPanel, widthMeasureSpec, heightMeasureSpec);
        measureChild(leftHandle, widthMeasureSpec, heightMeasureSpec);
        measureChild(rightHandle, widthMeasureSpec, heightMeasureSpec);
        measureChild(centerWhiteLine, widthMeasureSpec, heightMeasureSpec);

        measureBubbleHandles(widthMeasureSpec, heightMeasureSpec);

    }

    private void measureBubbleHandles(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < bubbleHandles.size(); i++) {
            measureChild(bubbleHandles.get(i), widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // RecyclerView places its items first; the extra views are placed afterwards in screen
        // coordinates.
        super.onLayout(changed, l, t, r, b);

        Log.d(logTag, "onLayout: mScrollPanelLeft = " + scrollPanelLeft);
        Log.d(logTag, "onLayout: mScrollPanelView.getMeasuredWidth()= " + scrollPanel.getMeasuredWidth());
        Log.d(logTag, "sticker onLayout: layoutSlider = " + sliderVisible);

        // While hidden, the slider keeps its last bounds; touch handling ignores them through
        // sliderVisible.
        if (sliderVisible) {
            scrollPanel.layout(scrollPanelLeft, panelTop, scrollPanelRight, panelTop + scrollPanel.getMeasuredHeight());
            // The handles sit outside the panel: the left handle ends at the left edge and the
            // right handle starts at the right edge.
            leftHandle.layout(scrollPanelLeft - leftHandle.getMeasuredWidth(), panelTop,
                    scrollPanelLeft, panelTop + leftHandle.getMeasuredHeight());

            rightHandle.layout(scrollPanelRight, panelTop, scrollPanelRight + rightHandle.getMeasuredWidth(), panelTop +
                    rightHandle.getMeasuredHeight());


        }


        // A 4 dp wide line centered on the screen; it marks the point whose time
        // calculateVideoProgress reports.
        centerWhiteLine.layout(screenWidth / 2 - DisplayUtil.dipToPx(2), panelTop,
                screenWidth / 2 + DisplayUtil.dipToPx(2), panelTop + centerWhiteLine.getMeasuredHeight());
        layoutBubbleHandles();
        // Hit rects are refreshed after every layout, so the next ACTION_DOWN tests current
        // positions.
        scrollPanel.getHitRect(panelHitRect);
        leftHandle.getHitRect(leftHandleHitRect);
        rightHandle.getHitRect(rightHandleHitRect);
    }

    /**
     * Each bubble starts at its scrollLeft and takes its measured width, not the width of its
     * range; drawBubbleHandles shows the range as a separate bar.
     */
    public void layoutBubbleHandles() {
        for (int i = 0; i < bubbleHandles.size(); i++) {
            BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
            Log.d(logTag, "layoutBubbbleHandleView: bubbleHandleView.getScrollLeft() = " + bubbleHandleView.getScrollLeft());
            Log.d(logTag, "layoutBubbbleHandleView: mScrollPanelLeft = " + scrollPanelLeft);
            Log.d(logTag, "layoutBubbbleHandleView: bubbleHandleView.RIGHT = " + (bubbleHandleView.getScrollLeft() + bubbleHandleView.getMeasuredWidth()));
            bubbleHandleView.layout(bubbleHandleView.getScrollLeft(), bubbleHandleView.getBubbleTop(),
                    bubbleHandleView.getScrollLeft() + bubbleHandleView.getMeasuredWidth(),
                    bubbleHandleView.getMeasuredHeight() + bubbleHandleView.getBubbleTop());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the items, so the slider, line and bubbles sit on top; bubbles come last and
        // draw over the slider.
        super.dispatchDraw(canvas);

        if (sliderVisible) {
            drawChild(canvas, scrollPanel, getDrawingTime());
            drawChild(canvas, leftHandle, getDrawingTime());
            drawChild(canvas, rightHandle, getDrawingTime());
        }

        drawChild(canvas, centerWhiteLine, getDrawingTime());

        drawBubbleHandles(canvas);

    }

    /**
     * For each bubble in list order, draws the view and then a 2 dp bar in its back color from
     * scrollLeft to scrollRight, 5 to 7 dp above the panel. An exception in one bubble is caught,
     * so the remaining bubbles still draw.
     */
    private void drawBubbleHandles(Canvas canvas) {

        for (int i = 0; i < bubbleHandles.size(); i++) {
            try {
                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);

                Log.d(logTag, "layoutBubbbleHandleView:   bubbleHandleView.getLeft = " + bubbleHandleView.getScrollLeft());

                drawChild(canvas, bubbleHandleView, getDrawingTime());
                // Colored bar above the panel marking the bubble's time range
                Rect rect = new Rect(bubbleHandleView.getScrollLeft(), panelTop - DisplayUtil.dipToPx(7),
                        bubbleHandleView.getScrollRight(),
                        panelTop - DisplayUtil.dipToPx(5));
                Paint paint = new Paint();

                paint.setColor(bubbleHandleView.getBackColor());
                canvas.drawRect(rect, paint);
            } catch (Exception e) {

            }
        }
    }


    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    @Override
    public void onScrollStateChanged(int state) {

        super.onScrollStateChanged(state);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        Log.d(logTag, "onScrolled: ProgressRecyclerView.this.getVisibility() = "  + ProgressRecyclerView.this.getVisibility());
        // While the view is invisible, scrolls are ignored entirely, including the headPosition
        // update.
        if(ProgressRecyclerView.this.getVisibility() == View.INVISIBLE) {
            return;
        }

        super.onScrolled(dx, dy);
        // Content moving left by dx moves time zero left, so headPosition drops by dx. Example:
        // from 0, a scroll with dx 100 gives -100, putting 100 px of timeline left of the center
        // line.
        headPosition -= dx;

        // Only drags and settling scrolls report progress. scrollBy, used by scrollToPositionPx,
        // does not change the scroll state, while the smoothScrollBy auto-scroll does report.
        if(progressListener != null && (getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING || getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)) {
            progressListener.onScrollChanged(dx, dy, calculateVideoProgress());
        }

        Log.d(logTag, "c = " + dx);

        Log.d(logTag, "onScrolled:  getScrollState() = " + getScrollState());
        Log.d(logTag, "onScrolled: headPosition = " + headPosition);

        Log.d(logTag, "onScrolled: caculateVideoProgress = " + calculateVideoProgress());

        // Keeps the panel width in step with its edges, which the branches below may shift.
        ViewGroup.LayoutParams params = scrollPanel.getLayoutParams();
        params.width = scrollPanelRight - scrollPanelLeft;
        scrollPanel.setLayoutParams(params);

        // Screen distance that time zero moved since the last callback, normally equal to -dx.
        int scrollOffsetX = getHeadPosition() - lastHeadPosition;
        lastHeadPosition = getHeadPosition();
        lastEndPosition = getEndPosition();

        Log.d(logTag, "onScrolled: scrollOffsetX = " + scrollOffsetX);
        // panelEdgeHit marks a panel drag at either screen edge. The bubble in control follows the
        // finger rather than the content, so only the other bubbles are shifted.
        if (panelEdgeHit) {
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandles.size(); i++) {

                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
                if (!bubbleHandleView.isInControl()) {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + scrollOffsetX);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + scrollOffsetX);
                }
            }
            requestLayout();
        } else if (rightHandleEdgeHit) {
            // While the right handle auto-scrolls, the panel's left edge follows the content
            scrollPanelLeft += scrollOffsetX;
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandles.size(); i++) {
                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
                if (!bubbleHandleView.isInControl()) {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + scrollOffsetX);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + scrollOffsetX);
                    Log.d(logTag, "onScrolled: bubbleHandleView.v() = " + bubbleHandleView.getScrollRight());
                } else {
                    // The controlled bubble takes the panel's shifted left edge, while
                    // moveRightHandle sets its right edge.
                    bubbleHandleView.setScrollLeft(scrollPanelLeft);
                }
            }

            requestLayout();
        } else if (leftHandleEdgeHit) {
            // While the left handle auto-scrolls, the panel's right edge follows the content
            scrollPanelRight += scrollOffsetX;
            lastHeadPosition = getHeadPosition();
            lastEndPosition = getEndPosition();
            for (int i = 0; i < bubbleHandles.size(); i++) {
                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
                if (!bubbleHandleView.isInControl()) {
                    bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + scrollOffsetX);
                    bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + scrollOffsetX);
                }
            }
            requestLayout();
        } else {
            // Plain scroll: every bubble and both panel edges move with the content, so they stay
            // on the same times.
            for(int i = 0; i < bubbleHandles.size(); i++) {
                BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
                bubbleHandleView.setScrollLeft(bubbleHandleView.getScrollLeft() + scrollOffsetX);
                bubbleHandleView.setScrollRight(bubbleHandleView.getScrollRight() + scrollOffsetX);
            }
            scrollPanelLeft += scrollOffsetX;
            scrollPanelRight += scrollOffsetX;
            lastEndPosition = getEndPosition();

            requestLayout();
        }
    }

    /**
     * Time at the center line: duration per pixel of rangeWidth, times the pixels scrolled past
     * time zero. Example: duration 60000 over a rangeWidth of 3000 is 20 per px, so 450 px
     * scrolled gives 9000. A zero rangeWidth makes the ratio infinite or NaN.
     */
    private long calculateVideoProgress() {
        float msPerPx = (duration * 1.0f) / (rangeWidth * 1.0f);

        int scrollX = getDistanceBetweenRvHeadToMiddle();
        Log.d(logTag, "caculateVideoProgress: scrollX = " + scrollX);
        return (long) (msPerPx * scrollX);
    }

    /**
     * Converts a screen x to milliseconds from time zero at 20 dp per second. Example: at 2x
     * density, 20 dp is 40 px, so head + 100 px gives 2500 ms; an x left of the head gives a
     * negative time.
     */
    private int pxToTime(int positionPx) {
        Log.d(logTag, "caculateTimeAtCertainPx: positionPx = " + positionPx);
        int time = (int) (((float)(positionPx - getHeadPosition()) / ((float) DisplayUtil.dipToPx(20))) * 1000);
        Log.d(logTag, "caculateTimeAtCertainPx: time = " + time);
        return time;
    }

    /**
     * Inverse of pxToTime: converts milliseconds to a screen x at the current scroll.
     */
    public int timeToPx(int time) {
        Log.d(logTag, "caculatePxAtCertainTime: time = " + time);
        int positionPx = (int) ((float) time / 1000 * ((float) DisplayUtil.dipToPx(20)) + getHeadPosition());
        Log.d(logTag, "caculatePxAtCertainTime: positionPx = " + positionPx);
        return positionPx;
    }

    /**
     * Like timeToPx, but gives the distance from time zero without the head offset.
     */
    public int timeToHeadPositionPx(int time) {
        Log.d(logTag, "caculateHeadPosition: time = " + time);
        int positionPx = (int) ((float) time / 1000 * ((float) DisplayUtil.dipToPx(20)));
        Log.d(logTag, "caculateHeadPosition: positionPx = " + positionPx);
        return positionPx;
    }


    /**
     * Scrolls so that toPositionMs sits under the center line: the time becomes a pixel distance
     * from time zero at 20 dp per second and is passed on.
     */
    public void updateProgress(int toPositionMs, boolean isPositionScroll, boolean silentScroll) {

        Log.d(logTag, "updateProgress123: toPositionMs = " + toPositionMs);
        Log.d(logTag, "updateProgress123: (int)(toPositionMs/((float)DisplayUtil.dipToPx(20)) = " + (int) (toPositionMs/((float)DisplayUtil.dipToPx(20))));

        int toPositionPx = (int) (((float)toPositionMs / 1000) * ((float) DisplayUtil.dipToPx(20)));

        Log.d(logTag, "updateProgress123: toPositionPx = " + toPositionPx);

        Log.d(logTag, "updateProgress123: caculatePxAtCertainTime = " + timeToPx(toPositionMs));
        Log.d(logTag, "updateProgress123: caculateHeadPosition = " + timeToHeadPositionPx(toPositionMs));
        Log.d(logTag, "updateProgress123: headPosition = " + headPosition);

        Log.d(logTag, "updateProgress123: calTime = " + pxToTime(toPositionPx));

        scrollToPositionPx(toPositionPx, isPositionScroll, silentScroll);
    }

    /**
     * Sets the raw value, which is minus the scrolled distance, not the screen x that
     * getHeadPosition returns; it does not trigger a relayout.
     */
    public void setHeadPosition(int headPosition) {
        this.headPosition = headPosition;

    }

    /**
     * Scrolls by the gap between the target distance and the current one. Example: with 100 px
     * scrolled and a target of 300, it calls scrollBy(200, 0), and onScrolled then shifts
     * headPosition, the bubbles and the panel. The two flags are stored in fields.
     */
    public void scrollToPositionPx(int toPositionPx, boolean isPositionScroll, boolean silentScroll) {

        int currentPosition = getDistanceBetweenRvHeadToMiddle();

        int offsetX = toPositionPx - currentPosition;

        if(!isPositionScroll && !silentScroll) {
            Log.d(logTag, "scrollToPositionPx123: currentPosition = " + currentPosition);
            Log.d(logTag, "scrollToPositionPx123: toPositionPx = " + toPositionPx);
            Log.d(logTag, "scrollToPositionPx123: getHeadPosition = " + getHeadPosition());
            Log.d(logTag, "scrollToPositionPx123: offset = " + offsetX);
        }

        this.isPositionScroll = isPositionScroll;
        this.isSilentScroll = silentScroll;
        scrollBy(offsetX, 0);
    }

    @Override
    protected boolean awakenScrollBars(int duration, boolean invalidate) {

        return super.awakenScrollBars(duration, invalidate);
    }


    /**
     * Screen x of time zero: the screen center plus headPosition.
     */
    private int getHeadPosition() {
        return headPosition + (screenWidth / 2);
    }

    /**
     * Pixels of timeline scrolled past the center line; positive once the list has moved forward.
     */
    private int getDistanceBetweenRvHeadToMiddle() {
        return -headPosition;
    }

    /**
     * Screen x of the timeline end, rangeWidth px after time zero.
     */
    private int getEndPosition() {
        return getHeadPosition() + rangeWidth;
    }

    /**
     * Right edge of the last visible item, capped at the screen width, so a value below
     * screenWidth means the content ends on screen. Any other layout manager gives 0.
     */
    private int getEndVisiblePosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            int position = linearLayoutManager.findLastVisibleItemPosition();

            View view = linearLayoutManager.findViewByPosition(position);
            Log.d(logTag, "getScrollXDistance: position = " + position);

            if (view.getRight() > screenWidth) {
                return screenWidth;
            }
            return view.getRight();

        }

        return 0;
    }

    /**
     * Creates a bubble for a sticker, places its range from the sticker's start and end times at
     * the current scroll, and appends it on top of the others. Colors cycle, so with 12 colors the
     * 13th bubble reuses the first. bubbleColors must be filled first, through inflateHandleViews
     * or initBubbleColors.
     */
    public void addBubbleHandle(List<BaseImageView> baseStickerList, BaseImageView baseImageView) {
        this.stickers = baseStickerList;
        BubbleHandleView bubbleHandleView = (BubbleHandleView)
                LayoutInflater.from(getContext()).inflate(R.layout.bubble_handle_layout, this, false);

        bubbleHandleView.setBaseImageView(baseImageView);
        bubbleHandleView.setStartTime(baseImageView.startTime);
        bubbleHandleView.setEndTime(baseImageView.endTime);
        bubbleHandleView.setScrollLeft(timeToPx(baseImageView.startTime));
        bubbleHandleView.setScrollRight(timeToPx(baseImageView.endTime));

        bubbleHandleView.setup();
        // mutate gives this bubble its own drawable state, so setting the color does not tint
        // other bubbles that use the same resource.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.container_fastscroll_popup_bg).mutate();


        int color = ColorUtils.string2Int(bubbleColors.get(colorIndex));
        bubbleHandleView.setBackColor(color);
        drawable.setColor(color);

        bubbleHandleView.setBackground(drawable);

        // Cycle through the bubble colors
        colorIndex++;
        if (colorIndex >= bubbleColors.size()) {
            colorIndex = 0;
        }

        bubbleHandles.add(bubbleHandleView);

        refreshBubbles();
    }

    /**
     * Refreshes the first bubble whose sticker equals the argument, then resizes the text bubbles.
     */
    public void refreshBubbleHandle(BaseImageView baseImageView) {
        for(int i = 0; i < bubbleHandles.size(); i++) {
            BubbleHandleView bubbleHandleView = bubbleHandles.get(i);
            if (bubbleHandleView.getBaseImageView().equals(baseImageView)) {
                bubbleHandleView.refresh();
                requestLayout();
                invalidate();
                break;
            }
        }

        refreshBubbles();
    }

    /**
     * After the timeline end moves, a bubble that straddles it is cut at the end, and one that
     * starts past it is handed to VideoEditActivity.removeSticker when the context is that
     * activity.
     */
    public void clipBubblesToEnd() {
        for(int i = 0; i < bubbleHandles.size(); i++) {
            if(bubbleHandles.get(i).getScrollLeft() <= getEndPosition() &&
                    bubbleHandles.get(i).getScrollRight() > getEndPosition()) {
                bubbleHandles.get(i).setScrollRight(getEndPosition());
            } else if (bubbleHandles.get(i).getScrollLeft() > getEndPosition()) {
                if(context != null && context instanceof VideoEditActivity) {
                    ((VideoEditActivity) context).removeSticker(bubbleHandles.get(i).getBaseImageView());
                }
            }
        }

        requestLayout();
        invalidate();
    }



    /**
     * Pixel width of the timeline; it sets where getEndPosition lies and the pixel-to-progress
     * ratio, and does not trigger a relayout.
     */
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

    /**
     * Times passed to the handle and panel callbacks are milliseconds from pxToTime; the progress
     * in onScrollChanged comes from calculateVideoProgress.
     */
    public interface IProgressRecyclerViewListener {
        void onScrollChanged(int dx, int dy,  long progress);

        void onLeftHandleMoved(BubbleHandleView selectedBubble, int timeOffset);

        void onRightHandleMoved(BubbleHandleView selectedBubble, int timeOffset);

        void onScrollPanelMoved(BubbleHandleView selectedBubble, int timeOffsetL, int timeOffsetR);

        void onBubbleSelected(BubbleHandleView bubbleHandleView);
    }

    /**
     * Must be set before a tap selects a bubble.
     */
    public void setProgressRecyclerViewListener(IProgressRecyclerViewListener progressRecyclerViewListener) {
        this.progressListener = progressRecyclerViewListener;
    }
}
