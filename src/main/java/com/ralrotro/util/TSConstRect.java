/*
 * Stores a rectangle by its four sides and derives the width, height and center from them on every
 * call. getCenter and getSize build new objects from those values each time. The constructor is
 * protected, so only subclasses and this package create instances.
 */
package com.ralrotro.util;

/**
 * An axis-parallel rectangle that its users only read. The y axis points up, so the top is
 * greater than the bottom.
 */
public class TSConstRect {

    protected double left;
    protected double bottom;
    protected double right;
    protected double top;


    protected TSConstRect(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }


    public double getLeft() {
        return this.left;
    }


    public double getRight() {
        return this.right;
    }


    public double getTop() {
        return this.top;
    }


    public double getBottom() {
        return this.bottom;
    }


    /**
     * Nothing keeps left at or below right, so width, and likewise height, comes out negative when
     * the sides are swapped.
     */
    public double getWidth() {
        return this.right - this.left;
    }


    public double getHeight() {
        return this.top - this.bottom;
    }


    /**
     * For left -10 and right 30 this gives 10.
     */
    public double getCenterX() {
        return (this.left + this.right) / 2.0;
    }


    public double getCenterY() {
        return (this.bottom + this.top) / 2.0;
    }


    public TSConstPoint getCenter() {
        return new TSConstPoint(getCenterX(), getCenterY());
    }


    public TSConstSize getSize() {
        return new TSConstSize(getWidth(), getHeight());
    }
}
