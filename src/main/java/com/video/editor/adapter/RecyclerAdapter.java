/*
 * Shows the clips of a video timeline from a shared Vector of VideoBean. Each row loads the clip's
 * thumbnail with Glide, or the clip's own path when there is no thumbnail, and shows a button for
 * adding a transition to the next clip. As the ItemTouchAdapter for MyItemTouchCallback, it
 * reorders clips through the hosting VideoEditActivity's moveClip and removes dismissed clips from
 * the Vector. Taps on a clip or its transition button go to AddTransitionClickListener with the
 * position from bind time. The clip whose position equals CustomPlayerControlView.selectedIndex
 * gets a border.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bean.VideoBean;
import com.bumptech.glide.Glide;
import com.video.editor.VideoEditActivity;
import com.video.editor.coom.R;
import com.video.editor.listener.MyItemTouchCallback;
import com.video.editor.view.CustomPlayerControlView;

import java.util.Vector;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> implements MyItemTouchCallback.ItemTouchAdapter {

    /**
     * Shared with the caller, so removals made here change the caller's Vector.
     */
    private Vector<VideoBean> videos;
    private int layoutRes;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     * Moves rely on it being a VideoEditActivity.
     */
    private Context context;
    private String logTag = this.getClass().getName();
    private AddTransitionClickListener transitionClickListener;

    public RecyclerAdapter(int layoutRes, Vector<VideoBean> videos) {

        this.videos = videos;
        this.layoutRes = layoutRes;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        this.context = parent.getContext();

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new MyViewHolder(v);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        String path = videos.get(position).hasThumbnail() ? videos.get(position).getThumbnailPath() : videos.get(position).getPath();
        Glide.with(context).load(path).centerCrop().into(holder.clipImage);

        Log.d(logTag, "onBindViewHolder: position = " + position);
        // The last clip has no following clip, so its transition button and circle are hidden.
        if(position >= getItemCount() - 1){
            holder.addTransitionButton.setVisibility(View.GONE);
            holder.addTransitionCircle.setVisibility(View.GONE);
        }else{
            holder.addTransitionButton.setVisibility(View.VISIBLE);
            holder.addTransitionCircle.setVisibility(View.VISIBLE);
        }
        // A clip that already has a transition shows that transition's icon in place of the add
        // icon.
        if(videos.get(position).hasTransition()) {
            holder.addTransitionButton.setImageResource(videos.get(position).getTransitionIcon());
        } else {
            holder.addTransitionButton.setImageResource(R.drawable.ic_add_transition);
        }

        // The listener is used without a null check, so setTransitionClickListener must be called
        // before any row can be tapped.
        holder.addTransitionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionClickListener.onAddTransitionClick(position);
            }
        });
        holder.clipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionClickListener.onItemClick(position);
            }
        });

        // Selection is read from a static field of CustomPlayerControlView, so the border changes
        // only when rows are bound again.
        if(position == CustomPlayerControlView.selectedIndex){
            holder.clipImage.setBackgroundResource(R.drawable.video_item_border);
        }else{
            holder.clipImage.setBackgroundResource(0);
        }

    }

    @Override
    public int getItemCount() {

        return videos.size();

    }

    /**
     * Moves the clip one step at a time, so dragging from 1 to 4 calls moveClip(videos, 1, 2),
     * then (2, 3), then (3, 4). A single notifyItemMoved then animates the whole move.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                if (context instanceof VideoEditActivity) {
                    ((VideoEditActivity) context).moveClip(videos, i, i + 1);
                }
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                ((VideoEditActivity) context).moveClip(videos, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);

    }

    @Override
    public void onItemDismiss(int position) {

        // The clip is removed only from the Vector; moveClip and the activity are not called here.
        videos.remove(position);

        notifyItemRemoved(position);
        // The rows after it are bound again, so their clicks report their new positions.
        notifyItemRangeChanged(position, videos.size() - position);

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView clipImage;
        public ImageView addTransitionButton;
        public ImageView addTransitionCircle;

        public MyViewHolder(View itemView) {

            super(itemView);

            clipImage = itemView.findViewById(com.video.editor.R.id.img_clip_item);
            addTransitionButton = itemView.findViewById(com.video.editor.R.id.iv_add_transition);
            addTransitionCircle = itemView.findViewById(com.video.editor.R.id.iv_add_transition_circle);

        }

    }

    public interface AddTransitionClickListener {
        void onAddTransitionClick(int position);
        void onItemClick(int position);
    }

    public void setTransitionClickListener(AddTransitionClickListener transitionClickListener) {
        this.transitionClickListener = transitionClickListener;
    }

}
