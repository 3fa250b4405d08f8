/*
 * Shows media items in a RecyclerView grid and collects up to maxSelected of them. The list is
 * empty until setImages supplies items and redraws the grid. Binding loads a 250×250 Glide
 * thumbnail, shows the length for "mp4" paths, and puts a mask on selected items. A tap on an
 * unselected item first runs a MediaExtractor probe, then checks that the file exists and the
 * limit, and only then marks the item, appends it to selectedImages and reports the count to the
 * listener. deselectImage undoes one selection by position.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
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

public class ImageVideoAdapter extends RecyclerView.Adapter<ImageVideoAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Image> images;
    private int maxSelected;
    /**
     * Selected items in tap order. The field is public, so outside code reads and can change it
     * directly.
     */
    public ArrayList<Image> selectedImages = new ArrayList<>();
    private OnImageSelectListener listener;
    private OnItemClickListener itemClickListener;
    /**
     * -1 means no tap has selected anything yet.
     */
    private int selectedPosition = -1;
    private int previousPosition = -1;
    private List selectedPositions = new ArrayList<>();
    /**
     * Shared across taps but reset by every probe, so it only reflects the latest tap.
     */
    boolean unsupportedFormat = false;
    String extension;

    private String tag = getClass().getName();
    private boolean multiSelect;

    public interface OnImageSelectListener {
        void onImageSelected(Image image, boolean isSelected, int selectCount);
    }

    @Override
    public ImageVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_images_item, parent, false);
        return new ImageVideoAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if (images != null && images.size() > 0){
            final Image item = images.get(position);
            item.setSelectedPosition(position);

            Glide.with(context)
                    .load(item.getPath())
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.shape_placeholder_image)
                    .override(250,250)
                    .into(holder.image);
            String path = images.get(position).getPath();
            // Same three-character "mp4" test, ignoring case, that decides whether the length
            // label is shown.
            if ("mp4".equalsIgnoreCase(path.substring(
                    path.length()-3,path.length()))){
                holder.lengthText.setVisibility(View.VISIBLE);
                holder.lengthText.setText(LongToTimeUtils.formatTime(item.getLength()));
            }else {
                holder.lengthText.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on already-selected items do nothing; removal goes through
                    // deselectImage.
                    if (!item.isSelected()) {
                        Image image = images.get(position);
                        File file = new File(image.getPath());

                        extension = image.getPath();

                        // Keeps the text after the first "." in the path; for example,
                        // "/media/clip.mp4" gives "mp4".
                        extension = extension.substring(extension.indexOf(".") + 1, extension.length());

                        String mime = "";
                        // -100 and the empty mime mark "no video track found". They reach the
                        // error report unchanged if the probe fails before a track is read.
                        int trackIndex = -100;
                        MediaExtractor mediaExtractor = new MediaExtractor();

                        // The probe opens the fixed file empty.mp4 in the emptyVideo folder of the
                        // app's external files directory, not the tapped file.
                        try {
                            // 检查是否能从视频中选出视频轨道
                            mediaExtractor.setDataSource(context.getExternalFilesDir(null).getAbsolutePath()
                                    + File.separator + "emptyVideo" + File.separator + "empty.mp4");

                            // The first track whose MIME type starts with "video" is selected and
                            // the loop stops. Finding none still counts as success, because only
                            // an exception sets unsupportedFormat.
                            for (int j = 0; j < mediaExtractor.getTrackCount(); j++) {
                                MediaFormat trackFormat = mediaExtractor.getTrackFormat(j);
                                mime = trackFormat.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("video")) {
                                    mediaExtractor.selectTrack(j);
                                    trackIndex = j;
                                    break;
                                }
                            }
                            unsupportedFormat = false;
                            // release is called on both the success and the catch path, so the
                            // extractor's native resources are freed whichever way the probe ends.
                            mediaExtractor.release();
                            // Analytics event recording a successful probe. The catch branch
                            // instead records "err" plus a report with the path, mime and track
                            // index.
                            MobclickAgent.onEvent(context,"new_select_image_p","suc");
                        } catch (Exception e) {
                            unsupportedFormat = true;
                            MobclickAgent.reportError(context, "selectTrack2 url: " + image.getPath() + "_mime: " + mime+"_trackIndex: "+trackIndex );
                            MobclickAgent.onEvent(context,"new_select_image_p","err");
                            mediaExtractor.release();
                        }



                        // Checks run in the order format, file existence, limit. Each failure
                        // shows its own short toast and leaves the selection unchanged.
                        if (!unsupportedFormat){
                            if (file.exists()){

                                // With maxSelected of 0 or less there is no limit. With 2 and two
                                // items already chosen, the next tap shows "Already selected 2
                                // videos".
                                if (maxSelected > 0 && ( selectedImages.size() >= maxSelected || image.isSelected() ) ) {
                                    if (!image.isSelected()) {
                                        Toast.makeText(context, "Already selected " + maxSelected + " videos", Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    selectedPosition = position;
                                    selectedPositions.add(selectedPosition);
                                    image.setSelected(true);
                                    addSelectedImage(image);
                                    // Only the tapped row is redrawn to show its mask.
                                    notifyItemChanged(selectedPosition);
                                }

                            }else {
                                Toast.makeText(context,"File not found or invalid", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(context,"This format is not supported for now", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Mask state is set on every bind because recycled holders keep the previous row's
            // drawable and visibility.
            if (images.get(position).isSelected()){
                holder.maskView.setImageResource(R.drawable.video_selected);
                holder.maskView.setVisibility(View.VISIBLE);
            }else{
                holder.maskView.setImageResource(0);
                holder.maskView.setVisibility(View.GONE);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView selectView;
        ImageView maskView;
        LinearLayout zoomLayout;
        TextView lengthText;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_image);
            selectView = view.findViewById(R.id.iv_select);
            maskView = view.findViewById(R.id.iv_masking);
            zoomLayout = view.findViewById(R.id.image_zoom_out);
            lengthText = view.findViewById(R.id.video_length);
        }
    }

    private void addSelectedImage(Image image) {
        selectedImages.add(image);
        if (listener != null) {
            // The count passed is the size after adding, so the first selection reports 1.
            listener.onImageSelected(image, true, selectedImages.size());
        }
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size() ;
    }

    public void setImages(ArrayList<Image> images) {
        // Replaces the list and redraws all rows; selectedImages is left as it was.
        this.images = images;
        notifyDataSetChanged();
    }

    public void setOnImageSelectListener(OnImageSelectListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
    }

    public ImageVideoAdapter(Context context, int maxSelected, boolean multiSelect){
        selectedImages.clear();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.maxSelected = maxSelected;
        this.multiSelect = multiSelect;
    }

    /**
     * Clears the flag, drops the entry from selectedImages and selectedPositions so the selected
     * count drops, and redraws the row.
     */
    public void deselectImage(int position) {
        images.get(position).setSelected(false);
        selectedImages.remove(images.get(position));
        // Boxing makes this call List.remove(Object), which removes the stored value position; a
        // bare int would remove by index instead.
        selectedPositions.remove(Integer.valueOf(position));
        notifyItemChanged(position);
    }


}
