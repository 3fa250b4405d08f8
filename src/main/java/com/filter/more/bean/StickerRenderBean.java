package com.filter.more.bean;

/**
 * One sticker of the edit in the export's sticker list; the export draws each sticker from its
 * StickerFilterInfoBean.
 */
public class StickerRenderBean {
}
