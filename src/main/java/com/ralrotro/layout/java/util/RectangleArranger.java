package com.ralrotro.layout.java.util;

import com.ralrotro.util.TSRect;

/**
 * Arranges rectangles in rows (shelves), the way the proxy lays out disconnected nodes. Each
 * rectangle gets a slot grown by the spacings, w·(1 + proportionalSpacing) + constantSpacing wide
 * and likewise high, as GraphPacker grows its graphs, and sits in the middle of it, so two
 * neighbours are at least the constant spacing plus the proportional spacing of their mean size
 * apart. Slots fill rows from left to right in array order; a row ends before it would pass the
 * width whose square of the total slot area has height/width aspectRatio. Rows are stacked
 * downwards from y = 0.
 */
public class RectangleArranger
{
    /**
     * Moves the first n rectangles to their places; each keeps its size. The result replaces the
     * array entries.
     */
    public static void arrange(double constantSpacing, double proportionalSpacing, int n,
            TSRect[] rects, double aspectRatio) {

        double[] slotWidth = new double[n];
        double[] slotHeight = new double[n];
        double area = 0;
        double widest = 0;

        for (int i = 0; i < n; i++) {
            slotWidth[i] = rects[i].getWidth() * (1 + proportionalSpacing) + constantSpacing;
            slotHeight[i] = rects[i].getHeight() * (1 + proportionalSpacing) + constantSpacing;
            area += slotWidth[i] * slotHeight[i];
            widest = Math.max(widest, slotWidth[i]);
        }

        // A width W and height aspectRatio·W hold the total area when W = √(area / aspectRatio).
        double rowWidth = Math.max(widest, Math.sqrt(area / aspectRatio));
        double rowTop = 0;
        int first = 0;

        while (first < n) {
            // Take slots while they fit; a row holds at least one.
            int end = first + 1;
            double width = slotWidth[first];
            double height = slotHeight[first];

            while (end < n && width + slotWidth[end] <= rowWidth) {
                width += slotWidth[end];
                height = Math.max(height, slotHeight[end]);
                end++;
            }

            double centerY = rowTop - height / 2.0;
            double slotLeft = 0;

            for (int i = first; i < end; i++) {
                double centerX = slotLeft + slotWidth[i] / 2.0;
                double halfWidth = rects[i].getWidth() / 2.0;
                double halfHeight = rects[i].getHeight() / 2.0;

                rects[i] = new TSRect(centerX - halfWidth, centerY - halfHeight,
                        centerX + halfWidth, centerY + halfHeight);
                slotLeft += slotWidth[i];
            }

            rowTop -= height;
            first = end;
        }
    }
}
