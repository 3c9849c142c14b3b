package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.vqb;

import java.util.List;
import java.util.Vector;

/**
 * Assigns a level to every node so that all the given layering constraints hold and as many edges
 * as the constraints and the cycles allow point down (from a lower to a higher level).
 */
public class pob {

    /**
     * The first count constraints must be compatible. Each edge with two different ends asks for
     * its target one level below its source; edges are taken in order after the constraints and
     * each one is kept only if it closes no cycle with what was kept before, so an edge of a cycle
     * or one against a constraint is left to point up or sideways. Levels are the least that meet
     * everything kept. With orderingMode 1 (no empty levels) empty levels are then closed wherever
     * the constraints allow. levels gets one entry per node.
     */
    public void cac(int nodeCount, int[][] edgeEnds, int orderingMode, int count, LayoutConstraint[] constraints, int[] levels) {
        List wanted = new Vector();
        for (int i = 0; i < count; i++) {
            wanted.add(constraints[i]);
        }
        for (int e = 0; e < edgeEnds.length; e++) {
            if (edgeEnds[e][0] != edgeEnds[e][1]) {
                NodeAdjacency down = new NodeAdjacency(0);
                down.addFirstGroupNode(edgeEnds[e][0]);
                down.addSecondGroupNode(edgeEnds[e][1]);
                down.setDistance(1);
                wanted.add(down);
            }
        }
        for (int v = 0; v < nodeCount; v++) {
            levels[v] = 0;
        }
        new vqb(nodeCount, wanted, levels).sed();
        if (orderingMode == 1) {
            closeEmptyLevels(nodeCount, count, constraints, levels);
        }
    }

    /**
     * Moves every node above an empty level one level up, top empty level first, unless that
     * breaks one of the first count constraints. Nodes keep their relative order, so an edge that
     * pointed down still does.
     */
    static void closeEmptyLevels(int nodeCount, int count, LayoutConstraint[] constraints, int[] levels) {
        int levelCount = 0;
        for (int v = 0; v < nodeCount; v++) {
            levelCount = Math.max(levelCount, levels[v] + 1);
        }
        boolean[] occupied = new boolean[levelCount];
        for (int v = 0; v < nodeCount; v++) {
            occupied[levels[v]] = true;
        }
        int[] closed = new int[nodeCount];
        for (int empty = levelCount - 1; empty >= 0; empty--) {
            if (occupied[empty]) {
                continue;
            }
            for (int v = 0; v < nodeCount; v++) {
                closed[v] = levels[v] > empty ? levels[v] - 1 : levels[v];
            }
            boolean allHold = true;
            for (int i = 0; i < count && allHold; i++) {
                allHold = holds(constraints[i], closed);
            }
            if (allHold) {
                System.arraycopy(closed, 0, levels, 0, nodeCount);
            }
        }
    }

    // Whether the layering constraint holds for the given levels.
    static boolean holds(LayoutConstraint constraint, int[] levels) {
        if (constraint instanceof LevelGroupConstraint) {
            LevelGroupConstraint group = (LevelGroupConstraint) constraint;
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;
            for (int i = 0; i < group.getNodeCount(); i++) {
                lowest = Math.min(lowest, levels[group.getNode(i)]);
                highest = Math.max(highest, levels[group.getNode(i)]);
            }
            return highest - lowest < group.getLevel();
        }
        if (constraint instanceof NodeBoundConstraint) {
            NodeBoundConstraint bound = (NodeBoundConstraint) constraint;
            int level = levels[bound.getNode()];
            return bound.getMinimum() <= level && level <= bound.getMaximum();
        }
        if (constraint instanceof NodeAdjacency) {
            NodeAdjacency adjacency = (NodeAdjacency) constraint;
            int lastBefore = Integer.MIN_VALUE;
            for (int i = 0; i < adjacency.getBeforeCount(); i++) {
                lastBefore = Math.max(lastBefore, levels[adjacency.getBeforeNode(i)]);
            }
            int firstAfter = Integer.MAX_VALUE;
            for (int i = 0; i < adjacency.getAfterCount(); i++) {
                firstAfter = Math.min(firstAfter, levels[adjacency.getAfterNode(i)]);
            }
            return (long) firstAfter - lastBefore >= adjacency.getDistance();
        }
        if (constraint instanceof AlignmentConstraint) {
            AlignmentConstraint alignment = (AlignmentConstraint) constraint;
            for (int i = 0; i + 1 < alignment.getAlignedCount(); i++) {
                if (levels[alignment.getAlignedNode(i)] >= levels[alignment.getAlignedNode(i + 1)]) {
                    return false;
                }
            }
        }
        return true;
    }
}
