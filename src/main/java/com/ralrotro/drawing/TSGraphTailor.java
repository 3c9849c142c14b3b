/*
 * Keeps four current margins, one per side, each starting at DEFAULT_MARGIN and changed only by
 * its setter or by copy. The getOriginal methods return DEFAULT_MARGIN regardless of the current
 * values, so the originals do not follow the setters. copy transfers all four current margins from
 * another tailor.
 */
package com.ralrotro.drawing;

/**
 * The drawing settings of a graph: the margins an expanded node leaves around its child
 * graph. The original margins, which the layout restores before it runs, are the defaults:
 * nothing changes them.
 */
public class TSGraphTailor {

    /**
     * Starting value of all four margins and the value every getOriginal method reports.
     */
    private static final double DEFAULT_MARGIN = 10.0;

    private double topConstantMargin = DEFAULT_MARGIN;
    private double bottomConstantMargin = DEFAULT_MARGIN;
    private double leftConstantMargin = DEFAULT_MARGIN;
    private double rightConstantMargin = DEFAULT_MARGIN;


    TSGraphTailor() {
    }


    /**
     * Copies all values of the given tailor into this one.
     */
    public void copy(TSGraphTailor from) {
        // Copies primitive values field by field, so later changes to either tailor do not affect
        // the other.
        this.topConstantMargin = from.topConstantMargin;
        this.bottomConstantMargin = from.bottomConstantMargin;
        this.leftConstantMargin = from.leftConstantMargin;
        this.rightConstantMargin = from.rightConstantMargin;
    }


    /**
     * Package-private reader: outside the package only the setters and the original values are
     * visible.
     */
    double getTopConstantMargin() {
        return this.topConstantMargin;
    }


    public void setTopConstantMargin(double margin) {
        this.topConstantMargin = margin;
    }


    double getBottomConstantMargin() {
        return this.bottomConstantMargin;
    }


    public void setBottomConstantMargin(double margin) {
        this.bottomConstantMargin = margin;
    }


    double getLeftConstantMargin() {
        return this.leftConstantMargin;
    }


    public void setLeftConstantMargin(double margin) {
        this.leftConstantMargin = margin;
    }


    double getRightConstantMargin() {
        return this.rightConstantMargin;
    }


    public void setRightConstantMargin(double margin) {
        this.rightConstantMargin = margin;
    }


    /**
     * Returns the constant, not this instance's field, so a margin set before or after creation
     * does not change it.
     */
    public double getOriginalTopConstantMargin() {
        return DEFAULT_MARGIN;
    }


    public double getOriginalBottomConstantMargin() {
        return DEFAULT_MARGIN;
    }


    public double getOriginalLeftConstantMargin() {
        return DEFAULT_MARGIN;
    }


    public double getOriginalRightConstantMargin() {
        return DEFAULT_MARGIN;
    }
}
