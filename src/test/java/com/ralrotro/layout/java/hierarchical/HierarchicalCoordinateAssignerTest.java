/*
 * Calls HierarchicalCoordinateAssigner.computeLayout directly on a three-node graph whose
 * level-spanning edge is already split by dummy node 3 and marked straight. It then checks what
 * the call writes back into the arrays passed in: the node coordinates in bounds, and each edge's
 * route in paths.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertEquals;

import com.ralrotro.util.TSPoint;
import org.junit.Test;

public class HierarchicalCoordinateAssignerTest {

    // Arguments as the engine passes them after insertDummyNodes: nodes 0, 1, 2 on levels 0, 1, 2,
    // edges 0->1, 1->2 and 0->2, the last split by dummy 3 on level 1 and asked to be straight.
    @Test
    public void levelsGetOneSpacedYAndEdgesRunFromSourceToTarget() {
        // Rows are x, y, width, height for 20-by-20 nodes; the assigner overwrites x and y in
        // place.
        double[][] bounds = {{0, 0, 20, 20}, {0, 0, 20, 20}, {0, 0, 20, 20}};
        int[][] ends = {{0, 1}, {1, 2}, {0, 2}};
        // One empty slot per edge; computeLayout stores each edge's route there.
        TSPoint[][] paths = new TSPoint[3][];
        // A cluster holding edge 2 and its node chain: source 0, dummy 3, target 2.
        NodeCluster straight = new NodeCluster(0);
        straight.addEdge(2);
        straight.addNode(0);
        straight.addNode(3);
        straight.addNode(2);
        // Starting x for the four nodes; dummy 3 starts at 50, away from both ends of its edge.
        double[] x = {30, 10, 30, 50};
        new HierarchicalCoordinateAssigner().computeLayout(1, 0, 20, 10, 30, 0, 0, bounds, ends, paths,
                1, new NodeCluster[] {straight}, 0, new NodeAdjacency[0], 4, 4, x,
                new double[] {20, 20, 20, 0}, new double[] {20, 20, 20},
                new int[] {0, 1, 0, 3}, new int[] {1, 2, 3, 2}, new int[] {0, 1, 2, 1},
                new boolean[] {true, true, true}, new int[] {0, 1, 2}, 10);

        // Heights 20, factor 0 and level spacing 30: centres 20 + 30 = 50 apart.
        assertEquals(50, bounds[1][1] - bounds[0][1], 1e-6);
        assertEquals(50, bounds[2][1] - bounds[1][1], 1e-6);
        // Every route starts at its source's new position and ends at its target's.
        for (int e = 0; e < 3; e++) {
            TSPoint first = paths[e][0];
            TSPoint last = paths[e][paths[e].length - 1];
            assertEquals(bounds[ends[e][0]][0], first.getX(), 1e-6);
            assertEquals(bounds[ends[e][0]][1], first.getY(), 1e-6);
            assertEquals(bounds[ends[e][1]][0], last.getX(), 1e-6);
            assertEquals(bounds[ends[e][1]][1], last.getY(), 1e-6);
        }
        // Every point of the straight edge, ends and bend alike, has node 0's x.
        for (int p = 0; p < paths[2].length; p++) {
            assertEquals(bounds[0][0], paths[2][p].getX(), 1e-6);
        }
        // The straight edge's ends share an x; the other node keeps clear of the dummy.
        assertEquals(bounds[0][0], bounds[2][0], 1e-6);
        assertEquals(true, Math.abs(bounds[1][0] - bounds[0][0]) >= 20);
    }
}
