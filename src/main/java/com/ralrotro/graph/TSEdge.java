/*
 * Keeps an edge's two fixed end nodes, its owner and a connected flag that TSGraph sets and clears
 * through setConnected as it links and unlinks the edge. The intergraphManager field is set by
 * TSGraphManager.addEdge and marks the edge as intergraph; TSGraphManager.getCommonOwnerGraph
 * reads it to choose between returning the owner graph and searching the ends' graphs.
 */
package com.ralrotro.graph;

/**
 * An edge from a source node to a target node. Its ends never change. An edge owned by a graph
 * is connected when the graph also owns both ends; otherwise the graph keeps it among its
 * disconnected edges until both ends arrive. An intergraph edge is owned by a graph manager
 * and joins nodes of different graphs.
 */
public class TSEdge extends TSAbstractGraphObject {

    private TSNode sourceNode;
    private TSNode targetNode;
    /**
     * True while the edge stands in its graph's edges() and in its ends' edge lists;
     * TSGraphManager.addEdge leaves an intergraph edge false.
     */
    private boolean connected;

    /**
     * The manager that holds this edge as an intergraph edge, or null.
     */
    TSGraphManager intergraphManager;


    protected TSEdge(TSNode sourceNode, TSNode targetNode) {
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }


    public TSNode getSourceNode() {
        return this.sourceNode;
    }


    public TSNode getTargetNode() {
        return this.targetNode;
    }


    /**
     * Returns the graph that owns this edge. An intergraph edge is owned by the graph that
     * was the common owner graph of its ends when it was created.
     */
    public TSGraph getOwnerGraph() {
        return (TSGraph) this.owner;
    }


    /**
     * Returns whether both ends of this edge are owned by its owner graph, so that the edge
     * stands in the graph and in its ends' edge lists.
     */
    public boolean isConnected() {
        return this.connected;
    }


    void setConnected(boolean connected) {
        this.connected = connected;
    }


    /**
     * Returns the manager that holds this edge as an intergraph edge, or null for an edge of a
     * graph.
     */
    protected TSGraphManager getIntergraphManager() {
        return this.intergraphManager;
    }
}
