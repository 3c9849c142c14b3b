/*
 * Holds a connector's offsets and flags. getPointOn combines them with a node's current center and
 * size, so the point follows the node when it moves or is resized. The setters only store values
 * and trigger no refit of any node or edge.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;

/**
 * The point of a node where an edge is attached: the node center moved by a proportion of the
 * node size plus a constant offset. A specified connector was fixed by the user; the layout
 * adds unspecified, movable ones.
 */
public class TSConnector implements Cloneable {

    /**
     * Fraction of the node width added to the center x; 0.5 puts the point on the right border and
     * -0.5 on the left.
     */
    private double proportionalXOffset;
    private double proportionalYOffset;
    /**
     * Fixed world offsets added after the proportional part, independent of node size.
     */
    private double localConstantXOffset;
    private double localConstantYOffset;
    /**
     * New connectors start movable and unspecified.
     */
    private boolean movable = true;
    private boolean specified;


    /**
     * Package-private: connectors are made by TSDNode, in its constructor and in addConnector.
     */
    TSConnector() {
    }


    /**
     * Shallow copy; every field is a primitive, so the copy shares no state with the original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }


    /**
     * Returns the world point of this connector on the given node.
     */
    TSConstPoint getPointOn(TSDNode node) {
        // Example: center (10, 20), width 40, proportional x 0.25 and constant x 3 give x = 10 +
        // 10 + 3 = 23.
        return new TSConstPoint(
            node.getCenterX() + this.proportionalXOffset * node.getWidth() + this.localConstantXOffset,
            node.getCenterY() + this.proportionalYOffset * node.getHeight() + this.localConstantYOffset);
    }


    public double getProportionalXOffset() {
        return this.proportionalXOffset;
    }


    public void setProportionalXOffset(double offset) {
        this.proportionalXOffset = offset;
    }


    public double getProportionalYOffset() {
        return this.proportionalYOffset;
    }


    public void setProportionalYOffset(double offset) {
        this.proportionalYOffset = offset;
    }


    public double getLocalConstantXOffset() {
        return this.localConstantXOffset;
    }


    public void setLocalConstantXOffset(double offset) {
        this.localConstantXOffset = offset;
    }


    public double getLocalConstantYOffset() {
        return this.localConstantYOffset;
    }


    public void setLocalConstantYOffset(double offset) {
        this.localConstantYOffset = offset;
    }


    public boolean isMovable() {
        return this.movable;
    }


    public void setMovable(boolean movable) {
        this.movable = movable;
    }


    public boolean isSpecified() {
        return this.specified;
    }


    public void setSpecified(boolean specified) {
        this.specified = specified;
    }
}
