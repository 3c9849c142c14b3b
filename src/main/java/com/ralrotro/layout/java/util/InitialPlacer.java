/*
 * place orders the components, then for each one scans rings around the origin, tests each
 * candidate with fits against the set of taken cells, and keeps the candidate with the best
 * bounding box. The set and the running box are shared by all components of one call, so each
 * component only has to avoid the ones placed before it.
 */
package com.ralrotro.layout.java.util;

import java.util.HashSet;

/**
 * Places the components of a GraphPacker run when there are no hints. Components go in order of
 * decreasing cell count; the first is centred on the origin and each further one on the free
 * spot nearest to the origin, searched on square rings of growing radius. Among the free spots of
 * the first ring that has any, the one that keeps the overall bounding box most square, then
 * smallest, wins, so the packing is compact and roughly square in cells. GraphPacker's cell shape
 * turns a square in cells into the asked aspect ratio.
 */
class InitialPlacer
{
    /**
     * Sets x and y of the first count components so that no two of them share an absolute cell.
     * A component without cells stays at the origin and takes no room.
     */
    void place(GraphComponent[] components, int count) {
        // Order by decreasing cell count; equal counts keep their list order.
        int[] order = new int[count];

        // Insertion sort that shifts only strictly smaller counts, so counts 3, 5, 5 give order 1,
        // 2, 0.
        for (int i = 0; i < count; i++) {
            int k = i;

            while (k > 0 && components[order[k - 1]].cellCount < components[i].cellCount) {
                order[k] = order[k - 1];
                k--;
            }

            order[k] = i;
        }

        HashSet<Long> occupied = new HashSet<Long>();
        boolean empty = true;
        // Running bounding box of the placed cells, max exclusive; it is read only once empty is
        // false.
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;

        for (int i = 0; i < count; i++) {
            GraphComponent component = components[order[i]];
            component.x = 0;
            component.y = 0;

            if (component.cellCount == 0) {
                continue;
            }

            int width = 0;
            int height = 0;

            for (int c = 0; c < component.cellCount; c++) {
                width = Math.max(width, component.cells[c].column + 1);
                height = Math.max(height, component.cells[c].row + 1);
            }

            boolean found = false;
            int bestX = 0;
            int bestY = 0;
            long bestSide = 0;
            long bestArea = 0;

            // The loop ends because only finitely many cells are taken, so some ring far enough
            // out has a free spot; all spots of that ring are still compared.
            for (int radius = 0; !found; radius++) {
                for (int py = -radius; py <= radius; py++) {
                    // Inner rows of the ring hold only its two side points.
                    int step = (py == -radius || py == radius) ? 1 : 2 * radius;

                    // With step 2 * radius, px takes just -radius and radius; at radius 0 both
                    // tests hold and only the origin is tried.
                    for (int px = -radius; px <= radius; px += step) {
                        // The ring point becomes the component's centre: width 5 gives x = px - 2.
                        int x = px - width / 2;
                        int y = py - height / 2;

                        if (!fits(component, x, y, occupied)) {
                            continue;
                        }

                        // long keeps w * h from overflowing int; the first component is measured
                        // alone.
                        long w = empty ? width : Math.max(maxX, x + width) - Math.min(minX, x);
                        long h = empty ? height : Math.max(maxY, y + height) - Math.min(minY, y);
                        long side = Math.max(w, h);

                        // Strict comparisons keep the earliest candidate in scan order, lowest py
                        // then lowest px, on a full tie.
                        if (!found || side < bestSide || (side == bestSide && w * h < bestArea)) {
                            found = true;
                            bestX = x;
                            bestY = y;
                            bestSide = side;
                            bestArea = w * h;
                        }
                    }
                }
            }

            component.x = bestX;
            component.y = bestY;

            for (int c = 0; c < component.cellCount; c++) {
                occupied.add(key(bestX + component.cells[c].column, bestY + component.cells[c].row));
            }

            if (empty) {
                minX = bestX;
                minY = bestY;
                maxX = bestX + width;
                maxY = bestY + height;
                empty = false;
            } else {
                minX = Math.min(minX, bestX);
                minY = Math.min(minY, bestY);
                maxX = Math.max(maxX, bestX + width);
                maxY = Math.max(maxY, bestY + height);
            }
        }
    }


    private boolean fits(GraphComponent component, int x, int y, HashSet<Long> occupied) {
        for (int c = 0; c < component.cellCount; c++) {
            if (occupied.contains(key(x + component.cells[c].column, y + component.cells[c].row))) {
                return false;
            }
        }

        return true;
    }


    private static Long key(int column, int row) {
        // Column goes in the high 32 bits; the mask keeps a negative row from filling them, so
        // key(1, -1) and key(0, -1) stay different.
        return Long.valueOf(((long) column << 32) | (row & 0xffffffffL));
    }
}
