/*
 * Holds a width and a height set once in the constructor. TSConstRect.getSize builds one, and
 * TSRect.setSize reads one.
 */
package com.ralrotro.util;

/**
 * A width and a height that their users only read.
 */
public class TSConstSize {

    private double width;
    private double height;


    public TSConstSize(double width, double height) {
        this.width = width;
        this.height = height;
    }


    public double getWidth() {
        return this.width;
    }


    public double getHeight() {
        return this.height;
    }
}
