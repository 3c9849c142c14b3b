/*
 * Lets code read and set a constraint's distance without knowing its class.
 */
package com.ralrotro.layout.property;

/**
 * A constraint that keeps a distance, counted in levels.
 */
public interface TSHasDistanceConstraint {

    int getDistance();

    void setDistance(int distance);
}
