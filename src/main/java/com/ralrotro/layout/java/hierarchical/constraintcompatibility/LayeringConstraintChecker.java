/*
 * Keeps a graph of difference arcs and the least level of every variable, and grows it one
 * constraint at a time. solve calls reset and then add for each constraint in turn. add turns a
 * constraint into arcs through addArc, which raises levels along outgoing arcs with a
 * largest-rise-first queue and logs each old level. A failed constraint is then undone from that
 * log and from the saved arc and hub counts. Subclasses reuse reset, add and the arc arrays, which
 * stay valid until the next reset.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.layout.java.hierarchical.AlignmentConstraint;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.LevelGroupConstraint;
import com.ralrotro.layout.java.hierarchical.NodeAdjacency;
import com.ralrotro.layout.java.hierarchical.NodeBoundConstraint;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Decides which layering constraints can hold together. Each constraint becomes a set of arcs
 * "level of b at least level of a plus w" between variables: one per node, one for level 0 (the
 * origin, kept below every node), and hub variables that some constraints add. The constraints are
 * taken in list order; one is accepted when its arcs close no cycle of positive weight with those
 * accepted before, that is when a level for every node still exists, and is rolled back otherwise.
 * The levels kept are the least ones meeting the accepted constraints. Graph edges play no part.
 *
 * Arcs per constraint: a level group of span s gets a top and a bottom hub, top to each node and
 * each node to bottom at weight 0, and bottom to top at 1 - s (s of 0 or less never holds); a node
 * bound gets origin to node at the minimum and node to origin at minus the maximum; an adjacency
 * gets a hub, each first-group node to it at 0 and it to each second-group node at the distance;
 * an alignment gets each listed node to the next at weight 1, so the list runs down the levels.
 */
public class LayeringConstraintChecker {

    // Level of a hub variable not reached yet.
    private static final long UNREACHED = Long.MIN_VALUE / 4;

    // Orders pending rises, held as {rise, variable}, largest rise first.
    private static final Comparator LARGEST_RISE_FIRST = new Comparator() {
        public int compare(Object first, Object second) {
            // Second is compared with first, so the queue, which hands out its smallest element
            // first, yields the largest rise first.
            return Long.compare(((long[]) second)[0], ((long[]) first)[0]);
        }
    };

    protected final int nodeCount;
    protected final List constraints;
    // The origin variable, right after the node variables.
    protected final int origin;

    // Variables: nodes, the origin, then hubs.
    protected int variableCount;
    // Least level of each variable under the accepted arcs.
    protected long[] level;

    // Arcs "level[arcTo] >= level[arcFrom] + arcWeight", kept as lists per source variable.
    protected int arcCount;
    protected int[] arcFrom;
    protected int[] arcTo;
    protected long[] arcWeight;
    private int[] nextArc;
    private int[] firstArc;

    // Variables whose level changed while adding the current constraint, with their old levels.
    private int changeCount;
    private int[] changedVariable;
    private long[] changedLevel;
    // Rise each variable still waits for while an arc is added; 0 when none.
    private long[] neededRise;

    public LayeringConstraintChecker(int nodeCount, List constraints) {
        this.nodeCount = nodeCount;
        this.constraints = constraints;
        this.origin = nodeCount;
    }

    // Marks each constraint satisfied when it can hold together with the ones accepted before it.
    public void solve() {
        this.reset();
        Iterator iterator = this.constraints.iterator();
        while (iterator.hasNext()) {
            LayoutConstraint constraint = (LayoutConstraint) iterator.next();
            constraint.setSatisfied(this.add(constraint));
        }
    }

    // Starts over with every node at level 0 and only the arcs from the origin.
    protected void reset() {
        // The arrays hold one slot per node plus the origin, so capacity is at least 1. Hubs, arcs
        // and the change log grow by doubling from here, which therefore always adds room.
        int capacity = this.nodeCount + 1;
        this.variableCount = capacity;
        this.level = new long[capacity];
        this.firstArc = new int[capacity];
        this.neededRise = new long[capacity];
        for (int v = 0; v < capacity; v++) {
            this.firstArc[v] = -1;
        }
        this.arcCount = 0;
        this.arcFrom = new int[capacity];
        this.arcTo = new int[capacity];
        this.arcWeight = new long[capacity];
        this.nextArc = new int[capacity];
        this.changeCount = 0;
        this.changedVariable = new int[capacity];
        this.changedLevel = new long[capacity];
        for (int v = 0; v < this.nodeCount; v++) {
            // These arcs keep every node at or above the origin. They also carry any rise of the
            // origin to every node, which is how a node pushed above its maximum is caught.
            this.storeArc(this.origin, v, 0);
        }
    }

