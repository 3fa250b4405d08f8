package com.video.editor.view;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A text on the preview, timed and edited on the sticker timeline like a sticker; the text
 * stickers' own work (its text, font and colour) comes with the text panel.
 */
public class TextSticker extends BaseImageView {
    private String text = "";

    public TextSticker(Context context) {
        super(context, new ArrayList<Bitmap>(), false);
    }

    public String getText() {
        return text;
    }
}
