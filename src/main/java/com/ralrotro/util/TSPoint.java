/*
 * Adds setters to TSConstPoint that write its protected fields directly. Each call moves one
 * coordinate and leaves the other as it was.
 */
package com.ralrotro.util;

/**
 * A point that can be moved.
 */
public class TSPoint extends TSConstPoint {

    public TSPoint(double x, double y) {
        super(x, y);
    }


    public void setX(double x) {
        this.x = x;
    }


    public void setY(double y) {
        this.y = y;
    }
}
