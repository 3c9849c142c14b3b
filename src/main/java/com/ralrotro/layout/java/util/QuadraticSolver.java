/*
 * minimize calls prepare to build adjacency tables and one block per variable, projects the start
 * onto the separations, then repeats rounds of a projected Cauchy step and a line search, followed
 * by face-restricted conjugate gradients. project keeps its blocks in the fields between calls, so
 * each projection starts from the previous active set. prepare rebuilds everything per minimize
 * call, so one instance serves one call at a time. merge, split, repair and computeMultipliers all
 * rely on the active separations forming a spanning tree of each block. separate is static and
 * uses none of this state.
 */
package com.ralrotro.layout.java.util;

/**
 * Minimises a convex quadratic over variables that must keep given minimum distances:
 * <pre>
 *   sum diag[i] x[i]^2 + sum_{k<t} weight[k] x[a[k]] x[b[k]] + sum linear[i] x[i]
 *   subject to x[right[j]] - x[left[j]] &gt;= gap[j] for j &lt; m
 * </pre>
 * The method is gradient projection with subspace conjugate gradients. Each round takes a
 * steepest descent step of Cauchy length, projects it onto the separations and searches along the
 * projected direction; then it runs conjugate gradients on the face of the separations that are
 * tight, moving the blocks they glue together rigidly. A step that would break a separation stops
 * where it turns tight, and the search starts over on the face that includes it. The projection,
 * the closest point in the least-squares sense that keeps all separations, is an active set of
 * blocks as in variable placement with separation constraints: violated separations merge
 * blocks, separations whose multiplier turns negative split them, and the blocks are kept from
 * one projection to the next. The objective is often only positive
 * semidefinite (the layouts are free to shift); every move lies in the span of the gradients, so
 * the free directions keep their start and a variable that no term touches moves only when a
 * separation pushes it. Infeasible separations (a cycle of positive gaps) end in a best effort.
 */
public class QuadraticSolver {

    // Caps that keep infeasible or badly scaled input from running forever; MAXIMUM_FACES bounds
    // the restarts of the face search within one round.
    private static final int MAXIMUM_ROUNDS = 1000;
    private static final int MAXIMUM_CONJUGATE_STEPS = 500;
    private static final int MAXIMUM_FACES = 1000;

    // The objective: per variable its own curvature and the terms coupling it to others. A
    // variable that no term touches has a linear objective only and is left where it is.
    private double[] curvature;
    /**
     * Each off-diagonal term is stored at both ends, as the other variable and its weight; a term
     * with equal ends is folded into curvature instead.
     */
    private int[][] termOther;
    private double[][] termFactor;
    private boolean[] untouched;

    // The separations with left != right, and per variable the ones it takes part in.
    private int separationCount;
    private int[] separationLeft;
    private int[] separationRight;
    private double[] separationGap;
    /**
     * Each separation index appears in the lists of both its ends.
     */
    private int[][] incident;

    // Blocks of the projection: variable i sits at blockSum[b] / blockSize[b] + offset[i] with
    // b = blockOf[i]; the active separations are tight and form a spanning tree of each block.
    private int[] blockOf;
    private double[] offset;
    /**
     * Member lists run from blockHead through nextMember to blockTail and end in -1; merge appends
     * a whole list in constant time through blockTail.
     */
    private int[] nextMember;
    private int[] blockHead;
    private int[] blockTail;
    private int[] blockSize;
    /**
     * blockSum holds the sum of target - offset over the members, so position is their mean, the
     * least-squares place for a rigid block.
     */
    private double[] blockSum;
    private int[] freeBlocks;
    /**
     * Ids freed by merge are reused by split; both change freeCount and the number of active
     * separations together, so a split always finds a free id.
     */
    private int freeCount;
    private boolean[] active;
    private double[] multiplier;
    private int[] visited;
    /**
     * visit stamps the marks; raising it clears every mark at once.
     */
    private int visit;
    private int[] queue;
    /**
     * reachedBy holds the separation each variable was reached by, so a path can be walked back to
     * the start of reach.
     */
    private int[] reachedBy;
    /**
     * violated is scratch for separation lists; violationKey is indexed by separation, not by list
     * position.
     */
    private int[] violated;
    private double[] violationKey;
    private final Sorter sorter = new Sorter();

