/*
 * Holds the member list of one side-by-side constraint; members grow through
 * LayoutConstraint.append and can repeat.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Nodes kept side by side: on every level the members there are contiguous, with no other node
 * between them.
 */
public class ProximityConstraint extends LayoutConstraint {

    private int[] members = new int[0];
    /**
     * Number of used slots in members, not the array length.
     */
    private int memberCount;

    public ProximityConstraint(int priority) {
        super(priority);
    }

    public void addNode(int node) {
        this.members = append(this.members, this.memberCount++, node);
    }

    public int getMemberCount() {
        return this.memberCount;
    }

    public int getMember(int index) {
        return this.members[index];
    }
}
