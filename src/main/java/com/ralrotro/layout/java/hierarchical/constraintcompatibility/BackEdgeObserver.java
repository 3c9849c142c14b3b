/*
 * Registers itself on a DepthFirstTraversal when built and sets a flag when the traversal reports
 * a back edge. The flag is never reset, so each observer serves one traversal run.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;

/**
 * Watches a traversal for back edges: once the traversal has run, the graph has a directed cycle
 * exactly when a back edge was seen.
 */
public class BackEdgeObserver {

    private boolean backEdgeFound;

    public BackEdgeObserver(DepthFirstTraversal traversal) {
        traversal.setObserver(this);
    }

    /**
     * Called by the traversal; only the fact is kept, not the edge.
     */
    void backEdge(TSEdge edge) {
        this.backEdgeFound = true;
    }

    // Whether the traversed graph has no directed cycle.
    public boolean isAcyclic() {
        return !this.backEdgeFound;
    }
}
