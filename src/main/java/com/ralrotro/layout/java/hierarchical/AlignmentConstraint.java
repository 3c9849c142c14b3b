/*
 * Keeps an ordered list of node indices under a priority handed to LayoutConstraint: addNode
 * appends through append and counts in nodeCount, and the getters read back by position.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Nodes kept in list order: on each level the listed nodes there run left to right in the order
 * they were added. The engine also builds one from a straight-edge path, with the path's nodes
 * from top to bottom.
 */
public class AlignmentConstraint extends LayoutConstraint {

    private int[] nodes = new int[0];
    private int nodeCount;

    public AlignmentConstraint(int priority) {
        super(priority);
    }

    public void addNode(int node) {
        this.nodes = append(this.nodes, this.nodeCount++, node);
    }

    public int getAlignedCount() {
        return this.nodeCount;
    }

    /**
     * Valid indexes run from 0 to getAlignedCount() - 1.
     */
    public int getAlignedNode(int index) {
        return this.nodes[index];
    }
}
