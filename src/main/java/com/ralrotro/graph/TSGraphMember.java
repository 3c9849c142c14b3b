package com.ralrotro.graph;

/**
 * A node that may hold a child graph.
 */
public interface TSGraphMember {

    /**
     * Returns the child graph, or null when there is none.
     */
    TSGraph getChildGraph();
}
