package com.filter.more.filter;

import com.util.egl.GlFilterList;

/**
 * The colour adjustments (brightness, contrast and the like), drawn after the looks.
 */
public class GlAdjustmentFilterList extends GlFilterList {
}
