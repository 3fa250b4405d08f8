/*
 * Edits the current clip, the entry at VideoBean.currentIndex in the activity's list, either by
 * trimming its start and end or by choosing a split position. loadVideoBean and setPlayerControl
 * must be called before the fragment is shown or its buttons are used, since both fields are
 * dereferenced without checks. switchToTrim and switchToSplit set trimMode and show one bar.
 * refreshThumbs and switchToSplit each start an ExtractFrameThreadForTrim whose frames arrive as
 * messages on mainHandler. Handle and split events update the working range, label, player control
 * limits and OnSelectionChangeListener; confirm and cancel report according to the mode.
 */
package com.video.editor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.VideoBean;
import com.video.editor.ClipContainer;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.VideoSplitRvAdapter;
import com.video.editor.adapter.VideoTrimRvAdapter;
import com.video.editor.bean.VideoEditInfo;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.ExtractFrameThreadForTrim;
import com.lanbetec.imageselector.utils.LongToTimeUtils;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.CutContainer;
import com.video.editor.view.VideoSplitRangeBar;
import com.video.editor.view.VideoThumbSpacingItemDecoration;
import com.video.editor.view.VideoTrimRangeBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ClipFragment extends Fragment implements ClipContainer.Callback, CutContainer.Callback,
        VideoSplitRangeBar.IVideoSplitRangeBarListener, VideoTrimRangeBar.IVideoTrimRangeBarListener {


    /**
     * Pool sizes follow the core count: with 8 processors this gives 9 core threads and 17 at
     * most.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Names each thread ImageLoader#1, ImageLoader#2 and so on; the atomic counter keeps names
     * distinct across concurrent creation.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoader#" + threadCounter.getAndIncrement());
        }
    };
    /**
     * With an unbounded LinkedBlockingQueue, tasks beyond the core threads wait in the queue
     * instead of growing the pool toward maxPoolSize.
     */
    private static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    /**
     * Last split position chosen on the split bar, sent on confirm in split mode; it stays 0 until
     * a position is selected.
     */
    private int selectedPosition;
    private CustomPlayerControlView playerControl;
    private View rootView;
    private VideoTrimRangeBar trimRangeBar;
    private VideoSplitRangeBar splitRangeBar;
    private VideoEditActivity activity;
    private OnSelectionChangeListener selectionListener;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private TextView trimTimeText;
    private VideoBean videoBean;
    /**
     * Working trim range in source-file milliseconds, reloaded from videoBean in refreshThumbs and
     * changed by handle moves.
     */
    private long clipStartTime;
    private long clipEndTime;
    private VideoTrimRvAdapter trimAdapter;
    private VideoSplitRvAdapter splitAdapter;
    private ExtractFrameThreadForTrim frameExtractor;
    private VideoThumbSpacingItemDecoration spacingDecoration;
    private List<String> pathList = new ArrayList<>();
    public int trimMode = 0;    // 0 = trim, 1 = split
    public int entryMode = 0;

    private final int spareCount = 0;
    private List<String> pendingPaths = new ArrayList<>();
    /**
     * Bound to the main looper, so frames delivered from the extractor thread are added to the
     * adapters on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 0: frame for the trim bar, 1: frame for the split bar
            if (msg.what == 0) {
                VideoEditInfo info = (VideoEditInfo) msg.obj;
                trimAdapter.addInfo(info);
                Log.d(logTag, "handleMessage: MSG_TRIM_THUMB");
            } else if (msg.what == 1) {
                VideoEditInfo info = (VideoEditInfo) msg.obj;
                splitAdapter.addInfo(info);
                Log.d(logTag, "handleMessage: MSG_TRIM_THUMB 2 ");
            }
        }
    };
    private final int thumbCount = 10;
    /**
     * Static, so every instance shares the last width measured in initViews, which refreshThumbs
     * and switchToSplit read.
     */
    public static int screenWidth;
    private String logTag = getClass().getName();

    /**
     * Creates the fragment with no arguments; the clip, listener and player control arrive through
     * setters.
     */
    public static ClipFragment newInstance() {
        return new ClipFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideoEditActivity) {
            activity = (VideoEditActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so the bars and adapters found in initViews stay
        // attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clip_layout, container, false);
        }
        return rootView;
    }

    private void seekVideo(final int millSeconds) {
        activity.getPlayer().seekTo(millSeconds);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(logTag, "onHiddenChanged: hidden = " + hidden);
        // Every show reloads both bars and restarts thumbnail extraction; the label reads trimmed
        // duration over the whole file's duration.
        if (!hidden) {
            Log.d(logTag, "onHiddenChanged: entryMode = " + entryMode);
            refreshThumbs();
            trimTimeText.setText(LongToTimeUtils.formatTime(videoBean.getTrimmedDuration()) + " / " + LongToTimeUtils.formatTime(videoBean.getFileDuration()));
        }
    }

    private void initViews() {
        trimRangeBar = rootView.findViewById(com.video.editor.R.id.trim_rangebar);
        trimRangeBar.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        trimAdapter = new VideoTrimRvAdapter(activity, 0);
        trimRangeBar.setAdapter(trimAdapter);

        splitRangeBar = rootView.findViewById(com.video.editor.R.id.split_rangebar);
        splitRangeBar.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        splitAdapter = new VideoSplitRvAdapter(activity, 0);
        splitRangeBar.setAdapter(splitAdapter);

        cancelButton = rootView.findViewById(com.video.editor.R.id.iv_trim_cancel);
        confirmButton = rootView.findViewById(com.video.editor.R.id.iv_trim_confirm);

        trimTimeText = rootView.findViewById(com.video.editor.R.id.trim_time);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Leaves 40 dp on each side to match the decoration; if dipToPx(80) returns 240 on a 1080
        // px screen, the range is 840 px.
        int rangeWidth = screenWidth - DisplayUtil.dipToPx(80);

        trimRangeBar.initRangeBar();
        trimRangeBar.setRangeWidth(rangeWidth);

        splitRangeBar.initRangeBar();
        splitRangeBar.setRangeWidth(rangeWidth);

        spacingDecoration = new VideoThumbSpacingItemDecoration();
        spacingDecoration.setLeftSpace(DisplayUtil.dipToPx(40));
        spacingDecoration.setRightSpace(DisplayUtil.dipToPx(40));
        trimRangeBar.addItemDecoration(spacingDecoration);
        // One decoration instance serves both bars, so changing its spaces changes both.
        splitRangeBar.addItemDecoration(spacingDecoration);
    }

    private void refreshThumbs() {
        Log.d(logTag, "initThumbs:");
        trimAdapter.clearInfos();
        // The trim bar spans the whole file so the handles can reach any source time. The split
        // bar here gets getDuration, and switchToSplit later resets it to the trimmed duration.
        trimRangeBar.setDuration(videoBean.getFileDuration());
        trimRangeBar.setTrimStartTime(videoBean.getStartTimeInURL());
        trimRangeBar.setTrimEndTime(videoBean.getEndTimeInURL());

        splitAdapter.clearInfos();
        splitRangeBar.setDuration(videoBean.getDuration());

        // The working range restarts from the bean, dropping handle moves that were not confirmed.
        clipStartTime = videoBean.getStartTimeInURL();
        clipEndTime = videoBean.getEndTimeInURL();
        // Eight thumbnails fill the range, each one pixel wider than an even share. With an 840 px
        // range, 840 / 8 = 105 gives 106, so the eight items cover 848 px and leave no gap.
        int itemWidth = (screenWidth - DisplayUtil.dipToPx(80)) / 8 + 1;
        Log.d(logTag, "initThumbs: itemWidth = " + itemWidth);

        // Extracted frames are written under DCIM/CoolVideoEditor/tempPics on external storage.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM"
                + File.separator + "CoolVideoEditor" + File.separator + "tempPics";
        // An earlier extractor stops, and its frames not yet shown are dropped.
        if (frameExtractor != null) {
            frameExtractor.interrupt();
        }
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // The 8 here matches the divisor in itemWidth. The last argument is 0 here and 1 in
            // switchToSplit, the same pair of codes that mainHandler routes by.
            frameExtractor = new ExtractFrameThreadForTrim(getContext(), 50, 50,
                    mainHandler, VideoEditActivity.Companion.getVideoBeans().get(VideoBean.currentIndex), path, 0,
                    8, itemWidth, 0);
            frameExtractor.start();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindRangeBarListeners() {
        trimRangeBar.setVideoTrimRangeBarListener(this);
        splitRangeBar.setVideoSplitRangeBarListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindRangeBarListeners();
        Log.d(getClass().getName(), "onActivityCreated: duration = " + LongToTimeUtils.formatTime(VideoEditActivity.Companion.getVideoBeans().get(VideoBean.currentIndex).getTrimmedDuration()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player control limits are reset to -1 before the listener runs, which needs
                // playerControl to have been set; without a listener the click does nothing.
                if (selectionListener != null) {
                    playerControl.setTrimEndTime(-1);
                    playerControl.setTrimStartTime(-1);
                    // trimMode picks the callback, and any other value reports nothing.
                    if (trimMode == 0) {
                        selectionListener.onTrimCancel();
                    } else if (trimMode == 1) {
                        selectionListener.onSplitCancel();
                        Log.d(logTag, "onClick: lick");
                    }

                }

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    playerControl.setTrimEndTime(-1);
                    playerControl.setTrimStartTime(-1);
                    if (trimMode == 0) {
                        Log.d(logTag, "onClick: clipStartTime = " + clipStartTime);
                        // Sends the working range as last changed by the handles, in source-file
                        // milliseconds.
                        selectionListener.onTrimConfirm(clipStartTime, clipEndTime);
                    } else if (trimMode == 1) {
                        // Sends the last position stored by onSplitPositionSelect.
                        selectionListener.onSplitConfirm(selectedPosition);
                    }
                }
            }
        });

    }

    /**
     * Shows the trim bar after notifying the listener, and limits the player control to the clip's
     * stored range.
     */
    public void switchToTrim() {
        trimMode = 0;
        resetSelection();
        if (selectionListener != null) {
            selectionListener.onTrimSelected();
        }
        // A hidden trim bar means the split bar was showing, so its handles are reset to the
        // stored range and laid out again before it becomes visible.
        if (trimRangeBar.getVisibility() == View.GONE) {
            trimRangeBar.setTrimStartTime(videoBean.getStartTimeInURL());
            trimRangeBar.setTrimEndTime(videoBean.getEndTimeInURL());
            trimRangeBar.requestLayout();
            trimRangeBar.invalidate();
        }
        splitRangeBar.setVisibility(View.GONE);
        trimRangeBar.setVisibility(View.VISIBLE);
        playerControl.setTrimStartTime(videoBean.getStartTimeInURL());
        playerControl.setTrimEndTime(videoBean.getEndTimeInURL());
    }

    /**
     * Clears the split adapter and restarts extraction with an empty path and last argument 1. It
     * then shows the split bar and removes the player control limits by setting them to -1.
     */
    public void switchToSplit() {
        trimMode = 1;
        resetSelection();
        Log.d(logTag, "switchToSplit: mListener = " + selectionListener);
        if (selectionListener != null) {
            selectionListener.onSplitSelected();
        }
        splitAdapter.clearInfos();
        // The split bar spans the trimmed duration, the clip's length on the timeline.
        splitRangeBar.setDuration(videoBean.getTrimmedDuration());
        splitRangeBar.setCurrentVideoBean(videoBean);
        int itemWidth = (screenWidth - DisplayUtil.dipToPx(80)) / 8 + 1;
        if (frameExtractor != null) {
            frameExtractor.interrupt();
        }
        mainHandler.removeCallbacksAndMessages(null);
        frameExtractor = new ExtractFrameThreadForTrim(getContext(), 50, 50,
                mainHandler, VideoEditActivity.Companion.getVideoBeans().get(VideoBean.currentIndex), "", 0,
                8, itemWidth, 1);


        try {

            frameExtractor.start();

        } catch (Exception e) {
            // Only an IllegalArgumentException is reported, as an invalid URL; other exceptions
            // from start are ignored.
            if (e instanceof IllegalArgumentException) {
                Toast.makeText(getContext(), "Url is invalid", Toast.LENGTH_LONG).show();
            }
        }
        this.trimRangeBar.setVisibility(View.GONE);
        splitRangeBar.setVisibility(View.VISIBLE);
        playerControl.setTrimStartTime(-1);
        playerControl.setTrimEndTime(-1);
    }

    /**
     * On an out-of-range index the previous videoBean stays in place and a toast is shown.
     */
    public void loadVideoBean() {
        try {
            videoBean = VideoEditActivity.Companion.getVideoBeans().get(VideoBean.currentIndex);
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(activity, "Trim error,indexOutOfBoundsException", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCurrentPositionChange(long time, boolean fromUser) {
        if (!fromUser) {
            activity.getPlayer().setPlayWhenReady(false);
        }
        seekVideo((int) time);
        if (fromUser) {
            activity.getPlayer().setPlayWhenReady(true);
        }

    }


    @Override
    public void onTrimStartChange(int startTime) {
        if (selectionListener != null) {
            Log.d("clip", "onClipSelectionChang: startTime= " + startTime);
            Log.d("clip", "onClipSelectionChang: clipEndTime= " + this.clipEndTime);

            this.clipStartTime = startTime;
            trimTimeText.setText(LongToTimeUtils.formatTime(clipEndTime - clipStartTime) + " / " + LongToTimeUtils.formatTime(videoBean.getFileDuration()));
            selectionListener.onTrimRangeChanged(clipStartTime, clipEndTime, false);
            playerControl.setTrimStartTime(clipStartTime);
            playerControl.setTrimEndTime(clipEndTime);
        }
    }

    @Override
    public void onTrimEndChange(int clipEndTime) {
        if (selectionListener != null) {
            this.clipEndTime = clipEndTime;
            trimTimeText.setText(LongToTimeUtils.formatTime(clipEndTime - clipStartTime) + " / " + LongToTimeUtils.formatTime(videoBean.getFileDuration()));
            selectionListener.onTrimRangeChanged(clipStartTime, clipEndTime, false);
            playerControl.setTrimStartTime(clipStartTime);
            playerControl.setTrimEndTime(clipEndTime);
        }
    }

    @Override
    public void onSegmentChangeEnd(int index, long startMillSec, long endMillSec, boolean fromUser) {
    }


    @Override
    public void onSegmentChange(int index, long startMillSec, long endMillSec, boolean fromUser) {
    }

    @Override
    public void onSplitPositionMove(int position) {
        if (selectionListener != null) {
            selectionListener.onSplitPositionChanged(position);
        }
    }

    @Override
    public void onSplitPositionSelect(int position) {
        selectedPosition = position;
        if (selectionListener != null) {
            selectionListener.onCutPositionChanged(position, false);
        }
    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }


    @Override
    public void onCutPositionChange(long cutMillSec, boolean fromUser) {
        if (selectionListener != null) {
            Log.d(logTag, "onCutPositionChange: cutMillSec = " + cutMillSec);
            selectionListener.onCutPositionChanged(cutMillSec, fromUser);
        }
    }

    public void release() {

    }

    public void setPlayerControl(CustomPlayerControlView control) {
        this.playerControl = control;
    }

    private int playPosition = 0;

    /**
     * Moves the trim bar's indicator to the given playback position; the null check covers calls
     * before initViews has found the bar.
     */
    public void updateProgress(int position) {
        playPosition = position;
        if (trimRangeBar != null) {
            trimRangeBar.setPlayPosition(position);
        }
        Log.d(logTag, "updateProgress: position = " + position);
    }

    /**
     * Moves the split bar's indicator; the null check covers calls before initViews has found the
     * bar.
     */
    public void updateSplitProgress(int position) {
        if (splitRangeBar != null) {
            splitRangeBar.setPlayPosition(position);
        }
        Log.d(logTag, "updateSplitProgress: position = " + position);
    }

    private void resetSelection() {
    }

    /**
     * Implemented by the host to follow trim and split edits, mode switches, and confirm or cancel
     * in each mode.
     */
    public interface OnSelectionChangeListener {
        void onTrimRangeChanged(long startMillSec, long endMillSec, boolean fromUser);

        void onSplitPositionChanged(long position);

        void onTrimConfirm(long start, long end);

        void onSplitConfirm(long position);

        void onTrimCancel();

        void onSplitCancel();

        void onTrimSelected();

        void onSplitSelected();

        void onCutPositionChanged(long position, boolean fromUser);


    }

}
