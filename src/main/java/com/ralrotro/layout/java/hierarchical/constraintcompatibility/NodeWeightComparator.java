/*
 * A user object that is not a Double makes compare throw ClassCastException. Double.compare puts
 * NaN after all numbers and -0.0 before 0.0, so the order is total.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSGraphObject;

import java.util.Comparator;

/**
 * Orders nodes by the Double weight held as their user object, smallest first.
 */
public class NodeWeightComparator implements Comparator {

    public int compare(Object first, Object second) {
        double firstWeight = ((Double) ((TSGraphObject) first).getUserObject()).doubleValue();
        double secondWeight = ((Double) ((TSGraphObject) second).getUserObject()).doubleValue();
        return Double.compare(firstWeight, secondWeight);
    }
}
