package com.util.egl;

/**
 * The pictures of the image clips, each over its clip's period.
 */
public class GlImageFilterList extends GlFilterList {
}
