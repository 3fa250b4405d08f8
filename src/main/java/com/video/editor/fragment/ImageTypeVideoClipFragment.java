/*
 * Holds the screen for picking how long an image-type clip plays, from a BubbleSeekBar whose value
 * is in seconds. Before the fragment is shown, loadVideoBean must load the selected VideoBean.
 * Each time the fragment is shown, the bar and clipEndTime are reset to that bean's full duration.
 * User drags then overwrite clipEndTime in milliseconds, and the confirm button hands that value
 * to the OnImageTypeVideoTrimListener. Position callbacks from the clip containers seek the host
 * activity's player, which must be a VideoEditActivity.
 */
package com.video.editor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bean.VideoBean;
import com.video.editor.ClipContainer;
import com.video.editor.VideoEditActivity;
import com.video.editor.coom.R;
import com.video.editor.util.DisplayUtil;
import com.video.editor.view.CutContainer;
import com.video.editor.view.VideoSplitRangeBar;
import com.video.editor.view.VideoTrimRangeBar;
import com.video.editor.view.bubbleseekbar.BubbleSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageTypeVideoClipFragment extends Fragment implements ClipContainer.Callback,
        CutContainer.Callback,
        VideoSplitRangeBar.IVideoSplitRangeBarListener, VideoTrimRangeBar.IVideoTrimRangeBarListener, BubbleSeekBar.OnProgressChangedListener {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoader#" + counter.getAndIncrement());
        }
    };

    private static final Executor executor =
            new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), threadFactory);

    private List<String> paths=new ArrayList<>();
    private View rootView;
    private VideoEditActivity activity;
    private VideoBean videoBean;
    private int state;
    public int clipStart =0;
    public int clipEnd =0;
    private final int mode = 0;
    private List<String> names=new ArrayList<>();
    private final int limit=10;
    private String tag=getClass().getName();
    /**
     * End of the image clip in milliseconds. It starts at the bean's duration whenever the
     * fragment is shown, a user drag changes it, and confirm passes it to onConfirm.
     */
    private long clipEndTime;

    private ImageView cancelView,confirmView;
    private BubbleSeekBar seekBar;


    /**
     * Static, so every instance shares it, and initViews overwrites it with the display width in
     * pixels.
     */
    public static int screenWidth;


    public ImageTypeVideoClipFragment() {
        state = 0;
    }

    public static ImageTypeVideoClipFragment newInstance() {
        return new ImageTypeVideoClipFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is only set for a VideoEditActivity host, and every player call goes through
        // it, so any other host would leave those calls with a null activity.
        if (context instanceof VideoEditActivity) {
            activity = (VideoEditActivity) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned again if the view is recreated, so
        // the same widgets survive a hide and show.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_imageclip_layout, container, false);
        }
        return rootView;
    }

    private void seekPlayer(int position) {
        activity.getPlayer().seekTo(position);
    }

    /**
     * With seekPlayer false, playback is paused first and then sought. With true, the seek happens
     * first and then playback resumes. For example, (1500, true) jumps to 1.5 s and keeps playing.
     */
    @Override
    public void onPositionChanged(long timeStamp, boolean seekPlayer) {
        if (!seekPlayer) {
            activity.getPlayer().setPlayWhenReady(false);
        }
        seekPlayer((int) timeStamp);
        if (seekPlayer) {
            activity.getPlayer().setPlayWhenReady(true);
        }
    }

    @Override
    public void onLeftThumbMoved(int leftDelta) {

    }

    @Override
    public void onLeftThumbScrolled(int distanceX) {

    }

    @Override
    public void onRightThumbMoved(int rightDelta) {

    }

    @Override
    public void onRightThumbScrolled(int distanceX) {

    }

    @Override
    public void onPositionChanging(long timeStamp, boolean seekPlayer) {
    }

    @Override
    public void onMinWidthReached(int minWidth, long leftTimeStamp, long rightTimeStamp, boolean pin) {
    }

    @Override
    public void onMaxWidthReached(int maxWidth, long leftTimeStamp, long rightTimeStamp, boolean pin) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Showing the fragment resets the range to the full clip. A duration of 6500 ms sets the bar
     * to 6.5 and clipEndTime to 6500. seekBar is null until onActivityCreated, so an earlier call
     * does nothing, and videoBean must already be loaded by loadVideoBean.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(tag,"onHiddenChanged: hidden = "+hidden);

        Log.d(tag,"onHiddenChanged: hidden = "+hidden);
        if(!hidden&&seekBar!=null){
            seekBar.setProgress(videoBean.getDuration()/1000f);
            clipEndTime = videoBean.getDuration();
        }

    }

    private void initViews() {

        seekBar = rootView.findViewById(com.video.editor.R.id.seekbar);

        // The keys are section indices on the bar and the values are the labels drawn there. The
        // array is cleared first, so only these six labels appear.
        seekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @Override
            public SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array) {
                array.clear();
                array.put(0, "0.5s");
                array.put(3, "2.0s");
                array.put(7, "4.0s");
                array.put(11, "6.0s");
                array.put(15, "8.0s");
                array.put(19, "10.0s");
                return array;
            }
        });



        cancelView=rootView.findViewById(com.video.editor.R.id.iv_trim_cancel);
        confirmView=rootView.findViewById(com.video.editor.R.id.iv_trim_confirm);


        screenWidth=getContext().getResources().getDisplayMetrics().widthPixels;

        DisplayUtil.dipToPx(80);
    }

    private void setupSeekBar() {
        seekBar.setOnProgressChangedListener(this);
    }

    /**
     * initViews must run first, because setupSeekBar and both click listeners use the views it
     * looks up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        setupSeekBar();

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(trimListener!=null){
                    trimListener.onCancel();
                }
            }
        });

        // Confirm reports the current clipEndTime in milliseconds. Without a listener, both
        // buttons do nothing.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(trimListener!=null){
                    trimListener.onConfirm(clipEndTime);
                }
            }
        });
    }

    /**
     * Picks the bean at the static VideoBean.selectedIndex from the activity's list. If the index
     * is out of range, only a toast is shown and videoBean keeps its earlier value, which is null
     * if none was ever loaded.
     */
    public void loadVideoBean() {
        try {
            videoBean = VideoEditActivity.Companion.getThumbnailPaths().get(VideoBean.selectedIndex);
        }
        catch (IndexOutOfBoundsException e){
            Toast.makeText(activity,"Trim error,indexOutOfBoundsException",Toast.LENGTH_SHORT).show();
        }
    }

    private OnImageTypeVideoTrimListener trimListener;

    /**
     * Only user drags, and only while a trim listener is set, change clipEndTime. Seconds become
     * milliseconds by truncation, so 2.3456 becomes 2345.
     */
    @Override
    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        if(trimListener!=null&&fromUser) {
            clipEndTime = (long) (progressFloat * 1000);
            Log.d("123","progressFloat = "+progressFloat);
            Log.d("123","clipEndTime = "+clipEndTime);
        }
    }

    @Override
    public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

    }

    public void setTrimListener(OnImageTypeVideoTrimListener trimListener) {
        this.trimListener = trimListener;
    }

    /**
     * Receives the outcome of the trim panel, and onConfirm gets the chosen end time in
     * milliseconds.
     */
    public interface OnImageTypeVideoTrimListener{
        void onCancel();
        void onConfirm(long trimTime);
    }


}
