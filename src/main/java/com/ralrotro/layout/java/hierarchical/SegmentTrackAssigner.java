/*
 * Runs a first-fit pass over the horizontal runs of the segments in left-to-right order and writes
 * a track number per segment into track. Tracks are reused as soon as the run last placed on them
 * has ended.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.util.Sorter;

/**
 * Gives each edge segment between two layers a horizontal track, so that segments whose
 * horizontal runs overlap get different tracks. Track 0 is the base track: a vertical segment
 * needs no horizontal run and always gets it, as does a segment that overlaps no earlier one.
 */
public class SegmentTrackAssigner {

    /**
     * Segment i runs from x = xFrom[i] to x = xTo[i]. The runs are taken from the left (by their
     * left end, then their right end, then index), each on the lowest track whose last run ends at
     * or before its left end.
     */
    public void assign(int n, double[] xFrom, double[] xTo, int[] track) {
        // Normalised so direction does not matter: a run from 5 to 2 is treated as 2 to 5.
        double[] left = new double[n];
        double[] right = new double[n];
        for (int i = 0; i < n; i++) {
            left[i] = Math.min(xFrom[i], xTo[i]);
            right[i] = Math.max(xFrom[i], xTo[i]);
        }
        int[] order = new int[n];
        Sorter sorter = new Sorter();
        // Sorting by the right end first and then, stably, by the left end orders by both.
        sorter.sortIndices(n, right, order);
        sorter.sortByKey(n, order, left);
        double[] trackEnd = new double[n];
        int trackCount = 0;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            // A vertical segment is not stored in trackEnd, so it never blocks track 0 for later
            // runs.
            if (left[i] == right[i]) {
                track[i] = 0;
                continue;
            }
            int t = 0;
            // For example, runs [0,3], [1,4] and [3,6] get tracks 0, 1 and 0: track 0 ends at 3,
            // which is not past 3. Runs that only touch share a track.
            while (t < trackCount && trackEnd[t] > left[i]) {
                t++;
            }
            // There are never more tracks than segments, so trackEnd of size n never overflows.
            if (t == trackCount) {
                trackCount++;
            }
            trackEnd[t] = right[i];
            track[i] = t;
        }
    }
}
