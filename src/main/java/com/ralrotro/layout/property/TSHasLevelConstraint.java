/*
 * Gives constraint classes a shared getter and setter for one level.
 */
package com.ralrotro.layout.property;

/**
 * A constraint that names a level.
 */
public interface TSHasLevelConstraint {

    int getLevel();

    void setLevel(int level);
}
