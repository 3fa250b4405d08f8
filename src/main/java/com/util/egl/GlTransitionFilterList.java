package com.util.egl;

/**
 * The transitions between clips; the list holds the clips, whose bounds the transitions sit on.
 */
public class GlTransitionFilterList extends GlFilterList {
}
