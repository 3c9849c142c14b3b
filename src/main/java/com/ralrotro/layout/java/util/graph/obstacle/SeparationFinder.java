/*
 * Sweeps the segments from left to right in the stable order from Sorter, keeping a skyline of
 * which segment was last seen at each height. A new segment pairs with every distinct owner
 * visible over its y range. It then takes that range over in the skyline, so later segments see it
 * instead of what it hides. The skyline arrays are double-buffered and swapped after each segment.
 */
package com.ralrotro.layout.java.util.graph.obstacle;

import com.ralrotro.layout.java.util.Sorter;

/**
 * Finds the pairs of vertical segments that see each other horizontally, which are the pairs that
 * must be kept apart. Segment i stands at x = pos[i] and covers y from lo[i] to hi[i].
 */
public class SeparationFinder {

    /**
     * Writes the pairs into first (the left segment) and second (the right one) and returns their
     * count. Two segments pair when their y ranges overlap by more than tol and a horizontal line
     * through the overlap meets no other segment between them. Segments at one x are taken in index
     * order; a segment whose lo lies above its hi takes no part. The count stays below 3n, which bounds the arrays the caller passes.
     */
    public static int findSeparations(int n, double[] pos, double[] lo, double[] hi, double tol,
                                      int[] first, int[] second) {
        int[] order = new int[n];
        new Sorter().sortIndices(n, pos, order);
        // The skyline: piece p covers y from start[p] to start[p + 1] (the last one to infinity)
        // and shows owner[p], the last segment swept there, or -1.
        double[] start = new double[2 * n + 1];
        int[] owner = new int[2 * n + 1];
        double[] newStart = new double[2 * n + 1];
        int[] newOwner = new int[2 * n + 1];
        start[0] = Double.NEGATIVE_INFINITY;
        owner[0] = -1;
        int pieces = 1;
        int count = 0;
        for (int k = 0; k < n; k++) {
            int item = order[k];
            double bottom = lo[item];
            double top = hi[item];
            // A segment with an empty range, such as a group that holds no vertex, sees nothing.
            if (top < bottom) {
                continue;
            }
            // Pairs made for the current segment start at pairedFrom, so an owner seen over
            // several pieces is paired only once.
            int pairedFrom = count;
            int built = 0;
            boolean placed = false;
            for (int p = 0; p < pieces; p++) {
                double pieceStart = start[p];
                double pieceEnd = (p + 1 < pieces) ? start[p + 1] : Double.POSITIVE_INFINITY;
                // The overlap is measured per piece, and a piece with no owner pairs with nothing.
                if (Math.min(pieceEnd, top) - Math.max(pieceStart, bottom) > tol && owner[p] != -1) {
                    boolean known = false;
                    for (int q = pairedFrom; q < count; q++) {
                        known |= first[q] == owner[p];
                    }
                    if (!known) {
                        first[count] = owner[p];
                        second[count++] = item;
                    }
                }
                // Rebuild the skyline: the parts of this piece outside [bottom, top] stay, the
                // inside goes to the new segment.
                if (pieceStart < bottom) {
                    newStart[built] = pieceStart;
                    newOwner[built++] = owner[p];
                }
                // The new segment's piece is written once, starting at bottom, in the first piece
                // that reaches above bottom; the pieces it covers add nothing.
                if (!placed && pieceEnd > bottom) {
                    newStart[built] = bottom;
                    newOwner[built++] = item;
                    placed = true;
                }
                // Example: on the initial skyline, a segment over [1, 3] leaves pieces starting at
                // -∞ (owner -1), at 1 (the segment) and at 3 (owner -1).
                if (pieceEnd > top && Math.max(pieceStart, top) < pieceEnd) {
                    newStart[built] = Math.max(pieceStart, top);
                    newOwner[built++] = owner[p];
                }
            }
            double[] swapStart = start;
            start = newStart;
            newStart = swapStart;
            int[] swapOwner = owner;
            owner = newOwner;
            newOwner = swapOwner;
            pieces = built;
        }
        return count;
    }
}