    /**
     * x is both the starting point and the result. The term arrays may be null when t is 0.
     * tolerance1 bounds the last move of a variable and tolerance2 the remaining constraint
     * violation; both are tightened a thousandfold so results meet the gaps closely. A separation
     * with left == right cannot hold for a positive gap and is ignored.
     */
    public void minimize(int n, double[] x, int t, int[] termFirst, int[] termSecond, double[] termWeight,
                         double[] diagonal, double[] linear, int m, int[] left, int[] right, double[] gap,
                         double tolerance1, double tolerance2) {
        if (n <= 0) {
            return;
        }
        // The floor keeps a zero tolerance from asking for exact results: tolerance1 1e-3 gives
        // 1e-6, and tolerance1 0 gives 1e-12.
        double moveTolerance = Math.max(tolerance1 * 0.001, 1e-12);
        double violationTolerance = Math.max(tolerance2 * 0.001, 1e-12);
        prepare(n, t, termFirst, termSecond, termWeight, diagonal, m, left, right, gap);
        double[] target = new double[n];
        double[] gradient = new double[n];
        double[] product = new double[n];
        double[] direction = new double[n];
        // Start from the closest point that keeps the separations.
        project(n, x, x, violationTolerance * 0.01);
        // settled tells whether the last face search ran to its end; a round may stop on a tiny
        // move only then, so a search cut short by a separation is always continued.
        boolean settled = false;
        for (int round = 0; round < MAXIMUM_ROUNDS; round++) {
            computeGradient(n, x, linear, gradient);
            multiply(n, gradient, product);
            double squared = 0.0;
            double curve = 0.0;
            for (int i = 0; i < n; i++) {
                squared += gradient[i] * gradient[i];
                curve += gradient[i] * product[i];
            }
            // A zero gradient is a stationary point; without positive curvature along the gradient
            // the step below is undefined.
            if (squared == 0.0 || curve <= 0.0) {
                break;
            }
            // Steepest descent by the step that would be best without the separations, projected.
            double step = squared / curve;
            for (int i = 0; i < n; i++) {
                target[i] = x[i] - step * gradient[i];
            }
            // Same tolerance as the start projection; the blocks found there seed this one.
            project(n, target, target, violationTolerance * 0.01);
            double largestMove = 0.0;
            for (int i = 0; i < n; i++) {
                direction[i] = target[i] - x[i];
                largestMove = Math.max(largestMove, Math.abs(direction[i]));
            }
            if (largestMove <= moveTolerance && settled) {
                break;
            }
            // Both ends keep the separations, so every point between them does: take the best.
            multiply(n, direction, product);
            double slope = 0.0;
            curve = 0.0;
            for (int i = 0; i < n; i++) {
                slope += gradient[i] * direction[i];
                curve += direction[i] * product[i];
            }
            // Projection can turn the step so that it no longer descends; then the round loop
            // ends.
            if (slope >= 0.0) {
                break;
            }
            // Exact minimiser on the segment, capped at its end: slope -4 and curve 2 give 2,
            // capped to 1; without positive curvature the full step is taken.
            double length = curve > 0.0 ? Math.min(1.0, -slope / curve) : 1.0;
            for (int i = 0; i < n; i++) {
                x[i] += length * direction[i];
                // The gradient is linear in x, so it is updated with the product instead of
                // recomputed; for an untouched variable both are zero, so it stays zero as
                // computeGradient left it.
                gradient[i] += length * product[i];
            }
            // A search cut short by a separation goes on over the face that includes it.
            settled = false;
            for (int face = 0; face < MAXIMUM_FACES && !settled; face++) {
                settled = minimizeOnFace(n, x, gradient, direction, product, moveTolerance,
                        violationTolerance * 0.01);
            }
        }
    }

