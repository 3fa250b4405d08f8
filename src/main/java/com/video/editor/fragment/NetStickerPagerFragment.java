/*
 * Shows one downloadable sticker category as a five-column grid, or a download panel if that
 * category's stickers are not on disk yet. The category picks a zip URL from
 * NetStickerListAdapter.stickerUrls. The unzipped folder under unzipDir, named after the zip file
 * without ".zip", decides whether the category counts as downloaded. A tap on the download button
 * streams the zip into zipDir on OkHttp's thread and posts percentage updates to the main thread.
 * It then unzips the file and loads the file paths into the adapter. The downloaded flag is shared
 * by setup, onHiddenChanged and unzipAndShow to choose which of the panel and the grid is visible.
 */
package com.video.editor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.image.common.utils.ZipUtils;
import com.video.editor.adapter.NetStickerListAdapter;
import com.video.editor.coom.R;
import com.video.editor.util.HttpUtil;
import com.video.editor.util.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NetStickerPagerFragment extends Fragment implements View.OnClickListener{


    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private NetStickerListAdapter adapter;
    private OnStickerListItemClickListener clickListener;
    private View rootView;
    private Context context;
    private int category = 3;


    /**
     * True once the category's folder is found at setup or a download has been unzipped. It is
     * never reset in this class.
     */
    private boolean downloaded = false;
    private String tag = getClass().getName();
    private RelativeLayout downloadButton,downloadPanel;
    private TextView progressText;
    /**
     * Bound to the main looper, so work posted from the download callback runs where views can be
     * touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both folders sit under the public DCIM directory. The zip keeps the last path segment of its
     * URL as its name, and unpacking it creates a folder named after it without ".zip".
     */
    public final static String zipDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + File.separator + "CoolVideoEditor"+File.separator+"netsticker_zip";
    public final static String unzipDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + File.separator + "CoolVideoEditor"+File.separator+"netsticker_unzip";


    /**
     * category indexes stickerUrls as category - 3, so it must be at least 3. The default 3 maps
     * to stickerUrls[0], and 5 maps to stickerUrls[2]. It is kept in the arguments, so a page the
     * system recreates reads it back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public NetStickerPagerFragment(int category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putInt("category", category);
        setArguments(arguments);
    }

    public NetStickerPagerFragment() {
    }

    public static NetStickerPagerFragment newInstance(int category) {
        return new NetStickerPagerFragment(category);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getInt("category");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.net_sticker_pager_fragment_layout, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag,"onActivityCreated: this = "+this);
        initViews();
        bindListeners();
        initAdapter();

        // Category 4 reads stickerUrls[1]. The check only looks for the unzipped folder, so a zip
        // left in zipDir without its folder still shows the panel.
        downloaded = isUnzipped(NetStickerListAdapter.stickerUrls[category - 3]);

        if (downloaded) {
            showStickers(NetStickerListAdapter.stickerUrls[category - 3]);
            downloadPanel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            downloadPanel.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        recyclerView = rootView.findViewById(com.video.editor.R.id.rv_net_sticker);
        layoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(layoutManager);

        downloadButton = rootView.findViewById(com.video.editor.R.id.rl_download_button);
        downloadPanel=rootView.findViewById(com.video.editor.R.id.rl_download);
        progressText =  rootView.findViewById(com.video.editor.R.id.tv_download);
    }

    private void bindListeners() {
        downloadButton.setOnClickListener(this);
    }

    /**
     * The adapter is created once and reused when the view is rebuilt, and refreshItem is called
     * again with the current category. clickListener must be set before the first sticker tap,
     * since taps are passed to it without a check.
     */
    private void initAdapter() {
        Log.d(tag,"initAdapter: mNetStickerRvAdapter = "+adapter);

        if (adapter == null) {
            adapter = new NetStickerListAdapter(context);
        }
        adapter.refreshItem(category);
        adapter.setItemClickListener(new NetStickerListAdapter.OnStickerListItemClickListener() {
            @Override
            public void onStickerClick(List<Bitmap> bitmaps, boolean isGif) {
                clickListener.onItemClick(bitmaps, isGif);
            }
        });
        recyclerView.setAdapter(adapter);
    }


    /**
     * When the page is shown again, visibility is reapplied from the downloaded flag, so the grid
     * appears if the download finished while the page was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden) {
            if (downloaded) {
                downloadPanel.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                downloadPanel.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    public void setClickListener(OnStickerListItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.video.editor.R.id.rl_download_button) {
            downloadStickers(NetStickerListAdapter.stickerUrls[category - 3]);
        }
    }

    /**
     * It does no work when called. The percentage shown to the user comes from the byte counting
     * in onResponse instead.
     */
    private ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void onProgress(long bytesRead, long contentLength, boolean done) {
        }
    };

    private void downloadStickers(String url) {
        Log.d(tag, "downLoadNetStickers: ");
        // OkHttp calls these callbacks off the main thread, so all UI work is posted to
        // mainHandler. A failure (or an error status) is only logged, and the download panel
        // stays visible.
        HttpUtil.download(url, progressListener, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(tag, "onFailure: call = " + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                Log.d(tag,"onResponse: = "+response.message());
                // On an error status, the response is closed and nothing is written.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                byte[] buff = new byte[1024*4];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File dir = new File(zipDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The zip is stored under the last segment of its URL, which is the same name
                    // that isUnzipped and unzipAndShow derive later.
                    File file = new File(dir, fileName(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    int len;
                    while((len = is.read(buff))!=-1){

                        fos.write(buff,0,len);
                        sum += len;
                        // Percent is bytes so far over the content length. For example, 12288 of
                        // 40960 bytes gives 30.
                        final int progress = (int) (sum * 1.0f / total * 100);

                        Log.d(tag, "onResponse: isCanceled = " + call.isCanceled());
                        Log.d(tag, "onResponse: progress = " + progress);

                        // Each 4 KB chunk posts its own update, so a large file queues many short
                        // UI tasks.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(progress);
                            }
                        });

                    }
                    // Unpacking touches the adapter and views, so it is posted to the main thread.
                    // It is queued after every progress update posted in the loop.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unzipAndShow(url);
                        }
                    }, 200);
                    Log.d(tag,"onResponse: onsucces = ");
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    if(is != null){
                        try {
                            is.close();
                        } catch (IOException e) {

                        }
                    }
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {

                        }
                    }

                }
            }
        });
    }

    /**
     * Turns a URL ending in "pack.zip" into a check for unzipDir/pack. The file name must contain
     * ".zip", because indexOf would return -1 and substring would throw otherwise.
     */
    private boolean isUnzipped(String zipUrl) {
        return new File(unzipDir + File.separator + fileName(zipUrl).substring(0, fileName(zipUrl).indexOf(".zip"))).exists();
    }


    /**
     * Unzips the saved file, lists the extracted folder into absolute paths for the adapter, and
     * then swaps the panel for the grid. Any exception skips the rest, leaving the panel visible
     * and downloaded false.
     */
    private void unzipAndShow(String url) {
        try {
            ZipUtils.unzipFile(zipDir+File.separator+ fileName(url), unzipDir);
            String folderName = fileName(url).substring(0, fileName(url).indexOf(".zip"));
            List<File> files = FileUtils.listFilesInDir(unzipDir + File.separator + folderName);
            List<String> paths = new ArrayList<String>();
            for (int i = 0; i < files.size(); i++) {
                paths.add(files.get(i).getAbsolutePath());
            }
            adapter.setStickerPaths(paths);
            adapter.notifyDataSetChanged();
            downloadPanel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            downloaded = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists an already-extracted folder the same way unzipAndShow does, without unzipping and
     * without changing visibility or the flag.
     */
    private void showStickers(String zipUrl){
        String folderName = fileName(zipUrl).substring(0, fileName(zipUrl).indexOf(".zip"));
        List<File> files = FileUtils.listFilesInDir(unzipDir + File.separator + folderName);
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            paths.add(files.get(i).getAbsolutePath());
        }
        adapter.setStickerPaths(paths);
        adapter.notifyDataSetChanged();

    }

    private void showProgress(int progress){
        // For example, 42 is shown as "42%".
        progressText.setText(progress+"%");
    }

    /**
     * Returns everything after the last '/', so "a/b/pack.zip" becomes "pack.zip". A string with
     * no '/' is returned whole, because lastIndexOf gives -1.
     */
    private String fileName(String url) {

        return url.substring(url.lastIndexOf("/") + 1);


    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * The adapter outlives view rebuilds, so its bitmaps are recycled only here, when the fragment
     * itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag,"onDestroy: mNetStickerRvAdapter");

        if (adapter != null) {
            adapter.recycleBitmaps();
        }
    }



    /**
     * Receives the bitmaps of a tapped sticker and whether it is a GIF.
     */
    public interface OnStickerListItemClickListener {
        void onItemClick(List<Bitmap> bitmaps, boolean isGif);
    }
}
