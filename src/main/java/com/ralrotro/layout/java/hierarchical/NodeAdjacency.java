/*
 * Holds the two ordered node groups and the distance of one adjacency constraint; both groups grow
 * through LayoutConstraint.append and keep insertion order.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Two groups of nodes, the first one before the second. In layering, the smallest level of the
 * second group less the largest level of the first must be at least the distance. In placement,
 * on every level the nodes of the first group lie left of those of the second.
 */
public class NodeAdjacency extends LayoutConstraint {

    /**
     * Only the first beforeCount entries are in use; the array can be longer after growing.
     */
    private int[] beforeNodes = new int[0];
    private int beforeCount;
    private int[] afterNodes = new int[0];
    private int afterCount;
    // Levels between the groups; every caller that reads it sets it first.
    private int distance = 1;

    public NodeAdjacency(int priority) {
        super(priority);
    }

    public void addFirstGroupNode(int node) {
        this.beforeNodes = append(this.beforeNodes, this.beforeCount++, node);
    }

    public void addSecondGroupNode(int node) {
        this.afterNodes = append(this.afterNodes, this.afterCount++, node);
    }

    public int getBeforeCount() {
        return this.beforeCount;
    }

    /**
     * index must be below getBeforeCount.
     */
    public int getBeforeNode(int index) {
        return this.beforeNodes[index];
    }

    public int getAfterCount() {
        return this.afterCount;
    }

    /**
     * index must be below getAfterCount.
     */
    public int getAfterNode(int index) {
        return this.afterNodes[index];
    }

    public int getDistance() {
        return this.distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
