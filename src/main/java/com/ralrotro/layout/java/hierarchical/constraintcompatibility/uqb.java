package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.layout.java.hierarchical.AlignmentConstraint;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.LevelGroupConstraint;
import com.ralrotro.layout.java.hierarchical.NodeAdjacency;
import com.ralrotro.layout.java.hierarchical.NodeBoundConstraint;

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
public class uqb {

    // Level of a hub variable not reached yet.
    private static final long UNREACHED = Long.MIN_VALUE / 4;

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
    // Arcs on the path that last raised each variable; past variableCount a positive cycle exists.
    private int[] pathLength;
    private int[] queue;
    private boolean[] queued;

    public uqb(int nodeCount, List constraints) {
        this.nodeCount = nodeCount;
        this.constraints = constraints;
        this.origin = nodeCount;
    }

    // Marks each constraint satisfied when it can hold together with the ones accepted before it.
    public void sed() {
        this.reset();
        Iterator iterator = this.constraints.iterator();
        while (iterator.hasNext()) {
            LayoutConstraint constraint = (LayoutConstraint) iterator.next();
            constraint.setSatisfied(this.add(constraint));
        }
    }

    // Starts over with every node at level 0 and only the arcs from the origin.
    protected void reset() {
        int capacity = this.nodeCount + 1;
        this.variableCount = capacity;
        this.level = new long[capacity];
        this.firstArc = new int[capacity];
        this.pathLength = new int[capacity];
        this.queued = new boolean[capacity];
        // One slot more than variables, so a full ring is told from an empty one.
        this.queue = new int[capacity + 1];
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
            this.addArc(this.origin, v, 0);
        }
    }

    /**
     * Adds the arcs of the constraint and raises the levels to meet them. Returns true and keeps
     * them if that ends; otherwise restores the arcs, hubs and levels from before and returns false.
     */
    protected boolean add(LayoutConstraint constraint) {
        int oldVariableCount = this.variableCount;
        int oldArcCount = this.arcCount;
        boolean possible = true;
        if (constraint instanceof LevelGroupConstraint) {
            LevelGroupConstraint group = (LevelGroupConstraint) constraint;
            possible = group.getLevel() > 0;
            if (possible) {
                int top = this.addHub();
                int bottom = this.addHub();
                for (int i = 0; i < group.getNodeCount(); i++) {
                    this.addArc(top, group.getNode(i), 0);
                    this.addArc(group.getNode(i), bottom, 0);
                }
                this.addArc(bottom, top, 1 - (long) group.getLevel());
            }
        } else if (constraint instanceof NodeBoundConstraint) {
            NodeBoundConstraint bound = (NodeBoundConstraint) constraint;
            this.addArc(this.origin, bound.getNode(), bound.getMinimum());
            this.addArc(bound.getNode(), this.origin, -(long) bound.getMaximum());
        } else if (constraint instanceof NodeAdjacency) {
            NodeAdjacency adjacency = (NodeAdjacency) constraint;
            int hub = this.addHub();
            for (int i = 0; i < adjacency.getBeforeCount(); i++) {
                this.addArc(adjacency.getBeforeNode(i), hub, 0);
            }
            for (int i = 0; i < adjacency.getAfterCount(); i++) {
                this.addArc(hub, adjacency.getAfterNode(i), adjacency.getDistance());
            }
        } else if (constraint instanceof AlignmentConstraint) {
            AlignmentConstraint alignment = (AlignmentConstraint) constraint;
            for (int i = 0; i + 1 < alignment.getAlignedCount(); i++) {
                this.addArc(alignment.getAlignedNode(i), alignment.getAlignedNode(i + 1), 1);
            }
        }
        if (possible) {
            possible = this.raiseFrom(oldArcCount);
        }
        for (int k = 0; k < this.changeCount; k++) {
            this.pathLength[this.changedVariable[k]] = 0;
        }
        if (!possible) {
            for (int k = this.changeCount - 1; k >= 0; k--) {
                this.level[this.changedVariable[k]] = this.changedLevel[k];
            }
            for (int a = this.arcCount - 1; a >= oldArcCount; a--) {
                this.firstArc[this.arcFrom[a]] = this.nextArc[a];
            }
            this.arcCount = oldArcCount;
            this.variableCount = oldVariableCount;
        }
        this.changeCount = 0;
        return possible;
    }

    /**
     * Raises levels along the arcs from firstNewArc on and whatever they raise in turn, logging
     * each change. Returns false on finding a positive cycle.
     */
    private boolean raiseFrom(int firstNewArc) {
        int head = 0;
        int tail = 0;
        for (int a = firstNewArc; a < this.arcCount; a++) {
            int from = this.arcFrom[a];
            if (!this.queued[from]) {
                this.queued[from] = true;
                this.queue[tail] = from;
                tail = (tail + 1) % this.queue.length;
            }
        }
        boolean possible = true;
        // The queue holds each variable at most once, so it never overflows.
        while (head != tail) {
            int from = this.queue[head];
            head = (head + 1) % this.queue.length;
            this.queued[from] = false;
            if (!possible || this.level[from] == UNREACHED) {
                continue;
            }
            for (int a = this.firstArc[from]; a != -1; a = this.nextArc[a]) {
                int to = this.arcTo[a];
                long raised = this.level[from] + this.arcWeight[a];
                if (raised > this.level[to]) {
                    this.logChange(to);
                    this.level[to] = raised;
                    this.pathLength[to] = this.pathLength[from] + 1;
                    if (this.pathLength[to] > this.variableCount) {
                        possible = false;
                        break;
                    }
                    if (!this.queued[to]) {
                        this.queued[to] = true;
                        this.queue[tail] = to;
                        tail = (tail + 1) % this.queue.length;
                    }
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
        this.changedLevel[this.changeCount++] = this.level[variable];
    }

    // Adds a variable not reached yet and returns it.
    private int addHub() {
        int hub = this.variableCount++;
        if (hub == this.level.length) {
            int capacity = 2 * hub;
            long[] largerLevels = new long[capacity];
            int[] largerFirstArcs = new int[capacity];
            int[] largerPathLengths = new int[capacity];
            System.arraycopy(this.level, 0, largerLevels, 0, hub);
            System.arraycopy(this.firstArc, 0, largerFirstArcs, 0, hub);
            System.arraycopy(this.pathLength, 0, largerPathLengths, 0, hub);
            this.level = largerLevels;
            this.firstArc = largerFirstArcs;
            this.pathLength = largerPathLengths;
            this.queued = new boolean[capacity];
            this.queue = new int[capacity + 1];
        }
        this.level[hub] = UNREACHED;
        this.firstArc[hub] = -1;
        this.pathLength[hub] = 0;
        return hub;
    }

    private void addArc(int from, int to, long weight) {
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
        this.nextArc[arc] = this.firstArc[from];
        this.firstArc[from] = arc;
    }
}
