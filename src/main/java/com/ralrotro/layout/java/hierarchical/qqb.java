package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.vqb;

import java.util.List;
import java.util.Vector;

/**
 * Applies compatible layering constraints to given levels when no level may stay empty: as vqb
 * does, nodes move only as far as the constraints need, then the empty levels are closed wherever
 * the constraints allow. The satisfied flags are left untouched.
 */
public class qqb {

    public void mvc(int nodeCount, int count, LayoutConstraint[] constraints, int[] levels) {
        List applied = new Vector();
        for (int i = 0; i < count; i++) {
            applied.add(constraints[i]);
        }
        new vqb(nodeCount, applied, levels).sed();
        pob.closeEmptyLevels(nodeCount, count, constraints, levels);
    }
}
