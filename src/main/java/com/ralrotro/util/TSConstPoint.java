/*
 * Holds an x and a y with getters, distance measures and a text form. The fields are protected, so
 * TSPoint can change them even though this class has no setters.
 */
package com.ralrotro.util;

/**
 * A point that its users only read. The y axis points up.
 */
public class TSConstPoint {

    protected double x;
    protected double y;


    public TSConstPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }


    public double getX() {
        return this.x;
    }


    public double getY() {
        return this.y;
    }


    /**
     * Returns the Euclidean distance to the given point.
     */
    public double distance(TSConstPoint point) {
        return Math.sqrt(distanceSquared(point));
    }


    /**
     * Skips the square root, so comparing distances costs less: for (0, 0) and (3, 4) this gives
     * 25 where distance gives 5.
     */
    public double distanceSquared(TSConstPoint point) {
        double dx = this.x - point.x;
        double dy = this.y - point.y;

        return dx * dx + dy * dy;
    }


    public String toString() {
        return "(" + this.x + ", " + this.y + ")";
    }
}
