/*
 * Computes each vertex's coordinate along its level in a layered graph, from each vertex's level,
 * the edges, and ordering, alignment, proximity and cluster constraints. layout first builds
 * adjacency, level and constraint tables. It can then seed positions from the graph's component or
 * block-tree shape, reorder vertices inside levels with one of three swap-based strategies, and
 * finish with a quadratic solve that spaces vertices by size and pulls edge ends together. Every
 * step reads and writes the one positions array, and a level's order is obtained by sorting on it,
 * so each swap of level slots also swaps the positions. The build steps must run in the order
 * layout calls them, because later tables are indexed by earlier ones.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.ConstraintOrderSolver;
import com.ralrotro.layout.java.util.graph.algorithm.BiconnectedComponents;
import com.ralrotro.layout.java.util.graph.algorithm.ConnectedComponents;
import com.ralrotro.layout.java.util.graph.obstacle.SeparationFinder;
import com.ralrotro.layout.java.util.QuadraticSolver;
import com.ralrotro.layout.java.util.Sorter;

import java.util.List;
import java.util.Vector;

// Orders the nodes inside each level of a layered graph and computes their coordinates within the level.

class NodePlacer {
    /**
     * Vertices with an index below nodeCount are real nodes with an entry in nodeSizes; the rest,
     * up to vertexCount, get the uniform dummy width in solveFinalPositions.
     */
    private int nodeCount;
    private int groupCount;
    /**
     * Clusters whose vertices solveFinalPositions merges into one class sharing a single
     * coordinate.
     */
    private NodeCluster[] groups;
    private int orderingCount;
    /**
     * Each ordering becomes an extra variable in solveFinalPositions, separated to the right of
     * its before vertices and to the left of its after vertices.
     */
    private NodeAdjacency[] orderings;
    private int constraintCount;
    /**
     * Constraints of every kind. The per-level copies in groupMembers, the relation ids and the
     * proximity lists are all derived from this array.
     */
    private LayoutConstraint[] constraints;
    private int vertexCount;
    private int edgeCount;
    /**
     * The caller's array, updated in place: the index is the vertex and the value is its
     * coordinate along its level. Many steps derive the in-level order by sorting on it, so
     * positions and levels must be kept in step.
     */
    private double[] positions;
    private double[] nodeSizes;
    private int[] edgeSources;
    private int[] edgeTargets;
    /**
     * Level of each vertex, counted from 0; levelCount is one more than the largest value.
     */
    private int[] levelOf;
    /**
     * Undirected adjacency rebuilt by buildNeighbors. It holds the group graph while
     * optimizePositions smooths groups, and the vertex graph afterwards.
     */
    private int[][] neighbors;
    private int[][] inNeighbors;
    private int[][] outNeighbors;
    private int levelCount;
    /**
     * Vertices of each level in their current left-to-right order.
     */
    private int[][] levels;
    /**
     * Slot of each vertex as built by buildLevels. It is not updated when levels are reordered, so
     * reorderLevel uses it only as a stable id inside the level.
     */
    private int[] indexInLevel;
    /**
     * Set for every vertex named by an ordering, alignment, proximity or cluster constraint.
     */
    private boolean[] isFixed;
    private boolean[] levelHasFixed;
    /**
     * Number of levels with at least one fixed vertex, and the length of fixedLevels.
     */
    private int fixedLevelCount;
    private int[] fixedLevels;
    private int fixedNodeCount;
    /**
     * Every vertex on a level with a fixed vertex, not only the fixed ones; fixedIndex maps such a
     * vertex to its slot here and has no meaning for other vertices.
     */
    private int[] fixedNodes;
    private int[] fixedIndex;
    /**
     * groupSizes[l] is the number of per-level constraint copies stored in groupMembers[l].
     */
    private int[] groupSizes;
    private LayoutConstraint[][] groupMembers;
    /**
     * Relation ids per vertex, collected by collectRelations and copied into sameGroupIds.
     */
    private Vector[] nodeRelations;
    /**
     * Relation ids compared by haveSameGroups. buildNodeSets fills it, so every swap test requires
     * it to be built first.
     */
    private int[][] sameGroupIds;
    /**
     * Indices into constraints of the proximity constraints that contain each vertex, in ascending
     * order.
     */
    private int[][] linkGroups;
    private int componentCount;
    /**
     * Component id of each vertex; componentCount sizes the per-component arrays.
     */
    private int[] componentOf;
    /**
     * Cut-vertex flags from the biconnected-block search; they also seed the distance search in
     * optimizePositions.
     */
    private boolean[] isBoundary;
    /**
     * Number of groups in the block graph; mergeGroups lowers it when it contracts chains.
     */
    private int groupTotal;
    private int arcCount;
    /**
     * Block-graph arcs stored as parallel source and target group arrays; only the first arcCount
     * entries are valid.
     */
    private int[] arcSources;
    private int[] arcTargets;
    /**
     * Group of each vertex in the block graph, relabelled by mergeGroups.
     */
    private int[] groupOf;
    private Sorter sorter;
    private QuadraticSolver optimizer;

    /**
     * Runs the whole placement. The calls up to indexLinkGroups fill tables that every later step
     * reads, so they come first. crossingMode 1 refines by weighted-average sweeps, 2 runs
     * levelCount rounds of sorting and bubble passes, and 3 stops real vertices from swapping with
     * each other before chain swaps and bubble sorts; any other value skips reordering.
     * levelSpacing, nodeSpacing and nodeSize become the margin, spacing and dummy width of the
     * final solve.
     */
    void layout(int nodeCount, int groupCount, NodeCluster[] groups,
                int orderingCount, NodeAdjacency[] orderings, int constraintCount,
                LayoutConstraint[] constraints, int vertexCount,
                int edgeCount, double[] positions, double[] nodeSizes,
                int[] edgeSources, int[] edgeTargets, int[] levelOf,
                boolean enumerate, int crossingMode, double levelSpacing,
                double nodeSpacing, double nodeSize, double direction) {
        // A new sorter and solver are created on every call, so no solver state carries over from
        // an earlier layout.
        this.sorter = new Sorter();
        this.optimizer = new QuadraticSolver();
        this.nodeCount = nodeCount;
        this.groupCount = groupCount;
        this.groups = groups;
        this.orderingCount = orderingCount;
        this.orderings = orderings;
        this.constraintCount = constraintCount;
        this.constraints = constraints;
        this.vertexCount = vertexCount;
        this.edgeCount = edgeCount;
        this.positions = positions;
        this.nodeSizes = nodeSizes;
        this.edgeSources = edgeSources;
        this.edgeTargets = edgeTargets;
        this.levelOf = levelOf;
        // In-lists and out-lists skip self-loops. Levels and fixed flags must both exist before
        // indexFixedNodes, which reads both.
        this.buildInNeighbors();
        this.buildOutNeighbors();
        this.buildLevels();
        this.markFixedNodes();
        this.indexFixedNodes();
        this.buildGroups();
        this.indexLinkGroups();
        // Without enumerate, positions must already hold starting coordinates, because every
        // ordering step below sorts by them.
        if (enumerate) {
            this.assignPositions();
        }
        if (crossingMode == 1) {
            // false copies each vertex's relation ids, so vertices that share exactly the same
            // relations may still swap.
            this.buildNodeSets(false);
            this.refineLevels();
            this.reorderLevels();
        }
        if (crossingMode == 2) {
            this.buildNodeSets(false);
            // Each iteration sorts every level by position and bubbles once downward and once
            // upward; repeating levelCount times lets a change travel across every level.
            for (int t = 0; t < this.levelCount; ++t) {
                this.sortAllLevels();
            }
        }
        if (crossingMode == 3) {
            // true gives each real vertex, and each dummy that is in a relation, an id of its own.
            // haveSameGroups then lets such a vertex swap only with dummies that lack relations,
            // provided their proximity lists also match.
            this.buildNodeSets(true);
            this.reorderLevels();
            this.sortLevels();
            // Runs after the chain and bubble passes so that levels with fixed vertices are put
            // back into constraint order before the last sort.
            this.applyFixedPositions();
            this.sortAllLevels();
        }
        // Runs in every mode, so the final coordinates always come from the class solve.
        this.solveFinalPositions(levelSpacing, nodeSpacing, nodeSize);
    }

    /**
     * Seeds positions from graph structure. A single vertex gets 0 and returns unscaled. With one
     * component the block graph is built, and the group sizes choose between smoothing groups and
     * numbering vertices along chains; several components always use chains. Every seeded position
     * is finally multiplied by 10.
     */
    private void assignPositions() {
        if (this.vertexCount == 1) {
            this.positions[0] = 0.0;
            return;
        }
        this.componentOf = new int[this.vertexCount];
        // Returns the number of components and writes an id per vertex; that count later sizes the
        // arrays in assignAlongChains and rankByPriority.
        this.componentCount = ConnectedComponents.assign(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets, this.componentOf);
        if (this.componentCount <= 1) {
            this.buildBlockGraph();
            int[] groupSize = new int[this.groupTotal];
            for (int i = 0; i < this.groupTotal; ++i) {
                groupSize[i] = 0;
            }
            // Counts the vertices in each block-graph group.
            for (int j = 0; j < this.vertexCount; ++j) {
                ++groupSize[this.groupOf[j]];
            }
            int largest = 0;
            int secondLargest = 0;
            // Finds the largest and second-largest group sizes in one pass. A size equal to the
            // current largest falls to the else branch and can still raise secondLargest.
            for (int k = 0; k < this.groupTotal; ++k) {
                int size = groupSize[k];
                if (largest < size) {
                    secondLargest = largest;
                    largest = size;
                }
                else if (secondLargest < size) {
                    secondLargest = size;
                }
            }
            // A largest size of 1 means each group holds one vertex, so there is nothing to merge.
            if (largest == 1) {
                this.optimizePositions();
            }
            else if (largest < this.vertexCount * 0.025) {
                this.mergeGroups();
                this.optimizePositions();
            }
            else if (largest < this.vertexCount * 0.1 || secondLargest > this.vertexCount * 0.125) {
                this.optimizePositions();
            }
            else {
                this.assignAlongChains();
            }
        }
        else {
            this.assignAlongChains();
        }
        // Applies after either strategy; the single-vertex case returned earlier and stays at 0.
        for (int l = 0; l < this.vertexCount; ++l) {
            this.positions[l] *= 10.0;
        }
    }

    // Builds a tree of groups from the biconnected blocks and the cut vertices of the graph.
    private void buildBlockGraph() {
        this.isBoundary = new boolean[this.vertexCount];
        final int[] edgeBlock = new int[this.edgeCount];
        // findBlocks marks cut vertices in isBoundary, writes a block id for every edge into
        // edgeBlock, and returns the number of blocks.
        final int blockCount = new BiconnectedComponents().findBlocks(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets, this.isBoundary, edgeBlock);
        final int[] nodeBlock = new int[this.vertexCount];
        // A vertex that is not a cut vertex lies in one block only, so it can take the block of
        // any non-loop edge that touches it.
        for (int i = 0; i < this.vertexCount; ++i) {
            nodeBlock[i] = -1;
        }
        for (int j = 0; j < this.edgeCount; ++j) {
            final int source = this.edgeSources[j];
            final int target = this.edgeTargets[j];
            if (source != target) {
                if (this.isBoundary[source] && !this.isBoundary[target]) {
                    nodeBlock[target] = edgeBlock[j];
                }
                else if (!this.isBoundary[source] && this.isBoundary[target]) {
                    nodeBlock[source] = edgeBlock[j];
                }
                else if (!this.isBoundary[source] && !this.isBoundary[target]) {
                    nodeBlock[target] = (nodeBlock[source] = edgeBlock[j]);
                }
            }
        }
        // Counting pass, then filling pass: blockEdges[b] lists the non-loop edges of block b, and
        // blockEdgeCount is reset between the passes so it can serve as the fill cursor.
        final int[][] blockEdges = new int[blockCount][];
        final int[] blockEdgeCount = new int[blockCount];
        for (int k = 0; k < blockCount; ++k) {
            blockEdgeCount[k] = 0;
        }
        for (int l = 0; l < this.edgeCount; ++l) {
            if (this.edgeSources[l] != this.edgeTargets[l]) {
                ++blockEdgeCount[edgeBlock[l]];
            }
        }
        for (int b = 0; b < blockCount; ++b) {
            blockEdges[b] = new int[blockEdgeCount[b]];
        }
        for (int b = 0; b < blockCount; ++b) {
            blockEdgeCount[b] = 0;
        }
        for (int e = 0; e < this.edgeCount; ++e) {
            if (this.edgeSources[e] != this.edgeTargets[e]) {
                final int block = edgeBlock[e];
                blockEdges[block][blockEdgeCount[block]++] = e;
            }
        }
        this.groupTotal = 0;
        final int[] blockGroup = new int[blockCount];
        // A block made of one edge between two cut vertices gets no group (-1) and becomes a
        // direct arc between those cut vertices below; every other block gets the next group id.
        // The test reads blockEdges[b][0], so each block is expected to hold a non-loop edge.
        for (int b = 0; b < blockCount; ++b) {
            if (blockEdgeCount[b] <= 1 && this.isBoundary[this.edgeSources[blockEdges[b][0]]] && this.isBoundary[this.edgeTargets[blockEdges[b][0]]]) {
                blockGroup[b] = -1;
            }
            else {
                blockGroup[b] = this.groupTotal++;
            }
        }
        // Cut vertices get group ids after all block groups, one each; other vertices share their
        // block's group. For example, three grouped blocks take ids 0 to 2, and two cut vertices
        // then take 3 and 4, giving groupTotal 5.
        this.groupOf = new int[this.vertexCount];
        for (int v = 0; v < this.vertexCount; ++v) {
            if (this.isBoundary[v]) {
                this.groupOf[v] = this.groupTotal++;
            }
            else {
                this.groupOf[v] = blockGroup[nodeBlock[v]];
            }
        }
        this.arcCount = 0;
        this.arcSources = new int[this.edgeCount];
        this.arcTargets = new int[this.edgeCount];
        // blockBoundary collects the distinct cut vertices of the current block. unseen stops a
        // cut vertex from being added twice and is reset after each block, so the next block
        // starts clean.
        final int[] blockBoundary = new int[this.vertexCount];
        final boolean[] unseen = new boolean[this.vertexCount];
        for (int v = 0; v < this.vertexCount; ++v) {
            unseen[v] = true;
        }
        for (int b = 0; b < blockCount; ++b) {
            int boundaryCount = 0;
            for (int index = 0; index < blockEdgeCount[b]; ++index) {
                final int edge = blockEdges[b][index];
                final int source = this.edgeSources[edge];
                final int target = this.edgeTargets[edge];
                if (this.isBoundary[source] && unseen[source]) {
                    unseen[source] = false;
                    blockBoundary[boundaryCount++] = source;
                }
                if (this.isBoundary[target] && unseen[target]) {
                    unseen[target] = false;
                    blockBoundary[boundaryCount++] = target;
                }
            }
            for (int m = 0; m < boundaryCount; ++m) {
                unseen[blockBoundary[m]] = true;
            }
            // A group-less bridge block joins its two cut vertices directly. Any other block gets
            // an arc from its group to each of its cut vertices, so arcs always link a block group
            // to a cut-vertex group or two cut-vertex groups.
            if (boundaryCount == 2 && blockGroup[b] == -1) {
                this.arcSources[this.arcCount] = this.groupOf[blockBoundary[0]];
                this.arcTargets[this.arcCount++] = this.groupOf[blockBoundary[1]];
            }
            else {
                for (int m = 0; m < boundaryCount; ++m) {
                    final int boundaryNode = blockBoundary[m];
                    this.arcSources[this.arcCount] = blockGroup[b];
                    this.arcTargets[this.arcCount++] = this.groupOf[boundaryNode];
                }
            }
        }
    }

    /**
     * Contracts chains of groups stacked in level order into single groups; it is used when there
     * are many small groups. Each group gets the level span of its vertices, and a group with no
     * vertex takes a level next to an arc neighbour. An arc links its two groups when one ends
     * strictly above where the other starts and both ends are still free. Each group then has at
     * most one next and one previous, and levels strictly increase along next, so every chain
     * ends. Chain heads number their chains, groupOf is relabelled, and arcs inside a merged group
     * are dropped.
     */
    private void mergeGroups() {
        final int[] minLevel = new int[this.groupTotal];
        final int[] maxLevel = new int[this.groupTotal];
        final boolean[] hasNodes = new boolean[this.groupTotal];
        for (int i = 0; i < this.groupTotal; ++i) {
            minLevel[i] = Integer.MAX_VALUE;
            maxLevel[i] = 0;
            hasNodes[i] = false;
        }
        // Integer.MAX_VALUE and 0 are the empty-span starting values; any vertex of the group
        // overwrites both.
        for (int j = 0; j < this.vertexCount; ++j) {
            final int level = this.levelOf[j];
            final int group = this.groupOf[j];
            minLevel[group] = Math.min(minLevel[group], level);
            maxLevel[group] = Math.max(maxLevel[group], level);
            hasNodes[group] = true;
        }
        for (int k = 0; k < this.arcCount; ++k) {
            final int source = this.arcSources[k];
            final int target = this.arcTargets[k];
            final int belowSource = maxLevel[source] + 1;
            final int aboveTarget = minLevel[target] - 1;
            // A group without vertices of its own is a block made only of cut vertices. It takes
            // the level just above its target or just below its source; for example, a target
            // starting at level 4 puts an empty source at level 3.
            if (!hasNodes[source]) {
                minLevel[source] = Math.min(minLevel[source], aboveTarget);
                maxLevel[source] = Math.max(maxLevel[source], aboveTarget);
            }
            if (!hasNodes[target]) {
                minLevel[target] = Math.min(minLevel[target], belowSource);
                maxLevel[target] = Math.max(maxLevel[target], belowSource);
            }
        }
        final int[] next = new int[this.groupTotal];
        final int[] previous = new int[this.groupTotal];
        for (int l = 0; l < this.groupTotal; ++l) {
            previous[l] = -1;
            next[l] = -1;
        }
        for (int a = 0; a < this.arcCount; ++a) {
            final int source = this.arcSources[a];
            final int target = this.arcTargets[a];
            // Both directions are tried because arcs are stored block-to-cut-vertex regardless of
            // which one lies higher.
            if (maxLevel[source] < minLevel[target] && next[source] == -1 && previous[target] == -1) {
                next[source] = target;
                previous[target] = source;
            }
            if (maxLevel[target] < minLevel[source] && next[target] == -1 && previous[source] == -1) {
                next[target] = source;
                previous[source] = target;
            }
        }
        final int[] mergedIndex = new int[this.groupTotal];
        int mergedCount = 0;
        // Only chain heads (groups with no previous) start a walk, and each walk follows next to
        // the chain end, so each group receives one merged index.
        for (int g = 0; g < this.groupTotal; ++g) {
            if (previous[g] == -1) {
                for (int member = g; member > -1; member = next[member]) {
                    mergedIndex[member] = mergedCount;
                }
                ++mergedCount;
            }
        }
        this.groupTotal = mergedCount;
        for (int v = 0; v < this.vertexCount; ++v) {
            this.groupOf[v] = mergedIndex[this.groupOf[v]];
        }
        // Sized groupTotal - 1, the arc count of a tree on the merged groups. Arcs whose ends fall
        // into the same merged group are dropped.
        final int[] newSources = new int[this.groupTotal - 1];
        final int[] newTargets = new int[this.groupTotal - 1];
        int newArcCount = 0;
        for (int a = 0; a < this.arcCount; ++a) {
            final int source = mergedIndex[this.arcSources[a]];
            final int target = mergedIndex[this.arcTargets[a]];
            if (source != target) {
                newSources[newArcCount] = source;
                newTargets[newArcCount++] = target;
            }
        }
        this.arcCount = newArcCount;
        this.arcSources = newSources;
        this.arcTargets = newTargets;
    }

    /**
     * Numbers vertices breadth-first, level by level, inside each component. The search starts
     * from the vertices with no in-edges when they are strictly fewer than those with no
     * out-edges, and otherwise walks backwards from the latter. nextInLevel is shared by all
     * components, so each newly reached vertex takes the next free integer slot on its level. Each
     * component is then shifted to start at 0 and measured, and the components are laid side by
     * side, one unit apart, in the order rankByPriority returns.
     */
    private void assignAlongChains() {
        final int[][] sources = new int[this.componentCount][];
        final int[][] sinks = new int[this.componentCount][];
        final int[] sourceCount = new int[this.componentCount];
        final int[] sinkCount = new int[this.componentCount];
        for (int i = 0; i < this.componentCount; ++i) {
            sourceCount[i] = 0;
            sinkCount[i] = 0;
        }
        // Counting pass that sizes the source and sink lists of each component; the counts are
        // reset below and reused as fill cursors.
        for (int j = 0; j < this.vertexCount; ++j) {
            if (this.inNeighbors[j].length == 0) {
                ++sourceCount[this.componentOf[j]];
            }
            if (this.outNeighbors[j].length == 0) {
                ++sinkCount[this.componentOf[j]];
            }
        }
        for (int k = 0; k < this.componentCount; ++k) {
            sources[k] = new int[sourceCount[k]];
            sinks[k] = new int[sinkCount[k]];
        }
        for (int l = 0; l < this.componentCount; ++l) {
            sourceCount[l] = 0;
            sinkCount[l] = 0;
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            final int component = this.componentOf[v];
            if (this.inNeighbors[v].length == 0) {
                sources[component][sourceCount[component]++] = v;
            }
            if (this.outNeighbors[v].length == 0) {
                sinks[component][sinkCount[component]++] = v;
            }
        }
        final int[] queue = new int[this.vertexCount];
        final int[] nextInLevel = new int[this.levelCount];
        for (int level = 0; level < this.levelCount; ++level) {
            nextInLevel[level] = 0;
        }
        // -1 marks a vertex not yet reached; slots are never negative, so the test against 0.0
        // tells visited vertices apart.
        for (int v = 0; v < this.vertexCount; ++v) {
            this.positions[v] = -1.0;
        }
        for (int c = 0; c < this.componentCount; ++c) {
            if (sourceCount[c] < sinkCount[c]) {
                int tail = 0;
                int head = 0;
                for (int s = 0; s < sourceCount[c]; ++s) {
                    final int node = sources[c][s];
                    // Seeds take the next slot on their level first, so they sit left of the
                    // vertices reached from them on the same level.
                    this.positions[node] = nextInLevel[this.levelOf[node]]++;
                    queue[tail++] = node;
                }
                while (head < tail) {
                    final int node = queue[head++];
                    for (int e = 0; e < this.outNeighbors[node].length; ++e) {
                        final int successor = this.outNeighbors[node][e];
                        if (this.positions[successor] < 0.0) {
                            this.positions[successor] = nextInLevel[this.levelOf[successor]]++;
                            queue[tail++] = successor;
                        }
                    }
                }
            }
            else {
                int tail = 0;
                int head = 0;
                for (int s = 0; s < sinkCount[c]; ++s) {
                    final int node = sinks[c][s];
                    this.positions[node] = nextInLevel[this.levelOf[node]]++;
                    queue[tail++] = node;
                }
                while (head < tail) {
                    final int node = queue[head++];
                    for (int e = 0; e < this.inNeighbors[node].length; ++e) {
                        final int predecessor = this.inNeighbors[node][e];
                        if (this.positions[predecessor] < 0.0) {
                            this.positions[predecessor] = nextInLevel[this.levelOf[predecessor]]++;
                            queue[tail++] = predecessor;
                        }
                    }
                }
            }
        }
        final double[] extent = new double[this.componentCount];
        final double[] offset = new double[this.componentCount];
        for (int c = 0; c < this.componentCount; ++c) {
            extent[c] = 0.0;
            offset[c] = Double.MAX_VALUE;
        }
        // offset first holds each component's smallest slot, so subtracting it makes every
        // component start at 0; extent then becomes its largest slot.
        for (int v = 0; v < this.vertexCount; ++v) {
            final int component = this.componentOf[v];
            offset[component] = Math.min(offset[component], this.positions[v]);
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            this.positions[v] -= offset[this.componentOf[v]];
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            final int component = this.componentOf[v];
            extent[component] = Math.max(extent[component], this.positions[v]);
        }
        final int[] componentOrder = new int[this.componentCount];
        this.rankByPriority(componentOrder);
        // For example, component A spans 0 to 3 and B spans 0 to 1 with order [A, B]: A starts at
        // 0 and B at 0 + 3 + 1 = 4.
        offset[componentOrder[0]] = 0.0;
        for (int c = 1; c < this.componentCount; ++c) {
            final int previous = componentOrder[c - 1];
            offset[componentOrder[c]] = offset[previous] + extent[previous] + 1.0;
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            final int component = this.componentOf[v];
            this.positions[v] += offset[component];
        }
    }

    /**
     * Orders the components for assignAlongChains. ConstraintOrderSolver arranges all vertices
     * under every constraint, using vertex ids as their own indices, and writes each vertex's
     * resulting index into orderedIndex. A component containing a fixed vertex is scored by the
     * mean index of its fixed vertices only, any other by the mean over all its vertices, and
     * order receives the component ids sorted by that score.
     */
    private void rankByPriority(final int[] order) {
        final int[] orderedIndex = new int[this.vertexCount];
        final int[] identity = new int[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            identity[i] = i;
        }
        final List list = new Vector<>();
        for (int j = 0; j < this.constraintCount; ++j) {
            list.add(this.constraints[j]);
        }
        new ConstraintOrderSolver(this.vertexCount, this.levels, list, identity, orderedIndex).arrangeConstraints();
        final boolean[] hasFixed = new boolean[this.componentCount];
        final double[] meanIndex = new double[this.componentCount];
        final int[] counted = new int[this.componentCount];
        for (int k = 0; k < this.componentCount; ++k) {
            hasFixed[k] = false;
            meanIndex[k] = 0.0;
            counted[k] = 0;
        }
        for (int l = 0; l < this.vertexCount; ++l) {
            if (this.isFixed[l]) {
                hasFixed[this.componentOf[l]] = true;
            }
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            final int component = this.componentOf[v];
            // If a component has any fixed vertex, its free vertices are left out of the mean, so
            // the constraint order of the fixed ones alone decides its place.
            if (this.isFixed[v] || !hasFixed[component]) {
                meanIndex[component] += (double) orderedIndex[v];
                ++counted[component];
            }
        }
        for (int c = 0; c < this.componentCount; ++c) {
            meanIndex[c] /= (double) counted[c];
        }
        this.sorter.sortIndices(this.componentCount, meanIndex, order);
    }

    /**
     * Places the block-graph groups, then derives vertex positions. Groups start at their index
     * along a longest path of the group tree. Each round averages every group with its neighbours,
     * asks SeparationFinder for pairs to keep apart given each group's level span, minimises
     * squared arc lengths with gap 1, and shifts the minimum to 0. Vertices then copy their
     * group's position, and non-cut vertices are refined outward from the cut vertices.
     */
    private void optimizePositions() {
        this.buildNeighbors(this.groupTotal, this.arcCount, this.arcSources, this.arcTargets);
        final int[] degree = new int[this.groupTotal];
        final double[] groupPositions = new double[this.groupTotal];
        final double[] minLevel = new double[this.groupTotal];
        final double[] maxLevel = new double[this.groupTotal];
        final double[] smoothed = new double[this.groupTotal];
        final int[] pathGroups = new int[this.groupTotal];
        final int[] nearestOnPath = new int[this.groupTotal];
        for (int i = 0; i < this.groupTotal; ++i) {
            degree[i] = this.neighbors[i].length;
            minLevel[i] = Double.MAX_VALUE;
            maxLevel[i] = 0.0;
        }
        // Level spans per group, kept as doubles so they can be widened by a fraction below.
        for (int j = 0; j < this.vertexCount; ++j) {
            final int level = this.levelOf[j];
            final int group = this.groupOf[j];
            minLevel[group] = Math.min(minLevel[group], level);
            maxLevel[group] = Math.max(maxLevel[group], level);
        }
        // Widening by 0.1 gives a group confined to one level a nonzero span; for example, level 3
        // becomes 2.9 to 3.1.
        for (int k = 0; k < this.groupTotal; ++k) {
            minLevel[k] -= 0.1;
            maxLevel[k] += 0.1;
        }
        // Fills pathGroups with the path in order and nearestOnPath with each group's closest path
        // group, then returns the path length.
        final int pathLength = this.findDiameterPath(pathGroups, nearestOnPath);
        for (int l = 0; l < pathLength; ++l) {
            groupPositions[pathGroups[l]] = l;
        }
        // A group off the path copies the slot of its nearest path group, so a branch starts
        // stacked on the group where it attaches.
        for (int g = 0; g < this.groupTotal; ++g) {
            groupPositions[g] = groupPositions[nearestOnPath[g]];
        }
        final int[] separationFirst = new int[3 * this.groupTotal];
        final int[] separationSecond = new int[3 * this.groupTotal];
        final double[] separationGap = new double[3 * this.groupTotal];
        final double[] diagonal = new double[this.groupTotal];
        final double[] linear = new double[this.groupTotal];
        final int[] arcFirst = new int[this.arcCount];
        final int[] arcSecond = new int[this.arcCount];
        final double[] arcWeight = new double[this.arcCount];
        int termCount = 0;
        for (int s = 0; s < 3 * this.groupTotal; ++s) {
            separationGap[s] = 1.0;
        }
        for (int g = 0; g < this.groupTotal; ++g) {
            linear[g] = 0.0;
            diagonal[g] = 0.0;
        }
        // For each arc, +1 on both diagonal entries and -2 on the pair expand to (x_source -
        // x_target)^2, so the solve shortens arcs; linear stays zero.
        for (int a = 0; a < this.arcCount; ++a) {
            final int source = this.arcSources[a];
            final int target = this.arcTargets[a];
            diagonal[source] += 1.0;
            diagonal[target] += 1.0;
            arcFirst[termCount] = source;
            arcSecond[termCount] = target;
            arcWeight[termCount++] = -2.0;
        }
        // The loop runs for the ceiling of sqrt(groupTotal) rounds; for example, 10 groups give 4
        // rounds, since it continues while round < 3.16.
        for (int round = 0; round < Math.sqrt(this.groupTotal); ++round) {
            for (int g = 0; g < this.groupTotal; ++g) {
                double sum = groupPositions[g];
                for (int e = 0; e < degree[g]; ++e) {
                    sum += groupPositions[this.neighbors[g][e]];
                }
                smoothed[g] = sum / (degree[g] + 1);
            }
            for (int g = 0; g < this.groupTotal; ++g) {
                groupPositions[g] = smoothed[g];
            }
            // Recomputed every round because smoothing moves groups. The last argument is 0.0, and
            // the pairs are written into arrays with room for 3 * groupTotal entries.
            final int separationCount = SeparationFinder.findSeparations(this.groupTotal, groupPositions, minLevel, maxLevel, 0.0, separationFirst, separationSecond);
            this.optimizer.minimize(this.groupTotal, groupPositions, termCount, arcFirst, arcSecond, arcWeight, diagonal, linear, separationCount, separationFirst, separationSecond, separationGap, 0.001, 0.001);
            // Shifting the minimum to 0 after each round keeps coordinates from drifting between
            // rounds.
            double minimum = Double.MAX_VALUE;
            for (int g = 0; g < this.groupTotal; ++g) {
                minimum = Math.min(minimum, groupPositions[g]);
            }
            for (int g = 0; g < this.groupTotal; ++g) {
                groupPositions[g] -= minimum;
            }
        }
        // From here on every vertex starts at its group's coordinate, so all vertices of one group
        // coincide until the refinement below.
        for (int v = 0; v < this.vertexCount; ++v) {
            this.positions[v] = groupPositions[this.groupOf[v]];
        }
        // neighbors now switches to the vertex graph. degree still holds group-graph degrees and
        // is read through groupOf below.
        this.buildNeighbors(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets);
        final int[] queue = new int[this.vertexCount];
        final int[] depth = new int[this.vertexCount];
        final int[] pending = new int[this.vertexCount];
        int tail = 0;
        int head = 0;
        // Breadth-first distances from all cut vertices at once; a vertex that is not reached
        // keeps -1.
        for (int v = 0; v < this.vertexCount; ++v) {
            if (this.isBoundary[v]) {
                depth[v] = 0;
                queue[tail++] = v;
            }
            else {
                depth[v] = -1;
            }
        }
        while (head < tail) {
            final int node = queue[head++];
            for (int e = 0; e < this.neighbors[node].length; ++e) {
                final int next = this.neighbors[node][e];
                if (depth[next] < 0) {
                    depth[next] = depth[node] + 1;
                    queue[tail++] = next;
                }
            }
        }
        // pending counts the neighbours strictly closer to a cut vertex; each of them is to add
        // its position before the vertex is finished.
        for (int v = 0; v < this.vertexCount; ++v) {
            pending[v] = 0;
            for (int e = 0; e < this.neighbors[v].length; ++e) {
                if (depth[this.neighbors[v][e]] < depth[v]) {
                    ++pending[v];
                }
            }
        }
        // depth now keeps the number of neighbours closer to a cut vertex
        int spreadTail = 0;
        int spreadHead = 0;
        // The group position is kept only with the tiny weight degree^-9; for a group of degree 2
        // that is 2^-9, about 0.00195, so it barely shifts the average.
        for (int v = 0; v < this.vertexCount; ++v) {
            depth[v] = pending[v];
            if (this.isBoundary[v]) {
                queue[spreadTail++] = v;
            }
            else {
                this.positions[v] *= Math.pow(degree[this.groupOf[v]], -9.0);
            }
        }
        // Each dequeued vertex adds its position to every waiting non-cut neighbour. When a
        // neighbour's count reaches 0, its sum is divided by its closer-neighbour count plus the
        // same small weight, giving a weighted mean, and it is queued in turn. For example, group
        // position 5 with group degree 2 and closer neighbours at 3 and 4 gives (3 + 4 + 5·2^-9) /
        // (2 + 2^-9), about 3.50. Setting pending to -1 stops a finished vertex from being changed
        // again.
        while (spreadHead < spreadTail) {
            final int node = queue[spreadHead++];
            for (int e = 0; e < this.neighbors[node].length; ++e) {
                final int next = this.neighbors[node][e];
                if (!this.isBoundary[next]) {
                    if (pending[next] > 0) {
                        this.positions[next] += this.positions[node];
                        --pending[next];
                    }
                    if (pending[next] == 0 && !this.isBoundary[next]) {
                        this.positions[next] /= depth[next] + Math.pow(degree[this.groupOf[next]], -9.0);
                        queue[spreadTail++] = next;
                        pending[next] = -1;
                    }
                }
            }
        }
    }

    /**
     * Finds a longest path of the group tree through its centre, and for each group the path group
     * nearest to it. Leaves are peeled layer by layer, and the last group peeled is the centre.
     * Each branch off the centre is searched breadth-first, keeping the ends of the two deepest
     * branches, and the path runs from the deepest end through the centre to the second. A
     * multi-source search from all path groups then fills nearestOnPath. Returns the number of
     * groups on the path.
     */
    private int findDiameterPath(final int[] path, final int[] nearestOnPath) {
        // holds remaining degrees while peeling leaves, then distances from the centre
        final int[] remaining = new int[this.groupTotal];
        final int[] queue = new int[this.groupTotal];
        for (int i = 0; i < this.groupTotal; ++i) {
            remaining[i] = this.neighbors[i].length;
        }
        int tail = 0;
        int head = 0;
        for (int j = 0; j < this.groupTotal; ++j) {
            if (remaining[j] == 1) {
                queue[tail++] = j;
            }
        }
        // A group is queued the moment its remaining degree drops to exactly 1. For the tree
        // a-b-c-d-e the queue fills a, e, b, d, c, so c becomes the centre; its degree then falls
        // to 0 and it is not queued again.
        while (head < tail) {
            final int node = queue[head++];
            for (int k = 0; k < this.neighbors[node].length; ++k) {
                final int next = this.neighbors[node][k];
                if (--remaining[next] == 1) {
                    queue[tail++] = next;
                }
            }
        }
        final int[] parent = new int[this.groupTotal];
        for (int l = 0; l < this.groupTotal; ++l) {
            parent[l] = -1;
        }
        // If no leaf was queued, the centre defaults to group 0.
        final int center = (tail > 0) ? queue[tail - 1] : 0;
        parent[center] = center;
        remaining[center] = 0;
        int farthest = -1;
        int secondFarthest = -1;
        // parent doubles as the visited mark. The centre is its own parent so no branch walks back
        // through it, and remaining now holds the distance from the centre.
        for (int m = 0; m < this.neighbors[center].length; ++m) {
            final int start = this.neighbors[center][m];
            queue[0] = start;
            parent[start] = center;
            remaining[start] = 1;
            int branchHead = 0;
            int branchTail = 1;
            while (branchHead < branchTail) {
                final int node = queue[branchHead++];
                for (int e = 0; e < this.neighbors[node].length; ++e) {
                    final int next = this.neighbors[node][e];
                    if (parent[next] == -1) {
                        queue[branchTail++] = next;
                        parent[next] = node;
                        remaining[next] = remaining[node] + 1;
                    }
                }
            }
            // The last group dequeued by a breadth-first search lies at the greatest depth of that
            // branch.
            final int last = queue[branchTail - 1];
            if (farthest == -1) {
                farthest = last;
            }
            else if (secondFarthest == -1) {
                secondFarthest = last;
            }
            else if (remaining[farthest] < remaining[last] && remaining[farthest] <= remaining[secondFarthest]) {
                farthest = last;
            }
            else if (remaining[secondFarthest] < remaining[last]) {
                secondFarthest = last;
            }
        }
        // The first branch is written from its far end towards the centre, and the second back to
        // front so the path reads end to end. For a-b-c-d-e, path[0] and path[1] get a and b and
        // path[2] gets c; then e goes to path[4] and d to path[3].
        final int firstLength = (farthest > -1) ? remaining[farthest] : 0;
        int node = farthest;
        int index;
        for (index = 0; index < firstLength; ++index) {
            path[index] = node;
            node = parent[node];
        }
        path[index] = center;
        final int secondLength = (secondFarthest > -1) ? remaining[secondFarthest] : 0;
        int other = secondFarthest;
        for (int s = 0; s < secondLength; ++s) {
            path[index + secondLength - s] = other;
            other = parent[other];
        }
        final int pathLength = firstLength + secondLength + 1;
        for (int g = 0; g < this.groupTotal; ++g) {
            nearestOnPath[g] = -1;
        }
        int pathTail = 0;
        int pathHead = 0;
        // Every path group is its own nearest path group and seeds the queue, so each other group
        // inherits the path group its search front came from.
        for (int p = 0; p < pathLength; ++p) {
            final int pathNode = path[p];
            final int slot = pathTail++;
            nearestOnPath[pathNode] = pathNode;
            queue[slot] = pathNode;
        }
        while (pathHead < pathTail) {
            final int current = queue[pathHead++];
            for (int e = 0; e < this.neighbors[current].length; ++e) {
                final int next = this.neighbors[current][e];
                if (nearestOnPath[next] < 0) {
                    nearestOnPath[next] = nearestOnPath[current];
                    queue[pathTail++] = next;
                }
            }
        }
        return pathLength;
    }

    /**
     * Weighted-average sweeps. It starts from a quadratic solve and the constraint order, then in
     * each round goes down the levels averaging each vertex with its predecessors, goes up
     * averaging with successors, and goes down again over the lower half. After a level's
     * positions change, the moved vertices are re-sorted within their own slots, spaced by
     * normalizeLevel, swapped by crossing count, and put back into constraint order.
     */
    private void refineLevels() {
        this.solveInitialPositions();
        this.applyFixedPositions();
        int boundaryCount = 0;
        for (int i = 0; i < this.vertexCount; ++i) {
            if (this.inNeighbors[i].length == 0 || this.outNeighbors[i].length == 0) {
                ++boundaryCount;
            }
        }
        // exponent is the number of vertices per vertex that lacks in-edges or out-edges; for
        // example, 60 vertices with 12 such give 5. A larger exponent makes the level weight below
        // fall off faster.
        final double exponent = (double) this.vertexCount / boundaryCount;
        final double ownExponent = 2.0;
        final double neighborExponent = 3.0;
        // Integer division: 50 vertices on 8 levels give 6 rounds.
        final int rounds = this.vertexCount / this.levelCount;
        for (int j = 0; j < rounds; ++j) {
            for (int k = 1; k < this.levelCount; ++k) {
                final int length = this.levels[k].length;
                final boolean[] moved = new boolean[length];
                // (1 - k/(levelCount-1))^exponent falls from near 1 just below the top to 0 at the
                // bottom level; with 5 levels and exponent 2, level 1 gets 0.75^2 = 0.5625. The
                // vertex's own weight is (predecessors · levelWeight)^2, and each predecessor
                // weighs its out-degree cubed, so deep levels follow their predecessors and a
                // predecessor with many successors pulls harder.
                final double levelWeight = Math.pow(1.0 - (double) k / (this.levelCount - 1), exponent);
                for (int l = 0; l < length; ++l) {
                    final int node = this.levels[k][l];
                    final int predecessorCount = this.inNeighbors[node].length;
                    double weight = Math.pow(predecessorCount * levelWeight, ownExponent);
                    double weightedSum = this.positions[node] * weight;
                    for (int p = 0; p < predecessorCount; ++p) {
                        final int predecessor = this.inNeighbors[node][p];
                        final double predecessorWeight = Math.pow(this.outNeighbors[predecessor].length, neighborExponent);
                        weightedSum += this.positions[predecessor] * predecessorWeight;
                        weight += predecessorWeight;
                    }
                    // A vertex with zero total weight (no predecessors here) keeps both its
                    // position and its slot. A fixed vertex moves only halfway towards the
                    // average.
                    if (weight > 0.0) {
                        moved[l] = true;
                        this.positions[node] = (this.isFixed[node] ? ((this.positions[node] + weightedSum / weight) / 2.0) : (weightedSum / weight));
                    }
                    else {
                        moved[l] = false;
                    }
                }
                // Only the moved vertices are re-sorted, and they go back into the slots moved
                // vertices held, so unmoved vertices keep their slots.
                final int[] movable = new int[length];
                int movableCount = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        movable[movableCount++] = this.levels[k][m];
                    }
                }
                this.sorter.sortByKey(movableCount, movable, this.positions);
                int taken = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        this.levels[k][m] = movable[taken++];
                    }
                }
                // The level is re-spaced with gap 10, then adjacent vertices are swapped on
                // predecessor crossings, then reorderLevel restores the constraint order if the
                // level holds a fixed vertex.
                this.normalizeLevel(k, 10.0);
                this.sortLevelByIn(k);
                this.reorderLevel(k);
            }
            for (int k = this.levelCount - 2; k > -1; --k) {
                final int length = this.levels[k].length;
                final boolean[] moved = new boolean[length];
                // Mirror of the downward sweep: (k/(levelCount-1))^exponent is near 1 just above
                // the bottom and 0 at level 0, and each successor weighs its in-degree cubed.
                final double levelWeight = Math.pow((double) k / (this.levelCount - 1), exponent);
                for (int l = 0; l < length; ++l) {
                    final int node = this.levels[k][l];
                    final int successorCount = this.outNeighbors[node].length;
                    double weight = Math.pow(successorCount * levelWeight, ownExponent);
                    double weightedSum = this.positions[node] * weight;
                    for (int s = 0; s < successorCount; ++s) {
                        final int successor = this.outNeighbors[node][s];
                        final double successorWeight = Math.pow(this.inNeighbors[successor].length, neighborExponent);
                        weightedSum += this.positions[successor] * successorWeight;
                        weight += successorWeight;
                    }
                    if (weight > 0.0) {
                        moved[l] = true;
                        this.positions[node] = (this.isFixed[node] ? ((this.positions[node] + weightedSum / weight) / 2.0) : (weightedSum / weight));
                    }
                    else {
                        moved[l] = false;
                    }
                }
                final int[] movable = new int[length];
                int movableCount = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        movable[movableCount++] = this.levels[k][m];
                    }
                }
                this.sorter.sortByKey(movableCount, movable, this.positions);
                int taken = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        this.levels[k][m] = movable[taken++];
                    }
                }
                this.normalizeLevel(k, 10.0);
                this.sortLevelByOut(k);
                this.reorderLevel(k);
            }
            // The third sweep covers only the lower half. 2 - 2k/(levelCount-1) is 1 at the middle
            // and 0 at the bottom level; with 5 levels it starts at k = 3 with 0.5.
            for (int k = (this.levelCount + 1) / 2; k < this.levelCount; ++k) {
                final int length = this.levels[k].length;
                final boolean[] moved = new boolean[length];
                final double levelWeight = Math.pow(2.0 - 2.0 * k / (this.levelCount - 1), exponent);
                for (int l = 0; l < length; ++l) {
                    final int node = this.levels[k][l];
                    final int predecessorCount = this.inNeighbors[node].length;
                    double weight = Math.pow(predecessorCount * levelWeight, ownExponent);
                    double weightedSum = this.positions[node] * weight;
                    for (int p = 0; p < predecessorCount; ++p) {
                        final int predecessor = this.inNeighbors[node][p];
                        final double predecessorWeight = Math.pow(this.outNeighbors[predecessor].length, neighborExponent);
                        weightedSum += this.positions[predecessor] * predecessorWeight;
                        weight += predecessorWeight;
                    }
                    if (weight > 0.0) {
                        moved[l] = true;
                        this.positions[node] = (this.isFixed[node] ? ((this.positions[node] + weightedSum / weight) / 2.0) : (weightedSum / weight));
                    }
                    else {
                        moved[l] = false;
                    }
                }
                final int[] movable = new int[length];
                int movableCount = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        movable[movableCount++] = this.levels[k][m];
                    }
                }
                this.sorter.sortByKey(movableCount, movable, this.positions);
                int taken = 0;
                for (int m = 0; m < length; ++m) {
                    if (moved[m]) {
                        this.levels[k][m] = movable[taken++];
                    }
                }
                this.normalizeLevel(k, 10.0);
                this.sortLevelByIn(k);
                this.reorderLevel(k);
            }
            // Each round ends by reapplying the constraint order on fixed levels and running a
            // full sort with bubble passes.
            this.applyFixedPositions();
            this.sortAllLevels();
        }
    }

    /**
     * Sorts each level by position, then runs edgeCount / levelCount rounds of downward and upward
     * bubble passes. For example, 40 edges on 8 levels give 5 rounds, and fewer edges than levels
     * give none.
     */
    private void sortLevels() {
        for (int i = 0; i < this.levelCount; ++i) {
            this.sorter.sortByKey(this.levels[i].length, this.levels[i], this.positions);
        }
        for (int j = 0; j < this.edgeCount / this.levelCount; ++j) {
            for (int k = 0; k < this.levelCount; ++k) {
                this.bubbleSortLevel(k);
            }
            for (int l = this.levelCount - 1; l > -1; --l) {
                this.bubbleSortLevel(l);
            }
        }
    }

    /**
     * Repeats left-to-right passes over one level until a pass makes no swap. Two neighbours swap
     * when they pass haveSameGroups and the crossings of their in-edges and out-edges in the
     * current order exceed those with the order reversed; equal counts keep the order. The pair's
     * positions are swapped too, so sorting by position still gives the level order.
     */
    private void bubbleSortLevel(final int level) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < this.levels[level].length - 1; ++i) {
                final int left = this.levels[level][i];
                final int right = this.levels[level][i + 1];
                if (this.haveSameGroups(left, right)) {
                    // countInversions sorts the neighbour lists in place by position, so the
                    // entries of inNeighbors and outNeighbors change order as a side effect.
                    final int inCrossings = this.countInversions(this.inNeighbors[left], this.inNeighbors[right]);
                    final int inCrossingsSwapped = this.countInversions(this.inNeighbors[right], this.inNeighbors[left]);
                    if (inCrossings + this.countInversions(this.outNeighbors[left], this.outNeighbors[right]) > inCrossingsSwapped + this.countInversions(this.outNeighbors[right], this.outNeighbors[left])) {
                        changed = true;
                        this.levels[level][i] = right;
                        this.levels[level][i + 1] = left;
                        final double position = this.positions[left];
                        this.positions[left] = this.positions[right];
                        this.positions[right] = position;
                    }
                }
            }
        }
    }

    /**
     * Same swap rule as bubbleSortLevel but counting only in-edge crossings; it follows a downward
     * averaging step, whose positions came from predecessors.
     */
    private void sortLevelByIn(final int level) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < this.levels[level].length - 1; ++i) {
                final int left = this.levels[level][i];
                final int right = this.levels[level][i + 1];
                if (this.haveSameGroups(left, right) && this.countInversions(this.inNeighbors[left], this.inNeighbors[right]) > this.countInversions(this.inNeighbors[right], this.inNeighbors[left])) {
                    changed = true;
                    this.levels[level][i] = right;
                    this.levels[level][i + 1] = left;
                    final double position = this.positions[left];
                    this.positions[left] = this.positions[right];
                    this.positions[right] = position;
                }
            }
        }
    }

    /**
     * Out-edge counterpart of sortLevelByIn, used after the upward averaging step.
     */
    private void sortLevelByOut(final int level) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < this.levels[level].length - 1; ++i) {
                final int left = this.levels[level][i];
                final int right = this.levels[level][i + 1];
                if (this.haveSameGroups(left, right) && this.countInversions(this.outNeighbors[left], this.outNeighbors[right]) > this.countInversions(this.outNeighbors[right], this.outNeighbors[left])) {
                    changed = true;
                    this.levels[level][i] = right;
                    this.levels[level][i + 1] = left;
                    final double position = this.positions[left];
                    this.positions[left] = this.positions[right];
                    this.positions[right] = position;
                }
            }
        }
    }

    /**
     * Counts the pairs (a, b), with a from first and b from second, where a lies right of b: the
     * crossings between edges to the two vertices' neighbours when first's vertex sits on the
     * left. Both lists are sorted by position in place and then merged. When second's element is
     * smaller, every remaining element of first is larger, so all of them are counted at once. For
     * example, first at [1, 4] and second at [2, 3] give 0 + 1 + 1 = 2; equal positions are not
     * counted.
     */
    private int countInversions(int[] first, int[] second) {
        this.sorter.sortByKey(first.length, first, this.positions);
        this.sorter.sortByKey(second.length, second, this.positions);
        int firstIndex = 0;
        int secondIndex = 0;
        int inversions = 0;
        int remaining = first.length;
        while (firstIndex < first.length && secondIndex < second.length) {
            final int firstNode = first[firstIndex];
            final int secondNode = second[secondIndex];
            if (this.positions[firstNode] <= this.positions[secondNode]) {
                ++firstIndex;
                --remaining;
            }
            else {
                inversions += remaining;
                ++secondIndex;
            }
        }
        return inversions;
    }

    /**
     * Decides whether two vertices may trade places. Their relation-id lists must be identical
     * when both are non-empty, and an empty list on either side passes this test. The proximity
     * lists are compared next: both empty passes, otherwise they must be identical, so a vertex in
     * some proximity constraint never matches one in none.
     */
    private boolean haveSameGroups(final int first, final int second) {
        boolean same = true;
        final int length = this.sameGroupIds[first].length;
        final int length2 = this.sameGroupIds[second].length;
        if (length > 0 && length2 > 0) {
            if (length == length2) {
                for (int i = 0; i < length; ++i) {
                    if (this.sameGroupIds[first][i] != this.sameGroupIds[second][i]) {
                        same = false;
                        break;
                    }
                }
            }
            else {
                same = false;
            }
        }
        final int length3 = this.linkGroups[first].length;
        final int length4 = this.linkGroups[second].length;
        if (!same || (length3 <= 0 && length4 <= 0)) {
            return same;
        }
        if (length3 == length4) {
            for (int j = 0; j < length3; ++j) {
                if (this.linkGroups[first][j] != this.linkGroups[second][j]) {
                    return false;
                }
            }
        }
        else {
            same = false;
        }
        return same;
    }

    /**
     * Sorts every level by position, then runs one downward and one upward bubble pass.
     */
    private void sortAllLevels() {
        for (int i = 0; i < this.levelCount; ++i) {
            this.sorter.sortByKey(this.levels[i].length, this.levels[i], this.positions);
        }
        for (int j = 0; j < this.levelCount; ++j) {
            this.bubbleSortLevel(j);
        }
        for (int k = this.levelCount - 1; k > -1; --k) {
            this.bubbleSortLevel(k);
        }
    }

    // Swaps neighbouring chains of single-in/single-out nodes whose ends cross.
    private void reorderLevels() {
        for (int i = 0; i < this.levelCount; ++i) {
            this.sorter.sortByKey(this.levels[i].length, this.levels[i], this.positions);
        }
        // slot holds each vertex's index in its level. It is rebuilt at the start of every pass
        // and kept current while chain segments are swapped.
        final int[] slot = new int[this.vertexCount];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int j = 0; j < this.levelCount; ++j) {
                for (int k = 0; k < this.levels[j].length; ++k) {
                    slot[this.levels[j][k]] = k;
                }
            }
            // Downward pass over the inner levels. Adjacent chain vertices whose predecessors
            // cross start a walk down both chains. Each pair is checked with canSwapInLevel, and
            // the walk moves on while both successors are still chain vertices in left-right
            // order. If every visited pair was swappable and the chains also cross where the walk
            // stopped, the segment is swapped pair by pair, removing the crossing at both ends.
            for (int l = 1; l < this.levelCount - 1; ++l) {
                final int length = this.levels[l].length;
                for (int m = 0; m < length - 1; ++m) {
                    final int left = this.levels[l][m];
                    final int right = this.levels[l][m + 1];
                    if (this.isChainNode(left) && this.isChainNode(right)) {
                        final int leftPredecessor = this.inNeighbors[left][0];
                        final int rightPredecessor = this.inNeighbors[right][0];
                        if (this.positions[rightPredecessor] < this.positions[leftPredecessor]) {
                            int leftNode = left;
                            int rightNode = right;
                            boolean swappable;
                            do {
                                swappable = this.canSwapInLevel(leftNode, rightNode, slot);
                                leftNode = this.outNeighbors[leftNode][0];
                                rightNode = this.outNeighbors[rightNode][0];
                            } while (swappable && this.isChainNode(leftNode) && this.isChainNode(rightNode) && this.positions[leftNode] < this.positions[rightNode]);
                            // The swap walk uses the same stop rule as the check walk on pairs not
                            // yet swapped, so it swaps exactly the pairs that were checked.
                            if (swappable && this.positions[rightNode] <= this.positions[leftNode]) {
                                changed = true;
                                int first = left;
                                int second = right;
                                do {
                                    final double position = this.positions[first];
                                    this.positions[first] = this.positions[second];
                                    this.positions[second] = position;
                                    final int level = this.levelOf[first];
                                    final int firstSlot = slot[first];
                                    final int secondSlot = slot[second];
                                    this.levels[level][firstSlot] = second;
                                    this.levels[level][secondSlot] = first;
                                    slot[first] = secondSlot;
                                    slot[second] = firstSlot;
                                    first = this.outNeighbors[first][0];
                                    second = this.outNeighbors[second][0];
                                } while (this.isChainNode(first) && this.isChainNode(second) && this.positions[first] < this.positions[second]);
                            }
                        }
                    }
                }
            }
            // Upward mirror: it starts from pairs whose successors cross and walks through
            // predecessors, and the starting pair must also pass haveSameGroups.
            for (int l = this.levelCount - 2; l > 0; --l) {
                final int length = this.levels[l].length;
                for (int m = 0; m < length - 1; ++m) {
                    final int left = this.levels[l][m];
                    final int right = this.levels[l][m + 1];
                    if (this.haveSameGroups(left, right) && this.isChainNode(left) && this.isChainNode(right)) {
                        final int leftSuccessor = this.outNeighbors[left][0];
                        final int rightSuccessor = this.outNeighbors[right][0];
                        if (this.positions[rightSuccessor] < this.positions[leftSuccessor]) {
                            int leftNode = left;
                            int rightNode = right;
                            boolean swappable;
                            do {
                                swappable = this.canSwapInLevel(leftNode, rightNode, slot);
                                leftNode = this.inNeighbors[leftNode][0];
                                rightNode = this.inNeighbors[rightNode][0];
                            } while (swappable && this.isChainNode(leftNode) && this.isChainNode(rightNode) && this.positions[leftNode] < this.positions[rightNode]);
                            if (swappable && this.positions[rightNode] <= this.positions[leftNode]) {
                                changed = true;
                                int first = left;
                                int second = right;
                                do {
                                    final double position = this.positions[first];
                                    this.positions[first] = this.positions[second];
                                    this.positions[second] = position;
                                    final int level = this.levelOf[first];
                                    final int firstSlot = slot[first];
                                    final int secondSlot = slot[second];
                                    this.levels[level][firstSlot] = second;
                                    this.levels[level][secondSlot] = first;
                                    slot[first] = secondSlot;
                                    slot[second] = firstSlot;
                                    first = this.inNeighbors[first][0];
                                    second = this.inNeighbors[second][0];
                                } while (this.isChainNode(first) && this.isChainNode(second) && this.positions[first] < this.positions[second]);
                            }
                        }
                    }
                }
            }
            // Bubble passes after each round can reorder further; the outer loop ends only after a
            // pass with no chain swap.
            for (int l = 0; l < this.levelCount; ++l) {
                this.bubbleSortLevel(l);
            }
            for (int l = this.levelCount - 1; l > -1; --l) {
                this.bubbleSortLevel(l);
            }
        }
    }

    /**
     * With exactly one in-neighbour and one out-neighbour, following a chain through index 0 is
     * unambiguous.
     */
    private boolean isChainNode(final int node) {
        return this.inNeighbors[node].length == 1 && this.outNeighbors[node].length == 1;
    }

    /**
     * True when both vertices share groups and every vertex strictly between their slots shares
     * groups with each of them. When second's slot comes before first's, the between check is
     * empty.
     */
    private boolean canSwapInLevel(final int first, final int second, final int[] slot) {
        final boolean haveSameGroups = this.haveSameGroups(first, second);
        if (haveSameGroups) {
            final int[] level = this.levels[this.levelOf[first]];
            final int firstSlot = slot[first];
            final int secondSlot = slot[second];
            for (int i = firstSlot + 1; i < secondSlot; ++i) {
                final int between = level[i];
                if (!this.haveSameGroups(first, between) || !this.haveSameGroups(between, second)) {
                    return false;
                }
            }
            return haveSameGroups;
        }
        return haveSameGroups;
    }

    /**
     * Marks every vertex named by an ordering, alignment, proximity or cluster constraint as
     * fixed; other constraint types add nothing.
     */
    private void markFixedNodes() {
        this.isFixed = new boolean[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            this.isFixed[i] = false;
        }
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof NodeAdjacency) {
                final NodeAdjacency orderingConstraint = (NodeAdjacency) layoutConstraint;
                for (int k = 0; k < orderingConstraint.getBeforeCount(); ++k) {
                    this.isFixed[orderingConstraint.getBeforeNode(k)] = true;
                }
                for (int l = 0; l < orderingConstraint.getAfterCount(); ++l) {
                    this.isFixed[orderingConstraint.getAfterNode(l)] = true;
                }
            }
            if (layoutConstraint instanceof AlignmentConstraint) {
                final AlignmentConstraint alignmentConstraint = (AlignmentConstraint) layoutConstraint;
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    this.isFixed[alignmentConstraint.getAlignedNode(m)] = true;
                }
            }
            if (layoutConstraint instanceof ProximityConstraint) {
                final ProximityConstraint proximityConstraint = (ProximityConstraint) layoutConstraint;
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    this.isFixed[proximityConstraint.getMember(m)] = true;
                }
            }
            if (layoutConstraint instanceof NodeCluster) {
                final NodeCluster groupConstraint = (NodeCluster) layoutConstraint;
                for (int m = 0; m < groupConstraint.getNodeCount(); ++m) {
                    this.isFixed[groupConstraint.getNode(m)] = true;
                }
            }
        }
    }

    // Splits every constraint into per-level constraints for the levels that hold at least two of its nodes.
    private void buildGroups() {
        this.groupSizes = new int[this.levelCount];
        this.groupMembers = new LayoutConstraint[this.levelCount][];
        // state per level while one constraint is scanned: 0 nothing seen, 1 one qualifying vertex
        // seen, 2 level already counted. It is reset to 0 after each constraint so the array can
        // be shared.
        final int[] state = new int[this.levelCount];
        for (int i = 0; i < this.levelCount; ++i) {
            state[i] = 0;
            this.groupSizes[i] = 0;
        }
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof NodeAdjacency) {
                final NodeAdjacency orderingConstraint = (NodeAdjacency) layoutConstraint;
                // For an ordering, a level counts only if it holds both a before vertex and an
                // after vertex; two before vertices alone do not count.
                for (int k = 0; k < orderingConstraint.getBeforeCount(); ++k) {
                    state[this.levelOf[orderingConstraint.getBeforeNode(k)]] = 1;
                }
                for (int l = 0; l < orderingConstraint.getAfterCount(); ++l) {
                    final int afterNode = orderingConstraint.getAfterNode(l);
                    final int level = this.levelOf[afterNode];
                    if (state[level] == 1) {
                        ++this.groupSizes[level];
                        state[level] = 2;
                    }
                }
                for (int m = 0; m < orderingConstraint.getBeforeCount(); ++m) {
                    final int beforeNode = orderingConstraint.getBeforeNode(m);
                    state[this.levelOf[beforeNode]] = 0;
                }
                for (int m = 0; m < orderingConstraint.getAfterCount(); ++m) {
                    final int afterNode = orderingConstraint.getAfterNode(m);
                    state[this.levelOf[afterNode]] = 0;
                }
            }
            if (layoutConstraint instanceof AlignmentConstraint) {
                final AlignmentConstraint alignmentConstraint = (AlignmentConstraint) layoutConstraint;
                // For alignment and proximity, the second member found on a level makes that level
                // count once, however many more members it holds.
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    final int alignedNode = alignmentConstraint.getAlignedNode(m);
                    final int level = this.levelOf[alignedNode];
                    if (state[level] == 0) {
                        state[level] = 1;
                    }
                    else if (state[level] == 1) {
                        ++this.groupSizes[level];
                        state[level] = 2;
                    }
                }
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    final int alignedNode = alignmentConstraint.getAlignedNode(m);
                    state[this.levelOf[alignedNode]] = 0;
                }
            }
            if (layoutConstraint instanceof ProximityConstraint) {
                final ProximityConstraint proximityConstraint = (ProximityConstraint) layoutConstraint;
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    final int member = proximityConstraint.getMember(m);
                    final int level = this.levelOf[member];
                    if (state[level] == 0) {
                        state[level] = 1;
                    }
                    else if (state[level] == 1) {
                        ++this.groupSizes[level];
                        state[level] = 2;
                    }
                }
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    final int member = proximityConstraint.getMember(m);
                    state[this.levelOf[member]] = 0;
                }
            }
        }
        // Second pass: allocates exactly the counted slots, then reuses groupSizes as the fill
        // cursor.
        for (int level = 0; level < this.levelCount; ++level) {
            this.groupMembers[level] = new LayoutConstraint[this.groupSizes[level]];
            this.groupSizes[level] = 0;
        }
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof NodeAdjacency) {
                final NodeAdjacency orderingConstraint = (NodeAdjacency) layoutConstraint;
                final int priority = orderingConstraint.getPriority();
                for (int m = 0; m < orderingConstraint.getBeforeCount(); ++m) {
                    state[this.levelOf[orderingConstraint.getBeforeNode(m)]] = 1;
                }
                for (int m = 0; m < orderingConstraint.getAfterCount(); ++m) {
                    final int afterNode = orderingConstraint.getAfterNode(m);
                    final int level = this.levelOf[afterNode];
                    if (state[level] == 1) {
                        state[level] = 2;
                        // The copy carries the original's priority and only the vertices on this
                        // level: before vertices go into its first group and after vertices into
                        // its second.
                        this.groupMembers[level][this.groupSizes[level]] = new NodeAdjacency(priority);
                    }
                }
                for (int m = 0; m < orderingConstraint.getBeforeCount(); ++m) {
                    final int beforeNode = orderingConstraint.getBeforeNode(m);
                    final int level = this.levelOf[beforeNode];
                    if (state[level] == 2) {
                        ((NodeAdjacency) this.groupMembers[level][this.groupSizes[level]]).addFirstGroupNode(beforeNode);
                    }
                }
                for (int m = 0; m < orderingConstraint.getAfterCount(); ++m) {
                    final int afterNode = orderingConstraint.getAfterNode(m);
                    final int level = this.levelOf[afterNode];
                    if (state[level] == 2) {
                        ((NodeAdjacency) this.groupMembers[level][this.groupSizes[level]]).addSecondGroupNode(afterNode);
                    }
                }
                for (int m = 0; m < orderingConstraint.getBeforeCount(); ++m) {
                    final int beforeNode = orderingConstraint.getBeforeNode(m);
                    final int level = this.levelOf[beforeNode];
                    // The cursor moves once per level, because the first vertex seen on a counted
                    // level advances it and the reset to 0 stops the others.
                    if (state[level] == 2) {
                        ++this.groupSizes[level];
                    }
                    state[this.levelOf[beforeNode]] = 0;
                }
                for (int m = 0; m < orderingConstraint.getAfterCount(); ++m) {
                    final int afterNode = orderingConstraint.getAfterNode(m);
                    state[this.levelOf[afterNode]] = 0;
                }
            }
            if (layoutConstraint instanceof AlignmentConstraint) {
                final AlignmentConstraint alignmentConstraint = (AlignmentConstraint) layoutConstraint;
                final int priority = alignmentConstraint.getPriority();
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    final int alignedNode = alignmentConstraint.getAlignedNode(m);
                    final int level = this.levelOf[alignedNode];
                    if (state[level] == 0) {
                        state[level] = 1;
                    }
                    else if (state[level] == 1) {
                        state[level] = 2;
                        this.groupMembers[level][this.groupSizes[level]] = new AlignmentConstraint(priority);
                    }
                }
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    final int alignedNode = alignmentConstraint.getAlignedNode(m);
                    final int level = this.levelOf[alignedNode];
                    if (state[level] == 2) {
                        ((AlignmentConstraint) this.groupMembers[level][this.groupSizes[level]]).addNode(alignedNode);
                    }
                }
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    final int alignedNode = alignmentConstraint.getAlignedNode(m);
                    final int level = this.levelOf[alignedNode];
                    if (state[level] == 2) {
                        ++this.groupSizes[level];
                    }
                    state[this.levelOf[alignedNode]] = 0;
                }
            }
            if (layoutConstraint instanceof ProximityConstraint) {
                final ProximityConstraint proximityConstraint = (ProximityConstraint) layoutConstraint;
                final int priority = proximityConstraint.getPriority();
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    final int member = proximityConstraint.getMember(m);
                    final int level = this.levelOf[member];
                    if (state[level] == 0) {
                        state[level] = 1;
                    }
                    else if (state[level] == 1) {
                        state[level] = 2;
                        this.groupMembers[level][this.groupSizes[level]] = new ProximityConstraint(priority);
                    }
                }
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    final int member = proximityConstraint.getMember(m);
                    final int level = this.levelOf[member];
                    if (state[level] == 2) {
                        ((ProximityConstraint) this.groupMembers[level][this.groupSizes[level]]).addNode(member);
                    }
                }
                for (int m = 0; m < proximityConstraint.getMemberCount(); ++m) {
                    final int member = proximityConstraint.getMember(m);
                    final int level = this.levelOf[member];
                    if (state[level] == 2) {
                        ++this.groupSizes[level];
                    }
                    state[this.levelOf[member]] = 0;
                }
            }
        }
    }

    /**
     * Lists the levels that hold a fixed vertex and every vertex on those levels, with fixedIndex
     * giving each such vertex's slot in fixedNodes. For example, vertices 0 to 4 on levels 0, 1,
     * 0, 1, 2 with only vertex 1 fixed give fixedLevels [1], fixedNodes [1, 3], fixedIndex[1] = 0
     * and fixedIndex[3] = 1.
     */
    private void indexFixedNodes() {
        this.levelHasFixed = new boolean[this.levelCount];
        for (int i = 0; i < this.levelCount; ++i) {
            this.levelHasFixed[i] = false;
        }
        for (int j = 0; j < this.vertexCount; ++j) {
            if (this.isFixed[j]) {
                this.levelHasFixed[this.levelOf[j]] = true;
            }
        }
        this.fixedLevelCount = 0;
        for (int k = 0; k < this.levelCount; ++k) {
            if (this.levelHasFixed[k]) {
                ++this.fixedLevelCount;
            }
        }
        this.fixedLevels = new int[this.fixedLevelCount];
        this.fixedLevelCount = 0;
        for (int l = 0; l < this.levelCount; ++l) {
            if (this.levelHasFixed[l]) {
                this.fixedLevels[this.fixedLevelCount++] = l;
            }
        }
        this.fixedNodeCount = 0;
        for (int v = 0; v < this.vertexCount; ++v) {
            if (this.levelHasFixed[this.levelOf[v]]) {
                ++this.fixedNodeCount;
            }
        }
        this.fixedNodes = new int[this.fixedNodeCount];
        this.fixedIndex = new int[this.vertexCount];
        this.fixedNodeCount = 0;
        for (int v = 0; v < this.vertexCount; ++v) {
            if (this.levelHasFixed[this.levelOf[v]]) {
                this.fixedNodes[this.fixedNodeCount] = v;
                this.fixedIndex[v] = this.fixedNodeCount++;
            }
        }
    }

    /**
     * Fills sameGroupIds from the relation lists. With separate false, every vertex copies its
     * relation ids. With separate true, each real vertex gets just its own index, and so does any
     * dummy with a relation; a dummy without relations keeps an empty list, which passes the id
     * test in haveSameGroups against any vertex.
     */
    private void buildNodeSets(final boolean separate) {
        this.collectRelations();
        this.sameGroupIds = new int[this.vertexCount][];
        for (int i = 0; i < this.nodeCount; ++i) {
            if (!separate) {
                final Vector vector = this.nodeRelations[i];
                final int size = vector.size();
                this.sameGroupIds[i] = new int[size];
                for (int j = 0; j < size; ++j) {
                    this.sameGroupIds[i][j] = (Integer) vector.elementAt(j);
                }
            }
            else {
                this.sameGroupIds[i] = new int[1];
                this.sameGroupIds[i][0] = i;
            }
        }
        for (int k = this.nodeCount; k < this.vertexCount; ++k) {
            final Vector vector = this.nodeRelations[k];
            final int size = vector.size();
            if (separate && size > 0) {
                this.sameGroupIds[k] = new int[1];
                this.sameGroupIds[k][0] = k;
            }
            else {
                this.sameGroupIds[k] = new int[size];
                for (int l = 0; l < size; ++l) {
                    this.sameGroupIds[k][l] = (Integer) vector.elementAt(l);
                }
            }
        }
    }

    /**
     * Gives each vertex the ids of the relations it belongs to, in constraint order. An ordering's
     * before vertices share one id and its after vertices the next; each aligned vertex gets an id
     * of its own; a cluster's vertices share one id. Proximity constraints add nothing here
     * because indexLinkGroups covers them.
     */
    private void collectRelations() {
        this.nodeRelations = new Vector[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            this.nodeRelations[i] = new Vector<>();
        }
        int relationId = 0;
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof NodeAdjacency) {
                final NodeAdjacency orderingConstraint = (NodeAdjacency) layoutConstraint;
                for (int k = 0; k < orderingConstraint.getBeforeCount(); ++k) {
                    this.nodeRelations[orderingConstraint.getBeforeNode(k)].addElement(new Integer(relationId));
                }
                ++relationId;
                for (int l = 0; l < orderingConstraint.getAfterCount(); ++l) {
                    this.nodeRelations[orderingConstraint.getAfterNode(l)].addElement(new Integer(relationId));
                }
                ++relationId;
            }
            if (layoutConstraint instanceof AlignmentConstraint) {
                final AlignmentConstraint alignmentConstraint = (AlignmentConstraint) layoutConstraint;
                for (int m = 0; m < alignmentConstraint.getAlignedCount(); ++m) {
                    this.nodeRelations[alignmentConstraint.getAlignedNode(m)].addElement(new Integer(relationId++));
                }
            }
            if (layoutConstraint instanceof NodeCluster) {
                final NodeCluster groupConstraint = (NodeCluster) layoutConstraint;
                for (int m = 0; m < groupConstraint.getNodeCount(); ++m) {
                    this.nodeRelations[groupConstraint.getNode(m)].addElement(new Integer(relationId));
                }
                ++relationId;
            }
        }
    }

    /**
     * Builds the proximity lists: counts each vertex's memberships first, then fills the rows,
     * with count reused as the cursor.
     */
    private void indexLinkGroups() {
        this.linkGroups = new int[this.vertexCount][];
        final int[] count = new int[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            count[i] = 0;
        }
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof ProximityConstraint) {
                final ProximityConstraint proximityConstraint = (ProximityConstraint) layoutConstraint;
                for (int k = 0; k < proximityConstraint.getMemberCount(); ++k) {
                    ++count[proximityConstraint.getMember(k)];
                }
            }
        }
        for (int l = 0; l < this.vertexCount; ++l) {
            this.linkGroups[l] = new int[count[l]];
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            count[v] = 0;
        }
        for (int j = 0; j < this.constraintCount; ++j) {
            final LayoutConstraint layoutConstraint = this.constraints[j];
            if (layoutConstraint instanceof ProximityConstraint) {
                final ProximityConstraint proximityConstraint = (ProximityConstraint) layoutConstraint;
                for (int k = 0; k < proximityConstraint.getMemberCount(); ++k) {
                    final int member = proximityConstraint.getMember(k);
                    this.linkGroups[member][count[member]++] = j;
                }
            }
        }
    }

    /**
     * Puts one level into the order its per-level constraints ask for; levels without a fixed
     * vertex return at once. The level is passed as a single group of indexInLevel ids, and the
     * solver writes a new index for each id. Each vertex is placed at its new index, then the
     * level is re-spaced with gap 10. This needs indexInLevel to be a permutation of 0 to length -
     * 1 within the level, as buildLevels builds it.
     */
    private void reorderLevel(final int level) {
        if (!this.levelHasFixed[level]) {
            return;
        }
        final int[][] indices = new int[1][];
        final int[] nodes = this.levels[level];
        indices[0] = new int[nodes.length];
        for (int i = 0; i < nodes.length; ++i) {
            indices[0][i] = this.indexInLevel[nodes[i]];
        }
        final int[] newIndex = new int[nodes.length];
        final List list = new Vector<>();
        for (int j = 0; j < this.groupSizes[level]; ++j) {
            list.add(this.groupMembers[level][j]);
        }
        new ConstraintOrderSolver(nodes.length, indices, list, this.indexInLevel, newIndex).arrangeConstraints();
        final int[] reordered = new int[nodes.length];
        for (int k = 0; k < nodes.length; ++k) {
            final int node = nodes[k];
            reordered[newIndex[this.indexInLevel[node]]] = node;
        }
        this.levels[level] = reordered;
        this.normalizeLevel(level, 10.0);
    }

    /**
     * Puts every level with a fixed vertex into the order ConstraintOrderSolver derives from all
     * constraints. Positions are temporarily replaced by the solver's indices only so that
     * sortByKey yields that order. The saved coordinates are then restored, and normalizeLevel
     * respaces each such level in its new order with gap 10.
     */
    private void applyFixedPositions() {
        final int[][] indices = new int[this.fixedLevelCount][];
        for (int i = 0; i < this.fixedLevelCount; ++i) {
            final int[] nodes = this.levels[this.fixedLevels[i]];
            indices[i] = new int[nodes.length];
            for (int j = 0; j < nodes.length; ++j) {
                indices[i][j] = this.fixedIndex[nodes[j]];
            }
        }
        final double[] savedPositions = new double[this.fixedNodeCount];
        final int[] orderedIndex = new int[this.fixedNodeCount];
        final List list = new Vector<>();
        for (int k = 0; k < this.constraintCount; ++k) {
            list.add(this.constraints[k]);
        }
        new ConstraintOrderSolver(this.fixedNodeCount, indices, list, this.fixedIndex, orderedIndex).arrangeConstraints();
        for (int l = 0; l < this.fixedNodeCount; ++l) {
            savedPositions[l] = this.positions[this.fixedNodes[l]];
            this.positions[this.fixedNodes[l]] = orderedIndex[l];
        }
        for (int m = 0; m < this.fixedLevelCount; ++m) {
            final int level = this.fixedLevels[m];
            this.sorter.sortByKey(this.levels[level].length, this.levels[level], this.positions);
        }
        for (int n = 0; n < this.fixedNodeCount; ++n) {
            this.positions[this.fixedNodes[n]] = savedPositions[n];
        }
        for (int m = 0; m < this.fixedLevelCount; ++m) {
            this.normalizeLevel(this.fixedLevels[m], 10.0);
        }
    }

    /**
     * Quadratic start for refineLevels. Neighbours within a level, in the order that sorting by
     * position gives, get separation gap 10; each edge adds (x_source - x_target)^2; both
     * tolerances are 0.1. The arrays hold vertexCount - 1 gaps, which is enough because a level of
     * n vertices has n - 1 neighbour pairs.
     */
    private void solveInitialPositions() {
        final int[] separationLeft = new int[this.vertexCount - 1];
        final int[] separationRight = new int[this.vertexCount - 1];
        final double[] separationGap = new double[this.vertexCount - 1];
        int separationCount = 0;
        for (int i = 0; i < this.levelCount; ++i) {
            this.sorter.sortByKey(this.levels[i].length, this.levels[i], this.positions);
            for (int j = 0; j < this.levels[i].length - 1; ++j) {
                final int left = this.levels[i][j];
                final int right = this.levels[i][j + 1];
                separationLeft[separationCount] = left;
                separationRight[separationCount] = right;
                separationGap[separationCount++] = 10.0;
            }
        }
        final double[] diagonal = new double[this.vertexCount];
        final double[] linear = new double[this.vertexCount];
        final int[] edgeFirst = new int[this.edgeCount];
        final int[] edgeSecond = new int[this.edgeCount];
        final double[] edgeWeight = new double[this.edgeCount];
        for (int k = 0; k < this.vertexCount; ++k) {
            diagonal[k] = 0.0;
            linear[k] = 0.0;
        }
        int termCount = 0;
        for (int l = 0; l < this.edgeCount; ++l) {
            final int source = this.edgeSources[l];
            final int target = this.edgeTargets[l];
            diagonal[source] += 1.0;
            diagonal[target] += 1.0;
            edgeFirst[termCount] = source;
            edgeSecond[termCount] = target;
            edgeWeight[termCount++] = -2.0;
        }
        this.optimizer.minimize(this.vertexCount, this.positions, termCount, edgeFirst, edgeSecond, edgeWeight, diagonal, linear, separationCount, separationLeft, separationRight, separationGap, 0.1, 0.1);
        double minimum = Double.MAX_VALUE;
        for (int v = 0; v < this.vertexCount; ++v) {
            minimum = Math.min(minimum, this.positions[v]);
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            // Subtracting minimum - 10 sets the smallest coordinate to exactly 10.
            this.positions[v] -= minimum - 10.0;
        }
    }

    /**
     * Final coordinates from one quadratic solve over classes. A union-find over the vertices plus
     * one extra element per ordering merges each cluster's vertices into a class with a single
     * coordinate. Separations keep level neighbours apart by half their widths and place each
     * ordering's element between its before and after vertices. Classes start at the mean of their
     * members, and an ordering starts at its rightmost before vertex. Edges between classes pull
     * with weight (size sum)^2, and afterwards the smallest coordinate is set to margin.
     */
    private void solveFinalPositions(final double margin, final double nodeSpacing, final double dummyWidth) {
        final int[] parent = new int[this.vertexCount + this.orderingCount];
        for (int i = 0; i < this.vertexCount + this.orderingCount; ++i) {
            parent[i] = i;
        }
        for (int j = 0; j < this.groupCount; ++j) {
            final NodeCluster group = this.groups[j];
            // Each cluster's vertices are joined under the root of its first vertex; the ordering
            // elements at vertexCount + q are never joined.
            final int root = this.findRoot(group.getNode(0), parent);
            for (int k = 1; k < group.getNodeCount(); ++k) {
                parent[this.findRoot(group.getNode(k), parent)] = root;
            }
        }
        final int[] classIndex = new int[this.vertexCount + this.orderingCount];
        int classCount = 0;
        // Roots are numbered in index order, then every element copies its root's class number.
        for (int l = 0; l < this.vertexCount + this.orderingCount; ++l) {
            if (l == this.findRoot(l, parent)) {
                classIndex[l] = classCount++;
            }
        }
        for (int l = 0; l < this.vertexCount + this.orderingCount; ++l) {
            classIndex[l] = classIndex[this.findRoot(l, parent)];
        }
        // vertexCount - 1 covers all level-neighbour pairs; each ordering adds one separation per
        // before or after vertex.
        int separationTotal = this.vertexCount - 1;
        for (int q = 0; q < this.orderingCount; ++q) {
            final NodeAdjacency ordering = this.orderings[q];
            separationTotal += ordering.getBeforeCount() + ordering.getAfterCount();
        }
        final int[] separationLeft = new int[separationTotal];
        final int[] separationRight = new int[separationTotal];
        final double[] separationGap = new double[separationTotal];
        int separationCount = 0;
        for (int level = 0; level < this.levelCount; ++level) {
            this.sorter.sortByKey(this.levels[level].length, this.levels[level], this.positions);
            for (int m = 0; m < this.levels[level].length - 1; ++m) {
                final int left = this.levels[level][m];
                final int right = this.levels[level][m + 1];
                separationLeft[separationCount] = classIndex[left];
                separationRight[separationCount] = classIndex[right];
                // Half widths: a real vertex uses (size + nodeSpacing) / 2 and a dummy uses
                // dummyWidth / 2. For example, sizes 30 and 50 with spacing 10 give a gap of 20 +
                // 30 = 50.
                final double leftHalf = (left < this.nodeCount) ? ((this.nodeSizes[left] + nodeSpacing) / 2.0) : (dummyWidth / 2.0);
                final double rightHalf = (right < this.nodeCount) ? ((this.nodeSizes[right] + nodeSpacing) / 2.0) : (dummyWidth / 2.0);
                separationGap[separationCount++] = leftHalf + rightHalf;
            }
        }
        // Each before vertex is separated from the ordering element by half its size, with the
        // element on the right; each after vertex lies on the element's right, separated by half
        // its size plus nodeSpacing.
        for (int q = 0; q < this.orderingCount; ++q) {
            final int orderingClass = classIndex[this.vertexCount + q];
            final NodeAdjacency ordering = this.orderings[q];
            for (int b = 0; b < ordering.getBeforeCount(); ++b) {
                final int nodeClass = classIndex[ordering.getBeforeNode(b)];
                separationLeft[separationCount] = nodeClass;
                separationRight[separationCount] = orderingClass;
                separationGap[separationCount++] = this.nodeSizes[ordering.getBeforeNode(b)] / 2.0;
            }
            for (int a = 0; a < ordering.getAfterCount(); ++a) {
                final int nodeClass = classIndex[ordering.getAfterNode(a)];
                separationLeft[separationCount] = orderingClass;
                separationRight[separationCount] = nodeClass;
                separationGap[separationCount++] = this.nodeSizes[ordering.getAfterNode(a)] / 2.0 + nodeSpacing;
            }
        }
        final double[] classPositions = new double[classCount];
        final int[] classSize = new int[classCount];
        for (int c = 0; c < classCount; ++c) {
            classSize[c] = 0;
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            final int nodeClass = classIndex[v];
            classPositions[nodeClass] += this.positions[v];
            ++classSize[nodeClass];
        }
        for (int q = 0; q < this.orderingCount; ++q) {
            final int orderingClass = classIndex[this.vertexCount + q];
            final NodeAdjacency ordering = this.orderings[q];
            // Starts at the largest position among its before vertices. It reads getBeforeNode(0),
            // so each ordering needs at least one before vertex.
            double rightmost = this.positions[ordering.getBeforeNode(0)];
            for (int b = 1; b < ordering.getBeforeCount(); ++b) {
                rightmost = Math.max(rightmost, this.positions[ordering.getBeforeNode(b)]);
            }
            classPositions[orderingClass] = rightmost;
            classSize[orderingClass] = 1;
        }
        for (int c = 0; c < classCount; ++c) {
            classPositions[c] /= (double) classSize[c];
        }
        final double[] diagonal = new double[classCount];
        final double[] linear = new double[classCount];
        final int[] edgeFirst = new int[this.edgeCount];
        final int[] edgeSecond = new int[this.edgeCount];
        final double[] edgeWeight = new double[this.edgeCount];
        for (int c = 0; c < classCount; ++c) {
            linear[c] = 0.0;
            diagonal[c] = 0.0;
        }
        int termCount = 0;
        for (int e = 0; e < this.edgeCount; ++e) {
            final int sourceClass = classIndex[this.edgeSources[e]];
            final int targetClass = classIndex[this.edgeTargets[e]];
            if (sourceClass != targetClass) {
                // Edges inside one class are skipped because both ends share one coordinate. For
                // example, classes of sizes 1 and 2 give weight 9, so edges touching large
                // clusters pull harder.
                final double weight = (classSize[sourceClass] + classSize[targetClass]) * (classSize[sourceClass] + classSize[targetClass]);
                diagonal[sourceClass] += weight;
                diagonal[targetClass] += weight;
                edgeFirst[termCount] = sourceClass;
                edgeSecond[termCount] = targetClass;
                edgeWeight[termCount++] = -2.0 * weight;
            }
        }
        // Both tolerances are margin / 100; for example, 0.2 for a margin of 20.
        this.optimizer.minimize(classCount, classPositions, termCount, edgeFirst, edgeSecond, edgeWeight, diagonal, linear, separationCount, separationLeft, separationRight, separationGap, margin / 100.0, margin / 100.0);
        for (int v = 0; v < this.vertexCount; ++v) {
            this.positions[v] = classPositions[classIndex[v]];
        }
        double minimum = Double.MAX_VALUE;
        for (int v = 0; v < this.vertexCount; ++v) {
            minimum = Math.min(minimum, this.positions[v]);
        }
        // Subtracting minimum - margin sets the smallest coordinate to exactly margin.
        for (int v = 0; v < this.vertexCount; ++v) {
            this.positions[v] -= minimum - margin;
        }
    }

    /**
     * Union-find lookup: climbs parent links to the root, whose parent is itself, then points
     * every element on the walked path straight at the root so later lookups are short.
     */
    private int findRoot(int node, final int[] parent) {
        int root = parent[node];
        while (root != parent[root]) {
            root = parent[root];
        }
        int next;
        for (int current = node; current != root; current = next) {
            next = parent[current];
            parent[current] = root;
        }
        return root;
    }

    /**
     * Passes the level's current coordinates, in slot order, to QuadraticSolver.separate as
     * desired values with the same gap for every slot, then writes its result back slot by slot.
     * The level's order itself does not change.
     */
    private void normalizeLevel(final int level, final double gap) {
        final int length = this.levels[level].length;
        final double[] gaps = new double[length];
        final double[] desired = new double[length];
        final double[] result = new double[length];
        for (int i = 0; i < length; ++i) {
            gaps[i] = gap;
            desired[i] = this.positions[this.levels[level][i]];
        }
        QuadraticSolver.separate(length, gaps, desired, result);
        for (int j = 0; j < length; ++j) {
            this.positions[this.levels[level][j]] = result[j];
        }
    }

    /**
     * Undirected adjacency for count items and linkCount links. Self-loops are skipped, and
     * parallel links appear once per link. A counting pass sizes each row, then degree is reset
     * and reused as the fill cursor.
     */
    private void buildNeighbors(final int count, final int linkCount, final int[] sources, final int[] targets) {
        this.neighbors = new int[count][];
        final int[] degree = new int[count];
        for (int i = 0; i < count; ++i) {
            degree[i] = 0;
        }
        for (int j = 0; j < linkCount; ++j) {
            if (sources[j] != targets[j]) {
                ++degree[sources[j]];
                ++degree[targets[j]];
            }
        }
        for (int k = 0; k < count; ++k) {
            this.neighbors[k] = new int[degree[k]];
        }
        for (int l = 0; l < count; ++l) {
            degree[l] = 0;
        }
        for (int m = 0; m < linkCount; ++m) {
            if (sources[m] != targets[m]) {
                this.neighbors[sources[m]][degree[sources[m]]++] = targets[m];
                this.neighbors[targets[m]][degree[targets[m]]++] = sources[m];
            }
        }
    }

    /**
     * Successor lists with self-loops skipped and parallel edges kept, built as a count pass
     * followed by a fill pass.
     */
    private void buildOutNeighbors() {
        this.outNeighbors = new int[this.vertexCount][];
        final int[] count = new int[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            count[i] = 0;
        }
        for (int j = 0; j < this.edgeCount; ++j) {
            if (this.edgeSources[j] != this.edgeTargets[j]) {
                ++count[this.edgeSources[j]];
            }
        }
        for (int k = 0; k < this.vertexCount; ++k) {
            this.outNeighbors[k] = new int[count[k]];
        }
        for (int l = 0; l < this.vertexCount; ++l) {
            count[l] = 0;
        }
        for (int e = 0; e < this.edgeCount; ++e) {
            if (this.edgeSources[e] != this.edgeTargets[e]) {
                this.outNeighbors[this.edgeSources[e]][count[this.edgeSources[e]]++] = this.edgeTargets[e];
            }
        }
    }

    /**
     * Predecessor lists built the same way as the successor lists.
     */
    private void buildInNeighbors() {
        this.inNeighbors = new int[this.vertexCount][];
        final int[] count = new int[this.vertexCount];
        for (int i = 0; i < this.vertexCount; ++i) {
            count[i] = 0;
        }
        for (int j = 0; j < this.edgeCount; ++j) {
            if (this.edgeSources[j] != this.edgeTargets[j]) {
                ++count[this.edgeTargets[j]];
            }
        }
        for (int k = 0; k < this.vertexCount; ++k) {
            this.inNeighbors[k] = new int[count[k]];
        }
        for (int l = 0; l < this.vertexCount; ++l) {
            count[l] = 0;
        }
        for (int e = 0; e < this.edgeCount; ++e) {
            if (this.edgeSources[e] != this.edgeTargets[e]) {
                this.inNeighbors[this.edgeTargets[e]][count[this.edgeTargets[e]]++] = this.edgeSources[e];
            }
        }
    }

    /**
     * levelCount is the highest level plus one, so levels start at 0 and an unused level gets an
     * empty array. Each level lists its vertices in ascending index, and indexInLevel records that
     * slot; for example, levelOf = [0, 1, 0] gives levels [[0, 2], [1]] and indexInLevel [0, 0,
     * 1].
     */
    private void buildLevels() {
        this.levelCount = 0;
        for (int i = 0; i < this.vertexCount; ++i) {
            this.levelCount = Math.max(this.levelCount, this.levelOf[i]);
        }
        ++this.levelCount;
        this.indexInLevel = new int[this.vertexCount];
        this.levels = new int[this.levelCount][];
        final int[] count = new int[this.levelCount];
        for (int j = 0; j < this.levelCount; ++j) {
            count[j] = 0;
        }
        for (int k = 0; k < this.vertexCount; ++k) {
            this.indexInLevel[k] = count[this.levelOf[k]]++;
        }
        for (int l = 0; l < this.levelCount; ++l) {
            this.levels[l] = new int[count[l]];
        }
        for (int m = 0; m < this.levelCount; ++m) {
            count[m] = 0;
        }
        for (int v = 0; v < this.vertexCount; ++v) {
            this.levels[this.levelOf[v]][count[this.levelOf[v]]++] = v;
        }
    }
}
