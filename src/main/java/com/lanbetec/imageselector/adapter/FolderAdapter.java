/*
 * Shows media folders as a RecyclerView list and tracks one selected row. Each bound row shows the
 * folder name, with "All Pictures" and "所有图片" shown as "All Videos", plus an item count, a 250×250
 * Glide thumbnail of the first item, and a marker when its position equals selectedPosition. A tap
 * moves selectedPosition, redraws every row and passes the folder to the listener.
 */
package com.lanbetec.imageselector.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanbetec.imageselector.R;
import com.lanbetec.imageselector.entry.Folder;
import com.lanbetec.imageselector.entry.Image;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    private String tag = getClass().getName();

    private Context context;

    private ArrayList<Folder> folders;
    /**
     * Public and starting at 0, so the first row is marked selected until a tap or a caller
     * changes it.
     */
    public int selectedPosition;

    private OnFolderSelectListener listener;
    private LayoutInflater inflater;

    public FolderAdapter(Context context, ArrayList<Folder> folders) {
        this.context = context;
        this.folders = folders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_folder, parent, false);
        return new FolderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderAdapter.ViewHolder holder, final int position) {
        final Folder folder = folders.get(position);
        final ArrayList<Image> images = folder.getImages();
        String folderName = folder.getName();
        Log.d(tag, "FolderAdapter onBindViewHolder: mFolder.size = " + folders.size());

        if (folderName.equals("All Pictures")) {
            folderName = "All Videos";
        }
        if (folderName.equals("所有图片")) {
            folderName = "All Videos";
        }
        holder.nameText.setText(folderName);
        // Set on every bind, both ways, because recycled holders keep the marker state of the row
        // they showed before.
        holder.selectView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        Log.d(tag, "onBindViewHolder: images.size = " + images.size());
        if (images != null && !images.isEmpty()) {
            if (images.size() == 1){
                holder.sizeText.setText(images.size() + " videos");
            }else {
                holder.sizeText.setText(images.size() + " videos");
            }

            Log.d(tag, "onBindViewHolder: images.get(0).getPath() = " + images.get(0).getPath());
            Glide.with(context)
                    .load(images.get(0).getPath())
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.shape_placeholder_image)
                    .override(250,250)
                    .into(holder.image);
        } else {
            holder.sizeText.setText(context.getResources().getString(R.string.none_picture));
            // Clearing the bitmap stops a recycled holder from still showing the previous folder's
            // thumbnail.
            holder.image.setImageBitmap(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time because the bound position can be stale
                // once items move. During a pending layout it can be RecyclerView.NO_POSITION
                // (-1), which would mark no row.
                selectedPosition = holder.getAdapterPosition();
                // A full refresh is needed because both the old and the new selected rows must
                // redraw their markers.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onFolderSelected(folder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d(tag, "getItemCount: this " + this);
        Log.d(tag, "getItemCount: mFolders.size " + folders.size());
        return folders == null ? 0 : folders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView selectView;
        TextView nameText;
        TextView sizeText;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_image);
            selectView = view.findViewById(R.id.iv_select);
            nameText = view.findViewById(R.id.tv_folder_name);
            sizeText = view.findViewById(R.id.tv_folder_size);
        }
    }

    public void setOnFolderSelectListener(FolderAdapter.OnFolderSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying, so the caller must call notifyDataSetChanged or similar
     * before the rows reflect it.
     */
    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
    }

    public interface OnFolderSelectListener {
        void onFolderSelected(Folder folder);
    }
}