    /**
     * Adds the arcs of the constraint one by one, raising the levels to meet each. Returns true
     * and keeps them if no arc closes a positive cycle; otherwise restores the arcs, hubs and
     * levels from before and returns false. A hub takes its level from its first incoming arc, so
     * the arcs into a hub come before the arcs out of it.
     */
    protected boolean add(LayoutConstraint constraint) {
        int oldVariableCount = this.variableCount;
        // These counts are taken before any arc is added, so a rollback can drop exactly the hubs
        // and arcs this constraint added.
        int oldArcCount = this.arcCount;
        boolean possible = true;
        if (constraint instanceof LevelGroupConstraint) {
            LevelGroupConstraint group = (LevelGroupConstraint) constraint;
            possible = group.getLevel() > 0;
            if (possible) {
                int top = this.addHub();
                int bottom = this.addHub();
                for (int i = 0; i < group.getNodeCount(); i++) {
                    // The results are ignored because bottom has no arcs out yet, so raising it
                    // reaches no other variable and these arcs always hold.
                    this.addArc(group.getNode(i), bottom, 0);
                }
                // This arc always holds, since top is still unreached and takes its level here.
                // With top below every node and bottom above them, top >= bottom + 1 - s keeps the
                // nodes within s consecutive levels; for s = 3, their levels differ by at most 2.
                this.addArc(bottom, top, 1 - (long) group.getLevel());
                for (int i = 0; i < group.getNodeCount() && possible; i++) {
                    // These arcs lift any node below top. One fails only when such a lift would
                    // have to raise top itself through a cycle of accepted arcs, and the loop
                    // stops at the first failure.
                    possible = this.addArc(top, group.getNode(i), 0);
                }
            }
        } else if (constraint instanceof NodeBoundConstraint) {
            NodeBoundConstraint bound = (NodeBoundConstraint) constraint;
            // Example with minimum 2 and maximum 1: the first arc lifts the node to 2. The second
            // needs the origin up by 2 - 1 - 0 = 1, and the origin's arcs pass that rise to the
            // node, which is from, so the result is false.
            possible = this.addArc(this.origin, bound.getNode(), bound.getMinimum())
                    && this.addArc(bound.getNode(), this.origin, -(long) bound.getMaximum());
        } else if (constraint instanceof NodeAdjacency) {
            NodeAdjacency adjacency = (NodeAdjacency) constraint;
            int hub = this.addHub();
            for (int i = 0; i < adjacency.getBeforeCount(); i++) {
                // The results are ignored for the same reason as the level-group arcs: the new hub
                // has no arcs out yet. With no first-group nodes, the hub stays unreached and its
                // outgoing arcs raise nothing.
                this.addArc(adjacency.getBeforeNode(i), hub, 0);
            }
            for (int i = 0; i < adjacency.getAfterCount() && possible; i++) {
                possible = this.addArc(hub, adjacency.getAfterNode(i), adjacency.getDistance());
            }
        } else if (constraint instanceof AlignmentConstraint) {
            AlignmentConstraint alignment = (AlignmentConstraint) constraint;
            for (int i = 0; i + 1 < alignment.getAlignedCount() && possible; i++) {
                // Weight 1 puts each listed node at least one level above the one before, so a
                // list of 3 nodes spans at least 3 levels.
                possible = this.addArc(alignment.getAlignedNode(i), alignment.getAlignedNode(i + 1), 1);
            }
        }
        if (!possible) {
            // Levels are restored newest first, so a variable logged twice ends at its oldest
            // saved level, the one it had before this constraint.
            for (int k = this.changeCount - 1; k >= 0; k--) {
                this.level[this.changedVariable[k]] = this.changedLevel[k];
            }
            for (int a = this.arcCount - 1; a >= oldArcCount; a--) {
                // New arcs were pushed onto the front of their source's list, so undoing them
                // newest first puts each list head back.
                this.firstArc[this.arcFrom[a]] = this.nextArc[a];
            }
            this.arcCount = oldArcCount;
            this.variableCount = oldVariableCount;
        }
        // On success the log is simply discarded and the new levels stay. A constraint of any
        // other type adds no arc and is accepted.
        this.changeCount = 0;
        return possible;
    }

