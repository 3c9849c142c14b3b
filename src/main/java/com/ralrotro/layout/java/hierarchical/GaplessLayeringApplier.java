/*
 * Applies already-accepted layering constraints to a level array in two steps:
 * LayeringConstraintApplier moves nodes as the constraints require, then closeEmptyLevels removes
 * empty levels one at a time and keeps a removal only when holds confirms every constraint still
 * holds. holds re-checks level groups, node bounds, node adjacencies and alignment constraints
 * directly against candidate levels. The levels array is changed in place and is the only output.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.LayeringConstraintApplier;

import java.util.List;
import java.util.Vector;

/**
 * Applies compatible layering constraints to given levels when no level may stay empty: as
 * LayeringConstraintApplier does, nodes move only as far as the constraints need, then the empty
 * levels are closed wherever the constraints allow. The satisfied flags are left untouched.
 */
public class GaplessLayeringApplier {

    public void applyConstraints(int nodeCount, int count, LayoutConstraint[] constraints, int[] levels) {
        // Only the first count constraints are used, copied into a list because the applier takes
        // one.
        List applied = new Vector();
        for (int i = 0; i < count; i++) {
            applied.add(constraints[i]);
        }
        // closeEmptyLevels starts from whatever levels solve leaves in the array.
        new LayeringConstraintApplier(nodeCount, applied, levels).solve();
        closeEmptyLevels(nodeCount, count, constraints, levels);
    }

    /**
     * Takes one off the level of every node past an empty level, the highest empty level first,
     * unless that breaks one of the first count constraints. Nodes keep their relative order.
     */
    private static void closeEmptyLevels(int nodeCount, int count, LayoutConstraint[] constraints, int[] levels) {
        // Levels must be non-negative. With levels [0, 3, 3] the count is 4 and occupied becomes
        // [true, false, false, true].
        int levelCount = 0;
        for (int v = 0; v < nodeCount; v++) {
            levelCount = Math.max(levelCount, levels[v] + 1);
        }
        boolean[] occupied = new boolean[levelCount];
        for (int v = 0; v < nodeCount; v++) {
            occupied[levels[v]] = true;
        }
        int[] closed = new int[nodeCount];
        // Going from the highest gap down keeps occupied correct: closing a gap changes only
        // levels above it, so the flags for lower levels still match. Levels [0, 2, 4] become [0,
        // 2, 3], then [0, 1, 2].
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
            // A gap that would break a constraint stays, and lower gaps are still tried.
            if (allHold) {
                System.arraycopy(closed, 0, levels, 0, nodeCount);
            }
        }
    }

    // Whether the layering constraint holds for the given levels.
    private static boolean holds(LayoutConstraint constraint, int[] levels) {
        if (constraint instanceof LevelGroupConstraint) {
            LevelGroupConstraint group = (LevelGroupConstraint) constraint;
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;
            for (int i = 0; i < group.getNodeCount(); i++) {
                lowest = Math.min(lowest, levels[group.getNode(i)]);
                highest = Math.max(highest, levels[group.getNode(i)]);
            }
            // Example: members on levels 2 and 3 span 1, which holds for getLevel() 2 and fails
            // for 1.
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
            // The long arithmetic avoids int overflow, for example when a node set is empty and a
            // bound stays at Integer.MIN_VALUE or Integer.MAX_VALUE.
            return (long) firstAfter - lastBefore >= adjacency.getDistance();
        }
        if (constraint instanceof AlignmentConstraint) {
            AlignmentConstraint alignment = (AlignmentConstraint) constraint;
            for (int i = 0; i + 1 < alignment.getAlignedCount(); i++) {
                // Aligned nodes must climb strictly in list order: levels 1, 2, 4 hold and 1, 2, 2
                // do not.
                if (levels[alignment.getAlignedNode(i)] >= levels[alignment.getAlignedNode(i + 1)]) {
                    return false;
                }
            }
        }
        // Any other constraint type counts as holding.
        return true;
    }
}
