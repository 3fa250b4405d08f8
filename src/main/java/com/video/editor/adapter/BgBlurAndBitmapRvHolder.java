/*
 * Binds one background texture cell: it sizes the cell to a fifth of the usable screen width,
 * loads the asset image into it with Glide, and reports taps. A tap at adapter position 1 is
 * reported as a blur choice. A tap on any other cell logs an analytics event, decodes the full
 * asset again, and hands the bitmap and its path to the bitmap listener. The selected position and
 * the cached bitmap list are static, so every texture cell shares them.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.camera.function.main.util.MobClickUtil;
import com.video.editor.R;
import com.video.editor.util.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class BgBlurAndBitmapRvHolder extends TypeAbstractViewHolder {
    private Context context;
    ImageView image;
    ImageView selectImage;
    private BackgroundComplexRvAdapter.OnBlurItemClickListener blurClickListener;
    private BackgroundComplexRvAdapter.OnBitmapItemClickListener bitmapClickListener;
    /**
     * -1 until the first tap; static, so one value holds across all holders.
     */
    private static int selectedPosition = -1;
    private static List<Bitmap> cachedBitmaps = new ArrayList<>();

    public BgBlurAndBitmapRvHolder(Context context, View itemView) {
        super(context, itemView);
        this.context = context;
        image = itemView.findViewById(R.id.iv_bg_texture);
        selectImage = itemView.findViewById(R.id.iv_bg_texture_select);
        Log.d("23", "BgBlurAndBitmapRvHolder: ");
    }

    @Override
    public void bind(Object item, final int position) {
        // Example: on a 1080 px wide screen where 60 dp converts to 180 px, 900 px remain, so each
        // cell is 180 px square plus 6 dp margins.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        width = width - DisplayUtil.dipToPx(60);
        // The same params object goes to the image and to the selection overlay, so both get the
        // same size and margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width / 5f), (int) (width / 5f));
        params.setMargins(DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6), DisplayUtil.dipToPx(6));
        image.setLayoutParams(params);
        selectImage.setLayoutParams(params);
        Glide.with(context).load("file:///android_asset/" + item).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("123", "onClick:3 position = " + position);
                // position is the adapter-wide position captured at bind time; 1 is the first
                // texture cell, which acts as the blur entry and always sends index 0.
                if (position == 1) {
                    if (blurClickListener != null) {
                        blurClickListener.onBlurSelected(0);
                    }
                } else {
                    if (bitmapClickListener != null) {
                        MobClickUtil.onEvent(context, "edit_click_sticker_tab_para", (String) item);
                        // A fresh full-size decode on every tap, separate from the image Glide
                        // shows; it is null if opening the asset throws IOException.
                        Bitmap bitmap = loadBitmapFromAssets(context, (String) item);
                        bitmapClickListener.onBitmapSelected(bitmap, (String) item);
                    }
                }
                // Recorded after the listener call, whichever branch ran.
                selectedPosition = position;
            }
        });
        Log.d("123", "bindViewHolder: currentPosition123 = " + selectedPosition);
        Log.d("123", "bindViewHolder: currentPosition = " + selectedPosition);
        Log.d("123", "bindViewHolder: position = " + position);
    }

    public void setOnBlurItemClickListener(BackgroundComplexRvAdapter.OnBlurItemClickListener blurItemClickListener) {
        blurClickListener = blurItemClickListener;
    }

    public void setOnBitmapItemClickListener(BackgroundComplexRvAdapter.OnBitmapItemClickListener bitmapItemClickListener) {
        bitmapClickListener = bitmapItemClickListener;
    }

    /**
     * Decodes the asset at full size with default options; on IOException it prints the stack
     * trace and returns null.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String filePath) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(filePath);
            image = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
            Log.d("123", "getImageFromAssetsFile:image.getByteCount();" + image.getByteCount());
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Recycles each non-null bitmap in the shared static list, then empties it, so the call
     * affects every holder of this class.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < cachedBitmaps.size(); i++) {
            if (cachedBitmaps.get(i) == null) {
                continue;
            }
            cachedBitmaps.get(i).recycle();
            cachedBitmaps.set(i, null);
        }
        cachedBitmaps.clear();
    }

}
