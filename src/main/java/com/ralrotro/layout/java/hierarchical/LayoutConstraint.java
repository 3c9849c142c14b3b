/*
 * Holds what every constraint kind shares: a fixed priority, a satisfied flag the engine writes,
 * and a growable int array helper that the subclasses use for their member lists.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Base of the constraints the hierarchical engine takes. The engine sorts them by priority in
 * ascending order, so the smallest value is considered first and wins a conflict. The satisfied
 * flag starts false and is set by the engine once it has decided whether the constraint holds;
 * a constraint it never evaluates (an invalid or empty one) stays unsatisfied.
 */
public abstract class LayoutConstraint {

    private final int priority;
    private boolean satisfied;

    public LayoutConstraint(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isSatisfied() {
        return this.satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    /**
     * Stores value at index count of array, growing it when full, and returns the array to keep.
     * The subclasses' node and edge lists keep insertion order and allow duplicates.
     */
    static int[] append(int[] array, int count, int value) {
        // The caller must pass the number of used slots as count and keep the returned array,
        // since a full array is replaced by a copy. For example, length 0 and count 0 grows to
        // max(4, 0) = 4 slots, and count 4 grows to 8, so the size doubles from then on.
        if (count == array.length) {
            int[] larger = new int[Math.max(4, 2 * count)];
            System.arraycopy(array, 0, larger, 0, count);
            array = larger;
        }
        array[count] = value;
        return array;
    }
}
