/*
 * Plain holder whose public fields are set and read directly, with no checks.
 */
package com.video.editor.bean;

/**
 * A font of the net font list: its name, its font file's address and its preview picture's.
 */
public class NetFont {
    public String name;
    public String url;
    public String previewUrl;
}
