package com.ralrotro.graph;

public class TSEdge extends TSAbstractGraphObject {

    private boolean connected;

    /**
     * Returns whether both ends of this edge are owned by its owner graph, so that the edge
     * stands in the graph and in its ends' edge lists.
     */
    public boolean isConnected() {
        return this.connected;
    }
}
