/*
 * A named holder of a mutable media list. getImages returns the live list, so callers fill and
 * reorder it in place.
 */
package com.lanbetec.imageselector.entry;

import java.util.ArrayList;

/** A folder of media, newest first. */
public class Folder {

    private String name;
    private ArrayList<Image> images = new ArrayList<>();

    public Folder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Image> getImages() {
        return images;
    }
}
