/*
 * Runs ConstraintCompatibilityChecker over a fixed list of proximity and alignment constraints,
 * then reads each constraint's satisfied flag after arrangeConstraints.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.layout.java.hierarchical.AlignmentConstraint;
import com.ralrotro.layout.java.hierarchical.ProximityConstraint;

import java.util.Arrays;

import org.junit.Test;

/**
 * The constraints ConstraintCompatibilityChecker applies in list order, as the engine hands them
 * over.
 */
public class ConstraintMergeTest {

    /**
     * Builds an alignment over the nodes in the given order. The order matters: alignment(2, 4, 3)
     * puts 4 between 2 and 3.
     */
    private static AlignmentConstraint alignment(int... nodes) {
        AlignmentConstraint constraint = new AlignmentConstraint(0);
        for (int node : nodes) {
            constraint.addNode(node);
        }
        return constraint;
    }

    /**
     * Every constraint built by these helpers passes 0 to its constructor.
     */
    private static ProximityConstraint proximity(int... nodes) {
        ProximityConstraint constraint = new ProximityConstraint(0);
        for (int node : nodes) {
            constraint.addNode(node);
        }
        return constraint;
    }

    // Levels {0, 1} and {2, 3, 4}. 0 and 1 are merged; merging 2 and 3 around 4, which the
    // alignment puts between them, is rejected. 0 stays merged, so aligning 0 and 1 inside their
    // merged node is still accepted.
    @Test
    public void aRejectedMergeLeavesAnEarlierMergeOfItsLoneNodeInPlace() {
        ProximityConstraint first = proximity(0, 1);
        AlignmentConstraint between = alignment(2, 4, 3);
        // This proximity joins 0 from the first level with 2 and 3 from the second, while the
        // earlier alignment keeps 4 between 2 and 3.
        ProximityConstraint rejected = proximity(0, 2, 3);
        AlignmentConstraint inside = alignment(0, 1);
        ConstraintCompatibilityChecker solver = new ConstraintCompatibilityChecker(5, new int[][] {{0, 1}, {2, 3, 4}},
                Arrays.asList(first, between, rejected, inside), new int[] {0, 1, 2, 3, 4});

        solver.arrangeConstraints();

        // The two constraints applied before the rejected one must still be satisfied afterwards.
        assertTrue(first.isSatisfied() && between.isSatisfied());
        assertFalse(rejected.isSatisfied());
        assertTrue(inside.isSatisfied());
    }
}
