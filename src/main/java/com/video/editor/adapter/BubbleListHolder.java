/*
 * Binds one bubble sticker cell: it decodes the asset named by item, scales it to 50 dp for the
 * preview, and keeps each preview so recycleBitmaps can free it. A tap decodes the same asset
 * again at full size and passes it to the bubble listener, after logging an analytics event. The
 * listener is read at tap time, so it must be set before the user taps, not necessarily before
 * bind.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.camera.function.main.util.MobClickUtil;
import com.video.editor.R;
import com.video.editor.util.BitmapUtils;
import com.video.editor.util.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bubble sticker cell.
 */
class BubbleListHolder extends TypeAbstractViewHolder {
    ImageView sticker;
    ImageView stickerSelect;
    private Context context;
    private ComplexRvAdapter.OnBubbleTextItemClickListener bubbleClickListener;
    /**
     * Previews created by bind on this holder; each bind adds one, and recycleBitmaps nulls the
     * entries without removing them.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    public BubbleListHolder(Context context, View itemView) {
        super(context, itemView);
        this.context = context;
        sticker = itemView.findViewById(R.id.iv_sticker);
        stickerSelect = itemView.findViewById(R.id.iv_sticker_select);
    }

    @Override
    public void bind(Object item, int position) {
        // This full-size decode only serves as the source for scaling; item must be an asset path
        // string, as the cast requires.
        Bitmap assetBitmap = loadBitmapFromAssets(context, (String) item);
        int size = DisplayUtil.dipToPx(50);
        // 50 dp, converted to pixels, is the size passed to BitmapUtils.scaleBitmap for the
        // preview.
        Bitmap bitmap = BitmapUtils.scaleBitmap(assetBitmap, size, true);
        Log.d("132", "bubble bindViewHolder: bitmap.getbytecount = " + bitmap.getByteCount());
        sticker.setImageBitmap(bitmap);
        bitmaps.add(bitmap);
        sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bubbleClickListener != null) {
                    MobClickUtil.onEvent(context, "edit_click_sticker_tab_para", (String) item);
                    // A new decode on each tap that is not added to bitmaps, so this holder never
                    // recycles the bitmap it hands to the listener.
                    Bitmap fullBitmap = loadBitmapFromAssets(context, (String) item);
                    bubbleClickListener.onBubbleClick(fullBitmap);
                }
            }
        });
    }

    public void setOnBubbleTextItemClickListener(ComplexRvAdapter.OnBubbleTextItemClickListener bubbleTextItemClickListener) {
        bubbleClickListener = bubbleTextItemClickListener;
    }

    /**
     * Returns null when opening or reading the asset throws IOException; the stack trace is
     * printed instead of rethrown.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String filePath) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(filePath);
            image = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
            Log.d("123", "getImageFromAssetsFile: image isMutable= " + image.isMutable());
            Log.d("123", "getImageFromAssetsFile: bitmap.width = " + image.getWidth());
            Log.d("123", "getImageFromAssetsFile: bitmap.height = " + image.getHeight());
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Recycles each preview still held and nulls its slot. The ImageView may still show the last
     * preview, so call this only once the cell is no longer displayed.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) == null) {
                continue;
            }
            bitmaps.get(i).recycle();
            bitmaps.set(i, null);
        }
    }

}
