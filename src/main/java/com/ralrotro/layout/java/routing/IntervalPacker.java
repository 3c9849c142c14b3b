/*
 * Assigns each interval a track by a greedy sweep: it visits the intervals in the order the Sorter
 * writes into order by low end, and puts each on the first track that is free at its low end,
 * opening a new track when none is.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.layout.java.util.Sorter;

/**
 * Packs intervals into as few tracks as possible so that no two overlapping intervals share one.
 */
public class IntervalPacker {

    /**
     * Gives interval i, from lows[i] to highs[i] (lows[i] &lt;= highs[i]), a track from 1 up.
     * Intervals are taken by their low end, each on the lowest track whose last interval ends at
     * or before its low end; intervals that only touch may share a track, since the drawn pieces
     * end at node sides.
     */
    public void pack(int n, double[] lows, double[] highs, int[] track) {
        int[] order = new int[n];
        new Sorter().sortIndices(n, lows, order);
        double[] trackEnd = new double[n];
        int trackCount = 0;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            int t = 0;
            // A track is free when its last end is at most this low end, e.g. track ends {5, 9}
            // and low 5 pick track 1.
            while (t < trackCount && trackEnd[t] > lows[i]) {
                t++;
            }
            if (t == trackCount) {
                trackCount++;
            }
            trackEnd[t] = highs[i];
            track[i] = t + 1;
        }
    }
}
