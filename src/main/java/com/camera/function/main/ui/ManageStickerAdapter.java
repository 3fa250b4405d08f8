/*
 * Binds each sticker file name to a grid cell that shows a PNG image loaded with Glide and, when
 * tapped, asks to delete that sticker. The list is held by reference, and the activity passes its
 * own stickerNames, so removals here change the activity's list too. Confirming a delete clears
 * the matching "unlock_" preference, deletes the sticker's file or folder, removes the entry and
 * rebinds every row. When the list becomes empty it broadcasts "update_download_stickers", so the
 * activity reloads and shows its empty view. Every row uses the single StickerViewHolder type.
 */
package com.camera.function.main.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.base.common.utils.SecretUtils;
import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.camera.function.main.shader.hardcode.DemoConstants;
import com.camera.function.main.util.NetWorkUtils;
import com.camera.s9.camera.R;

import java.io.File;
import java.util.ArrayList;

public class ManageStickerAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Its size drives getItemCount; entries are removed in place on delete.
     */
    private ArrayList<String> stickerNames;

    public ManageStickerAdapter(Context context, ArrayList<String> stickerNames) {
        this.context = context;
        this.stickerNames = stickerNames;
    }

    @Override
    public int getItemCount() {
        return stickerNames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createStickerViewHolder is the only source of holders and always
        // returns a StickerViewHolder.
        bindStickerViewHolder((StickerViewHolder) holder, position);
    }

    public StickerViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attach false gives the item layout parameters from the grid, while
        // RecyclerView does the attaching itself.
        View view = LayoutInflater.from(context).inflate(R.layout.manage_sticker_adapter_item, parent, false);
        return new StickerViewHolder(view);
    }

    public void bindStickerViewHolder(StickerViewHolder holder, final int position) {
        if (stickerNames.size() > 0) {
            if (NetWorkUtils.networkAvailable) {
                // Loads name + ".png" under the base path; DiskCacheStrategy.ALL caches both the
                // source and the resized result, thumbnail(0.2f) shows a 20%-size version first,
                // and the same smile drawable covers loading and failure.
                Glide.with(context)
                        .load(SecretUtils.decrypt("") + File.separator + stickerNames.get(position) + ".png")
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .crossFade()
                        .placeholder(R.drawable.ic_smile)
                        .error(R.drawable.ic_smile)
                        .thumbnail(0.2f)
                        .into(holder.imageView);
            } else {
                Glide.with(context)
                        .load(SecretUtils.decrypt("") + File.separator + stickerNames.get(position) + ".png").diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .crossFade()
                        .placeholder(R.drawable.ic_smile)
                        .error(R.drawable.ic_smile)
                        .thumbnail(0.2f)
                        .into(holder.imageView);
            }
            // Set on every bind, replacing the listener a recycled view had, so it captures this
            // bind's position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Delete the selected sticker ?");
                    // Null listeners here, real ones in onShow: a listener given to the builder
                    // always closes the dialog, while a listener set on the Button itself decides
                    // when to dismiss.
                    builder.setPositiveButton(R.string.delete, null)
                            .setNegativeButton(R.string.cancel, null);
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // getButton only returns the buttons once the dialog has been shown,
                            // which is why this runs inside OnShowListener.
                            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            // Opaque ARGB colour applied to both buttons.
                            positiveButton.setTextColor(0xffed920f);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (stickerNames.size() > 0) {
                                            // Lock the deleted sticker pack again
                                            String[] splitInfo = stickerNames.get(position).split("_");
                                            if (splitInfo[0].equals("scenes")) {
                                                // A name without "_" or with a non-numeric second
                                                // part throws here, before any preference or file
                                                // changes; the catch below only closes the dialog.
                                                int zipId = Integer.valueOf(splitInfo[1]);
                                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlock_" + splitInfo[0] + "_" + zipId, false).apply();
                                            } else {
                                                int realStickerId = Integer.valueOf(splitInfo[1]);
                                                realStickerId--;
                                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlock_" + splitInfo[0] + "_" + realStickerId, false).apply();
                                            }
                                            // Deletes the entry with this name in the sticker
                                            // directory, the same directory the activity lists.
                                            FileUtils.delete(new File(DemoConstants.getStickerDirPath() + File.separator + stickerNames.get(position)));
                                            // remove(int) shifts later entries down by one;
                                            // notifyDataSetChanged then rebinds every row, so each
                                            // click listener picks up its new position.
                                            stickerNames.remove(position);
                                            notifyDataSetChanged();
                                            dialog.dismiss();
                                            // Only an empty list triggers a reload; otherwise the
                                            // in-place removal already matches what is on disk.
                                            if (stickerNames.size() == 0) {
                                                context.sendBroadcast(new Intent("update_download_stickers"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        dialog.dismiss();
                                    }


                                }
                            });
                            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(0xffed920f);
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });

                    dialog.setCancelable(true);
                    // The back key closes the dialog, but a touch outside it does not.
                    dialog.setCanceledOnTouchOutside(false);
                    try {
                        // A dialog that fails to show is ignored, and the sticker stays.
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Looks up the ImageView once per inflated cell so binds reuse it instead of searching the
     * view tree.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }
}
