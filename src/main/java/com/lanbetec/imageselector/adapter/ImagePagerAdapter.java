/*
 * Pages through images in a ViewPager, one zoomable PhotoView per image. The views are all built
 * in the constructor and kept by index. instantiateItem attaches the view for a position and loads
 * its file with Glide, and destroyItem detaches it. A click reports the position and image to the
 * optional listener.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbetec.imageselector.entry.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private List<PhotoView> views = new ArrayList<>();
    List<Image> images;

    public ImagePagerAdapter(Context context, List<Image> images) {
        this.context = context;
        createViews(images);
        this.images = images;
    }

    /**
     * Builds one view per image up front, so the number of views grows with the list. A null or
     * empty list yields no pages.
     */
    private void createViews(List<Image> images) {
        views.clear();
        if (images != null && !images.isEmpty()) {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                views.add(new PhotoView(context));
            }
        }
    }

    @Override
    public int getCount() {
        // The count comes from the views, which match images in size, so getCount and images.get
        // stay in step.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PhotoView view = views.get(position);
        final Image image = images.get(position);
        container.addView(view);
        // DiskCacheStrategy.ALL caches both the source and the resized result on disk.
        Glide.with(context)
                .load(new File(image.getPath()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, image);
                }
            }
        });
        return view;
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Image image);
    }
}
