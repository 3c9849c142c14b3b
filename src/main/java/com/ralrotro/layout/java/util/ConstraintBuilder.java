/*
 * Profiles every component along both axes, turns each occupied absolute line into a sortable
 * entry, and after sorting takes consecutive entries on one line as candidate pairs. lineGap gives
 * each pair's gap from the profiles at the current offsets. In quadratic mode a second lineGap
 * call on the other axis decides whether the pair belongs to this pass. Offsets are only read, and
 * results go to the caller's arrays.
 */
package com.ralrotro.layout.java.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Writes the separation constraints of one axis for GraphPacker's quadratic placement. Constraint
 * k reads pos[right[k]] - pos[left[k]] >= gap[k], in cells, where pos is the components' x for
 * the horizontal axis and y otherwise.
 *
 * Along x, two components are constrained when they share a row at their current offsets and
 * stand next to each other in that row once the components are ordered by their centres (x plus
 * half the extent). The gap is the smallest that keeps every shared row free of common cells.
 * Neighbours chain, so once all constraints hold no row holds a cell of two components. The
 * vertical axis works the same way on columns.
 */
class ConstraintBuilder
{
    /**
     * Fills left, right and gap and returns the number of constraints. With quadratic, a pair
     * that overlaps now is kept only when pushing it apart along this axis takes no more cells
     * than along the other; the other pairs are left to the pass over the other axis. At most 4n
     * constraints are written, the size GraphPacker gives the arrays.
     */
    int build(int n, GraphComponent[] components, int[] left, int[] right, double[] gap,
            boolean horizontal, boolean quadratic) {

        // profiles feeds the entries and gaps of this axis; otherProfiles gives the extent along
        // it and the gaps for the quadratic comparison.
        int[][][] profiles = new int[n][][];
        int[][][] otherProfiles = new int[n][][];
        final double[] centre = new double[n];
        int entryCount = 0;

        for (int i = 0; i < n; i++) {
            profiles[i] = profile(components[i], horizontal);
            otherProfiles[i] = profile(components[i], !horizontal);
            // The other profile has one line per position along this axis, so its length is the
            // extent: x 3 with columns 0 to 4 gives centre 3 + 5 / 2 = 5.5.
            centre[i] = along(components[i], horizontal) + otherProfiles[i][0].length / 2.0;

            for (int line = 0; line < profiles[i][0].length; line++) {
                if (profiles[i][0][line] >= 0) {
                    entryCount++;
                }
            }
        }

        // One entry per component and occupied line (row for x), as {absolute line, component}.
        final int[][] entries = new int[entryCount][];
        int e = 0;

        for (int i = 0; i < n; i++) {
            for (int line = 0; line < profiles[i][0].length; line++) {
                if (profiles[i][0][line] >= 0) {
                    entries[e++] = new int[] {across(components[i], horizontal) + line, i};
                }
            }
        }

        // Entries of one line end up together, ordered by centre and then by index, so the same
        // two components always meet in the same order.
        Arrays.sort(entries, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                if (a[0] != b[0]) {
                    return a[0] < b[0] ? -1 : 1;
                }

                if (centre[a[1]] != centre[b[1]]) {
                    return centre[a[1]] < centre[b[1]] ? -1 : 1;
                }

                return a[1] - b[1];
            }
        });

        HashSet<Long> pairs = new HashSet<Long>();
        int count = 0;

        // Only consecutive entries are compared, so a component is constrained to its nearest
        // neighbours on each line rather than to everything on it.
        for (e = 0; e + 1 < entryCount && count < 4 * n; e++) {
            if (entries[e][0] != entries[e + 1][0]) {
                continue;
            }

            int a = entries[e][1];
            int b = entries[e + 1][1];

            // The ordered key a * n + b is enough because the sort fixes the order of every pair;
            // a pair neighbouring on several lines is written once, with the gap over all its
            // shared lines.
            if (!pairs.add(Long.valueOf((long) a * n + b))) {
                continue;
            }

            // Both components occupy the current line, so g is never Integer.MIN_VALUE here.
            int g = lineGap(components[a], components[b], profiles[a], profiles[b], horizontal);

            if (quadratic) {
                // overlap is how far the constraint is broken now: g 5 with x 0 for a and 3 for b
                // leaves 2 cells to move.
                int overlap = g - (along(components[b], horizontal) - along(components[a], horizontal));

                if (overlap > 0) {
                    // Lower and upper component along the other axis, by centre.
                    int lower = a;
                    int upper = b;

                    if (across(components[b], horizontal) + profiles[b][0].length / 2.0 <
                            across(components[a], horizontal) + profiles[a][0].length / 2.0) {
                        lower = b;
                        upper = a;
                    }

                    int otherGap = lineGap(components[lower], components[upper],
                            otherProfiles[lower], otherProfiles[upper], !horizontal);
                    int otherOverlap = otherGap - (across(components[upper], horizontal)
                            - across(components[lower], horizontal));

                    // Pairs sharing no column have no common cell now.
                    if (otherGap == Integer.MIN_VALUE || otherOverlap <= 0
                            || overlap > otherOverlap) {
                        // A tie keeps the pair on this axis: overlap 2 against otherOverlap 2 or 3
                        // writes the constraint, overlap 4 against 3 skips it.
                        continue;
                    }
                }
            }

            left[count] = a;
            right[count] = b;
            gap[count] = g;
            count++;
        }

        return count;
    }


    /**
     * Largest of last cell of first + 1 - first cell of second over the lines (rows for x) both
     * occupy at their current offsets, or Integer.MIN_VALUE when they share none.
     */
    private int lineGap(GraphComponent first, GraphComponent second, int[][] firstProfile,
            int[][] secondProfile, boolean horizontal) {
        // shift maps a line of first onto the same absolute line of second: first at y 4 and
        // second at y 1 give shift 3, so row 0 of first meets row 3 of second.
        int shift = across(first, horizontal) - across(second, horizontal);
        int result = Integer.MIN_VALUE;

        for (int line = 0; line < firstProfile[0].length; line++) {
            int other = line + shift;

            if (firstProfile[1][line] >= 0 && other >= 0 && other < secondProfile[0].length
                    && secondProfile[0][other] >= 0) {
                // Example: in a shared row first ends in column 4 and second starts in column 0,
                // asking for 5, which puts second's first cell one past first's last.
                result = Math.max(result, firstProfile[1][line] + 1 - secondProfile[0][other]);
            }
        }

        return result;
    }


    /**
     * {first, last} occupied position along the axis for every line across it (for x: the first
     * and last column of every row), -1 for an empty line. At least one line, so an empty
     * component has extent 1 as in GraphPacker.
     */
    private int[][] profile(GraphComponent component, boolean horizontal) {
        // Starts at 1 so a component without cells still yields one empty line; for x, lines is
        // one more than the highest row.
        int lines = 1;

        for (int c = 0; c < component.cellCount; c++) {
            lines = Math.max(lines, (horizontal ? component.cells[c].row : component.cells[c].column) + 1);
        }

        int[] first = new int[lines];
        int[] last = new int[lines];
        Arrays.fill(first, -1);
        Arrays.fill(last, -1);

        for (int c = 0; c < component.cellCount; c++) {
            int line = horizontal ? component.cells[c].row : component.cells[c].column;
            int position = horizontal ? component.cells[c].column : component.cells[c].row;

            if (first[line] < 0 || position < first[line]) {
                first[line] = position;
            }

            last[line] = Math.max(last[line], position);
        }

        return new int[][] {first, last};
    }


    private int along(GraphComponent component, boolean horizontal) {
        return horizontal ? component.x : component.y;
    }


    private int across(GraphComponent component, boolean horizontal) {
        return horizontal ? component.y : component.x;
    }
}
