/*
 * Gives an edge a geometry on top of its two end nodes: subclasses supply the world source and
 * target points and the transform graph, and the four coordinate getters read through those
 * points. Each getter calls the point method anew, so the X and the Y of one end come from two
 * separate calls.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;

/**
 * An edge with a geometry: end points in world coordinates and the graph whose transform maps
 * its local coordinates.
 */
public abstract class TSGEdge extends TSEdge {

    /**
     * Passes the ends to TSEdge, which keeps them for the life of the edge.
     */
    protected TSGEdge(TSNode sourceNode, TSNode targetNode) {
        super(sourceNode, targetNode);
    }


    public abstract TSConstPoint getSourcePoint();


    public abstract TSConstPoint getTargetPoint();


    /**
     * Returns the graph whose transform this edge's bends use: the owner graph of an edge of a
     * graph, the common owner graph of an intergraph edge.
     */
    public abstract TSDGraph getTransformGraph();


    public double getSourceX() {
        return getSourcePoint().getX();
    }


    public double getSourceY() {
        return getSourcePoint().getY();
    }


    public double getTargetX() {
        return getTargetPoint().getX();
    }


    public double getTargetY() {
        return getTargetPoint().getY();
    }
}
