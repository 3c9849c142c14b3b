/*
 * A shared getter and setter for a constraint's priority, held as a plain int.
 */
package com.ralrotro.layout.property;

/**
 * A constraint with a priority; the layout favours constraints of higher priority when they
 * conflict.
 */
public interface TSHasPriorityConstraint {

    int getPriority();

    void setPriority(int priority);
}