    /**
     * Adds the arc "level[to] >= level[from] + weight" and raises levels until all arcs hold
     * again, logging each change. Returns false if from itself would have to rise: then the arc
     * closes a cycle of positive weight.
     *
     * All other arcs hold before, so the rise each variable needs is the rise of to plus the
     * slack (at most 0) along a path; handing out the largest needed rise first, as Dijkstra's
     * method does, raises each variable at most once.
     */
    private boolean addArc(int from, int to, long weight) {
        this.storeArc(from, to, weight);
        // An unreached source sets no bound yet, so the arc is only stored.
        if (this.level[from] == UNREACHED) {
            return true;
        }
        if (this.level[to] == UNREACHED) {
            // A hub reached for the first time has no arcs out yet.
            this.logChange(to);
            // The hub's UNREACHED level is logged first, so a rollback makes the hub unreached
            // again.
            this.level[to] = this.level[from] + weight;
            return true;
        }
        // Example: from at 3, weight 2 and to at 1 mean that to must rise by 3 + 2 - 1 = 4.
        long rise = this.level[from] + weight - this.level[to];
        if (rise <= 0) {
            return true;
        }
        StablePriorityQueue pending = new StablePriorityQueue(16, LARGEST_RISE_FIRST);
        this.neededRise[to] = rise;
        pending.add(new long[] {rise, to});
        boolean possible = true;
        while (!pending.isEmpty()) {
            long[] entry = (long[]) pending.removeFirst();
            int variable = (int) entry[1];
            // This entry is stale: the variable was pushed again with a larger rise, or was
            // already handled.
            if (entry[0] != this.neededRise[variable]) {
                continue;
            }
            this.neededRise[variable] = 0;
            // After a failure the queue is still drained, so that every neededRise returns to 0
            // before the next arc.
            if (!possible) {
                continue;
            }
            // If from needs to rise, the new arc's own rise has come back to it around a cycle of
            // positive weight.
            if (variable == from) {
                possible = false;
                continue;
            }
            this.logChange(variable);
            this.level[variable] += entry[0];
            for (int a = this.firstArc[variable]; a != -1; a = this.nextArc[a]) {
                int next = this.arcTo[a];
                long needed = this.level[variable] + this.arcWeight[a] - this.level[next];
                // neededRise is 0 for a variable that is not waiting, so this test also drops
                // needed <= 0, where the arc already holds. A larger rise for next replaces a
                // smaller pending one.
                if (needed > this.neededRise[next]) {
                    this.neededRise[next] = needed;
                    pending.add(new long[] {needed, next});
                }
            }
        }
        return possible;
    }

    private void logChange(int variable) {
        if (this.changeCount == this.changedVariable.length) {
            int[] largerVariables = new int[2 * this.changeCount];
            long[] largerLevels = new long[2 * this.changeCount];
            System.arraycopy(this.changedVariable, 0, largerVariables, 0, this.changeCount);
            System.arraycopy(this.changedLevel, 0, largerLevels, 0, this.changeCount);
            this.changedVariable = largerVariables;
            this.changedLevel = largerLevels;
        }
        this.changedVariable[this.changeCount] = variable;
        // The level before the change is saved, and the rollback writes it back.
        this.changedLevel[this.changeCount++] = this.level[variable];
    }

    // Adds a variable not reached yet and returns it.
    private int addHub() {
        int hub = this.variableCount++;
        if (hub == this.level.length) {
            int capacity = 2 * hub;
            long[] largerLevels = new long[capacity];
            int[] largerFirstArcs = new int[capacity];
            long[] largerRises = new long[capacity];
            System.arraycopy(this.level, 0, largerLevels, 0, hub);
            System.arraycopy(this.firstArc, 0, largerFirstArcs, 0, hub);
            System.arraycopy(this.neededRise, 0, largerRises, 0, hub);
            this.level = largerLevels;
            this.firstArc = largerFirstArcs;
            this.neededRise = largerRises;
        }
        // The slot is reset because a rolled-back hub may have left its old level and arc list
        // here.
        this.level[hub] = UNREACHED;
        this.firstArc[hub] = -1;
        this.neededRise[hub] = 0;
        return hub;
    }

    private void storeArc(int from, int to, long weight) {
        if (this.arcCount == this.arcFrom.length) {
            int capacity = 2 * this.arcCount;
            int[] largerFrom = new int[capacity];
            int[] largerTo = new int[capacity];
            long[] largerWeight = new long[capacity];
            int[] largerNext = new int[capacity];
            System.arraycopy(this.arcFrom, 0, largerFrom, 0, this.arcCount);
            System.arraycopy(this.arcTo, 0, largerTo, 0, this.arcCount);
            System.arraycopy(this.arcWeight, 0, largerWeight, 0, this.arcCount);
            System.arraycopy(this.nextArc, 0, largerNext, 0, this.arcCount);
            this.arcFrom = largerFrom;
            this.arcTo = largerTo;
            this.arcWeight = largerWeight;
            this.nextArc = largerNext;
        }
        int arc = this.arcCount++;
        this.arcFrom[arc] = from;
        this.arcTo[arc] = to;
        this.arcWeight[arc] = weight;
        // Arcs go on the front of from's list, which add relies on to undo them newest first.
        this.nextArc[arc] = this.firstArc[from];
        this.firstArc[from] = arc;
    }
}
