/*
 * Stores a node's center in local coordinates and derives world positions by adding the
 * translation of the graph that applies. getWorldTransform picks that graph from the owner: the
 * owner itself when it is a TSDGraph, or the transform graph of the owning TSDEdge for a bend.
 * Every setter goes through moveLocalCenter, and world reads and writes differ from local ones
 * only by that translation.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;

/**
 * A node with a position: a drawn node, or a bend (path node) of an edge. The local center is
 * in the coordinates of the graph whose transform applies: the owner graph of a drawn node,
 * the transform graph of the edge that owns a bend.
 */
public class TSGNode extends TSNode {

    /**
     * Relative to the applicable graph's transform: world X is this value plus the transform's
     * translateX.
     */
    private double localCenterX;
    private double localCenterY;


    TSGNode() {
    }


    /**
     * Creates a bend of the given edge at the given local point.
     */
    TSGNode(TSDEdge edge, double localCenterX, double localCenterY) {
        // Making the edge the owner is what lets getWorldTransform use the edge's transform graph
        // for this bend.
        this.owner = edge;
        this.localCenterX = localCenterX;
        this.localCenterY = localCenterY;
    }


    /**
     * Returns the transform from local to world coordinates; the identity when no graph
     * applies.
     */
    TSTransform getWorldTransform() {
        // A released bend or an unowned node has no owner, so graph stays null and the identity
        // applies, making local and world coordinates equal.
        TSDGraph graph = null;

        if (this.owner instanceof TSDGraph) {
            graph = (TSDGraph) this.owner;
        } else if (this.owner instanceof TSDEdge) {
            graph = ((TSDEdge) this.owner).getTransformGraph();
        }

        return (graph == null) ? TSTransform.IDENTITY : graph.getTransform();
    }


    /**
     * Drops the owner of a bend that its edge discarded.
     */
    void release() {
        this.owner = null;
    }


    /**
     * Sets the local center. Every change of position passes here.
     */
    void moveLocalCenter(double x, double y) {
        this.localCenterX = x;
        this.localCenterY = y;
    }


    public double getLocalCenterX() {
        return this.localCenterX;
    }


    public double getLocalCenterY() {
        return this.localCenterY;
    }


    public TSConstPoint getLocalCenter() {
        return new TSConstPoint(this.localCenterX, this.localCenterY);
    }


    public void setLocalCenter(TSConstPoint point) {
        moveLocalCenter(point.getX(), point.getY());
    }


    public void setLocalCenterX(double x) {
        // Keeps the other coordinate and still goes through moveLocalCenter.
        moveLocalCenter(x, this.localCenterY);
    }


    public void setLocalCenterY(double y) {
        moveLocalCenter(this.localCenterX, y);
    }


    public double getCenterX() {
        // Example: local center (5, 3) in a graph translated by (100, 50) gives world center (105,
        // 53).
        return this.localCenterX + getWorldTransform().getTranslateX();
    }


    public double getCenterY() {
        return this.localCenterY + getWorldTransform().getTranslateY();
    }


    TSConstPoint getCenterPoint() {
        return new TSConstPoint(getCenterX(), getCenterY());
    }


    /**
     * Moves the node so that its center is at the given world point.
     */
    public void setCenter(TSConstPoint point) {
        // Inverse of getCenterX and getCenterY: world (105, 53) under translation (100, 50) is
        // stored as local (5, 3).
        TSTransform transform = getWorldTransform();
        moveLocalCenter(point.getX() - transform.getTranslateX(),
            point.getY() - transform.getTranslateY());
    }
}
