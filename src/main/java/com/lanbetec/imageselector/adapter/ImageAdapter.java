/*
 * Shows media items in a RecyclerView grid and lets the user pick up to maxCount of them. Binding
 * loads a 250×250 Glide thumbnail, shows a formatted length for paths ending in "mp4", and puts a
 * mask over selected items. A tap on an unselected item whose file exists marks it selected,
 * appends it to images, redraws that row and reports the new count to the listener. This class has
 * no path back to unselected.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Image> items;
    /**
     * A value of 0 or less disables the limit, since the check requires maxCount > 0.
     */
    private int maxCount;
    private int lastPosition;
    /**
     * Selected items in tap order. getSelectedImages returns this same list, so callers see later
     * additions.
     */
    public ArrayList<Image> images;
    private OnImageSelectListener listener;
    private List selectedPositions;

    public interface OnImageSelectListener {
        void onImageSelected(Image image, boolean isSelected, int selectCount);
    }

    public ImageAdapter(Context context, ArrayList<Image> items, int maxCount, OnImageSelectListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.maxCount = maxCount;
        this.listener = listener;
        images = new ArrayList<>();
        selectedPositions = new ArrayList<>();
    }

    @Override
    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_images_item, parent, false);
        return new ImageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (items != null && items.size() > 0){
            final Image item = items.get(position);
            // Writes the current adapter position into the item on every bind.
            item.setSelectedPosition(position);
            Glide.with(context)
                    .load(item.getPath())
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.shape_placeholder_image)
                    .override(250,250)
                    .into(holder.image);
            String path = items.get(position).getPath();
            // The last three characters of the path decide whether the length is shown. The match
            // ignores case, so ".MP4" shows it too, and a path shorter than three characters
            // throws.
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
                    // Already-selected items ignore taps, so each item is added to images at most
                    // once through this handler.
                    if (!item.isSelected()) {
                        Image image = items.get(position);
                        File file = new File(image.getPath());

                        // The file check runs before the limit check, so a missing file gets its
                        // own message even when the limit is already reached.
                        if (file.exists()){
                            // For example, with maxCount 3 and three items already chosen, the
                            // fourth tap shows "Already selected 3 videos" and returns without
                            // changing anything.
                            if (maxCount > 0 && (images.size() >= maxCount || image.isSelected())) {
                                if (!image.isSelected()) {
                                    Toast.makeText(context, "Already selected " + maxCount + " videos", Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }else {
                            Toast.makeText(context,"File not found or invalid", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // position is the bound position captured by the listener. It is stored
                        // for the redraw and kept in selectedPositions as a boxed Integer.
                        lastPosition = position;
                        selectedPositions.add(lastPosition);
                        image.setSelected(true);
                        addSelectedImage(image);
                        // Only this row is redrawn, which is enough to show its mask.
                        notifyItemChanged(lastPosition);
                    }
                }
            });
            // The mask is set or cleared on every bind because recycled holders keep the previous
            // row's state. setImageResource(0) clears the drawable.
            if (items.get(position).isSelected()){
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
        images.add(image);
        if (listener != null) {
            // The count passed is the size after adding, so the first selection reports 1.
            listener.onImageSelected(image, true, images.size());
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public ArrayList<Image> getSelectedImages() {
        return images;
    }
}
