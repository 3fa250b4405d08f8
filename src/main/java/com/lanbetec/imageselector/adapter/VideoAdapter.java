/*
 * Shows video thumbnails in a grid, and a tap adds a video to the selection only after it passes a
 * chain of checks. On a tap the file is probed with MediaExtractor for a video track, its
 * extension must be mp4, the file must exist, and an optional count limit is applied; each refusal
 * shows a Toast. Accepted videos are flagged, appended to selectedImages and reported to the
 * OnImageSelectListener. The row is then rebound so onBindViewHolder draws the mask from the
 * item's own flag. unselectItem undoes a selection, and MobclickAgent events record probe and
 * format outcomes.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lanbetec.imageselector.R;
import com.lanbetec.imageselector.entry.Image;
import com.lanbetec.imageselector.utils.LongToTimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {


    private Context context;
    private LayoutInflater inflater;

    private ArrayList<Image> images;

    private boolean multiSelectable;

    public ArrayList<Image> selectedImages = new ArrayList<>();

    /**
     * Upper limit on selected videos. The check in onClick requires it to be positive, so zero or
     * below turns the limit off.
     */
    private int maxSelectCount;

    private OnImageSelectListener imageSelectListener;

    private OnItemClickListener itemClickListener;
    private int selectedPosition = -1;

    private int previousPosition = -1;


    /**
     * Raw list of boxed positions in the order they were selected; unselectItem removes entries by
     * value.
     */
    private List selectedPositions = new ArrayList();
    private String tag = getClass().getName();
    String videoFormat;

    public VideoAdapter(Context context, int maxSelectCount, boolean multiSelectable) {
        selectedImages.clear();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.maxSelectCount = maxSelectCount;
        this.multiSelectable = multiSelectable;
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_images_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Result of the latest probe. Every tap sets it in either the try or the catch before reading
     * it, so one tap's outcome does not carry into the next.
     */
    boolean trackException = false;

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder, final int position) {
        if (images != null && images.size() > 0) {
            final Image image = images.get(position);
            // Stores the current bind position on the item each time the row is bound.
            image.setSelectedPosition(position);
            // Unlike LocalImageAdapter, Glide's default caching is left on here.
            Glide.with(context).load(image.getPath()).centerCrop().crossFade().placeholder(R.drawable.shape_placeholder_image).override(250, 250).into(holder.image);

            holder.lengthText.setVisibility(View.VISIBLE);
            holder.lengthText.setText(LongToTimeUtils.formatTime(image.getLength()));


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Already selected videos ignore taps; only unselectItem clears a selection.
                    if (!image.isSelected()) {

                        Image video = images.get(position);
                        // If the path contains no dot, lastIndexOf gives -1 and the substring
                        // below starts at 0. The whole path then becomes the format, and it fails
                        // the mp4 check.
                        File file = new File(video.getPath());
                        // Extension is the text after the last dot, e.g. "/sdcard/a.clip.mp4"
                        // gives "mp4". The check below ignores case, so "MP4" passes too.
                        videoFormat = video.getPath().substring(video.getPath().lastIndexOf(".") + 1, video.getPath().length());

                        String mime = "";
                        // "" and -100 show up in the failure report when the exception comes
                        // before any track is read, or when no video track is found.
                        int trackIndex = -100;
                        String url = video.getPath();

                        // The extractor is released on both the success and the failure path, so
                        // its resources are freed whatever the probe finds.
                        MediaExtractor extractor = new MediaExtractor();
                        try {

                            extractor.setDataSource(url);

                            // Takes the first track whose MIME type starts with video; for
                            // example, tracks audio/mp4a-latm then video/avc give trackIndex 1.
                            // mime keeps the last type read, and that value goes into the failure
                            // report.
                            for (int index = 0; index < extractor.getTrackCount(); index++) {
                                MediaFormat format = extractor.getTrackFormat(index);
                                mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("video")) {
                                    // 视频选扯
                                    extractor.selectTrack(index);
                                    trackIndex = index;
                                    break;
                                }
                            }
                            // A file without a video track is refused like one that cannot be read.
                            if (trackIndex < 0) throw new IllegalStateException("no video track");
                            trackException = false;
                            extractor.release();
                            // Analytics event recording a successful probe; the catch branch
                            // records the failure under the same event name.
                            MobclickAgent.onEvent(context,"new_select_video_p","suc");
                        } catch (Exception e) {
                            trackException = true;
                            MobclickAgent.reportError(context, "selectTrack2 " + "url: " + url + "_mime: " + mime + "_trackIndex: " + trackIndex);
                            MobclickAgent.onEvent(context,"new_select_video_p","err");
                            extractor.release();
                        }

                        // The checks run in order: probe result, extension, file existence, then
                        // the count limit. Only the first check that fails shows its Toast.
                        if (!trackException) {
                            if (videoFormat.equalsIgnoreCase("mp4")) {
                                if (file.exists()) {

                                    // Example: with maxSelectCount 3 and three videos already
                                    // selected, an unflagged video gets the limit Toast and is not
                                    // added. With the fragment's -1 the first condition is false,
                                    // so every video that passes the earlier checks is accepted.
                                    if (maxSelectCount > 0 && (selectedImages.size() >= maxSelectCount || video.isSelected())) {
                                        if (!video.isSelected()) {
                                            Toast.makeText(context, "Already selected " + maxSelectCount + " videos", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Only the tapped row is rebound, because the mask depends
                                        // on each item's flag and no other item changed.
                                        selectedPosition = position;
                                        selectedPositions.add(selectedPosition);
                                        video.setSelected(true);
                                        addSelectedImage(video);
                                        notifyItemChanged(selectedPosition);
                                        MobclickAgent.onEvent(context, "video_format_2_p ", videoFormat);
                                        Log.d(tag, "onClick: videoFormatString = " + videoFormat);
                                    }
                                } else {
                                    Toast.makeText(context, "File not found or invalid", Toast.LENGTH_LONG).show();
                                }
                                MobclickAgent.onEvent(context, "video_format_2_p ", videoFormat);
                            } else {
                                Toast.makeText(context, "This video format is not supported for now", Toast.LENGTH_SHORT).show();
                                MobclickAgent.onEvent(context, "video_format_2_p ", videoFormat);
                            }
                        } else {
                            Toast.makeText(context, "This video format is not supported for now", Toast.LENGTH_SHORT).show();
                            Log.d(tag, "onClick: isUrlSelectTrackException1 = " + trackException);
                        }
                    }
                }
            });
            // The mask follows the item's flag, so it stays correct after setImages or scrolling.
            // Both branches reset the recycled holder.
            if (images.get(position).isSelected()) {
                holder.maskView.setImageResource(R.drawable.video_selected);
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setImageResource(0);
                holder.maskView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The item is appended before the callback, so the count passed on already includes it.
     */
    private void addSelectedImage(Image image) {
        selectedImages.add(image);
        if (imageSelectListener != null) {
            imageSelectListener.onImageSelected(image, true, selectedImages.size());
        }
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    /**
     * Replaces the list by reference. Flags stored on the items survive, but selectedImages is
     * left as it is.
     */
    public void setImages(ArrayList<Image> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setOnImageSelectListener(OnImageSelectListener imageSelectListener) {
        this.imageSelectListener = imageSelectListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    /**
     * Clears the flag and drops the item from the selection so a later tap can select it again. The
     * position must lie inside the current list.
     */
    public void unselectItem(int position) {
        images.get(position).setSelected(false);
        selectedImages.remove(images.get(position));
        // Integer.valueOf makes this remove(Object), which deletes the matching value. Example:
        // with positions [5], a plain int 0 would drop the element at index 0, whereas Integer 0
        // finds nothing and leaves 5.
        selectedPositions.remove(Integer.valueOf(position));
        // Rebinding the row hides its mask, because the item's flag is now false.
        notifyItemChanged(position);
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView selectIcon;
        ImageView maskView;
        LinearLayout zoomOutLayout;
        TextView lengthText;

        public ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.iv_image);
            selectIcon = itemView.findViewById(R.id.iv_select);
            maskView = itemView.findViewById(R.id.iv_masking);
            zoomOutLayout = itemView.findViewById(R.id.image_zoom_out);
            lengthText = itemView.findViewById(R.id.video_length);
        }
    }


    /**
     * Called with the accepted video, true, and the size of selectedImages after the append.
     */
    public interface OnImageSelectListener {
        void onImageSelected(Image image, boolean selected, int selectedCount);
    }

    public interface OnItemClickListener {

    }

}
