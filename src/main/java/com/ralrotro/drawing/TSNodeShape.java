/*
 * Clones through Object.clone, which copies fields shallowly, so the clone shares the original's
 * owner until setOwner points it at the new node.
 */
package com.ralrotro.drawing;

/**
 * The shape drawn for a node. A copied node gets a clone of the original's shape, owned by
 * the copy.
 */
public class TSNodeShape implements Cloneable {

    private TSDNode owner;


    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }


    public void setOwner(TSDNode owner) {
        this.owner = owner;
    }
}
