/*
 * Makes a TSConstRect changeable by writing its protected sides directly. The copy constructor
 * reads the other rectangle's four doubles, so the two rectangles change independently afterwards.
 */
package com.ralrotro.util;

/**
 * A rectangle that can be changed. Setting one side moves that side only; setting the width,
 * height or size keeps the center.
 */
public class TSRect extends TSConstRect {

    public TSRect(double left, double bottom, double right, double top) {
        super(left, bottom, right, top);
    }


    public TSRect(TSConstRect rect) {
        super(rect.left, rect.bottom, rect.right, rect.top);
    }


    public void setLeft(double left) {
        this.left = left;
    }


    public void setRight(double right) {
        this.right = right;
    }


    public void setTop(double top) {
        this.top = top;
    }


    public void setBottom(double bottom) {
        this.bottom = bottom;
    }


    public void setWidth(double width) {
        // Left 0 and right 10 with width 4 give center 5, so left becomes 3 and right 7. A width
        // of -4 gives left 7 and right 3.
        double centerX = getCenterX();
        this.left = centerX - width / 2.0;
        this.right = centerX + width / 2.0;
    }


    public void setHeight(double height) {
        double centerY = getCenterY();
        this.bottom = centerY - height / 2.0;
        this.top = centerY + height / 2.0;
    }


    public void setSize(TSConstSize size) {
        // Width and height are set independently of each other, so the order of these two calls
        // does not change the result.
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }
}
