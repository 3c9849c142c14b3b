/*
 * Stores a label's local size and reports it unchanged as its world size, while subclasses supply
 * the center. The default sides and bounds of TSSolidGeometricObject are derived from these, and
 * getCenterX and getCenterY each build the center afresh through getCenter.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSAbstractGraphObject;
import com.ralrotro.util.TSConstPoint;

/**
 * The size and box of a label. Each kind of label places its center relative to its owner.
 */
public abstract class TSLabel extends TSAbstractGraphObject implements TSSolidGeometricObject {

    private double localWidth;
    private double localHeight;


    public abstract TSConstPoint getCenter();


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


    /**
     * World width equals local width; no scale is applied.
     */
    public double getWidth() {
        return this.localWidth;
    }


    public double getHeight() {
        return this.localHeight;
    }


    public double getCenterX() {
        return getCenter().getX();
    }


    public double getCenterY() {
        return getCenter().getY();
    }
}
