/*
 * Lets callers get and replace the one drawing node a constraint names.
 */
package com.ralrotro.layout.property;

import com.ralrotro.drawing.TSDNode;

/**
 * A constraint on a single node.
 */
public interface TSHasOneNodeConstraint {

    TSDNode getNode();

    void setNode(TSDNode node);
}
