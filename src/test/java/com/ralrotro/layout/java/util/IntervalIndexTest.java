/*
 * Checks IntervalIndex by inserting four intervals under ids 0 to 3, running range queries into
 * one reused list, then removing an id and querying again. Every result is compared to the whole
 * list, so entries left over from an earlier call would fail the test.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class IntervalIndexTest {

    /**
     * Intervals that only touch the query, including a zero-width one (a vertical segment), are
     * found, in id order; removed items are not; the list is cleared before it is filled.
     */
    @Test
    public void queryFindsTouchingIntervalsOfActiveItems() {
        double[] centers = {10, 11.5, 5, 30};
        // centers holds each id's midpoint, e.g. 11.5 for [11, 12] and 10 for the zero-width [10,
        // 10].
        IntervalIndex index = new IntervalIndex(4, centers);
        index.insert(10, 10, 0);
        index.insert(11, 12, 1);
        index.insert(0, 10, 2);
        index.insert(20, 40, 3);
        // The stray 99 means the first assertion also checks that query empties the list before
        // adding ids.
        List out = new LinkedList(Arrays.asList(Integer.valueOf(99)));

        // [10, 10] meets id 0 at its only point and id 2 at its end 10; id 1 starts at 11.
        index.query(10, 10, out);
        assertEquals(Arrays.asList(0, 2), out);
        index.query(12, 20, out);
        assertEquals(Arrays.asList(1, 3), out);

        // Removal repeats the bounds and id given to insert.
        index.remove(0, 10, 2);
        index.query(-5, 10.5, out);
        assertEquals(Arrays.asList(0), out);
    }
}
