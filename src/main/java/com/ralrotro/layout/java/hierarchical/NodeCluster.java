/*
 * Holds the edge list given for one straight-line constraint and the node list the engine fills
 * from it; both grow through LayoutConstraint.append and can be reset independently.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Edges to be drawn straight, and the nodes on them: all nodes share one x. The caller gives the
 * edges; the engine keeps the constraint only when the edges form one chain, then fills the nodes
 * with the chain's source and each edge's target in order, and later with the dummies between.
 */
public class NodeCluster extends LayoutConstraint {

    private int[] nodes = new int[0];
    private int nodeCount;
    private int[] edges = new int[0];
    private int edgeCount;

    public NodeCluster(int priority) {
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

    public void clearNodes() {
        // Only the count is reset: the array keeps its size, and later addNode calls overwrite the
        // old entries from index 0.
        this.nodeCount = 0;
    }

    public void addEdge(int edge) {
        this.edges = append(this.edges, this.edgeCount++, edge);
    }

    public int getEdgeCount() {
        return this.edgeCount;
    }

    public int getEdge(int index) {
        return this.edges[index];
    }

    public void clearEdges() {
        // Like clearNodes, this keeps the array and only restarts the count, so the node list is
        // left as it was.
        this.edgeCount = 0;
    }
}
