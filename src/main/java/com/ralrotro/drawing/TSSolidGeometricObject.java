package com.ralrotro.drawing;

/**
 * An object that covers an area of the drawing: a node or a label. All values are in world
 * coordinates.
 */
public interface TSSolidGeometricObject {

    double getLeft();

    double getRight();

    double getTop();

    double getBottom();

    double getCenterX();

    double getCenterY();

    double getWidth();

    double getHeight();

    /**
     * Moves the object so that its center is at the given world point.
     */
    void setCenter(double x, double y);
}
