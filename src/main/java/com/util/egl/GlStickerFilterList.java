package com.util.egl;

/**
 * The stickers and texts, drawn last, over everything else.
 */
public class GlStickerFilterList extends GlFilterList {
}
