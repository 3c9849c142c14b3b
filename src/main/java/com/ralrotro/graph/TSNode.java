/*
 * Holds a node's in- and out-edge lists, which TSGraph fills and empties as it connects and
 * disconnects edges, so the degrees count only connected edges. The visited flag is a marker for
 * traversals, which TSGraph.setAllNodesVisited sets across nested graphs.
 */
package com.ralrotro.graph;

import java.util.List;

/**
 * A node of a graph. Its in- and out-edge lists hold only the edges that are connected in its
 * owner graph; they are the live lists, changed as edges come and go.
 */
public class TSNode extends TSAbstractGraphObject {

    private List inEdges = new GraphObjectList();
    private List outEdges = new GraphObjectList();
    private boolean visited;


    protected TSNode() {
    }


    public List inEdges() {
        return this.inEdges;
    }


    public List outEdges() {
        return this.outEdges;
    }


    public int inDegree() {
        return this.inEdges.size();
    }


    public int outDegree() {
        return this.outEdges.size();
    }


    /**
     * Returns the first out-edge, or null when there is none.
     */
    public TSEdge outEdge() {
        // The first out-edge is the earliest connected one still present, since connect appends.
        return this.outEdges.isEmpty() ? null : (TSEdge) this.outEdges.get(0);
    }


    public boolean isVisited() {
        return this.visited;
    }


    public void setVisited(boolean visited) {
        this.visited = visited;
    }
}
