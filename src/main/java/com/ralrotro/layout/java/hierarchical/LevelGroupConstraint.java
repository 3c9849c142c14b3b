/*
 * Holds the node list and span of one level-span constraint; nodes are added through
 * LayoutConstraint.append and read back by index below getNodeCount.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Nodes that must lie within level consecutive levels, that is the largest of their levels less
 * the smallest is below level. A level of 1 puts them all on one level; 0 or less can never hold.
 */
public class LevelGroupConstraint extends LayoutConstraint {

    private int[] nodes = new int[0];
    private int nodeCount;
    /**
     * Span in levels. With 2, levels 3 and 4 are allowed (4 - 3 = 1 < 2), but levels 3 and 5 are
     * not.
     */
    private int level;

    public LevelGroupConstraint(int priority) {
        super(priority);
    }

    public void addNode(int node) {
        this.nodes = append(this.nodes, this.nodeCount++, node);
    }

    public int getNodeCount() {
        return this.nodeCount;
    }

    public int getNode(int index) {
        return this.nodes[index];
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
