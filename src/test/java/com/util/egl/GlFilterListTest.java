/*
 * Checks that GlFilterList.getActivePeriods treats a period as half-open, active from its start up
 * to but not at its end, and returns the active periods in the order they were added.
 */
package com.util.egl;

import com.filter.more.filter.GlFilter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class GlFilterListTest {

    @Test
    public void aPeriodDrawsFromItsStartUpToItsEndInTheOrderAdded() {
        GlFilterList list = new GlFilterList();
        GlFilterPeriod whole = new GlFilterPeriod(0, 5000, new GlFilter());
        GlFilterPeriod middle = new GlFilterPeriod(1000, 2000, new GlFilter());
        list.add(whole);
        list.add(middle);

        assertEquals(Collections.singletonList(whole), list.getActivePeriods(999));
        // Both periods are active at 1000, and whole comes first because it was added first.
        assertEquals(Arrays.asList(whole, middle), list.getActivePeriods(1000));
        assertEquals(Collections.singletonList(whole), list.getActivePeriods(2000));
        // 5000 is whole's end, so nothing is active there.
        assertEquals(Collections.emptyList(), list.getActivePeriods(5000));
    }
}
