/*
 * Runs NodePlacer.layout on small hand-built levels and reads back the x coordinates it writes
 * into the caller's array. The tests check that nodes within a level keep their sizes plus the
 * spacing apart, and that the alignment, proximity and straight-edge constraints passed in hold.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NodePlacerTest {

    // As the engine's full layout calls it (enumerate, crossing mode 1): levels {0, 1, 2} and
    // {3, 4, 5}; 2 must come before 0, 3 and 5 sit side by side, and 1 and 3 share one x.
    @Test
    public void levelsAreSpacedAndConstraintsHold() {
        AlignmentConstraint align = new AlignmentConstraint(0);
        align.addNode(2);
        align.addNode(0);
        ProximityConstraint near = new ProximityConstraint(1);
        near.addNode(3);
        near.addNode(5);
        // The straight cluster covers edge 1, which the source and target arrays below make 1 ->
        // 3, so nodes 1 and 3 are expected to share x.
        NodeCluster straight = new NodeCluster(2);
        straight.addEdge(1);
        straight.addNode(1);
        straight.addNode(3);
        double[] x = new double[6];
        double[] sizes = {30, 20, 40, 20, 20, 20};
        new NodePlacer().layout(6, 1, new NodeCluster[] {straight}, 0, new NodeAdjacency[0], 3,
                new LayoutConstraint[] {align, near, straight}, 6, 4, x, sizes, new int[] {0, 1, 2, 0},
                new int[] {4, 3, 5, 5}, new int[] {0, 0, 0, 1, 1, 1}, true, 1, 10, 20, 10, 25);

        // Any two nodes of a level must be at least half of each size plus 20 apart. Nodes 0 (size
        // 30) and 2 (size 40) need 15 + 20 + 20 = 55, less 0.01 for rounding.
        int[][] levels = {{0, 1, 2}, {3, 4, 5}};
        for (int[] level : levels) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (x[level[i]] < x[level[j]]) {
                        // Edge to edge at least the node spacing 20 apart.
                        assertTrue(x[level[j]] - x[level[i]] >= (sizes[level[i]] + sizes[level[j]]) / 2 + 20 - 0.01);
                    }
                }
            }
        }
        assertTrue(x[2] < x[0]);
        // This holds only when 4 is not strictly between 3 and 5 in either direction, so 3 and 5
        // end up as neighbours.
        assertTrue(!(x[3] < x[4] && x[4] < x[5]) && !(x[5] < x[4] && x[4] < x[3]));
        assertEquals(x[1], x[3], 1e-6);
    }

    // Levels {0, 1} and {2, 3}; 0 and 2 share a class through a straight edge, and an ordering
    // puts 1 before the wide node 3 on the next level: 3's left side keeps clear of 1 by the
    // spacing.
    @Test
    public void orderingKeepsItsNodesApartByTheirOwnSizes() {
        NodeCluster straight = new NodeCluster(1);
        straight.addEdge(0);
        straight.addNode(0);
        straight.addNode(2);
        NodeAdjacency ordering = new NodeAdjacency(0);
        ordering.addFirstGroupNode(1);
        ordering.addSecondGroupNode(3);
        double[] x = new double[4];
        double[] sizes = {20, 20, 10, 100};
        new NodePlacer().layout(4, 1, new NodeCluster[] {straight}, 1, new NodeAdjacency[] {ordering}, 2,
                new LayoutConstraint[] {ordering, straight}, 4, 2, x, sizes, new int[] {0, 1},
                new int[] {2, 3}, new int[] {0, 0, 1, 1}, true, 1, 10, 20, 10, 25);

        // Node 3 is 100 wide and node 1 is 20 wide, so 3's centre must lie at least 50 + 10 + 20 =
        // 80 to the right of 1's.
        assertTrue(x[3] - sizes[3] / 2 >= x[1] + sizes[1] / 2 + 20 - 0.01);
    }
}
