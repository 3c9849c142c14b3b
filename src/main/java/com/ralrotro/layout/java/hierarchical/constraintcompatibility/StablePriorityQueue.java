/*
 * Keeps a binary heap in elements, with a parallel array of arrival numbers. Entries are ordered
 * by the comparator and then by arrival, so no two entries ever tie. add sifts a new element up
 * from the end, and removeFirst sifts the last element down from the root. Both use precedes, and
 * both arrays grow together by doubling.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import java.util.Comparator;

/**
 * A priority queue (binary heap) that hands out the smallest element by its comparator first;
 * elements that compare equal leave in the order they came.
 */
public class StablePriorityQueue {

    private final Comparator comparator;
    private Object[] elements;
    // Arrival number of each element, to break ties first come, first served.
    private long[] arrivals;
    private int size;
    /**
     * This counter only increases, so every element gets a different arrival number.
     */
    private long arrivalCount;

    public StablePriorityQueue(int capacity, Comparator comparator) {
        this.comparator = comparator;
        // There is at least one slot, so the doubling in add always grows the arrays.
        this.elements = new Object[Math.max(1, capacity)];
        this.arrivals = new long[this.elements.length];
    }

    // Adds an element.
    public void add(Object element) {
        if (this.size == this.elements.length) {
            Object[] largerElements = new Object[2 * this.size];
            long[] largerArrivals = new long[2 * this.size];
            System.arraycopy(this.elements, 0, largerElements, 0, this.size);
            System.arraycopy(this.arrivals, 0, largerArrivals, 0, this.size);
            this.elements = largerElements;
            this.arrivals = largerArrivals;
        }
        int slot = this.size++;
        // Sift up.
        while (slot > 0) {
            int parent = (slot - 1) / 2;
            // The new element waits outside the array while parents move down into the hole. Its
            // arrival number is the largest so far, so it never passes an equal parent.
            if (!this.precedes(element, this.arrivalCount, this.elements[parent], this.arrivals[parent])) {
                break;
            }
            this.elements[slot] = this.elements[parent];
            this.arrivals[slot] = this.arrivals[parent];
            slot = parent;
        }
        this.elements[slot] = element;
        this.arrivals[slot] = this.arrivalCount++;
    }

    // Whether the queue is empty.
    public boolean isEmpty() {
        return this.size == 0;
    }

    // Removes and returns the smallest element.
    public Object removeFirst() {
        // The queue must not be empty: with size 0, the index -1 below throws.
        Object smallest = this.elements[0];
        this.size--;
        Object last = this.elements[this.size];
        long lastArrival = this.arrivals[this.size];
        // The vacated slot drops its reference.
        this.elements[this.size] = null;
        int slot = 0;
        // Sift the last element down from the root.
        while (true) {
            int child = 2 * slot + 1;
            if (child >= this.size) {
                break;
            }
            if (child + 1 < this.size
                    && this.precedes(this.elements[child + 1], this.arrivals[child + 1], this.elements[child], this.arrivals[child])) {
                child++;
            }
            // The loop stops where last goes before both children, which keeps every parent ahead
            // of its children.
            if (!this.precedes(this.elements[child], this.arrivals[child], last, lastArrival)) {
                break;
            }
            this.elements[slot] = this.elements[child];
            this.arrivals[slot] = this.arrivals[child];
            slot = child;
        }
        if (this.size > 0) {
            // If the queue has just become empty, last was the root itself and is not put back.
            this.elements[slot] = last;
            this.arrivals[slot] = lastArrival;
        }
        return smallest;
    }

    // Whether the first element goes before the second: smaller, or equal and earlier.
    private boolean precedes(Object element, long arrival, Object other, long otherArrival) {
        int order = this.comparator.compare(element, other);
        return order < 0 || (order == 0 && arrival < otherArrival);
    }
}
