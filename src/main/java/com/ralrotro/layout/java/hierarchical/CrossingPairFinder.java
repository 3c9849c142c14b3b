/*
 * Sorts the segments so that every segment that must lie right of one comes after it, then scans
 * forward from each segment and records only the nearest such segments, skipping those the
 * recorded ones already imply. pFirst and pSecond must hold at least 10n entries; on a -1 result
 * the entries written so far form an incomplete list.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.util.Sorter;

/**
 * Finds which segments of a routing row must stay left of which. Segment i leaves a node at
 * x = ax[i] and reaches one at x = bx[i]. Segment i must lie left of segment j when it is left at
 * both ends (ax[i] &lt;= ax[j] and bx[i] &lt;= bx[j], equal segments by row position); segments
 * that cross are left free. Only the covering pairs of this order are reported, as the others
 * follow from them.
 */
public class CrossingPairFinder {

    /**
     * Writes the pairs as row positions, pFirst left of pSecond, and returns their count, or -1
     * when there would be more than 10n of them.
     */
    public int findPairs(int n, double[] ax, double[] bx, int[] pFirst, int[] pSecond) {
        int[] order = new int[n];
        Sorter sorter = new Sorter();
        // By ax, then bx, then position: every segment that must lie right of order[k] comes later.
        sorter.sortIndices(n, bx, order);
        sorter.sortByKey(n, order, ax);
        int count = 0;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            // A later segment j with bx[j] >= bx[i] lies right of i; it covers i unless an earlier
            // such segment, with bx no greater than bx[j], lies between them.
            double lowestRight = Double.POSITIVE_INFINITY;
            for (int l = k + 1; l < n; l++) {
                int j = order[l];
                // Example: for i with bx 5, later segments with bx 7, 9 and 6 in that order report
                // 7 (lowestRight becomes 7), skip 9, since 7 lies between, and report 6.
                if (bx[j] < bx[i] || bx[j] >= lowestRight) {
                    continue;
                }
                // The limit is tested before writing, so at most 10n pairs are stored; with n = 3
                // the 31st pair returns -1.
                if (count == 10 * n) {
                    return -1;
                }
                pFirst[count] = i;
                pSecond[count++] = j;
                lowestRight = bx[j];
            }
        }
        return count;
    }
}
