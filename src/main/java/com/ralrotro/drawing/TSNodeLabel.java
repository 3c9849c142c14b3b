/*
 * Places a node label relative to its TSDNode, per axis: center = node center + proportional
 * offset × node size + constant offset. Only the offsets are stored, so the label follows the
 * node's moves and size changes. setCenter solves for a new constant offset and leaves the
 * proportional part as set.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;

/**
 * A label of a node. Its center is the node center moved by a proportion of the node size
 * plus a constant offset, so the label moves with its node.
 */
public class TSNodeLabel extends TSLabel {

    private double proportionalOffsetX;
    private double proportionalOffsetY;
    private double localConstantOffsetX;
    private double localConstantOffsetY;


    TSNodeLabel(TSDNode node) {
        this.owner = node;
    }


    private TSDNode getNode() {
        return (TSDNode) this.owner;
    }


    public void setLocalOffset(double proportionalX, double proportionalY, double constantX,
        double constantY) {
        this.proportionalOffsetX = proportionalX;
        this.proportionalOffsetY = proportionalY;
        this.localConstantOffsetX = constantX;
        this.localConstantOffsetY = constantY;
    }


    public double getProportionalOffsetX() {
        return this.proportionalOffsetX;
    }


    public double getProportionalOffsetY() {
        return this.proportionalOffsetY;
    }


    public double getLocalConstantOffsetX() {
        return this.localConstantOffsetX;
    }


    public double getLocalConstantOffsetY() {
        return this.localConstantOffsetY;
    }


    public double getCenterX() {
        TSDNode node = getNode();

        // Example: node center X 100, width 40, proportional offset 0.5 and constant offset 2 give
        // 100 + 20 + 2 = 122, the node's right side plus 2.
        return node.getCenterX() + this.proportionalOffsetX * node.getWidth() + this.localConstantOffsetX;
    }


    public double getCenterY() {
        TSDNode node = getNode();

        return node.getCenterY() + this.proportionalOffsetY * node.getHeight() + this.localConstantOffsetY;
    }


    public TSConstPoint getCenter() {
        return new TSConstPoint(getCenterX(), getCenterY());
    }


    /**
     * Moves the label to the given world center by changing its constant offset.
     */
    public void setCenter(double x, double y) {
        // Adds the gap between the target and the current center: moving from 122 to 130 raises
        // the constant offset by 8, from 2 to 10. The Y line reads getCenterY after the X change,
        // which does not affect Y.
        this.localConstantOffsetX += x - getCenterX();
        this.localConstantOffsetY += y - getCenterY();
    }
}
