/*
 * Serializable holder of six lists of FilterConfig entries, one list per kind of filter. Each
 * entry names a filter and a millisecond range, so the export can rebuild what the preview drew.
 */
package com.util.egl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The filters of an edit as the export builds them again: per list, each filter's FilterType name
 * and its period on the edit's timeline. The editor keeps it up to date and hands it to the export
 * screen in the extra "videoProcessConfig".
 */
public class VideoProcessConfig implements Serializable {

    /** The look chosen in the filter panel. */
    public ArrayList<FilterConfig> filterConfigList = new ArrayList<>();
    /** The press-and-hold effects; each counts its time from its start. */
    public ArrayList<FilterConfig> fxFilterConfigList = new ArrayList<>();
    public ArrayList<FilterConfig> artFxFilterConfigList = new ArrayList<>();
    /** One per image clip, with the clip's index in the edit. */
    public ArrayList<FilterConfig> imageTypeVideoFilterConfigList = new ArrayList<>();
    /** The adjustments that are not 0, each with its value. */
    public ArrayList<FilterConfig> adjustFilterConfigList = new ArrayList<>();
    /**
     * Filled by the editor's transition rebuild, one entry per cut that has a transition, with the
     * index of the clip before the cut.
     */
    public ArrayList<FilterConfig> transitionFilterConfigList = new ArrayList<>();

    /**
     * Serializable as well, since the whole config travels in an Intent extra; videoBeanIndex and
     * adjustProgress stay 0 unless set after construction.
     */
    public static class FilterConfig implements Serializable {
        public String filterName;
        public long startTimeMs;
        public long endTimeMs;
        public int videoBeanIndex;
        public float adjustProgress;

        public FilterConfig(String filterName, long startTimeMs, long endTimeMs) {
            this.filterName = filterName;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
        }
    }
}
