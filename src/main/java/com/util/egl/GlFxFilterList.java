package com.util.egl;

/**
 * Effects drawn over the looks; an effect counts its time from its filter's startOffset.
 */
public class GlFxFilterList extends GlFilterList {
}
