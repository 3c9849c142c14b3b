/*
 * Turns each edge into a one-level NodeAdjacency, puts it after the given constraints, and hands
 * the whole list to LayeringConstraintApplier, which writes the levels in place.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.LayeringConstraintApplier;

import java.util.List;
import java.util.Vector;

/**
 * Assigns a level to every node so that all the given layering constraints hold and as many edges
 * as the constraints and the cycles allow point down (from a lower to a higher level).
 */
public class LevelAssigner {

    /**
     * The first count constraints must be compatible. Each edge with two different ends asks for
     * its target one level below its source; edges are taken in order after the constraints and
     * each one is kept only if it closes no cycle with what was kept before, so an edge of a cycle
     * or one against a constraint is left to point up or sideways. Levels are the least that meet
     * everything kept, so a level stays empty only where a kept constraint needs the gap; that is
     * why orderingMode (1: no empty levels) changes nothing here, while its filter
     * GaplessLayeringChecker has kept the levels below nodeCount. levels gets one entry per node.
     */
    public void assignLevels(int nodeCount, int[][] edgeEnds, int orderingMode, int count, LayoutConstraint[] constraints, int[] levels) {
        // The given constraints go first, so they are taken before any edge and an edge can never
        // push one of them out.
        List wanted = new Vector();
        for (int i = 0; i < count; i++) {
            wanted.add(constraints[i]);
        }
        for (int e = 0; e < edgeEnds.length; e++) {
            // A self-loop is skipped because it would need level(v) - level(v) >= 1, which never
            // holds.
            if (edgeEnds[e][0] != edgeEnds[e][1]) {
                // Each edge is a single-source, single-target adjacency with distance 1. For
                // example, edge 2->5 with level(2) = 3 asks for level(5) >= 4.
                NodeAdjacency down = new NodeAdjacency(0);
                down.addFirstGroupNode(edgeEnds[e][0]);
                down.addSecondGroupNode(edgeEnds[e][1]);
                down.setDistance(1);
                wanted.add(down);
            }
        }
        // From levels all 0, as they arrive, LayeringConstraintApplier yields the least levels.
        new LayeringConstraintApplier(nodeCount, wanted, levels).solve();
    }
}
