/*
 * Edits the trim range and volume of one audio track held in an AudioInfo. setAudioInfo must
 * supply the track before the fragment is first shown, because onHiddenChanged starts its player
 * without a null check. onActivityCreated builds the range bar with one waveform item. Each time
 * the fragment becomes visible it reloads the bar from the AudioInfo, starts playback and runs
 * updateProgress every 10 ms. Handle drags change only clipStartTime and clipEndTime and pause
 * playback, and releasing a handle writes the range into the AudioInfo and resumes. Confirm stops
 * the loop and hands the range to the OnSelectionChangeListener.
 */
package com.video.editor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.VideoBean;
import com.video.editor.ClipContainer;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.AudioTrimRvAdapter;
import com.video.editor.audio.AudioInfo;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;
import com.lanbetec.imageselector.utils.LongToTimeUtils;
import com.video.editor.view.AudioTrimRangeBar;
import com.video.editor.view.CutContainer;
import com.video.editor.view.VideoSplitRangeBar;
import com.video.editor.view.VideoThumbSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioTrimFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, ClipContainer.Callback, AudioTrimRangeBar.IAudioTrimRangeBarListener, CutContainer.Callback,
        VideoSplitRangeBar.IVideoSplitRangeBarListener {


    /**
     * Pool sizes follow the core count: with 4 processors this gives 5 core threads and 9 at most.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Names each thread ImageLoader#1, ImageLoader#2 and so on; the counter is atomic so names
     * stay distinct when threads are created concurrently.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoader#" + threadCounter.getAndIncrement());
        }
    };
    /**
     * Because the LinkedBlockingQueue has no capacity bound, tasks beyond the core threads wait in
     * the queue and the pool does not grow toward maxPoolSize; threads above the core size would
     * end after 10 idle seconds.
     */
    private static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    private int selectedPosition;
    /**
     * Gates the 10 ms loop in updateProgress: set true when playback starts, and false on confirm
     * so the next run does not post another.
     */
    private boolean progressRunning;
    private View rootView;
    private AudioTrimRangeBar trimRangeBar;
    private VideoEditActivity activity;
    private OnSelectionChangeListener selectionListener;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private SeekBar volumeSeekBar;
    private ImageView volumeIcon;
    private TextView trimTimeText;
    private TextView titleText;
    private AudioInfo audioInfo;
    /**
     * Working range in milliseconds of the full track; reloaded from audioInfo on each refresh and
     * changed by handle drags, but written back to audioInfo only through onHandleUp.
     */
    private long clipStartTime;
    private long clipEndTime;
    private AudioTrimRvAdapter trimAdapter;
    private VideoThumbSpacingItemDecoration spacingDecoration;
    private List<String> pathList = new ArrayList<>();
    public int trimMode = 0;
    public int entryMode = 0;

    private final int spareCount = 0;
    private List<String> pendingPaths = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    private final int thumbCount = 10;
    /**
     * Static, so every instance shares the last width measured in initViews; refreshThumbs reads
     * it, so initViews must have run first.
     */
    public static int screenWidth;
    private String logTag = getClass().getName();
    private int currentPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideoEditActivity) {
            activity = (VideoEditActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and returned again on later calls, so the widgets found in
        // initViews stay the ones on screen.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_trim_audio, container, false);
        }
        return rootView;
    }

    /**
     * Seeks the activity's video player, not the audio player in audioInfo.
     */
    private void seekVideo(final int millSeconds) {
        activity.getPlayer().seekTo(millSeconds);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(logTag, "onHiddenChanged: hidden = " + hidden);
        // On each show the bar is reloaded before playback starts, so the first updateProgress
        // draws against the current range.
        if (!hidden) {
            Log.d(logTag, "onHiddenChanged: entryMode = " + entryMode);
            refreshThumbs();
            audioInfo.getPlayer().start();
            progressRunning = true;
            updateProgress();

            titleText.setText(audioInfo.getTitle());
            // The label reads as trimmed length over full track length, both taken from audioInfo.
            trimTimeText.setText(LongToTimeUtils.formatTime(audioInfo.getClipDuration()) + " / " + LongToTimeUtils.formatTime(audioInfo.getDuration()));
        }
    }

    private void initViews() {
        trimRangeBar = rootView.findViewById(com.video.editor.R.id.audio_trim_rangebar);
        trimRangeBar.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        trimAdapter = new AudioTrimRvAdapter(activity, 0);
        trimRangeBar.setAdapter(trimAdapter);

        cancelButton = rootView.findViewById(com.video.editor.R.id.iv_trim_cancel);
        confirmButton = rootView.findViewById(com.video.editor.R.id.iv_trim_confirm);

        trimTimeText = rootView.findViewById(com.video.editor.R.id.trim_time);
        titleText = rootView.findViewById(com.video.editor.R.id.music_title);
        volumeSeekBar = rootView.findViewById(com.video.editor.R.id.audio_volume_seekbar);
        volumeIcon = rootView.findViewById(com.video.editor.R.id.music_volume_icon);
        volumeSeekBar.setOnSeekBarChangeListener(this);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Leaves 40 dp on each side, matching the item decoration below; if dipToPx(80) returns
        // 240 on a 1080 px wide screen, the range is 840 px.
        int rangeWidth = screenWidth - DisplayUtil.dipToPx(80);

        trimRangeBar.initRangeBar();
        trimRangeBar.setRangeWidth(rangeWidth);


        spacingDecoration = new VideoThumbSpacingItemDecoration();
        spacingDecoration.setLeftSpace(DisplayUtil.dipToPx(40));
        spacingDecoration.setRightSpace(DisplayUtil.dipToPx(40));
        trimRangeBar.addItemDecoration(spacingDecoration);
    }

    private void refreshThumbs() {
        Log.d(logTag, "initThumbs:");
        // With no track the method returns before clearing, so the bar keeps its previous content.
        if (audioInfo == null) {
            return;
        }


        trimAdapter.clearInfos();
        trimRangeBar.setDuration(audioInfo.getDuration());
        trimRangeBar.setTrimStartTime(audioInfo.getStartTimeInURL());
        trimRangeBar.setTrimEndTime(audioInfo.getEndTimeInURL());
        // Volume is kept as 0.0 to 1.0 and shown as 0 to 100, so 0.35 becomes 35. This
        // programmatic change reaches onProgressChanged with fromUser false, which only updates
        // the icon.
        volumeSeekBar.setProgress((int) (audioInfo.getVolume() * 100));
        Log.d(logTag, "initThumbs: mCurrentAudioInfo.getStartTimeInURL() = " + audioInfo.getStartTimeInURL());
        Log.d(logTag, "initThumbs: mCurrentAudioInfo.getEndTimeInURL() = " + audioInfo.getEndTimeInURL());

        // Drops handle moves that were never committed through onHandleUp, so each showing starts
        // from the stored range.
        clipStartTime = audioInfo.getStartTimeInURL();
        clipEndTime = audioInfo.getEndTimeInURL();


        // The single item is the range width plus 1 px. For example, 840 gives 841, never
        // shorter than the range.
        int itemWidth = screenWidth - DisplayUtil.dipToPx(80) + 1;
        Log.d(logTag, "initThumbs: itemWidth = " + itemWidth);
        // a single item showing the waveform image across the whole range
        AudioInfo info = new AudioInfo();
        {
            // The waveform is decoded again on each refresh; trimAdapter.recycleBitmaps in
            // onDestroy releases the adapter's bitmaps.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.audio_wave_white);
            info.setBitmap(bitmap);
            info.setItemWidth(itemWidth);
            trimAdapter.addInfo(info);
        }
    }

    private void bindRangeBarListener() {
        trimRangeBar.setAudioTrimRangeBarListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindRangeBarListener();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing.
                if (selectionListener != null) {


                    // Checks the range stored in audioInfo by onHandleUp, not clipStartTime and
                    // clipEndTime. For example, 800 to 1200 gives 400 ms, so the toast is shown
                    // instead.
                    long cutTime = (audioInfo.getEndTimeInURL() - audioInfo.getStartTimeInURL());

                    if (cutTime >= 500) {
                        // Clearing the flag first means the update already posted will not post
                        // another.
                        progressRunning = false;
                        audioInfo.getPlayer().pause();
                        // Reports the working range, which matches audioInfo once the last handle
                        // release has been committed.
                        selectionListener.onRangeConfirmed(clipStartTime, clipEndTime);
                    } else {
                        Toast.makeText(activity, "Leave at least 0.5s on both sides", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between mute and full volume. setProgress calls onProgressChanged with
                // fromUser false, so the new volume is then applied as a user's change.
                if (volumeSeekBar.getProgress() != 0) {
                    volumeSeekBar.setProgress(0);
                } else {
                    volumeSeekBar.setProgress(100);
                }
                onProgressChanged(volumeSeekBar, volumeSeekBar.getProgress(), true);
            }
        });

    }

    /**
     * Only stores the track; the bar, labels and player pick it up the next time onHiddenChanged
     * reports the fragment shown.
     */
    public void setAudioInfo(AudioInfo info) {
        try {

            audioInfo = info;
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(activity, "Trim error,indexOutOfBoundsException", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCurrentPositionChange(long mill, boolean fromUser) {
        if (!fromUser) {
            activity.getPlayer().setPlayWhenReady(false);
        }
        seekVideo((int) mill);
        if (fromUser) {
            activity.getPlayer().setPlayWhenReady(true);
        }
    }


    @Override
    public void onTrimStartChange(int leftMillSec) {
        if (selectionListener != null) {
            Log.d("clip", "onClipSelectionChang: startTime= " + leftMillSec);
            Log.d("clip", "onClipSelectionChang: clipEndTime= " + clipEndTime);

            clipStartTime = leftMillSec;
            trimTimeText.setText(LongToTimeUtils.formatTime(clipEndTime - clipStartTime) + " / " + LongToTimeUtils.formatTime(audioInfo.getDuration()));

        }

        audioInfo.getPlayer().pause();
    }

    @Override
    public void onTrimEndChange(int rightMillSec) {
        if (selectionListener != null) {
            this.clipEndTime = rightMillSec;
            trimTimeText.setText(LongToTimeUtils.formatTime(clipEndTime - clipStartTime) + " / " + LongToTimeUtils.formatTime(audioInfo.getDuration()));
        }
        audioInfo.getPlayer().pause();
    }

    @Override
    public void onSplitPositionMove(int position) {
        if (selectionListener != null) {
        }
    }

    @Override
    public void onSplitPositionSelect(int position) {
        selectedPosition = position;
        if (selectionListener != null) {
        }
    }

    @Override
    public void onHandleUp(int startMillSec, int endMillSec) {
        Log.d(logTag, "onHandleUp: startTime = " + startMillSec);
        Log.d(logTag, "onHandleUp: endTime = " + endMillSec);
        Log.d(logTag, "onHandleUp: getDuration = " + audioInfo.getPlayer().getDuration());
        audioInfo.setTrimRange(startMillSec, endMillSec, VideoBean.totalDuration);
        audioInfo.getPlayer().start();
        progressRunning = true;
        updateProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only a user's change writes the volume, as progress times 0.01, so 35 gives 0.35f to
        // both player and audioInfo. Programmatic changes from refreshThumbs leave the stored
        // volume as it is.
        if (fromUser) {
            Log.d(logTag, "onProgressChanged: progress * 0.01f = " + progress * 0.01f);

            if (audioInfo != null) {
                audioInfo.getPlayer().setVolume(progress * 0.01f);
                audioInfo.setVolume(progress * 0.01f);

            }
        }
        // The icon follows the bar whatever the source of the change, showing mute at 0.
        if (progress == 0) {
            volumeIcon.setImageResource(R.drawable.ic_volume_mute);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }


    @Override
    public void onCutPositionChange(long cutMillSec, boolean fromUser) {
        if (selectionListener != null) {
            Log.d(logTag, "onCutPositionChange: cutMillSec = " + cutMillSec);
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler progressHandler = new Handler();
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    // Keeps playback inside the trimmed range and moves the range bar's indicator; repeats every 10 ms while running.
    public void updateProgress() {
        // Returning here skips the reschedule, so with no track the loop stops.
        if (audioInfo == null) {
            return;
        }
        // Player position counts from the trim start, so adding getStartTimeInURL gives the
        // position in the full track. With start 3000 and end 8000, a player position of 5000
        // reaches 8000 and seeks back to 0, looping the range. The second branch catches a
        // negative position.
        if (audioInfo.getPlayer().getCurrentPosition() + audioInfo.getStartTimeInURL() >= audioInfo.getEndTimeInURL()) {
            audioInfo.getPlayer().seekTo(0L);
        } else if (audioInfo.getPlayer().getCurrentPosition() + audioInfo.getStartTimeInURL() < audioInfo.getStartTimeInURL()) {
            audioInfo.getPlayer().seekTo(0L);
        }
        Log.d(logTag, "updateProgress: getStartTimeInURL = " + audioInfo.getStartTimeInURL());
        Log.d(logTag, "updateProgress: getEndTimeInURL = " + audioInfo.getEndTimeInURL());
        Log.d(logTag, "updateProgress: getCurrentPosition = " + audioInfo.getPlayer().getCurrentPosition());

        currentPosition = (int) audioInfo.getPlayer().getCurrentPosition();
        if (trimRangeBar != null) {
            // The bar's indicator uses full-track time, with the same offset as the check above.
            trimRangeBar.setPlayPosition((int) (audioInfo.getPlayer().getCurrentPosition() + audioInfo.getStartTimeInURL()));
        }
        if (progressRunning) {
            // One pending update at a time, whoever restarts the loop.
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.postDelayed(progressUpdater, 10);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the loop, so it no longer runs against the destroyed
        // fragment's player.
        trimAdapter.recycleBitmaps();
        progressHandler.removeCallbacks(progressUpdater);

    }

    @Override
    public void onSegmentChange(int index, long startMillSec, long endMillSec, boolean fromUser) {
    }

    @Override
    public void onSegmentChangeEnd(int index, long startMillSec, long endMillSec, boolean fromUser) {
    }

    /**
     * Receives the working range in milliseconds once the user confirms a stored range of at least
     * 500 ms.
     */
    public interface OnSelectionChangeListener {
        void onRangeConfirmed(long startMillSec, long endMillSec);
    }

}
