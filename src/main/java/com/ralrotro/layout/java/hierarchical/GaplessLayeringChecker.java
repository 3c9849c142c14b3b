/*
 * Builds one list of a synthetic level bound per node followed by the first count given
 * constraints and hands it to LayeringConstraintChecker. The synthetic bounds are local and
 * dropped after solve; callers see only the flags set on their own constraints.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.LayeringConstraintChecker;

import java.util.List;
import java.util.Vector;

/**
 * Decides which layering constraints can hold together when no level may stay empty. As
 * LayeringConstraintChecker does, it marks each constraint satisfied when it can hold with those
 * accepted before it; here, in addition, no node may take a level past nodeCount - 1, since
 * nodeCount nodes without empty levels fill at most nodeCount levels.
 */
public class GaplessLayeringChecker {

    public void checkConstraints(int nodeCount, int count, LayoutConstraint[] constraints) {
        List checked = new Vector();
        // The level limit of each node comes first, so it is never the one left out.
        for (int v = 0; v < nodeCount; v++) {
            NodeBoundConstraint limit = new NodeBoundConstraint(0);
            limit.setNode(v);
            limit.setMinimum(0);
            limit.setMaximum(nodeCount - 1);
            checked.add(limit);
        }
        for (int i = 0; i < count; i++) {
            // Only the first count entries are passed on.
            checked.add(constraints[i]);
        }
        new LayeringConstraintChecker(nodeCount, checked).solve();
    }
}
