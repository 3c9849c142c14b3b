/*
 * Sorts by merging and keeps items and keys apart: sortIndices seeds the identity permutation and
 * hands it to sortByKey, which compares items only through keys[item]. The key array is only read,
 * so the same keys can order several item lists.
 */
package com.ralrotro.layout.java.util;

/**
 * Stable ascending sorts of index arrays by double keys. Callers pass buffers longer than the part
 * in use, so only the first n entries are read or written. Equal keys keep their earlier relative
 * order, which the engine relies on (for example a zero-height top stays before its bottom).
 */
public class Sorter {

    /**
     * Writes into out[0..n) the permutation of 0..n-1 that lists keys[0..n) in ascending order.
     */
    public void sortIndices(int n, double[] keys, int[] out) {
        for (int i = 0; i < n; i++) {
            out[i] = i;
        }
        sortByKey(n, out, keys);
    }

    /**
     * Reorders items[0..n) in place, ascending by keys[items[k]]: the keys are indexed by item
     * value, not by position.
     */
    public void sortByKey(int n, int[] items, double[] keys) {
        if (n < 2) {
            return;
        }
        // The buffer and items swap roles after every pass, so the sorted result can end in either
        // array.
        int[] buffer = new int[n];
        // Bottom-up merge sort: runs of width 1, 2, 4, ... merged from source into target.
        int[] source = items;
        int[] target = buffer;
        for (int width = 1; width < n; width *= 2) {
            // Example: n = 5 takes widths 1, 2 and 4, an odd number of passes, so the result ends
            // in buffer and is copied back.
            for (int start = 0; start < n; start += 2 * width) {
                int middle = Math.min(start + width, n);
                int end = Math.min(start + 2 * width, n);
                int left = start;
                int right = middle;
                int k = start;
                // Double.compare orders -0.0 before 0.0 and NaN after every number, so every key,
                // NaN included, has a fixed place.
                while (left < middle && right < end) {
                    // Taking the left item on ties keeps the sort stable.
                    if (Double.compare(keys[source[right]], keys[source[left]]) < 0) {
                        target[k++] = source[right++];
                    } else {
                        target[k++] = source[left++];
                    }
                }
                // Only one of these two loops copies anything: the leftover of whichever run was
                // not used up.
                while (left < middle) {
                    target[k++] = source[left++];
                }
                while (right < end) {
                    target[k++] = source[right++];
                }
            }
            int[] swap = source;
            source = target;
            target = swap;
        }
        if (source != items) {
            System.arraycopy(source, 0, items, 0, n);
        }
    }
}
