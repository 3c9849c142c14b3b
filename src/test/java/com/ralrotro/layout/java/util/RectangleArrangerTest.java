/*
 * Checks RectangleArranger.arrange on twenty rectangles of varied sizes, all at the origin, for a
 * tall ratio 0.5 and a wide ratio 3. Afterwards each rectangle must keep its size, every pair must
 * be apart along x or y by the required spacing, and the bounding box's height over width must lie
 * within a factor 1.5 of the ratio.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.util.TSRect;

import org.junit.Test;

public class RectangleArrangerTest {

    /**
     * Rectangles of mixed sizes, all at one spot, as the proxy passes the disconnected nodes:
     * afterwards each keeps its size, every two are apart by at least the constant spacing plus
     * the proportional spacing of their mean size along x or y, and the rows make up the asked
     * height/width.
     */
    @Test
    public void arrangesInRowsWithSpacing() {
        for (double ratio : new double[] {0.5, 3}) {
            int n = 20;
            TSRect[] rects = new TSRect[n];

            for (int i = 0; i < n; i++) {
                // The modulo terms give widths from 10 to 34 and heights from 10 to 26 that change
                // with i.
                rects[i] = new TSRect(0, 0, 10 + (i * 7) % 25, 10 + (i * 11) % 17);
            }

            TSRect[] before = rects.clone();
            // 4 and 0.5 are the constant spacing and proportional factor used in the pair check
            // below.
            RectangleArranger.arrange(4, 0.5, n, rects, ratio);
            // The bounds start at 0, so the origin always lies inside the measured box.
            double left = 0, right = 0, bottom = 0, top = 0;

            for (int i = 0; i < n; i++) {
                assertEquals(before[i].getWidth(), rects[i].getWidth(), 1e-9);
                assertEquals(before[i].getHeight(), rects[i].getHeight(), 1e-9);

                for (int j = 0; j < i; j++) {
                    // A positive gap is the free space between the two along that axis; a negative
                    // one means they overlap there.
                    double gapX = Math.max(rects[i].getLeft() - rects[j].getRight(),
                            rects[j].getLeft() - rects[i].getRight());
                    double gapY = Math.max(rects[i].getBottom() - rects[j].getTop(),
                            rects[j].getBottom() - rects[i].getTop());
                    // E.g. widths 10 and 20 need gapX >= 4 + 0.5 * 15 = 11.5; the 1e-9 allows for
                    // rounding.
                    assertTrue(gapX >= 4 + 0.5 * (rects[i].getWidth() + rects[j].getWidth()) / 2 - 1e-9
                            || gapY >= 4 + 0.5 * (rects[i].getHeight() + rects[j].getHeight()) / 2 - 1e-9);
                }

                left = Math.min(left, rects[i].getLeft());
                right = Math.max(right, rects[i].getRight());
                bottom = Math.min(bottom, rects[i].getBottom());
                top = Math.max(top, rects[i].getTop());
            }

            double aspect = (top - bottom) / (right - left);
            // For ratio 3 the aspect must be strictly between 2 and 4.5.
            assertTrue(aspect > ratio / 1.5 && aspect < ratio * 1.5);
        }
    }
}
