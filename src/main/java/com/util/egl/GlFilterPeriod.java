/*
 * Pairs one filter with a half-open millisecond range and answers whether a timeline position
 * falls inside it.
 */
package com.util.egl;

import com.filter.more.filter.GlFilter;

/**
 * A filter and the part of the edit's timeline it draws in: from startTime up to, not including,
 * endTime.
 */
public class GlFilterPeriod {
    private final long startTime;
    private final long endTime;
    private final GlFilter filter;

    public GlFilterPeriod(long startTime, long endTime, GlFilter filter) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.filter = filter;
    }

    public boolean contains(long position) {
        // With 1000 to 4000, 3999 is inside and 4000 is not, so two periods that meet end to end
        // never both match.
        return position >= startTime && position < endTime;
    }

    public GlFilter getFilter() {
        return filter;
    }
}
