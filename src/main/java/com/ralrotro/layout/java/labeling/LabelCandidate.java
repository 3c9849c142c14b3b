/*
 * A mutable record of one label position. The geometry methods derive the box from the origin and
 * the size copied at construction, so they keep working after the label reference is cleared.
 * weight and the selector still need the live label.
 */
package com.ralrotro.layout.java.labeling;

import com.ralrotro.drawing.TSSolidGeometricObject;

/**
 * One possible position of a label: a box of the label's size whose lower-left corner is
 * (originX, originY). LabelPositioner reads and writes the fields directly: it adds penalties to
 * cost, and marks a candidate dead by setting label to null.
 */
class LabelCandidate implements Cloneable {

    double originX;
    double originY;

    // The node or edge label placed by this candidate; null once the candidate is pruned.
    TSSolidGeometricObject label;

    // Index of the label in LabelPositioner's label array.
    int labelIndex;

    // Sum of the penalties for this position; lower is better.
    double cost;

    // The label size, kept so the geometry still answers after label is set to null.
    private double width;
    private double height;

    LabelCandidate(double originX, double originY, TSSolidGeometricObject label, int labelIndex) {
        this.originX = originX;
        this.originY = originY;
        this.label = label;
        this.labelIndex = labelIndex;
        // The size is read once, so later resizing of the label does not change this box.
        this.width = label.getWidth();
        this.height = label.getHeight();
    }

    double left() {
        return this.originX;
    }

    double right() {
        // Example: originX 10 and width 30 give right 40 and centerX 25.
        return this.originX + this.width;
    }

    double bottom() {
        return this.originY;
    }

    double top() {
        return this.originY + this.height;
    }

    double centerX() {
        return this.originX + this.width / 2;
    }

    double centerY() {
        return this.originY + this.height / 2;
    }

    double area() {
        return this.width * this.height;
    }

    /**
     * The longer side of the box. An edge running through the box for this length costs as much
     * as a full crossing of a box's long side.
     */
    double span() {
        // Example: a 30 by 10 box has span 30.
        return Math.max(this.width, this.height);
    }

    /**
     * Distance from this candidate's center to the label's current center: how far the label
     * would move. Incremental labeling charges it so labels stay near where they are.
     */
    double weight() {
        // This reads the label's center, so the candidate's label must still be set.
        double dx = centerX() - this.label.getCenterX();
        double dy = centerY() - this.label.getCenterY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A shallow copy. It keeps the label, so it survives later pruning of this candidate.
     */
    @Override
    public Object clone() {
        try {
            // Object.clone copies every field, including cost and labelIndex.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached: this class is Cloneable.
            throw new InternalError(e);
        }
    }
}
