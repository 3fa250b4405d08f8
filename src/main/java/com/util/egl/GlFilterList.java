/*
 * Keeps an ordered list of filter periods that editing code fills and clears while drawing code
 * asks which of them apply at a timeline position. getActivePeriods walks the shared list and
 * copies the matches into a fresh list on each call.
 */
package com.util.egl;

import com.bean.VideoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters each with its period on the timeline, drawn in the order they were added. The editor adds
 * and clears on the main thread while the GL thread draws, so the list is copied on write.
 */
public class GlFilterList {
    /**
     * Iterating a CopyOnWriteArrayList reads a snapshot, so an add or clear during the loop in
     * getActivePeriods throws no ConcurrentModificationException and does not change that pass.
     */
    private final List<GlFilterPeriod> periods = new CopyOnWriteArrayList<>();
    protected Vector<VideoBean> videoBeanList;

    public void add(GlFilterPeriod period) {
        periods.add(period);
    }

    public void clear() {
        periods.clear();
    }

    public List<GlFilterPeriod> getFilterPeriods() {
        // Returns the live list, not a copy, so a caller that removes a period from it changes
        // what draws next.
        return periods;
    }

    /** The periods that draw at this point of the timeline, in order. */
    public List<GlFilterPeriod> getActivePeriods(long position) {
        List<GlFilterPeriod> active = new ArrayList<>();
        for (GlFilterPeriod period : periods) {
            if (period.contains(position)) {
                active.add(period);
            }
        }
        return active;
    }

    /** The clips of the edit, as the preview and the export hand them on. */
    public void setVideoBeanList(Vector<VideoBean> videoBeanList) {
        this.videoBeanList = videoBeanList;
    }
}
