/*
 * Computes a shelf packing. arrange grows each rectangle into a slot, sorts the slots tallest
 * first, then calls stack without rects to measure trial widths, and finally calls it once with
 * rects to write the positions. stack alone decides which slot goes in which row, so the measured
 * passes and the final write follow the same rule. Slot sizes and order are passed between the two
 * methods and read by rectangle index.
 */
package com.ralrotro.layout.java.util;

import com.ralrotro.util.TSRect;

/**
 * Arranges rectangles in rows (shelves), the way the proxy lays out disconnected nodes. Each
 * rectangle gets a slot grown by the spacings, w·(1 + proportionalSpacing) + constantSpacing wide
 * and likewise high, as GraphPacker grows its graphs, and sits in the middle of it, so two
 * neighbours are at least the constant spacing plus the proportional spacing of their mean size
 * apart. Slots go by decreasing height, filling rows from left to right up to a row width, and
 * rows are stacked downwards from y = 0. The row width is the one that brings the whole closest
 * to height/width = aspectRatio.
 */
public class RectangleArranger
{
    /**
     * Moves the first n rectangles to their places; each keeps its size. The result replaces the
     * array entries.
     */
    public static void arrange(double constantSpacing, double proportionalSpacing, int n,
            TSRect[] rects, double aspectRatio) {

        // Slot sizes are indexed like rects, and order[k] is the rectangle in the k-th sorted
        // slot; for a 10 × 20 rectangle with proportionalSpacing 0.1 and constantSpacing 2 the
        // slot is 13 × 24.
        double[] slotWidth = new double[n];
        double[] slotHeight = new double[n];
        int[] order = new int[n];
        double area = 0;
        double widest = 0;

        for (int i = 0; i < n; i++) {
            slotWidth[i] = rects[i].getWidth() * (1 + proportionalSpacing) + constantSpacing;
            slotHeight[i] = rects[i].getHeight() * (1 + proportionalSpacing) + constantSpacing;
            area += slotWidth[i] * slotHeight[i];
            widest = Math.max(widest, slotWidth[i]);

            // Insertion by decreasing slot height; equal heights keep array order.
            int k = i;

            // Example: slot heights 5, 8, 8 give order 1, 2, 0, because the second 8 stops behind
            // the first one.
            while (k > 0 && slotHeight[order[k - 1]] < slotHeight[i]) {
                order[k] = order[k - 1];
                k--;
            }

            order[k] = i;
        }

        // A width W and height aspectRatio·W hold the slot area when W = √(area / aspectRatio).
        // Rows waste the room above their lower slots, so the width is corrected a few times
        // from the area the rows really take.
        double rowWidth = Math.max(widest, Math.sqrt(area / aspectRatio));
        double bestWidth = rowWidth;
        double bestError = Double.MAX_VALUE;

        // Each pass measures the layout at the current width and moves the width to what the
        // measured area would need. The best width seen is kept rather than the last one, since
        // the passes need not converge. With n = 0 the ratio is 0/0, so the error is NaN, never
        // counts as better, and the first width is used.
        for (int pass = 0; pass < 10; pass++) {
            double[] size = stack(rowWidth, n, order, slotWidth, slotHeight, null);
            // The error is symmetric on a log scale: a layout twice as tall as wanted scores the
            // same as one half as tall.
            double error = Math.abs(Math.log(size[1] / size[0] / aspectRatio));

            if (error < bestError) {
                bestError = error;
                bestWidth = rowWidth;
            }

            // widest is a floor, so no slot is ever wider than a row.
            rowWidth = Math.max(widest, Math.sqrt(size[0] * size[1] / aspectRatio));
        }

        stack(bestWidth, n, order, slotWidth, slotHeight, rects);
    }


    /**
     * Fills rows of the given width with the slots in order and returns {width, height} of the
     * whole; with rects, also moves each rectangle to the middle of its slot.
     */
    private static double[] stack(double rowWidth, int n, int[] order, double[] slotWidth,
            double[] slotHeight, TSRect[] rects) {
        double rowTop = 0;
        double widthUsed = 0;
        int first = 0;

        while (first < n) {
            // A row holds at least one slot; the first is the tallest.
            int end = first + 1;
            double width = slotWidth[order[first]];
            double height = slotHeight[order[first]];

            // Rows are filled greedily: the first slot that does not fit closes the row, even if a
            // later, narrower one would still fit.
            while (end < n && width + slotWidth[order[end]] <= rowWidth) {
                width += slotWidth[order[end]];
                end++;
            }

            if (rects != null) {
                double slotLeft = 0;

                for (int k = first; k < end; k++) {
                    int i = order[k];
                    double centerX = slotLeft + slotWidth[i] / 2.0;
                    // Rows grow downwards, so y decreases; every slot in a row is centred
                    // vertically on the row's middle, which the row's first and tallest slot sets.
                    double centerY = rowTop - height / 2.0;
                    double halfWidth = rects[i].getWidth() / 2.0;
                    double halfHeight = rects[i].getHeight() / 2.0;

                    // The new rectangle is built from the centre minus and plus the half sizes, so
                    // it keeps its width and height.
                    rects[i] = new TSRect(centerX - halfWidth, centerY - halfHeight,
                            centerX + halfWidth, centerY + halfHeight);
                    slotLeft += slotWidth[i];
                }
            }

            widthUsed = Math.max(widthUsed, width);
            rowTop -= height;
            first = end;
        }

        // rowTop has fallen by the height of every row, so its negation is the total height.
        return new double[] {widthUsed, -rowTop};
    }
}
