package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;

public class TSDGraph extends TSGraph {

    private TSDGraph hideGraph;

    /**
     * Returns the companion graph that holds the objects hidden from this one.
     */
    public TSDGraph hideGraph() {
        if (this.hideGraph == null) {
            this.hideGraph = new TSDGraph();
        }
        return this.hideGraph;
    }
}
