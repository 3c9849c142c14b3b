package com.ralrotro.drawing;

import com.ralrotro.graph.TSAbstractGraphObject;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

/**
 * A label of an edge. Its center is the point at distanceFromSource (a fraction of the path
 * length, 0 at the source, 1 at the target) moved by a local offset, so the label moves with
 * the edge's path.
 */
public class TSEdgeLabel extends TSAbstractGraphObject implements TSSolidGeometricObject {

    private double localOffsetX;
    private double localOffsetY;
    private double distanceFromSource;
    private double localWidth;
    private double localHeight;


    TSEdgeLabel(TSDEdge edge) {
        this.owner = edge;
    }


    private TSConstPoint getAnchor() {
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


    public double getLocalWidth() {
        return this.localWidth;
    }


    public void setLocalWidth(double width) {
        this.localWidth = width;
    }


    public double getLocalHeight() {
        return this.localHeight;
    }


    public void setLocalHeight(double height) {
        this.localHeight = height;
    }


    public double getWidth() {
        return this.localWidth;
    }


    public double getHeight() {
        return this.localHeight;
    }


    public TSConstPoint getCenter() {
        TSConstPoint anchor = getAnchor();

        return new TSConstPoint(anchor.getX() + this.localOffsetX, anchor.getY() + this.localOffsetY);
    }


    public double getCenterX() {
        return getCenter().getX();
    }


    public double getCenterY() {
        return getCenter().getY();
    }


    /**
     * Moves the label to the given world center by changing its offset.
     */
    public void setCenter(double x, double y) {
        TSConstPoint anchor = getAnchor();
        this.localOffsetX = x - anchor.getX();
        this.localOffsetY = y - anchor.getY();
    }


    public double getLeft() {
        return getCenterX() - this.localWidth / 2.0;
    }


    public double getRight() {
        return getCenterX() + this.localWidth / 2.0;
    }


    public double getBottom() {
        return getCenterY() - this.localHeight / 2.0;
    }


    public double getTop() {
        return getCenterY() + this.localHeight / 2.0;
    }


    public TSConstRect getBounds() {
        TSConstPoint center = getCenter();

        return new TSRect(center.getX() - this.localWidth / 2.0, center.getY() - this.localHeight / 2.0,
            center.getX() + this.localWidth / 2.0, center.getY() + this.localHeight / 2.0);
    }
}
