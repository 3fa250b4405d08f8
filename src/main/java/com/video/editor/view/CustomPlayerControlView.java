/*
 * Keeps a seek bar and two time labels in step with an ExoPlayer that plays a list of clips. It
 * converts between the player's position within a window and one position across the whole edit.
 * Player events and a self-reposting runnable both lead into update, which also loops a trimmed
 * range and tells the progress listener. The clip list must match the player's windows in order.
 * The current clip and the player state are also published in static fields shared by all
 * instances.
 */
package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bean.VideoBean;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanbetec.imageselector.utils.LongToTimeUtils;
import com.video.editor.R;

import java.util.Vector;

/**
 * Play/pause, the position on the whole edit and a seek bar over it, under the preview. The player
 * plays the clips one after another (one window each); positions here are on the edit's timeline,
 * in ms, found from the clips' start times.
 */
public class CustomPlayerControlView extends FrameLayout {

    /** The clip playing, the clip selected in the strip, and the player's state. */
    public static int mCurrentVideoIndex;
    public static int selectedIndex;
    /**
     * Static, so every instance shares it; the listener below and setPlayer keep it current.
     */
    public static int playbackState = Player.STATE_IDLE;

    /** Told of the position while playing and after each seek or change of clip. */
    public interface OnProgressListener {
        void onProgress(long totalPosition, int clipIndex);
    }

    private final ImageView playButton;
    private final TextView positionText;
    private final TextView durationText;
    private final SeekBar seekBar;
    private SimpleExoPlayer player;
    private Vector<VideoBean> videoBeans = new Vector<>();
    private OnProgressListener progressListener;
    private long trimStartTime = -1;
    private long trimEndTime = -1;

    /**
     * Refreshes the display and reposts itself every 50 ms only while the player is playing. When
     * playback stops the chain ends until the next isPlaying change.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
            if (player != null && player.isPlaying()) {
                postDelayed(this, 50);
            }
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playButton.setImageResource(isPlaying ? R.drawable.editor_pause : R.drawable.editor_play);
            // Drops any pending repost first, so toggling play never leaves two update chains
            // running.
            removeCallbacks(updater);
            updater.run();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            playbackState = state;
            update();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            update();
        }
    };

    public CustomPlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.player_control_layout, this, true);
        playButton = findViewById(R.id.iv_play_pause);
        positionText = findViewById(R.id.tv_position);
        durationText = findViewById(R.id.tv_duration);
        seekBar = findViewById(R.id.sb_progress);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                // After the end, a play tap first rewinds to the start of the edit so playback
                // does not stay at the end.
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    seekToTotalPosition(0);
                }
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, because the setProgress calls in update also fire this
                // callback.
                if (fromUser) {
                    seekToTotalPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Detaches from the previous player so its events no longer reach this view.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            playbackState = player.getPlaybackState();
        }
        update();
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /** The clips the player's windows stand for, in the same order. */
    public void setVideoBeanList(Vector<VideoBean> videoBeans) {
        this.videoBeans = videoBeans;
        update();
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
    }

    /** Length of the edit, in ms. */
    public int getTotalDuration() {
        long total = 0;
        for (VideoBean bean : videoBeans) {
            total += bean.getDuration();
        }
        // Summed as a long and then narrowed to int, since the seek bar's max is an int.
        return (int) total;
    }

    /** Where the player is on the edit's timeline, in ms. */
    public long getTotalCurrentPosition() {
        if (player == null || videoBeans.isEmpty()) {
            return 0;
        }
        // Clamped to the last clip in case the player has more windows than the clip list.
        int index = Math.min(player.getCurrentMediaItemIndex(), videoBeans.size() - 1);
        // Example: in a second clip starting at 4000 ms, a player position of 1500 ms gives 5500
        // ms.
        return videoBeans.get(index).getStartTime() + player.getCurrentPosition();
    }

    /** Seeks to a point of the edit's timeline: the clip holding it, at its offset in the clip. */
    public void seekToTotalPosition(long position) {
        if (player == null || videoBeans.isEmpty()) {
            return;
        }
        // Clamped into 0..total duration, so a drag past either end lands on the edge.
        long target = Math.max(0, Math.min(position, getTotalDuration()));
        // Defaults to the last clip when the target is at or past every end time, for example
        // exactly the total duration.
        int index = videoBeans.size() - 1;
        for (int i = 0; i < videoBeans.size(); i++) {
            // Picks the first clip whose end lies past the target. With clips 0–4000 and
            // 4000–9000, a target of 4000 picks the second clip at offset 0.
            if (target < videoBeans.get(i).getEndTime()) {
                index = i;
                break;
            }
        }
        player.seekTo(index, target - videoBeans.get(index).getStartTime());
        update();
    }

    /** While both are set (not -1), playback of the clip loops between them (ms in the clip). */
    public void setTrimStartTime(long trimStartTime) {
        this.trimStartTime = trimStartTime;
    }

    public void setTrimEndTime(long trimEndTime) {
        this.trimEndTime = trimEndTime;
    }

    private void update() {
        if (player == null) {
            return;
        }
        int index = player.getCurrentMediaItemIndex();
        // Compares the position within the current clip, not the position across the edit, and
        // jumps back to trimStartTime in the same clip. It runs only as often as update does.
        if (trimStartTime >= 0 && trimEndTime >= 0 && player.getCurrentPosition() >= trimEndTime) {
            player.seekTo(index, trimStartTime);
        }
        mCurrentVideoIndex = index;
        long position = getTotalCurrentPosition();
        int duration = getTotalDuration();
        // The max is set before the progress so that the progress is not clamped to an older,
        // shorter max.
        seekBar.setMax(duration);
        seekBar.setProgress((int) position);
        positionText.setText(LongToTimeUtils.formatTime(position));
        durationText.setText(LongToTimeUtils.formatTime(duration));
        if (progressListener != null) {
            progressListener.onProgress(position, index);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update chain so the runnable does not keep posting after the view leaves the
        // window.
        removeCallbacks(updater);
        super.onDetachedFromWindow();
    }
}
