package com.ralrotro.graph;

/**
 * A graph: nodes and the edges between them. (skeleton, filled in by the framework work)
 */
public class TSGraph extends TSAbstractGraphObject {

    public TSGraph() {
    }
}
