/*
 * Copies the integer levels into double keys for Sorter, then compacts the sorted order in place,
 * keeping an index only when its level differs from the last one kept.
 */
package com.ralrotro.layout.java.util;

/**
 * Lists one index per distinct level, lowest level first.
 */
public class DistinctLevelSorter {

    /**
     * Sorts the indices 0..n-1 by levels ascending (stable), keeps the first index of each level
     * in order[0..count) and returns count, the number of distinct levels. With all levels
     * distinct, order is the full ascending order.
     */
    public int sortDistinctLevels(int n, int[] levels, int[] order) {
        double[] keys = new double[n];
        for (int i = 0; i < n; i++) {
            keys[i] = levels[i];
        }
        new Sorter().sortIndices(n, keys, order);
        int count = 0;
        for (int k = 0; k < n; k++) {
            // count never passes k, so a write never overwrites an unread entry.
            if (count == 0 || levels[order[k]] != levels[order[count - 1]]) {
                order[count++] = order[k];
            }
        }
        return count;
    }
}
