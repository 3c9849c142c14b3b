/*
 * The constructor fixes each id's leaf by centre order; insert and remove then rewrite one leaf
 * and recompute its ancestors, and query walks from the root, descending only into nodes whose
 * range can meet the query. Centres only shape the tree, so a poor centre slows queries without
 * changing their result. Every id must be below n, and found is shared scratch, so queries on one
 * instance must not overlap.
 */
package com.ralrotro.layout.java.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A changing set of x-intervals, each keyed by an item id from 0 to n-1, that finds the active
 * items whose interval meets a query interval. The sweep lines of the label positioner keep the
 * items crossing the current y here.
 * <p>
 * The x-center of every item is known in advance, so the structure is a fixed balanced tree whose
 * leaves are the items in order of their centers. Each tree node holds the smallest left end and
 * the largest right end of the active items below it, and a query skips every subtree whose
 * range cannot meet the query interval. Items near each other in x share subtrees, so most of
 * the tree is skipped.
 */
public class IntervalIndex {

    // Number of leaf slots: the smallest power of two not below the item count.
    private int leafCount;

    // Tree node k has children 2k and 2k+1; the leaves are leafCount..2*leafCount-1.
    // An empty subtree holds +infinity as its left end and -infinity as its right end.
    private double[] lowestLeft;
    private double[] highestRight;

    // The leaf slot of each item id, and the item id of each leaf slot.
    private int[] slotOfItem;
    private int[] itemOfSlot;

    // Ids found by the current query, before sorting.
    private int[] found;
    private int foundCount;

    public IntervalIndex(int n, double[] centers) {
        // n 5 gives 8 leaf slots; n 0 still gives one.
        this.leafCount = 1;
        while (this.leafCount < n) {
            this.leafCount *= 2;
        }
        this.lowestLeft = new double[2 * this.leafCount];
        this.highestRight = new double[2 * this.leafCount];
        // For a finite query the sentinels fail the test in collect, so slots from n up and
        // inactive items are never entered.
        Arrays.fill(this.lowestLeft, Double.POSITIVE_INFINITY);
        Arrays.fill(this.highestRight, Double.NEGATIVE_INFINITY);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = Integer.valueOf(i);
        }
        // Arrays.sort on objects is stable, so equal centres keep id order.
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(centers[a.intValue()], centers[b.intValue()]);
            }
        });
        this.slotOfItem = new int[n];
        this.itemOfSlot = new int[this.leafCount];
        for (int slot = 0; slot < n; slot++) {
            this.slotOfItem[order[slot].intValue()] = slot;
            this.itemOfSlot[slot] = order[slot].intValue();
        }
        // An active item is found at most once per query, so n slots suffice.
        this.found = new int[n];
    }

    /**
     * Makes item id active with the x-interval [low, high].
     */
    public void insert(double low, double high, int id) {
        // With 8 leaf slots, slot 3 is node 11, whose ancestors are 5, 2 and 1.
        int node = this.leafCount + this.slotOfItem[id];
        this.lowestLeft[node] = low;
        this.highestRight[node] = high;
        updateAncestors(node);
    }

    /**
     * Makes item id inactive. The interval is the one given to insert; only the id is needed.
     */
    public void remove(double low, double high, int id) {
        int node = this.leafCount + this.slotOfItem[id];
        // Restoring the empty sentinels is all removal needs, so low and high are not read.
        this.lowestLeft[node] = Double.POSITIVE_INFINITY;
        this.highestRight[node] = Double.NEGATIVE_INFINITY;
        updateAncestors(node);
    }

    private void updateAncestors(int node) {
        // Each parent is rebuilt from both children rather than widened, which lets removal shrink
        // the ranges; the cost is one node per level.
        for (int parent = node / 2; parent >= 1; parent /= 2) {
            this.lowestLeft[parent] = Math.min(this.lowestLeft[2 * parent], this.lowestLeft[2 * parent + 1]);
            this.highestRight[parent] = Math.max(this.highestRight[2 * parent], this.highestRight[2 * parent + 1]);
        }
    }

    /**
     * Clears out, then adds as Integer, in ascending order, the id of every active item whose
     * interval meets [low, high]. Touching counts as meeting, so a zero-width interval, such as
     * a vertical segment, is found too. The list is a copy: the caller may remove items from
     * this index while it walks the list.
     */
    public void query(double low, double high, List out) {
        out.clear();
        this.foundCount = 0;
        collect(1, low, high);
        // Leaves are met in centre order, so the ids are sorted to give ascending id order.
        Arrays.sort(this.found, 0, this.foundCount);
        for (int i = 0; i < this.foundCount; i++) {
            out.add(Integer.valueOf(this.found[i]));
        }
    }

    private void collect(int node, double low, double high) {
        // Strict comparisons make touching ends count: a node spanning 2 to 4 is entered for the
        // query 4 to 6.
        if (this.lowestLeft[node] > high || this.highestRight[node] < low) {
            return;
        }
        if (node >= this.leafCount) {
            // An active leaf whose single interval passed the test above meets [low, high].
            this.found[this.foundCount] = this.itemOfSlot[node - this.leafCount];
            this.foundCount++;
        } else {
            collect(2 * node, low, high);
            collect(2 * node + 1, low, high);
        }
    }
}
