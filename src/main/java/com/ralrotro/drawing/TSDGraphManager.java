/*
 * Overrides the graph factory so that every graph it makes is a TSDGraph. It also holds the graph
 * chosen as the main display graph, which is null until setMainDisplayGraph is called.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;

/**
 * The manager of drawn graphs: addGraph gives TSDGraphs and addEdge TSDEdges.
 */
public class TSDGraphManager extends TSGraphManager {

    private TSDGraph mainDisplayGraph;
    private boolean geometryChangeNotified = true;


    public TSDGraphManager() {
    }


    protected TSGraph newGraph() {
        return new TSDGraph();
    }


    public TSDGraph getMainDisplayGraph() {
        return this.mainDisplayGraph;
    }


    public void setMainDisplayGraph(TSDGraph graph) {
        this.mainDisplayGraph = graph;
    }


    /**
     * Records whether geometry changes are to be announced. The framework sends no geometry
     * events, so the setting is only kept.
     */
    public void setGeometryChangeNotified(boolean notified) {
        this.geometryChangeNotified = notified;
    }
}
