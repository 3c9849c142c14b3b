/*
 * Represents one segment of a TSDEdge's path; the edge is its owner and answers getOwnerGraph and
 * getTransformGraph for it. Each end point comes from one of two places: a segment the edge
 * reports as its source or target edge asks the edge for that end point, and any other end takes
 * the world center of its node. Length, interpolated point, sides and bounds are all derived from
 * those two points on every call.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

/**
 * One straight segment of an edge's path, between two of its ends or bends. Its owner is the
 * edge. Its points are in world coordinates; the ends at the real nodes are placed as TSDEdge
 * describes.
 */
public class TSPEdge extends TSGEdge {

    private TSDEdge edge;


    TSPEdge(TSDEdge edge, TSNode source, TSNode target) {
        super(source, target);
        this.edge = edge;
        this.owner = edge;
    }


    public TSGraph getOwnerGraph() {
        return this.edge.getOwnerGraph();
    }


    public TSDGraph getTransformGraph() {
        return this.edge.getTransformGraph();
    }


    public TSConstPoint getSourcePoint() {
        // The segment the edge reports as its source edge takes the edge's computed end point; any
        // other segment takes its source node's world center.
        if (this.edge.getSourceEdge() == this) {
            return this.edge.getEndPoint(true);
        }

        // An end that is not the edge's end must be a TSGNode, or this cast fails.
        return ((TSGNode) getSourceNode()).getCenterPoint();
    }


    public TSConstPoint getTargetPoint() {
        if (this.edge.getTargetEdge() == this) {
            return this.edge.getEndPoint(false);
        }

        return ((TSGNode) getTargetNode()).getCenterPoint();
    }


    public double length() {
        return getSourcePoint().distance(getTargetPoint());
    }


    /**
     * Returns the point at the given fraction of the way from the source point to the target
     * point.
     */
    public TSConstPoint getPointOnEdge(double fraction) {
        TSConstPoint source = getSourcePoint();
        TSConstPoint target = getTargetPoint();

        // Fraction 0 gives the source and 1 the target; values outside 0 to 1 extrapolate along
        // the line. Example: (0, 0) to (10, 4) at 0.25 gives (2.5, 1).
        return new TSConstPoint(source.getX() + (target.getX() - source.getX()) * fraction,
            source.getY() + (target.getY() - source.getY()) * fraction);
    }


    public double getLeft() {
        return Math.min(getSourceX(), getTargetX());
    }


    public double getRight() {
        return Math.max(getSourceX(), getTargetX());
    }


    /**
     * Bottom is the smaller Y and top the larger, the same orientation as TSSolidGeometricObject.
     */
    public double getBottom() {
        return Math.min(getSourceY(), getTargetY());
    }


    public double getTop() {
        return Math.max(getSourceY(), getTargetY());
    }


    public TSConstRect getBounds() {
        TSConstPoint source = getSourcePoint();
        TSConstPoint target = getTargetPoint();

        // TSRect takes left, bottom, right, top here, in the order
        // TSSolidGeometricObject.getBounds uses.
        return new TSRect(Math.min(source.getX(), target.getX()), Math.min(source.getY(), target.getY()),
            Math.max(source.getX(), target.getX()), Math.max(source.getY(), target.getY()));
    }
}
