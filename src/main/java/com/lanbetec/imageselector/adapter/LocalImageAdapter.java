/*
 * Binds a grid of media items from a list supplied through setImages, loading each thumbnail with
 * Glide and showing its length formatted by LongToTimeUtils. One highlighted row is tracked by
 * selectedPosition. Tapping an item not yet flagged as selected moves the highlight to it, flags
 * it, appends it to selectedImages and reports the running count to the OnImageSelectListener.
 * Each highlight change rebinds both the old and the new row, so onBindViewHolder decides the mask
 * from selectedPosition alone, not from the item's own flag.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbetec.imageselector.R;
import com.lanbetec.imageselector.entry.Image;
import com.lanbetec.imageselector.utils.LongToTimeUtils;

import java.util.ArrayList;

public class LocalImageAdapter extends RecyclerView.Adapter<LocalImageAdapter.ViewHolder> {


    private Context context;
    private LayoutInflater inflater;

    /**
     * Null until setImages is called; getItemCount and onBindViewHolder treat null as an empty
     * grid.
     */
    private ArrayList<Image> images;

    private boolean multiSelectable;

    /**
     * This class only appends to this list, on each tap that flags a new item. Its size therefore
     * counts accepted taps, not highlighted rows.
     */
    public ArrayList<Image> selectedImages = new ArrayList<>();

    private int columnCount;

    private OnImageSelectListener imageSelectListener;

    private OnItemClickListener itemClickListener;

    private OnImageZoomListener imageZoomListener;

    /**
     * Adapter position of the highlighted row, where -1 means none. previousPosition keeps the
     * value it replaced so that row can be redrawn without the mask.
     */
    private int selectedPosition = -1;

    private int previousPosition = -1;

    public LocalImageAdapter(Context context, int columnCount, boolean multiSelectable) {
        selectedImages.clear();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.columnCount = columnCount;
        this.multiSelectable = multiSelectable;
    }

    @Override
    public LocalImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_photo_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(LocalImageAdapter.ViewHolder holder, final int position) {
        if (images != null && images.size() > 0) {
            final Image image = images.get(position);

            // Caching is off at both levels, so every bind decodes the file again.
            // override(250,250) limits the decode size, and the placeholder shows until decoding
            // finishes.
            Glide.with(context)
                    .load(image.getPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.shape_placeholder_image)
                    .override(250,250)
                    .into(holder.image);
            holder.lengthText.setText(LongToTimeUtils.formatTime(image.getLength()));

            // The listener captures this bind's position and item, and a later rebind of the
            // holder installs a new one. Items already flagged ignore taps, so a flagged item
            // cannot be tapped back into the highlight.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!image.isSelected()) {
                        // The old value must be saved before selectedPosition is overwritten, or
                        // the old row would never be rebound and would keep its mask. Example:
                        // with the highlight at 2, tapping 5 gives previous 2 and selected 5, and
                        // rows 2 and 5 are rebound.
                        previousPosition = selectedPosition;
                        selectedPosition = position;
                        addSelectedImage(image);
                        image.setSelected(true);
                        notifyItemChanged(previousPosition);
                        notifyItemChanged(selectedPosition);
                    }
                }
            });
            // Both branches set the image and the visibility because holders are recycled. Without
            // the else, a reused holder would keep the mask of the row it showed before.
            if(selectedPosition==position){
                Log.d("LocalImageAdapter", "onBindViewHolder: ssssss");
                holder.maskView.setImageResource(R.drawable.video_selected);
                holder.maskView.setVisibility(View.VISIBLE);
            }else {
                holder.maskView.setImageResource(0);
                holder.maskView.setVisibility(View.GONE);
            }
        }

    }


    /**
     * The item is appended before the callback, so the count passed on already includes it; the
     * selected argument is always true here.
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
     * The list is replaced by reference and every row is redrawn. selectedPosition is not reset,
     * so it keeps pointing at the same index in the new list.
     */
    public void setImages(ArrayList<Image> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public ArrayList<Image> getImages() {
        return this.images;
    }

    public ArrayList<Image> getSelectedImages() {
        return selectedImages;
    }

    public void setOnImageSelectListener(OnImageSelectListener imageSelectListener) {
        this.imageSelectListener = imageSelectListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnImageZoomListener(OnImageZoomListener imageZoomListener) {
        this.imageZoomListener = imageZoomListener;
    }


    /**
     * Keeps the old highlight and rebinds both rows so they redraw against the new selectedPosition.
     */
    public void setSelectedPosition(int selectedPosition) {
        // Unlike a tap, this leaves the item's flag and selectedImages untouched; only the
        // highlight moves.
        previousPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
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
     * Called with the tapped item, true, and the size of selectedImages after the append.
     */
    public interface OnImageSelectListener {
        void onImageSelected(Image image, boolean selected, int selectedCount);
    }

    public interface OnItemClickListener {

    }

    public interface OnImageZoomListener {


    }
}