    // Builds the per-variable tables of the objective and the separations, and one block per variable.
    private void prepare(int n, int t, int[] termFirst, int[] termSecond, double[] termWeight, double[] diagonal,
                         int m, int[] left, int[] right, double[] gap) {
        curvature = new double[n];
        untouched = new boolean[n];
        int[] termDegree = new int[n];
        int[] separationDegree = new int[n];
        for (int i = 0; i < n; i++) {
            curvature[i] = diagonal[i];
        }
        // A term w x[a] x[a] adds w to curvature[a], like a diagonal entry.
        for (int k = 0; k < t; k++) {
            if (termFirst[k] == termSecond[k]) {
                curvature[termFirst[k]] += termWeight[k];
            } else {
                termDegree[termFirst[k]]++;
                termDegree[termSecond[k]]++;
            }
        }
        separationCount = 0;
        separationLeft = new int[m];
        separationRight = new int[m];
        separationGap = new double[m];
        for (int j = 0; j < m; j++) {
            // Kept separations are renumbered densely, so indices from here on refer to
            // separationLeft and its companions, not to left and right.
            if (left[j] != right[j]) {
                separationLeft[separationCount] = left[j];
                separationRight[separationCount] = right[j];
                separationGap[separationCount++] = gap[j];
                separationDegree[left[j]]++;
                separationDegree[right[j]]++;
            }
        }
        termOther = new int[n][];
        termFactor = new double[n][];
        incident = new int[n][];
        for (int i = 0; i < n; i++) {
            termOther[i] = new int[termDegree[i]];
            termFactor[i] = new double[termDegree[i]];
            incident[i] = new int[separationDegree[i]];
            // Only quadratic terms count, so a variable with a linear coefficient alone is still
            // untouched and gets zero gradient.
            untouched[i] = curvature[i] == 0.0 && termDegree[i] == 0;
            // The degrees are reset to serve as fill cursors in the next two loops.
            termDegree[i] = 0;
            separationDegree[i] = 0;
        }
        for (int k = 0; k < t; k++) {
            int a = termFirst[k];
            int b = termSecond[k];
            if (a != b) {
                termOther[a][termDegree[a]] = b;
                termFactor[a][termDegree[a]++] = termWeight[k];
                termOther[b][termDegree[b]] = a;
                termFactor[b][termDegree[b]++] = termWeight[k];
            }
        }
        for (int j = 0; j < separationCount; j++) {
            incident[separationLeft[j]][separationDegree[separationLeft[j]]++] = j;
            incident[separationRight[j]][separationDegree[separationRight[j]]++] = j;
        }
        blockOf = new int[n];
        offset = new double[n];
        nextMember = new int[n];
        blockHead = new int[n];
        blockTail = new int[n];
        blockSize = new int[n];
        blockSum = new double[n];
        freeBlocks = new int[n];
        freeCount = 0;
        // Each variable starts as its own block, with offset 0 and no active separation; blockSum
        // is set by the next project.
        for (int i = 0; i < n; i++) {
            blockOf[i] = i;
            nextMember[i] = -1;
            blockHead[i] = i;
            blockTail[i] = i;
            blockSize[i] = 1;
        }
        active = new boolean[separationCount];
        multiplier = new double[separationCount];
        violated = new int[separationCount];
        violationKey = new double[separationCount];
        visited = new int[n];
        visit = 0;
        queue = new int[n];
        reachedBy = new int[n];
    }

    private void computeGradient(int n, double[] x, double[] linear, double[] gradient) {
        multiply(n, x, gradient);
        for (int i = 0; i < n; i++) {
            // Zeroing the gradient of an untouched variable keeps an unbounded linear pull from
            // moving it; only projection can.
            gradient[i] = untouched[i] ? 0.0 : gradient[i] + linear[i];
        }
    }

    // Hessian times v: 2 curvature[i] v[i] plus the coupling terms.
    private void multiply(int n, double[] v, double[] out) {
        for (int i = 0; i < n; i++) {
            // Matches the objective: d/dx[i] of diag x[i]^2 is 2 diag x[i], and of w x[a] x[b] it
            // is w x[b] for a.
            double sum = 2.0 * curvature[i] * v[i];
            int[] other = termOther[i];
            double[] factor = termFactor[i];
            for (int k = 0; k < other.length; k++) {
                sum += factor[k] * v[other[k]];
            }
            out[i] = sum;
        }
    }

