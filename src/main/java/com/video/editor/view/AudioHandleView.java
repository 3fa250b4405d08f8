/*
 * Holds the track it stands for, along with the name and icon views that initView looks up in the
 * inflated layout.
 */
package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.video.editor.R;
import com.video.editor.audio.AudioInfo;

/**
 * One track's bubble on the music timeline (root of audio_handle_layout): an icon, or the track's
 * name while it is the current one. AudioManagerProgressView places it by hand.
 */
public class AudioHandleView extends HandleView {
    public TextView nameView;
    private AudioInfo audioInfo;

    public AudioHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the icon and the name; call once inflated. */
    public void initView() {
        // Until this runs, nameView and the inherited iconView are null.
        nameView = findViewById(R.id.audio_handle_name);
        iconView = findViewById(R.id.audio_handle_icon);
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    /**
     * The track is only stored here; nothing is redrawn.
     */
    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }
}
