/*
 * Moves given node levels as little as needed so that the accepted layering constraints hold,
 * reusing the checker's arc graph. solve replays the constraints through add and then runs settle
 * twice. The first run lowers values from the origin pinned at 0 to find each variable's greatest
 * level. The second raises values from the clamped start until every arc holds. settle only reads
 * the checker's arc arrays and writes the array it is handed.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.layout.java.hierarchical.LayoutConstraint;

import java.util.Iterator;
import java.util.List;

/**
 * Applies layering constraints to given levels, moving nodes only as far as the constraints
 * need. The constraints should be ones already found compatible; any that cannot be added to
 * those before it is passed over. Their satisfied flags are left untouched.
 *
 * Each node is first clamped between the least and the greatest level it can take with the
 * origin at level 0, then levels are raised along the arcs until every arc holds. Both bounds
 * hold for some solution, so the raising stays within them and no node goes below level 0.
 */
public class LayeringConstraintApplier extends LayeringConstraintChecker {

    // Levels given, and the result, indexed by node.
    private final int[] levels;

    /**
     * levels is kept by reference, not copied: solve overwrites the caller's array, which needs at
     * least nodeCount entries.
     */
    public LayeringConstraintApplier(int nodeCount, List constraints, int[] levels) {
        super(nodeCount, constraints);
        this.levels = levels;
    }

    // Changes the levels in place so that the constraints hold.
    public void solve() {
        this.reset();
        Iterator iterator = this.constraints.iterator();
        while (iterator.hasNext()) {
            this.add((LayoutConstraint) iterator.next());
        }
        // A quarter of the long range leaves headroom, so adding arc weights to a bound or to an
        // unreached hub's level cannot overflow.
        long unbounded = Long.MAX_VALUE / 4;
        long[] highest = new long[this.variableCount];
        for (int v = 0; v < this.variableCount; v++) {
            highest[v] = unbounded;
        }
        // Only the origin starts bounded, and a node gets a finite bound only along arcs into the
        // origin. For example, a maximum of 4 gives the arc node to origin at -4, so highest[node]
        // = 0 - (-4) = 4.
        highest[this.origin] = 0;
        this.settle(highest, false, unbounded);
        long[] result = new long[this.variableCount];
        for (int v = 0; v < this.variableCount; v++) {
            result[v] = this.level[v];
        }
        for (int v = 0; v < this.nodeCount; v++) {
            // Example: given 5, least 2 and bound 3 give 3; given 1, least 2 and no bound give 2.
            result[v] = Math.min(Math.max(this.levels[v], this.level[v]), highest[v]);
        }
        // Clamping each node alone can break arcs between nodes, such as an alignment arc when two
        // given levels are equal; this pass lifts the targets until those arcs hold.
        this.settle(result, true, unbounded);
        for (int v = 0; v < this.nodeCount; v++) {
            this.levels[v] = (int) result[v];
        }
    }

    /**
     * Moves the values to a fixpoint of the arcs "value[to] >= value[from] + weight": when raising,
     * a target goes up to meet an arc; otherwise a source goes down to meet it. A value of at least
     * unbounded stands for no limit and is never moved from.
     */
    private void settle(long[] value, boolean raise, long unbounded) {
        int count = this.variableCount;
        // Arcs grouped by the variable they are followed from: source when raising, else target.
        int[] start = new int[count + 1];
        for (int a = 0; a < this.arcCount; a++) {
            // This is a counting sort. start[v + 1] first counts the arcs of v, and after the
            // prefix sum start[v] to start[v + 1] is v's slice of grouped; counts 2, 0, 1 give
            // start 0, 2, 2, 3.
            start[(raise ? this.arcFrom[a] : this.arcTo[a]) + 1]++;
        }
        for (int v = 0; v < count; v++) {
            start[v + 1] += start[v];
        }
        int[] fill = new int[count];
        int[] grouped = new int[this.arcCount];
        for (int a = 0; a < this.arcCount; a++) {
            int v = raise ? this.arcFrom[a] : this.arcTo[a];
            grouped[start[v] + fill[v]++] = a;
        }
        // Every variable starts queued; the ring has one spare slot.
        int[] queue = new int[count + 1];
        // queued keeps each variable in the ring at most once, so the ring never fills and head ==
        // tail always means empty.
        boolean[] queued = new boolean[count];
        int head = 0;
        int tail = 0;
        for (int v = 0; v < count; v++) {
            queue[tail++] = v;
            queued[v] = true;
        }
        while (head != tail) {
            int v = queue[head];
            head = (head + 1) % queue.length;
            queued[v] = false;
            if (value[v] >= unbounded) {
                continue;
            }
            for (int k = start[v]; k < start[v + 1]; k++) {
                int a = grouped[k];
                int other = raise ? this.arcTo[a] : this.arcFrom[a];
                long moved = raise ? value[v] + this.arcWeight[a] : value[v] - this.arcWeight[a];
                // Only a strict change requeues, so the loop ends once no arc can move a value.
                if (raise ? moved > value[other] : moved < value[other]) {
                    value[other] = moved;
                    if (!queued[other]) {
                        queued[other] = true;
                        queue[tail] = other;
                        tail = (tail + 1) % queue.length;
                    }
                }
            }
        }
    }
}