    /**
     * Conjugate gradients over rigid moves of the groups that tight separations glue together,
     * from x with its gradient (both updated). A step that would break another separation is cut
     * where it becomes tight and false is returned, so that the caller starts over on the face that
     * includes it; true means the search ran to its end.
     */
    private boolean minimizeOnFace(int n, double[] x, double[] gradient, double[] direction, double[] product,
                                double moveTolerance, double tightTolerance) {
        // Union-find over tight separations; each group becomes one variable of the conjugate
        // gradient search, moving all its members by the same amount.
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int j = 0; j < separationCount; j++) {
            int l = separationLeft[j];
            int r = separationRight[j];
            // Slack at most tightTolerance counts as tight, which includes separations that are
            // slightly broken.
            if (x[r] - x[l] - separationGap[j] <= tightTolerance) {
                int a = root(parent, l);
                int b = root(parent, r);
                if (a != b) {
                    parent[a] = b;
                }
            }
        }
        int[] face = new int[n];
        int faces = 0;
        // Roots get face numbers first; the next loop copies them to all members, which works
        // because a root's entry is never overwritten.
        for (int i = 0; i < n; i++) {
            if (root(parent, i) == i) {
                face[i] = faces++;
            }
        }
        double[] residual = new double[faces];
        double[] search = new double[faces];
        for (int i = 0; i < n; i++) {
            face[i] = face[root(parent, i)];
            // The residual of a face is minus the summed gradient of its members, the descent
            // direction for a rigid move of the group.
            residual[face[i]] -= gradient[i];
        }
        double squared = 0.0;
        for (int f = 0; f < faces; f++) {
            search[f] = residual[f];
            squared += residual[f] * residual[f];
        }
        double initial = squared;
        // Stops when the squared residual has fallen by 1e-24, that is the residual by 1e-12, or
        // after MAXIMUM_CONJUGATE_STEPS.
        for (int step = 0; step < MAXIMUM_CONJUGATE_STEPS && squared > 1e-24 * initial; step++) {
            for (int i = 0; i < n; i++) {
                direction[i] = search[face[i]];
            }
            multiply(n, direction, product);
            double curve = 0.0;
            for (int i = 0; i < n; i++) {
                curve += direction[i] * product[i];
            }
            // Without positive curvature along the direction there is no finite step, and the
            // search is reported as finished.
            if (curve <= 0.0) {
                return true;
            }
            double length = squared / curve;
            boolean blocked = false;
            // Separations inside a face keep their slack because both ends move equally; the
            // others cap the step where they turn tight: slack 3 and rate -2 give 1.5.
            for (int j = 0; j < separationCount; j++) {
                int l = separationLeft[j];
                int r = separationRight[j];
                double rate = direction[r] - direction[l];
                if (rate < 0.0 && face[l] != face[r]) {
                    double limit = Math.max(0.0, x[r] - x[l] - separationGap[j]) / -rate;
                    if (limit < length) {
                        length = limit;
                        blocked = true;
                    }
                }
            }
            double largestMove = 0.0;
            for (int i = 0; i < n; i++) {
                x[i] += length * direction[i];
                gradient[i] += length * product[i];
                largestMove = Math.max(largestMove, Math.abs(length * direction[i]));
            }
            // The step is already taken up to the new tight separation, so the caller only
            // rebuilds the faces.
            if (blocked) {
                return false;
            }
            if (largestMove <= moveTolerance * 0.1) {
                return true;
            }
            for (int i = 0; i < n; i++) {
                // The residual update mirrors the gradient update, summed per face.
                residual[face[i]] -= length * product[i];
            }
            double next = 0.0;
            for (int f = 0; f < faces; f++) {
                next += residual[f] * residual[f];
            }
            for (int f = 0; f < faces; f++) {
                // Fletcher–Reeves: the new direction keeps next / squared of the old one.
                search[f] = residual[f] + next / squared * search[f];
            }
            squared = next;
        }
        return true;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points a node at its grandparent, which keeps later root
            // calls short.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Writes into out the closest point to target (least squares) that keeps the separations.
     * The blocks of the last call are the start: their places are recomputed for the new target,
     * then violated separations merge blocks, most violated first, and when none is left every
     * active separation with a negative multiplier splits its block, until neither happens. A violated separation inside a block splits the block on the path between its
     * ends first. out may be target.
     */
    private void project(int n, double[] target, double[] out, double tolerance) {
        // Blocks and offsets survive from the last call; only the sums are recomputed, because
        // every member's target has changed.
        for (int b = 0; b < n; b++) {
            blockSum[b] = 0.0;
        }
        for (int i = 0; i < n; i++) {
            blockSum[blockOf[i]] += target[i] - offset[i];
        }
        int repairs = 0;
        // The pass cap ends the loop even when merges and splits keep coming.
        for (int pass = 0; pass < 2 * n + 100; pass++) {
            boolean changed = false;
            int count = 0;
            for (int j = 0; j < separationCount; j++) {
                double violation = violation(j);
                if (violation > tolerance) {
                    violated[count++] = j;
                    // Negative keys make the ascending sort put the largest violation first.
                    violationKey[j] = -violation;
                }
            }
            sorter.sortByKey(count, violated, violationKey);
            for (int k = 0; k < count; k++) {
                int j = violated[k];
                // Merges earlier in this pass move blocks, so each violation is checked again.
                if (violation(j) <= tolerance) {
                    continue;
                }
                if (blockOf[separationLeft[j]] != blockOf[separationRight[j]]) {
                    merge(j);
                    changed = true;
                } else if (repairs < n) {
                    repairs++;
                    repair(j, target);
                    changed = true;
                }
            }
            // Splits are considered only after a pass that changed nothing, so they work on blocks
            // with no violation left to merge.
            if (changed) {
                continue;
            }
            computeMultipliers(n, target);
            count = 0;
            for (int j = 0; j < separationCount; j++) {
                // A negative multiplier means the separation pulls its ends together; dropping it
                // lets the parts move apart toward their targets.
                if (active[j] && multiplier[j] < -tolerance) {
                    violated[count++] = j;
                }
            }
            for (int k = 0; k < count; k++) {
                split(violated[k], target);
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        for (int i = 0; i < n; i++) {
            out[i] = position(blockOf[i]) + offset[i];
        }
    }

    private double position(int b) {
        return blockSum[b] / blockSize[b];
    }

    private double violation(int j) {
        int l = separationLeft[j];
        int r = separationRight[j];
        // Positive when broken: gap 2 with left at 0 and right at 1 gives 1.
        return separationGap[j] - (position(blockOf[r]) + offset[r] - position(blockOf[l]) - offset[l]);
    }

    /**
     * Joins the blocks of separation j's ends, moving the smaller block's members. Of the
     * separations between the two blocks in j's direction the one that asks for the largest
     * distance becomes tight and active, so that none of the others is broken inside the block.
     */
    private void merge(int j) {
        int leftBlock = blockOf[separationLeft[j]];
        int rightBlock = blockOf[separationRight[j]];
        // Every separation between the blocks has an end in each, so scanning the smaller block's
        // incident lists finds them all.
        int smaller = blockSize[leftBlock] < blockSize[rightBlock] ? leftBlock : rightBlock;
        // demand is how far the right block's reference must lie past the left block's for j to
        // hold.
        double demand = offset[separationLeft[j]] + separationGap[j] - offset[separationRight[j]];
        for (int i = blockHead[smaller]; i >= 0; i = nextMember[i]) {
            for (int k = 0; k < incident[i].length; k++) {
                int c = incident[i][k];
                if (blockOf[separationLeft[c]] == leftBlock && blockOf[separationRight[c]] == rightBlock) {
                    double asked = offset[separationLeft[c]] + separationGap[c] - offset[separationRight[c]];
                    if (asked > demand) {
                        demand = asked;
                        j = c;
                    }
                }
            }
        }
        int l = separationLeft[j];
        int r = separationRight[j];
        int kept = blockOf[l];
        int moved = blockOf[r];
        // shift is added to the moved members' offsets so that r ends exactly gap past l: offset 1
        // for l, gap 3 and offset 0 for r give shift 4, putting r's offset at 4.
        double shift = offset[l] + separationGap[j] - offset[r];
        // When the right block is larger, the left block's members move by the opposite amount.
        if (blockSize[kept] < blockSize[moved]) {
            kept = blockOf[r];
            moved = blockOf[l];
            shift = -shift;
        }
        for (int i = blockHead[moved]; i >= 0; i = nextMember[i]) {
            blockOf[i] = kept;
            offset[i] += shift;
        }
        nextMember[blockTail[kept]] = blockHead[moved];
        blockTail[kept] = blockTail[moved];
        // Each moved member's target - offset drops by shift, hence the size * shift term;
        // position then becomes the mean over the joined block.
        blockSum[kept] += blockSum[moved] - blockSize[moved] * shift;
        blockSize[kept] += blockSize[moved];
        // The moved block's id is free for a later split, and j is now the tree edge joining the
        // two parts.
        freeBlocks[freeCount++] = moved;
        active[j] = true;
    }

    // Drops active separation j: the members reachable from its left end form a new block.
    private void split(int j, double[] target) {
        // Clearing j first cuts the block's tree in two, so reach from the left end stops at the
        // cut.
        active[j] = false;
        int old = blockOf[separationLeft[j]];
        reach(separationLeft[j], -1);
        int created = freeBlocks[--freeCount];
        blockHead[created] = -1;
        blockSize[created] = 0;
        blockSum[created] = 0.0;
        int first = -1;
        int last = -1;
        int size = 0;
        double sum = 0.0;
        // One walk rebuilds both member lists in their old order and recomputes each part's sum
        // from target; offsets are kept, so each part sits at its own mean.
        for (int i = blockHead[old]; i >= 0; ) {
            int following = nextMember[i];
            nextMember[i] = -1;
            if (visited[i] == visit) {
                blockOf[i] = created;
                if (blockHead[created] < 0) {
                    blockHead[created] = i;
                } else {
                    nextMember[blockTail[created]] = i;
                }
                blockTail[created] = i;
                blockSize[created]++;
                blockSum[created] += target[i] - offset[i];
            } else {
                if (first < 0) {
                    first = i;
                } else {
                    nextMember[last] = i;
                }
                last = i;
                size++;
                sum += target[i] - offset[i];
            }
            i = following;
        }
        blockHead[old] = first;
        blockTail[old] = last;
        blockSize[old] = size;
        blockSum[old] = sum;
    }

    /**
     * Marks (with the current visit) the members reachable from start over active separations,
     * noting for each the separation it was reached by; stops early on reaching goal. Returns
     * how many were marked.
     */
    private int reach(int start, int goal) {
        visit++;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        visited[start] = visit;
        reachedBy[start] = -1;
        while (head < tail) {
            int i = queue[head++];
            // A goal of -1 never matches, so split's call marks the whole part; reachedBy leads
            // from any marked variable back to start either way.
            if (i == goal) {
                break;
            }
            for (int k = 0; k < incident[i].length; k++) {
                int j = incident[i][k];
                if (!active[j]) {
                    continue;
                }
                int other = separationLeft[j] == i ? separationRight[j] : separationLeft[j];
                if (visited[other] != visit) {
                    visited[other] = visit;
                    reachedBy[other] = j;
                    queue[tail++] = other;
                }
            }
        }
        return tail;
    }

    /**
     * Separation j is violated inside one block. Moving its right end's side away from its left
     * end's side can only release a separation on the tree path between them that points from
     * the left side to the right side; the one of those with the smallest multiplier is dropped,
     * then j merges the two parts. A path without such a separation closes a cycle of positive
     * gaps: j cannot hold and stays violated.
     */
    private void repair(int j, double[] target) {
        int l = separationLeft[j];
        int r = separationRight[j];
        // Multipliers of the current blocks are needed to pick the weakest separation on the path.
        computeMultipliers(blockOf.length, target);
        reach(l, r);
        int weakest = -1;
        // The walk goes from r back to l, whose reachedBy is -1; both lie in one block whose
        // active separations span it, so the path exists.
        for (int i = r; reachedBy[i] >= 0; ) {
            int c = reachedBy[i];
            if (separationRight[c] == i && (weakest < 0 || multiplier[c] < multiplier[weakest])) {
                weakest = c;
            }
            i = separationLeft[c] == i ? separationRight[c] : separationLeft[c];
        }
        if (weakest < 0) {
            return;
        }
        split(weakest, target);
        // After the split, j is merged only if it is still broken; merge may pick a stronger
        // separation between the same two parts.
        if (blockOf[l] != blockOf[r] && violation(j) > 0.0) {
            merge(j);
        }
    }

    /**
     * Multipliers of the active separations for the projection of target. At the optimum
     * out - target = sum_j multiplier[j] (e_right - e_left); on each block's tree they follow
     * from the leaves inwards.
     */
    private void computeMultipliers(int n, double[] target) {
        double[] residual = new double[n];
        int[] degree = new int[n];
        int tail = 0;
        int[] leaves = new int[n];
        for (int i = 0; i < n; i++) {
            // residual starts as out - target, and each peeled separation moves its share onto the
            // other end, so a leaf's residual is owed wholly to its last separation.
            residual[i] = position(blockOf[i]) + offset[i] - target[i];
            for (int k = 0; k < incident[i].length; k++) {
                if (active[incident[i][k]]) {
                    degree[i]++;
                }
            }
            // Leaves are members with one active separation; singletons, with none, are never
            // processed.
            if (degree[i] == 1) {
                leaves[tail++] = i;
            }
        }
        boolean[] done = new boolean[separationCount];
        while (tail > 0) {
            int i = leaves[--tail];
            // Stale stack entries whose degree has since changed are skipped.
            if (degree[i] != 1) {
                continue;
            }
            degree[i] = 0;
            for (int k = 0; k < incident[i].length; k++) {
                int j = incident[i][k];
                if (!active[j] || done[j]) {
                    continue;
                }
                done[j] = true;
                int other;
                // Example: target 0 for both ends of gap 2 places them at -1 and 1; the right end
                // is popped first, gives multiplier 1 and clears the left residual to 0.
                if (separationRight[j] == i) {
                    multiplier[j] = residual[i];
                    other = separationLeft[j];
                    residual[other] += multiplier[j];
                } else {
                    multiplier[j] = -residual[i];
                    other = separationRight[j];
                    residual[other] -= multiplier[j];
                }
                if (--degree[other] == 1) {
                    leaves[tail++] = other;
                }
                // A leaf has one remaining separation, so the scan ends once it is handled.
                break;
            }
        }
    }

    /**
     * Closest points to desired[0..n) in the least-squares sense that keep array order with
     * out[i+1] - out[i] &gt;= gaps[i]; gaps[n-1] is not read. Subtracting the running sum of the
     * gaps turns this into an isotonic regression, solved by pooling adjacent violators: desired
     * 5, 5, 5 with gaps of 10 gives -5, 5, 15.
     */
    public static void separate(int n, double[] gaps, double[] desired, double[] out) {
        if (n <= 0) {
            return;
        }
        // Example: desired 0 and 0 with gap 4 give offsets 0 and 4, values 0 and -4, one pooled
        // block of mean -2, and out -2 and 2.
        double[] offset = new double[n];
        for (int i = 1; i < n; i++) {
            offset[i] = offset[i - 1] + gaps[i - 1];
        }
        // Blocks of pooled entries: their mean, size and first index, kept as a stack.
        double[] blockMean = new double[n];
        int[] blockSize = new int[n];
        int[] blockStart = new int[n];
        int blocks = 0;
        for (int i = 0; i < n; i++) {
            blockMean[blocks] = desired[i] - offset[i];
            blockSize[blocks] = 1;
            blockStart[blocks] = i;
            blocks++;
            // Pooling keeps the stacked means nondecreasing, so the final values are ordered and
            // the gaps hold.
            while (blocks > 1 && blockMean[blocks - 2] > blockMean[blocks - 1]) {
                int size = blockSize[blocks - 2] + blockSize[blocks - 1];
                blockMean[blocks - 2] = (blockMean[blocks - 2] * blockSize[blocks - 2]
                        + blockMean[blocks - 1] * blockSize[blocks - 1]) / size;
                blockSize[blocks - 2] = size;
                blocks--;
            }
        }
        for (int b = 0; b < blocks; b++) {
            for (int i = blockStart[b]; i < blockStart[b] + blockSize[b]; i++) {
                out[i] = blockMean[b] + offset[i];
            }
        }
    }
}
