/*
 * Queries the media store once, in onCreate, for the path, title and length of every audio row,
 * sorted by title. Each row becomes three strings. The list shows the title and formatted length,
 * and a tap finishes the screen with the path and title. Nothing reloads afterwards, so music
 * added while the screen is open does not appear. The empty-state text shows only when the query
 * returned no rows.
 */
package com.video.editor.auidopicker;

import android.database.Cursor;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetec.imageselector.utils.LongToTimeUtils;
import com.video.editor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the device's music (the media store's audio); a tap returns RESULT_OK with
 * "audio_data_list" = [path, title] of the tapped one.
 */
public class AudioPickerActivity extends AppCompatActivity {
    private final List<String[]> audios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        // Try-with-resources closes the cursor. A null cursor leaves the list empty, because the
        // loop checks for null before moving.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by their place in projection: 0 path, 1 title, 2 length in ms,
                // which is turned into display text here. Each row is therefore [path, title,
                // time].
                audios.add(new String[]{cursor.getString(0), cursor.getString(1), LongToTimeUtils.formatTime(cursor.getLong(2))});
            }
        }
        findViewById(R.id.tv_audio_empty).setVisibility(audios.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = findViewById(R.id.rv_audio_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AudioAdapter());
    }

    private void pick(String[] audio) {
        // Only path and title go back, as a two-element ArrayList; the display time is used only
        // on this screen.
        Intent data = new Intent().putStringArrayListExtra("audio_data_list", new ArrayList<>(Arrays.asList(audio[0], audio[1])));
        setResult(RESULT_OK, data);
        finish();
    }

    private class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_audio_picker, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String[] audio = audios.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_audio_title)).setText(audio[1]);
            ((TextView) holder.itemView.findViewById(R.id.tv_audio_duration)).setText(audio[2]);
            holder.itemView.setOnClickListener(v -> pick(audio));
        }

        @Override
        public int getItemCount() {
            return audios.size();
        }
    }
}
