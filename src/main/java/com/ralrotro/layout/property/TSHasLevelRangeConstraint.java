/*
 * Gives constraint classes a shared getter and setter for a level range.
 */
package com.ralrotro.layout.property;

/**
 * A constraint that keeps its nodes within a range of levels.
 */
public interface TSHasLevelRangeConstraint {

    int getLevelRange();

    void setLevelRange(int levelRange);
}
