/*
 * Holds a translation whose fields are written only in the constructor, so an instance never
 * changes after creation and IDENTITY can be shared.
 */
package com.ralrotro.drawing;

/**
 * The transform of a graph from its local coordinates to world coordinates: a translation,
 * world = local + (translateX, translateY). A top-level graph has the identity; the child
 * graph of a node is shifted with that node, so its local coordinates stay put when the node
 * moves.
 */
public class TSTransform {

    /**
     * Zero translation, used by TSGNode when no graph applies, so world equals local.
     */
    static final TSTransform IDENTITY = new TSTransform(0, 0);

    private double translateX;
    private double translateY;


    TSTransform(double translateX, double translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }


    double getTranslateX() {
        return this.translateX;
    }


    double getTranslateY() {
        return this.translateY;
    }
}
