package com.ralrotro.drawing;

/**
 * An object that covers an area of the drawing: a node or a label.
 */
public interface TSSolidGeometricObject {
}
