/*
 * Shows one built-in sticker group as a five-column grid. The group number comes from the
 * constructor, is stored in the arguments, read back in onCreate and passed to
 * StickerListAdapter.selectGroup. A tap on a sticker reaches the listener set through
 * setClickListener only if the package check passes. The adapter's bitmaps are recycled when the
 * fragment is destroyed.
 */
package com.video.editor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.base.common.utils.PackageCheckUtils;
import com.blankj.utilcode.util.AppUtils;
import com.video.editor.adapter.StickerListAdapter;
import com.video.editor.coom.R;

import java.util.List;

public class StickerPagerFragment extends Fragment {


    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private StickerListAdapter adapter;
    private OnStickerListItemClickListener clickListener;
    private View rootView;
    private Context context;
    /**
     * Stays 0 when the fragment is built with no arguments.
     */
    private int category = 0;

    /**
     * category is passed to selectGroup. It is kept in the arguments, so a page the system
     * recreates with the no-argument constructor reads it back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public StickerPagerFragment(int category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putInt("category", category);
        setArguments(arguments);
    }

    public StickerPagerFragment() {
    }

    public static StickerPagerFragment newInstance(int category) {
        return new StickerPagerFragment(category);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the group number after the system recreates the page, since recreation uses the
        // no-argument constructor.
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
        rootView = inflater.inflate(R.layout.sticker_pager_fragment_layout, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initAdapter();
    }

    private void initViews() {
        recyclerView = rootView.findViewById(com.video.editor.R.id.rv_sticker);
        layoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * A fresh adapter is built each time onActivityCreated runs, and it loads the group chosen by
     * category before it is attached to the grid.
     */
    private void initAdapter() {
        adapter = new StickerListAdapter(context);
        adapter.selectGroup(category);
        adapter.setOnStickerListItemClickListener(new StickerListAdapter.OnStickerListItemClickListener() {
            @Override
            public void onStickerSelected(List<Bitmap> bitmaps, boolean isGif) {
                // A sticker tap is forwarded only when PackageCheckUtils.checkPackage returns true
                // for AppUtils.getAppPackageName(). Otherwise the tap is dropped silently. clickListener must be
                // set before a tap passes this check.
                if(PackageCheckUtils.checkPackage(AppUtils.getAppPackageName()))
                    clickListener.onItemClick(bitmaps, isGif);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void setClickListener(OnStickerListItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Recycles the bitmaps of the adapter created last. adapter is null if the view was never
     * built.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.recycleBitmaps();
        }
    }

    /**
     * Gets the bitmaps of a tapped sticker and whether it is a GIF.
     */
    public interface OnStickerListItemClickListener {
        void onItemClick(List<Bitmap> bitmaps, boolean isGif);
    }
}
