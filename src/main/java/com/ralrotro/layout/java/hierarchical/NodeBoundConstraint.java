/*
 * Plain holder of one node and an inclusive range; nothing here checks the values, and all three
 * fields start at 0 until set.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * A node kept between a minimum and a maximum, both inclusive. Given as a level range, it bounds
 * the node's level; given as a position bound, a maximum of 0 puts the node first in its level and
 * a minimum of the node count less one puts it last.
 */
public class NodeBoundConstraint extends LayoutConstraint {

    private int node;
    /**
     * With minimum 2 and maximum 4, the values 2, 3 and 4 are allowed.
     */
    private int minimum;
    private int maximum;

    public NodeBoundConstraint(int priority) {
        super(priority);
    }

    public int getNode() {
        return this.node;
    }

    public void setNode(int node) {
        this.node = node;
    }

    public int getMinimum() {
        return this.minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMaximum() {
        return this.maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }
}
