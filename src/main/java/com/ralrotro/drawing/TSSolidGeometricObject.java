/*
 * Derives the four sides and the bounds of an area object from its center and size, with top the
 * larger Y, so implementers supply only the center, the size and setCenter. Example: center (10,
 * 20), width 4 and height 6 give left 8, right 12, bottom 17 and top 23.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

/**
 * An object that covers an area of the drawing: a node or a label. All values are in world
 * coordinates.
 */
public interface TSSolidGeometricObject {

    double getCenterX();

    double getCenterY();

    double getWidth();

    double getHeight();

    default double getLeft() {
        return getCenterX() - getWidth() / 2.0;
    }

    default double getRight() {
        return getCenterX() + getWidth() / 2.0;
    }

    default double getBottom() {
        return getCenterY() - getHeight() / 2.0;
    }

    default double getTop() {
        return getCenterY() + getHeight() / 2.0;
    }

    default TSConstRect getBounds() {
        return new TSRect(getLeft(), getBottom(), getRight(), getTop());
    }

    /**
     * Moves the object so that its center is at the given world point.
     */
    void setCenter(double x, double y);
}
