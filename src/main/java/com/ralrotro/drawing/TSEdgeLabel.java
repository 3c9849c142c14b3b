/*
 * Keeps a label's place relative to its edge. The anchor is recomputed from the edge path on every
 * read, and setCenter turns a world center into an offset from that anchor, so the only stored
 * state is the fraction and the offset.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;

/**
 * A label of an edge. Its center is the point at distanceFromSource (a fraction of the path
 * length, 0 at the source, 1 at the target) moved by a local offset, so the label moves with
 * the edge's path.
 */
public class TSEdgeLabel extends TSLabel {

    private double localOffsetX;
    private double localOffsetY;
    private double distanceFromSource;


    TSEdgeLabel(TSDEdge edge) {
        // The owner must be a TSDEdge, because getAnchor casts it.
        this.owner = edge;
    }


    private TSConstPoint getAnchor() {
        // Recomputed on every call, so changes to the path carry the label along.
        return ((TSDEdge) this.owner).getPointOnEdge(this.distanceFromSource);
    }


    public void setLocalOffset(double x, double y) {
        this.localOffsetX = x;
        this.localOffsetY = y;
    }


    public double getLocalOffsetX() {
        return this.localOffsetX;
    }


    public double getLocalOffsetY() {
        return this.localOffsetY;
    }


    public double getDistanceFromSource() {
        return this.distanceFromSource;
    }


    public void setDistanceFromSource(double distance) {
        this.distanceFromSource = distance;
    }


    public TSConstPoint getCenter() {
        TSConstPoint anchor = getAnchor();

        return new TSConstPoint(anchor.getX() + this.localOffsetX, anchor.getY() + this.localOffsetY);
    }


    /**
     * Moves the label to the given world center by changing its offset.
     */
    public void setCenter(double x, double y) {
        TSConstPoint anchor = getAnchor();
        // Example: an anchor at (10, 0) and a center of (12, 5) store the offset (2, 5); getCenter
        // returns (12, 5) again while the path is unchanged.
        this.localOffsetX = x - anchor.getX();
        this.localOffsetY = y - anchor.getY();
    }
}
