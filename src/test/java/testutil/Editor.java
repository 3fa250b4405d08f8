/*
 * A JUnit rule that owns one VideoEditActivity per test. open builds the activity through
 * Robolectric's lifecycle with the picker's "media_paths" extra, and after() tears it down; open
 * must come before any method that reads activity. The other members act on that activity: bar
 * taps, panel and fragment lookups, and synthetic touches. idle runs what the paused main looper
 * has due, and waitFor polls a condition that a real background thread sets while it advances the
 * looper's clock. showPreview combines these: it calls the surface callback the system would, then
 * waits for the render thread.
 */
package testutil;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.util.DisplayUtil;
import com.video.editor.view.MPlayerView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The editor opened on media files as the picker opens it, and closed after each test (a rule). */
public class Editor extends ExternalResource {
    /**
     * Null until open runs; after() checks it, so a test that never opened the editor tears
     * nothing down.
     */
    private ActivityController<VideoEditActivity> controller;
    public VideoEditActivity activity;

    /** Opens VideoEditActivity on the files, in order, as "media_paths". */
    public VideoEditActivity open(File... media) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : media) {
            paths.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", paths);
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and can be found when this returns.
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    @Override
    protected void after() {
        if (controller != null) {
            // Takes the activity down in the order the system would: pause, then stop, then
            // destroy.
            controller.pause().stop().destroy();
        }
    }

    /** Taps the bottom bar's entry of that label, then runs what is due on the main thread. */
    public void tapBar(int label) {
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Matches by the visible text in the current locale. Every child must be a TextView or
            // the cast throws. A label found twice is clicked twice, and a label not found clicks
            // nothing, without an error.
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                bar.getChildAt(i).performClick();
            }
        }
        // Work the click posted to the main looper runs here, so the panel is in place before the
        // test looks for it.
        idle();
    }

    public View panelView(int id) {
        // Searches only inside panel_container, so an id that also appears elsewhere in the
        // activity resolves to the panel's copy.
        return activity.findViewById(R.id.panel_container).findViewById(id);
    }

    /**
     * Returns the first fragment of the type in the manager's list, subclasses included; if none
     * is found, an AssertionError fails the test.
     */
    public <T> T fragment(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Gives the preview its surface as the system does; returns once its render thread has set up. */
    public MPlayerView showPreview() throws InterruptedException {
        MPlayerView view = activity.findViewById(R.id.player_view);
        // The view's laid-out width and height are passed as the surface size.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        // Done when the thread is inside pollFrames, or when it has ended, so a set-up that dies
        // doesn't hold the test for the full minute. ms 0 runs posted tasks without moving the
        // looper's clock.
        Thread render = ReflectionHelpers.getField(view, "renderThread");
        // it posts its last set-up to the main thread just before it polls for frames
        waitFor(0, () -> !render.isAlive() || Arrays.stream(render.getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("pollFrames")));
        // Runs the set-up that the render thread posted to the main looper before it began
        // polling.
        idle();
        return view;
    }

    public static void idle() {
        // Runs only tasks already due; delayed tasks wait for idle(ms).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for another thread: every 10 ms the main thread runs for ms of its clock, up to a minute. */
    public static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of real time (60,000,000,000 ns), not the looper's clock. On
        // timeout the method returns without failing, so the caller's next assertion is what
        // fails.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // The condition is checked first, so one that is already true returns at once without
            // idling. Sleeping gives the other thread time, and idle(ms) then runs what it posted.
            Thread.sleep(10);
            idle(ms);
        }
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to this view, with x and y in the view's own coordinates, rather
        // than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger down at the first x, moved through the others and lifted at the last, 50 ms apart. */
    public static void drag(View view, float y, float... xs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // With one x the only event is DOWN and no UP follows; with two x values it is a press
            // and a lift with no move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Only the event times step by 50 ms; no real time or looper time passes between the
            // events.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, action, xs[i], y, 0));
        }
    }

    /** A finger on a range bar (its track the screen less 40 dp a side) from one time of its length to another. */
    public static void dragRange(View bar, long length, long from, long to) {
        // The track width is the screen's pixel width minus 80 dp, taken from the display metrics
        // rather than from the bar, whose own width may differ.
        float range = bar.getResources().getDisplayMetrics().widthPixels - DisplayUtil.dipToPx(80);
        // The track is centred in the bar. For example, a 1080 px bar on a 1080 px screen at 3x
        // density has a track of 1080 − 240 = 840 px, starting at (1080 − 840) / 2 = 120.
        float left = (bar.getWidth() - range) / 2f;
        float end = left + range * to / length;
        // The last position is sent twice, so a MOVE reaches the target before the UP. On the
        // track above, going from 2000 to 6000 of 10000 drags from 120 + 168 = 288 to 120 + 504 =
        // 624.
        drag(bar, bar.getHeight() / 2f, left + range * from / length, end, end);
    }
}
