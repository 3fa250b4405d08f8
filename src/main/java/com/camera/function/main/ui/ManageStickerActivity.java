/*
 * Lists the files in the sticker directory on a background task and shows their names in a
 * four-column staggered grid, or an empty view when none are found. onCreate builds the views,
 * registers a receiver for "update_download_stickers" and starts a StickerTask; each such
 * broadcast cancels any running task and starts a new one. The task shows a progress dialog, then
 * on the UI thread replaces stickerNames and sets a fresh ManageStickerAdapter. onDestroy cancels
 * the task, dismisses the dialog and unregisters the receiver. The back button and the back key
 * both finish with the same exit animation.
 */
package com.camera.function.main.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.camera.function.main.shader.hardcode.DemoConstants;
import com.camera.s9.camera.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class ManageStickerActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;
    private RecyclerView stickerList;
    private StaggeredGridLayoutManager layoutManager;
    private LinearLayout emptyView;
    private ManageStickerAdapter adapter;
    /**
     * Starts empty and is replaced whole by each finished task's list, never appended to; the
     * adapter holds the same list object, so its deletions change this list too.
     */
    private ArrayList<String> stickerNames = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * At most one load is tracked here; each reload cancels it and stores the new task.
     */
    private StickerTask stickerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sticker);
        initViews();
        setListeners();
        // Removes the window's background drawable, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

    }

    private void initViews() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_download_stickers");
        // Paired with unregisterReceiver in onDestroy; registration comes before the first load so
        // a broadcast sent during it still triggers a reload.
        registerReceiver(updateReceiver, intentFilter);
        backButton = findViewById(R.id.back);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setHasFixedSize(true);
        // Four columns, items flowing top to bottom; row heights may differ per column.
        layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        stickerList.setLayoutManager(layoutManager);
        emptyView = findViewById(R.id.empty_view);
        if (stickerTask == null) {
            stickerTask = new StickerTask();
            stickerTask.execute();
        } else {
            // cancel(true) may interrupt the background thread, and a cancelled task skips
            // onPostExecute, so an older list cannot overwrite the result of the newer task.
            stickerTask.cancel(true);
            stickerTask = new StickerTask();
            stickerTask.execute();
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
            // Must follow finish(): no enter animation for the screen revealed beneath,
            // activity_out for this one.
            overridePendingTransition(0, R.anim.activity_out);

        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // The adapter sends this same action after deleting the last sticker, which makes
                // this screen switch to its empty view.
                if (action != null && action.equals("update_download_stickers")) {
                    if (stickerTask == null) {
                        stickerTask = new StickerTask();
                        stickerTask.execute();
                    } else {
                        stickerTask.cancel(true);
                        stickerTask = new StickerTask();
                        stickerTask.execute();
                    }
                }
            }
        }
    };

    /**
     * Reads only file names off the UI thread and does all view changes in onPreExecute and
     * onPostExecute, which run on the UI thread.
     */
    public class StickerTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // A list of its own: the shown grid keeps reading stickerNames while this runs.
            ArrayList<String> names = new ArrayList<>();
            File stickerDir = new File(DemoConstants.getStickerDirPath());
            // If the directory is missing or is a plain file, the empty list is returned and the
            // empty view is shown.
            if (stickerDir.exists() && stickerDir.isDirectory()) {
                File[] files = stickerDir.listFiles();
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // Stores the bare name, not the full path; the adapter rebuilds paths by
                        // joining names to the sticker directory.
                        names.add(files[i].getName());
                    }
                }
            }
            return names;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that fails to show is ignored and the load still runs.
            try {
                progressDialog = new ProgressDialog(ManageStickerActivity.this);
                progressDialog.setMessage("Loading...");
                // The back key closes the dialog but does not cancel the task, which still
                // delivers its list.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            super.onPostExecute(strings);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // The adapter below gets this same list object, so later deletions in the adapter
            // shrink stickerNames as well.
            stickerNames = strings;
            // Example: two files give a visible grid with an adapter of two items; zero files hide
            // the grid and show emptyView.
            if (strings.size() > 0) {
                stickerList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter = new ManageStickerAdapter(ManageStickerActivity.this, strings);
                stickerList.setAdapter(adapter);
            } else {
                stickerList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("ManageStickerActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ManageStickerActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stickerTask != null) {
            stickerTask.cancel(true);
            stickerTask = null;
        }
        // A cancelled task never reaches onPostExecute, which dismisses the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (updateReceiver != null) {
            // Matches the registerReceiver in initViews; without it the receiver stays registered
            // after the activity is gone.
            unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_out);
            // Returning true consumes the back key, so the default back handling does not also run
            // and finish a second time.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
