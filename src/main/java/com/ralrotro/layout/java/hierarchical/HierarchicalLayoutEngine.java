/*
 * Computes a layered drawing from arrays: node bounds, edge end pairs and route point arrays go in
 * and are overwritten with the result. runLayout copies the constraint arrays, applies the
 * optional axis swap and y negation, dispatches to one of four pipelines and then undoes the
 * transforms. The pipelines share one sequence on instance fields: path chaining, level assignment
 * with constraint filtering, edge reversal, dummy nodes on long edges, preparation of placement
 * constraints, then NodePlacer and mostly HierarchicalCoordinateAssigner. Helpers communicate
 * through fields such as layerOf, layerMembers, nodeGroupCount and the virtual edge arrays, so
 * each assumes its predecessors already ran.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.LayeringConstraintChecker;
import com.ralrotro.layout.java.hierarchical.constraintcompatibility.LayeringConstraintApplier;
import com.ralrotro.layout.java.hierarchical.constraintcompatibility.ConstraintCompatibilityChecker;
import com.ralrotro.layout.java.util.graph.algorithm.AcyclicEdgeFinder;
import com.ralrotro.layout.java.util.QuadraticSolver;
import com.ralrotro.layout.java.util.DistinctLevelSorter;
import com.ralrotro.layout.java.util.Sorter;
import com.ralrotro.util.TSPoint;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * All working state lives in fields that each runLayout call overwrites, so one instance cannot
 * serve two layouts at the same time.
 */
public class HierarchicalLayoutEngine {

    /**
     * Created anew by every runLayout and used for weight sorting, endpoint sorting and slot
     * ranking.
     */
    private Sorter indexSorter;                                     // Index sorting helper.

    // Layout parameters
    private int routingStyle;                                    // Edge routing style.
    private int routingMode;                                     // Edge routing mode.
    private double horizontalSpacing;                            // Horizontal node spacing.
    private double verticalSpacing;                              // Vertical node spacing.
    private double layerSpacing;                                 // Layer spacing.
    private double layerSpacingFactor;                           // Layer spacing factor.
    private int alignmentMode;                                   // Node alignment within a layer.

    // Layout data (values may change)
    private int nodeCount;                                       // Node count.
    /**
     * x and y are node centres: assignHorizontalRanks takes y minus half the height as a node's
     * top, and straight and self-loop routes start at (x, y).
     */
    private double[][] nodeBounds;                               // Nodes and their coordinates.
                                                                 // Values per node are { x, y, width,
                                                                 // height }.
    private int edgeCount;                                       // Edge count.
    /**
     * computeEdgeDirections swaps the ends of upward edges directly in the caller's array and
     * edgeForward records which were swapped; within this class only layoutStraight swaps them
     * back.
     */
    private int[][] edgeEnds;                                    // Edges and their end nodes (nodes
                                                                 // determined by index).
    private TSPoint[][] edgeRoutePoints;                         // Route points of edges.
    /**
     * Two places read it: sortAndFilterConstraints uses the gapless checker only for 1, and
     * assignLayersFromCoordinates uses the list-based applier only for 0 and the gapless applier
     * for every other value.
     */
    private int orderingMode;                                    // Selects the constraint resolution method.

    // Constraints
    private LevelGroupConstraint[] sameRankGroups;                                // Node groups that should share a level.
    private NodeBoundConstraint[] rangeConstraints;                              // Lower and upper bounds on the level
                                                                 // of nodes.
    private NodeAdjacency[] separationConstraints;                         // Level separation constraints between
                                                                 // node sets.
    private NodeBoundConstraint[] fixedRangeConstraints;                         // Level range constraints used during
                                                                 // node placement.
    private NodeAdjacency[] orderConstraints;                              // Order constraints between node sets.
    private AlignmentConstraint[] fixedPositionConstraints;                      // Node alignment constraints.
    private ProximityConstraint[] groupConstraints;                              // Node cluster constraints.
    private NodeCluster[] pathConstraints;                               // Node sequences (paths).
    private NodeAdjacency[] extraSeparations;                              // Additional separation constraints for
                                                                 // node placement.
    private double baseUnit;                                     // A length unit.
    private double meanWidth;                                    // Average node width.
    private double meanHeight;                                   // Average node height.
    private LevelGroupConstraint[] derivedGroups;                                 // Level groups derived from other
                                                                 // constraints.
    private AlignmentConstraint[] derivedPositions;                              // Constraints derived from the paths.
    /**
     * allConstraints may be longer; only its first activeCount entries are live after each
     * filtering step, and the ones behind them are leftovers.
     */
    private int activeCount;                                     // Number of active layering constraints.
    private LayoutConstraint[] allConstraints;                                // Layering constraints.
    private int reserveCountA;
    private int reserveCountB;
    private int reserveCountC;
    /**
     * Paths are compacted in place, so only the first nodeGroupCount entries of pathConstraints
     * are active; the entries behind them keep whatever they held before the compaction.
     */
    private int nodeGroupCount;                                  // Number of active paths.
    private int extraSeparationCount;                            // Number of active extra separations.
    private NodeAdjacency[] fixedRangeSeparations;                         // Separations derived from fixed ranges.
    /**
     * finalConstraints is sized for every candidate, and only this many entries at its front are
     * used.
     */
    private int finalConstraintCount;                            // Number of placement constraints.
    private LayoutConstraint[] finalConstraints;                              // Placement constraints.
    /**
     * insertDummyNodes also uses this as a write cursor while it places dummy nodes, so it ends at
     * nodeCount plus the number of dummies actually placed.
     */
    private int expandedNodeCount;                               // Node count plus number of
                                                                 // dummy nodes.
    private double[] xPositions;                                 // x-positions of node centers.
    private double[] yCenters;                                   // y-positions of node centers.
    private double[] xExtents;                                   // Node widths.
    private double[] heights;                                    // Node heights.
    private int expandedEdgeCount;                               // Edge count plus number of all
                                                                 // dummy edges.
    private int[] edgeSources;                                   // Edge origins.
    private int[] edgeTargets;                                   // Edge targets.
    /**
     * Built by computeEdgeDirections; false means the edge's ends were swapped so that it points
     * down the layers.
     */
    private boolean[] edgeForward;                               // Whether an edge kept its direction.
    /**
     * Filled by insertDummyNodes; an edge's virtual edges sit at consecutive positions of
     * edgeSources and edgeTargets starting at this index.
     */
    private int[] edgeFirstIndex;                                // Index of the first virtual edge of
                                                                 // each edge.
    private int layerCount;                                      // Number of layers.
    /**
     * The length is nodeCount or expandedNodeCount depending on the phase, and dummy nodes follow
     * the real nodes.
     */
    private int[] layerOf;                                       // Layer/level where the node is.
    /**
     * assignLayers and assignLayersFromCoordinates build it over real nodes only;
     * propagateConstraints rebuilds it over real and dummy nodes.
     */
    private int[][] layerMembers;                                // Nodes on each layer.

    /**
     * Node bounds, edge ends and route point objects are changed in place and carry the result
     * back. The constraint arrays are copied, but their elements are shared, so flags set on them
     * during layout show in the caller's objects. nodeLevels needs nodeCount entries.
     */
    public void runLayout(int algorithm,
                    int invertY,
                    int transpose,
                    int routingStyle,
                    int routingMode,
                    double horizontalSpacing,
                    double verticalSpacing,
                    double layerSpacing,
                    double layerSpacingFactor,
                    int alignmentMode,
                    double[][] nodeBounds,
                    int[][] edgeEnds,
                    TSPoint[][] edgeRoutePoints,
                    int orderingMode,
                    LevelGroupConstraint[] sameLevels,
                    NodeBoundConstraint[] levelRanges,
                    NodeAdjacency[] separations,
                    NodeBoundConstraint[] fixedRanges,
                    NodeAdjacency[] orders,
                    AlignmentConstraint[] fixedSides,
                    ProximityConstraint[] groups,
                    NodeCluster[] paths,
                    NodeAdjacency[] sameSegs,
                    int[] nodeLevels) {

        this.indexSorter = new Sorter();
        this.routingStyle = routingStyle;
        this.routingMode = routingMode;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.layerSpacing = layerSpacing;
        this.layerSpacingFactor = layerSpacingFactor;
        this.alignmentMode = alignmentMode;
        // nodeCount and edgeCount come from the array lengths, so edgeRoutePoints needs edgeCount
        // entries. Algorithm 2 also needs a non-empty point array for every edge between distinct
        // nodes, since it overwrites the first and last points.
        this.nodeCount = nodeBounds.length;
        this.nodeBounds = nodeBounds;
        this.edgeCount = edgeEnds.length;
        this.edgeEnds = edgeEnds;
        this.edgeRoutePoints = edgeRoutePoints;
        this.orderingMode = orderingMode;

        // The copies let the in-place compaction of paths and extra separations reorder these
        // arrays without changing the caller's arrays; only the elements are shared.
        this.sameRankGroups = new LevelGroupConstraint[sameLevels.length];
        for (int i = 0; i < sameLevels.length; i++) {
            this.sameRankGroups[i] = sameLevels[i];
        }

        this.separationConstraints = new NodeAdjacency[separations.length];
        for (int i = 0; i < separations.length; i++) {
            this.separationConstraints[i] = separations[i];
        }

        this.rangeConstraints = new NodeBoundConstraint[levelRanges.length];
        for (int i = 0; i < levelRanges.length; i++) {
            this.rangeConstraints[i] = levelRanges[i];
        }

        this.fixedRangeConstraints = new NodeBoundConstraint[fixedRanges.length];
        for (int i = 0; i < fixedRanges.length; i++) {
            this.fixedRangeConstraints[i] = fixedRanges[i];
        }

        this.orderConstraints = new NodeAdjacency[orders.length];
        for (int i = 0; i < orders.length; i++) {
            this.orderConstraints[i] = orders[i];
        }

        this.fixedPositionConstraints = new AlignmentConstraint[fixedSides.length];
        for (int i = 0; i < fixedSides.length; i++) {
            this.fixedPositionConstraints[i] = fixedSides[i];
        }

        this.groupConstraints = new ProximityConstraint[groups.length];
        for (int i = 0; i < groups.length; i++) {
            this.groupConstraints[i] = groups[i];
        }

        this.pathConstraints = new NodeCluster[paths.length];
        for (int i = 0; i < paths.length; i++) {
            this.pathConstraints[i] = paths[i];
        }
        this.extraSeparations = new NodeAdjacency[sameSegs.length];
        for (int i = 0; i < sameSegs.length; i++) {
            this.extraSeparations[i] = sameSegs[i];
        }

        // Turn coordinates if vertical layout is desired.
        if (transpose == 1) {
            // Sizes are swapped for every algorithm. Positions and route points are swapped only
            // for algorithm 2, the one that derives levels from the given coordinates.
            for (int i = 0; i < this.nodeCount; i++) {
                if (algorithm == 2) {
                    double tempHold = nodeBounds[i][0];
                    nodeBounds[i][0] = nodeBounds[i][1];
                    nodeBounds[i][1] = tempHold;
                }

                double tempHold = nodeBounds[i][2];
                nodeBounds[i][2] = nodeBounds[i][3];
                nodeBounds[i][3] = tempHold;
            }
            for (int i = 0; i < this.edgeCount; i++) {
                if (algorithm == 2) {
                    for (int j = 0; j < edgeRoutePoints[i].length; j++) {
                        double tempX = edgeRoutePoints[i][j].getX();
                        edgeRoutePoints[i][j].setX(edgeRoutePoints[i][j].getY());
                        edgeRoutePoints[i][j].setY(tempX);
                    }
                }
            }
        }
        // To turn up and down turn the y-coordinates.
        if (invertY == 1 && algorithm == 2) {
            // Incoming y values are negated only for algorithm 2. On the way out they are negated
            // for every algorithm.
            for (int i = 0; i < this.nodeCount; i++) {
                // A node given at y = 50 is handled at -50, and the output negation below returns
                // the result to the caller's direction.
                nodeBounds[i][1] = -nodeBounds[i][1];
            }
            for (int i = 0; i < this.edgeCount; i++) {
                for (int j = 0; j < edgeRoutePoints[i].length; j++) {
                    edgeRoutePoints[i][j].setY(-edgeRoutePoints[i][j].getY());
                }
            }
        }
        // This must run after the transforms, since it reads the sizes already swapped.
        this.computeMeans();
        // Working copies of the possibly transformed bounds. layoutStraight and the first pass of
        // layoutTwoPass give xPositions and xExtents to NodePlacer as they are; insertDummyNodes
        // replaces both with longer arrays. yCenters is read only on the algorithm 2 path, while
        // heights also feeds assignYCoordinates and the coordinate assigner.
        this.xPositions = new double[this.nodeCount];
        this.yCenters = new double[this.nodeCount];
        this.xExtents = new double[this.nodeCount];
        this.heights = new double[this.nodeCount];
        for (int i = 0; i < this.nodeCount; i++) {
            this.xPositions[i] = nodeBounds[i][0];
            this.yCenters[i] = nodeBounds[i][1];
            this.xExtents[i] = nodeBounds[i][2];
            this.heights[i] = nodeBounds[i][3];
        }

        // Any other algorithm number leaves the layout unchanged, but the output transforms below
        // still run.
        switch (algorithm) {
            case 0:
                this.layoutStraight(nodeLevels);
                break;
            case 1:
                this.layoutAndRoute(nodeLevels);
                break;
            case 2:
                this.layoutFromCoordinates(nodeLevels);
                break;
            case 12:
                this.layoutTwoPass(nodeLevels);
                break;
            default:
                break;
        }
        // The transforms are undone in reverse order: y negation first, then the swap.
        if (invertY == 1) {
            for (int i = 0; i < this.nodeCount; i++) {
                nodeBounds[i][1] = -nodeBounds[i][1];
            }
            for (int i = 0; i < this.edgeCount; i++) {
                for (int j = 0; j < edgeRoutePoints[i].length; j++) {
                    edgeRoutePoints[i][j].setY(-edgeRoutePoints[i][j].getY());
                }
            }
        }
        // The output swap covers positions and sizes regardless of algorithm.
        if (transpose == 1) {
            for (int i = 0; i < this.nodeCount; i++) {
                double tempHold = nodeBounds[i][0];
                nodeBounds[i][0] = nodeBounds[i][1];
                nodeBounds[i][1] = tempHold;

                tempHold = nodeBounds[i][2];
                nodeBounds[i][2] = nodeBounds[i][3];
                nodeBounds[i][3] = tempHold;
            }

            for (int i = 0; i < this.edgeCount; i++) {
                for (int j = 0; j < edgeRoutePoints[i].length; j++) {
                    double tempX = edgeRoutePoints[i][j].getX();
                    edgeRoutePoints[i][j].setX(edgeRoutePoints[i][j].getY());
                    edgeRoutePoints[i][j].setY(tempX);
                }
            }
        }
    }

    // Algorithm 0: layering and node placement with straight edges.
    private void layoutStraight(int[] outputLevels) {
        // First create node sequences
        this.chainEdgeOnlyPaths();
        // Assign node levels.
        this.assignLayers(outputLevels);
        // computeEdgeDirections needs layerOf from assignLayers, and after it every edge has its
        // source on a lower or equal layer than its target.
        this.computeEdgeDirections();
        // There are no dummy nodes here. Placement sees only real nodes and edges spanning at
        // least one layer down; same-layer edges and self loops are left out.
        this.expandedNodeCount = this.nodeCount;
        this.expandedEdgeCount = 0;
        // Sized for all edges; only the first expandedEdgeCount entries are filled by the loop
        // below.
        this.edgeSources = new int[this.edgeCount];
        this.edgeTargets = new int[this.edgeCount];
        // Keep only the edges that go down the layers.
        for (int i = 0; i < this.edgeCount; i++) {
            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            // After computeEdgeDirections no edge points up, so this test drops only same-layer
            // edges and self loops.
            if (this.layerOf[start] < this.layerOf[end]) {
                this.edgeSources[this.expandedEdgeCount] = start;
                this.edgeTargets[this.expandedEdgeCount++] = end;
            }
        }
        // Complete preparation, handle constraints.
        this.prepareConstraints();

        // The x results are read back from xPositions after this call, while y comes from
        // assignYCoordinates, which uses the same layerOf.
        NodePlacer placer = new NodePlacer();
        placer.layout(
                this.nodeCount,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.finalConstraintCount,
                this.finalConstraints,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                true,
                1,
                this.baseUnit,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.meanWidth);
        // Create y-coordinates.
        this.assignYCoordinates();
        // Reset coordinates
        for (int i = 0; i < this.nodeCount; i++) {
            // Only x comes from the placement, because assignYCoordinates has already set y.
            this.nodeBounds[i][0] = this.xPositions[i];
        }
        // Reset edges
        for (int i = 0; i < this.edgeCount; i++) {
            // start and end are read before the swap back, so the route runs in the downward
            // direction.
            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            // Swapping back restores the caller's direction in edgeEnds, while the route built
            // below still runs from the upper node to the lower one.
            if (!edgeForward[i]) {
                this.edgeEnds[i][0] = end;
                this.edgeEnds[i][1] = start;
            }

            // Sets the route points.
            if (start == end) {
                // Polyline to self
                this.edgeRoutePoints[i] = new TSPoint[4];
                // New point arrays replace the entries of edgeRoutePoints, so the route shows
                // through that array, not through any point objects the caller passed in. The
                // points are in the transformed frame, and runLayout undoes the transforms
                // afterwards.
                this.edgeRoutePoints[i][0] = new TSPoint(this.nodeBounds[start][0], this.nodeBounds[start][1]);
                // A self loop goes left by half of width plus spacing, then toward higher y by
                // half of height plus spacing, then back to the center. Width 40 with spacing 10
                // puts the second point 25 left of the center.
                this.edgeRoutePoints[i][1] = new TSPoint(this.nodeBounds[start][0] - (this.nodeBounds[start][2] + this.verticalSpacing) / 2, this.nodeBounds[start][1]);
                // With height 30 and spacing 10 the third point lies 20 past the centre in y.
                this.edgeRoutePoints[i][2] = new TSPoint(this.nodeBounds[start][0], this.nodeBounds[start][1] + (this.nodeBounds[start][3] + this.verticalSpacing) / 2);
                this.edgeRoutePoints[i][3] = new TSPoint(this.nodeBounds[start][0], this.nodeBounds[start][1]);
            } else {
                // Straight line between the end nodes
                this.edgeRoutePoints[i] = new TSPoint[2];
                // Same-layer edges also get a straight two-point route here, though placement
                // never saw them.
                this.edgeRoutePoints[i][0] = new TSPoint(this.nodeBounds[start][0], this.nodeBounds[start][1]);
                this.edgeRoutePoints[i][1] = new TSPoint(this.nodeBounds[end][0], this.nodeBounds[end][1]);
            }
        }
    }

    // Algorithm 1: layering, node placement and routing.
    private void layoutAndRoute(int[] outputLevels) {

        // First create node sequences
        this.chainEdgeOnlyPaths();
        // Assign node levels.
        this.assignLayers(outputLevels);
        // Both flags are false, so dummy nodes start at x = 0 and given route points are ignored.
        this.computeEdgeDirections();
        // Add extra dummy nodes at each hierarchy breaking an edge.
        this.insertDummyNodes(false, false);
        // Complete preparation, handle constraints.
        this.prepareConstraints();

        // Real nodes also start at x = 0 here, since insertDummyNodes ran with xFlag false and did
        // not copy the given positions.
        NodePlacer placer = new NodePlacer();
        placer.layout(
                this.nodeCount,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.finalConstraintCount,
                this.finalConstraints,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                true,
                1,
                this.baseUnit,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.meanWidth);

        // The assigner gets the caller's arrays together with the expanded working arrays and
        // edgeFirstIndex, so it can follow each real edge through its virtual edges and dummy
        // nodes.
        HierarchicalCoordinateAssigner assigner = new HierarchicalCoordinateAssigner();
        assigner.computeLayout(
                this.routingStyle,
                this.routingMode,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.layerSpacing,
                this.layerSpacingFactor,
                this.alignmentMode,
                this.nodeBounds,
                this.edgeEnds,
                this.edgeRoutePoints,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.heights,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                this.edgeForward,
                this.edgeFirstIndex,
                this.baseUnit);
    }

    // Algorithm 12: node placement in two passes, first without dummy nodes.
    private void layoutTwoPass(int[] outputLevels) {
        // First create node sequences
        this.chainEdgeOnlyPaths();
        // Assign node levels.
        this.assignLayers(outputLevels);
        // This first pass matches layoutStraight: no dummy nodes yet, and only downward edges
        // reach the placer.
        this.computeEdgeDirections();
        this.expandedNodeCount = this.nodeCount;
        this.expandedEdgeCount = 0;
        this.edgeSources = new int[this.edgeCount];
        this.edgeTargets = new int[this.edgeCount];
        // Keep only the edges that go down the layers.
        for (int i = 0; i < this.edgeCount; i++) {
            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            if (this.layerOf[start] < this.layerOf[end]) {
                this.edgeSources[this.expandedEdgeCount] = start;
                this.edgeTargets[this.expandedEdgeCount++] = end;
            }
        }
        // Complete preparation, handle constraints.
        this.prepareConstraints();

        // The second call passes !firstRun, so the placer sees true on the first pass and false on
        // the second.
        boolean firstRun = true;

        // The same placer object serves both passes.
        NodePlacer placer = new NodePlacer();
        placer.layout(
                this.nodeCount,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.finalConstraintCount,
                this.finalConstraints,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                firstRun,
                1,
                this.baseUnit,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.meanWidth);

        // Reset coordinates
        for (int i = 0; i < this.nodeCount; i++) {
            // The first placement is written back so that insertDummyNodes(true, ...) starts from
            // it.
            this.nodeBounds[i][0] = this.xPositions[i];
        }
        // Add extra dummy nodes at each hierarchy breaking an edge.
        this.insertDummyNodes(true, false);
        // Re preparation including constraints.
        this.prepareConstraints();

        // The second prepareConstraints rebuilt the placement constraints for the expanded node
        // set.
        placer.layout(
                this.nodeCount,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.finalConstraintCount,
                this.finalConstraints,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                !firstRun,
                2,
                this.baseUnit,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.meanWidth);

        // The final x positions come from the second placement, which covers real and dummy nodes.
        HierarchicalCoordinateAssigner assigner = new HierarchicalCoordinateAssigner();
        assigner.computeLayout(
                this.routingStyle,
                this.routingMode,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.layerSpacing,
                this.layerSpacingFactor,
                this.alignmentMode,
                this.nodeBounds,
                this.edgeEnds,
                this.edgeRoutePoints,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.heights,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                this.edgeForward,
                this.edgeFirstIndex,
                this.baseUnit);
    }

    // Algorithm 2: layering from the given coordinates, placement and routing.
    private void layoutFromCoordinates(int[] outputLevels) {
        // First create node sequences
        this.chainEdgeOnlyPaths();
        // Assign layers.
        this.layerOf = new int[this.nodeCount];
        // layerOf must exist before this call writes levels into it. The order of the following
        // steps matters: edge directions before route reversal, levels before path reordering,
        // dummies before constraint preparation.
        this.assignLayersFromCoordinates(outputLevels);
        // Determine edge direction.
        this.computeEdgeDirections();
        // Reverse direction of edge routing.
        this.reverseBackEdgeRoutes();
        // Reorder path nodes by layer.
        this.reorderPathsByLayer();
        // Add extra dummy nodes at each hierarchy breaking an edge.
        this.insertDummyNodes(true, true);
        // Complete preparation, handle constraints.
        this.prepareConstraints();
        // Mark the constraints that the layering fulfills.
        this.evaluateConstraints();

        // Unlike the other pipelines the first-run flag is false: xPositions already holds the
        // given x positions, copied by insertDummyNodes(true, true), with dummy nodes interpolated
        // along the given routes.
        NodePlacer placer = new NodePlacer();
        placer.layout(
                this.nodeCount,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.finalConstraintCount,
                this.finalConstraints,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                false,
                3,
                this.baseUnit,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.meanWidth);

        HierarchicalCoordinateAssigner assigner = new HierarchicalCoordinateAssigner();
        assigner.computeLayout(
                this.routingStyle,
                this.routingMode,
                this.horizontalSpacing,
                this.verticalSpacing,
                this.layerSpacing,
                this.layerSpacingFactor,
                this.alignmentMode,
                this.nodeBounds,
                this.edgeEnds,
                this.edgeRoutePoints,
                this.nodeGroupCount,
                this.pathConstraints,
                this.extraSeparationCount,
                this.extraSeparations,
                this.expandedNodeCount,
                this.expandedEdgeCount,
                this.xPositions,
                this.xExtents,
                this.heights,
                this.edgeSources,
                this.edgeTargets,
                this.layerOf,
                this.edgeForward,
                this.edgeFirstIndex,
                this.baseUnit);
    }

    // Assigns node levels from the graph structure and the layering constraints.
    private void assignLayers(int[] outputLevels) {
        // No derived level groups are used here. buildDerivedPositions reads nodeGroupCount, which
        // chainEdgeOnlyPaths sets. filterNodeGroups pairs derivedPositions[i] with
        // pathConstraints[i], so nothing may reorder the paths between these calls.
        this.derivedGroups = new LevelGroupConstraint[0];
        this.buildDerivedPositions();
        this.collectActiveConstraints();
        this.sortAndFilterConstraints();
        this.filterNodeGroups();
        // A preparatory layout of nodes on layers is computed.
        this.layerOf = new int[this.nodeCount];
        LevelAssigner pseudoRanker = new LevelAssigner();
        // LevelAssigner receives the freshly allocated layerOf and only the first activeCount
        // constraints, the ones that survived filtering.
        pseudoRanker.assignLevels(this.nodeCount, this.edgeEnds, this.orderingMode, this.activeCount, this.allConstraints, this.layerOf);
        // Membership here covers real nodes only; propagateConstraints rebuilds it later with
        // dummy nodes.
        this.buildLayerMembership(this.nodeCount);

        for (int i = 0; i < this.nodeCount; i++) {
            // outputLevels must have at least nodeCount entries.
            outputLevels[i] = this.layerOf[i];
        }
    }

    // Turns order, alignment and cluster constraints into level groups.
    private void buildConstraintGroups() {
        // Valid constraints are counted first so derivedGroups is sized exactly, and the fill
        // loops must use the same test in the same order. Each group takes the weight of its
        // source constraint.
        int orderConstraintCount = 0;
        // The same isValidConstraint test is used in the counting loops and the fill loops, so the
        // number of filled entries matches the array length exactly.
        for (int i = 0; i < this.orderConstraints.length; i++) {
            if (this.isValidConstraint(this.orderConstraints[i])) {
                orderConstraintCount++;
            }
        }

        int fixedConstraintCount = 0;
        for (int i = 0; i < this.fixedPositionConstraints.length; i++) {
            if (this.isValidConstraint(this.fixedPositionConstraints[i])) {
                fixedConstraintCount++;
            }
        }

        int groupConstraintCount = 0;
        for (int i = 0; i < this.groupConstraints.length; i++) {
            if (this.isValidConstraint(this.groupConstraints[i])) {
                groupConstraintCount++;
            }
        }

        int j;
        this.derivedGroups = new LevelGroupConstraint[orderConstraintCount + fixedConstraintCount + groupConstraintCount];
        j = 0;
        // Both node sets of an order constraint form one group.
        for (int i = 0; i < this.orderConstraints.length; i++) {
            if (this.isValidConstraint(this.orderConstraints[i])) {
                NodeAdjacency softSeparation = this.orderConstraints[i];
                int w1 = softSeparation.getPriority();
                this.derivedGroups[j] = new LevelGroupConstraint(w1);
                for (int k = 0; k < softSeparation.getBeforeCount(); k++) {
                    this.derivedGroups[j].addNode(softSeparation.getBeforeNode(k));
                }
                for (int k = 0; k < softSeparation.getAfterCount(); k++) {
                    this.derivedGroups[j].addNode(softSeparation.getAfterNode(k));
                }

                // Level 1 means all members share one level: the group tests elsewhere require the
                // span of levels to be below getLevel(), so only a span of 0 passes.
                this.derivedGroups[j++].setLevel(1);
            }
        }
        // The nodes of an alignment constraint form one group.
        for (int i = 0; i < this.fixedPositionConstraints.length; i++) {
            if (this.isValidConstraint(this.fixedPositionConstraints[i])) {
                AlignmentConstraint fixConstraint = this.fixedPositionConstraints[i];
                int w2 = fixConstraint.getPriority();
                this.derivedGroups[j] = new LevelGroupConstraint(w2);
                for (int k = 0; k < fixConstraint.getAlignedCount(); k++) {
                    this.derivedGroups[j].addNode(fixConstraint.getAlignedNode(k));
                }

                this.derivedGroups[j++].setLevel(1);
            }
        }

        // Convert the clusters into groups.
        for (int i = 0; i < this.groupConstraints.length; i++) {
            if (this.isValidConstraint(this.groupConstraints[i])) {
                ProximityConstraint clusterConstraint = this.groupConstraints[i];
                int w3 = clusterConstraint.getPriority();
                this.derivedGroups[j] = new LevelGroupConstraint(w3);
                for (int k = 0; k < clusterConstraint.getMemberCount(); k++) {
                    this.derivedGroups[j].addNode(clusterConstraint.getMember(k));
                }

                this.derivedGroups[j++].setLevel(1);
            }
        }

    }

    // Creates a derived constraint from the nodes of each path.
    private void buildDerivedPositions() {
        // There is one entry per active path, at the same index as in pathConstraints, with the
        // path's weight and nodes.
        this.derivedPositions = new AlignmentConstraint[this.nodeGroupCount];
        // Reads only the active prefix that chainEdgeOnlyPaths compacted, so derivedPositions[i]
        // matches pathConstraints[i].
        for (int i = 0; i < this.nodeGroupCount; i++) {
            NodeCluster p = this.pathConstraints[i];
            int weight = p.getPriority();
            this.derivedPositions[i] = new AlignmentConstraint(weight);
            for (int k = 0; k < p.getNodeCount(); k++) {
                this.derivedPositions[i].addNode(p.getNode(k));
            }
        }
    }

    // Collects all valid layering constraints into one list.
    private void collectActiveConstraints() {
        // The array is sized for every constraint, but only the first activeCount entries are
        // filled; the rest stay null.
        this.allConstraints = new LayoutConstraint[this.sameRankGroups.length + this.rangeConstraints.length + this.separationConstraints.length + this.derivedGroups.length + this.derivedPositions.length];

        // The order here, same-level groups, ranges, separations, derived groups, derived
        // positions, is the order in which constraints enter the weight sort.
        int t = 0;
        for (int i = 0; i < this.sameRankGroups.length; i++) {
            if (this.isValidConstraint(this.sameRankGroups[i])) {
                this.allConstraints[t++] = this.sameRankGroups[i];
            }
        }

        for (int i = 0; i < this.rangeConstraints.length; i++) {
            if (this.isValidConstraint(this.rangeConstraints[i])) {
                this.allConstraints[t++] = this.rangeConstraints[i];
            }
        }

        for (int i = 0; i < this.separationConstraints.length; i++) {
            if (this.isValidConstraint(this.separationConstraints[i])) {
                this.allConstraints[t++] = this.separationConstraints[i];
            }
        }
        for (int i = 0; i < this.derivedGroups.length; i++) {
            if (this.isValidConstraint(this.derivedGroups[i])) {
                this.allConstraints[t++] = this.derivedGroups[i];
            }
        }
        for (int i = 0; i < this.derivedPositions.length; i++) {
            if (this.isValidConstraint(this.derivedPositions[i])) {
                this.allConstraints[t++] = this.derivedPositions[i];
            }
        }
        // activeCount can be smaller than the array, since invalid constraints are skipped.
        this.activeCount = t;
    }

    private void sortAndFilterConstraints() {

        // Only the live prefix is reordered, and the resolvers below see the constraints in this
        // sorted order.
        this.sortConstraintsByWeight(this.activeCount, this.allConstraints);
        // Any mode other than 1 uses the list-based resolver.
        if (this.orderingMode != 1) {
            List constraintCopy = new Vector();
            for (int i = 0; i < this.activeCount; i++) {
                constraintCopy.add(this.allConstraints[i]);
            }

            // The checker works on a copied list, but the elements are the same objects, so the
            // flags it sets show on the entries of allConstraints.
            LayeringConstraintChecker firstFilter = new LayeringConstraintChecker(this.nodeCount, constraintCopy);
            firstFilter.solve();
        } else {
            GaplessLayeringChecker secondFilter = new GaplessLayeringChecker();
            secondFilter.checkConstraints(this.nodeCount, this.activeCount, this.allConstraints);
        }
        // Only constraints whose flag is set after resolution survive, keeping their weight order
        // at the front.
        int t = 0;
        for (int i = 0; i < this.activeCount; i++) {
            // Compaction is in place and keeps relative order; entries past the new activeCount
            // are left as they were.
            if (this.allConstraints[i].isSatisfied()) {
                this.allConstraints[t++] = this.allConstraints[i];
            }
        }
        this.activeCount = t;
    }

    /**
     * Each path takes its activity from its derived constraint, then inactive paths are compacted
     * out.
     */
    private void filterNodeGroups() {
        int t = 0;
        for (int i = 0; i < this.nodeGroupCount; i++) {
            // derivedPositions[i] was built from pathConstraints[i], so the resolution of that
            // derived constraint decides whether the path stays.
            this.pathConstraints[i].setSatisfied(this.derivedPositions[i].isSatisfied());
        }
        t = 0;
        for (int i = 0; i < this.nodeGroupCount; i++) {
            if (this.pathConstraints[i].isSatisfied()) {
                this.pathConstraints[t++] = this.pathConstraints[i];
            }
        }
        // Later steps see only the surviving paths at the front.
        this.nodeGroupCount = t;
    }

    // Checks if the constraint c is valid
    private boolean isValidConstraint(LayoutConstraint c) {
        // Types not listed count as valid. Node indices must lie in [0, nodeCount), and duplicates
        // are not checked. A range also needs 0 <= min <= max, a separation needs two non-empty
        // sets, and a path needs nodes or edges, with edge indices in [0, edgeCount).
        boolean valid = true;
        if (c instanceof LevelGroupConstraint) {
            LevelGroupConstraint clusterConstraint = (LevelGroupConstraint) c;
            valid = clusterConstraint.getNodeCount() > 0;
            if (valid) {
                for (int j = 0; j < clusterConstraint.getNodeCount(); j++) {
                    int nodeIndex = clusterConstraint.getNode(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        if (c instanceof NodeBoundConstraint) {
            NodeBoundConstraint levelRangeConstraint = (NodeBoundConstraint) c;
            int nodeIndex = levelRangeConstraint.getNode();
            int min = levelRangeConstraint.getMinimum();
            int max = levelRangeConstraint.getMaximum();
            // Example: node 3 with minimum 2 and maximum 1 is invalid, as is any range with a
            // negative minimum.
            valid = 0 <= nodeIndex && nodeIndex < this.nodeCount && 0 <= min && min <= max;
        }
        if (c instanceof NodeAdjacency) {
            NodeAdjacency softSeparationConstraint = (NodeAdjacency) c;
            // Both sets must be non-empty; a separation with an empty set is dropped everywhere
            // this test is used.
            valid = softSeparationConstraint.getBeforeCount() > 0 && softSeparationConstraint.getAfterCount() > 0;

            if (valid) {
                for (int j = 0; j < softSeparationConstraint.getBeforeCount(); j++) {
                    int nodeIndex = softSeparationConstraint.getBeforeNode(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                for (int j = 0; j < softSeparationConstraint.getAfterCount(); j++) {
                    int nodeIndex = softSeparationConstraint.getAfterNode(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        if (c instanceof AlignmentConstraint) {
            AlignmentConstraint fixConstraint = (AlignmentConstraint) c;
            valid = fixConstraint.getAlignedCount() > 0;
            if (valid) {
                for (int j = 0; j < fixConstraint.getAlignedCount(); j++) {
                    int nodeIndex = fixConstraint.getAlignedNode(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        if (c instanceof ProximityConstraint) {
            ProximityConstraint clusterConstraint = (ProximityConstraint) c;
            valid = clusterConstraint.getMemberCount() > 0;
            if (valid) {
                for (int j = 0; j < clusterConstraint.getMemberCount(); j++) {
                    int nodeIndex = clusterConstraint.getMember(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        if (c instanceof NodeCluster) {
            NodeCluster nodeGroup = (NodeCluster) c;
            // A path may have edges and no nodes; chainEdgeOnlyPaths later builds its node list
            // from the edges.
            valid = nodeGroup.getNodeCount() > 0 || nodeGroup.getEdgeCount() > 0;
            if (valid) {
                for (int j = 0; j < nodeGroup.getNodeCount(); j++) {
                    int nodeIndex = nodeGroup.getNode(j);
                    if (nodeIndex < 0 || this.nodeCount <= nodeIndex) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                for (int j = 0; j < nodeGroup.getEdgeCount(); j++) {
                    int edgeIndex = nodeGroup.getEdge(j);
                    if (edgeIndex < 0 || this.edgeCount <= edgeIndex) {
                        // An out-of-range edge ends the test at once with false.
                        return false;
                    }
                }
            }
        }
        return valid;
    }

    // Sorts the first n constraints by weight in place.
    private void sortConstraintsByWeight(int n, LayoutConstraint[] baseSequence) {
        // Only the first n entries are touched. The temporary array keeps the reorder from
        // overwriting entries not yet copied.
        int[] indices = new int[n];
        double[] priorities = new double[n];
        for (int i = 0; i < n; i++) {
            // Priorities are copied into a double array because the sorter takes double keys.
            priorities[i] = baseSequence[i].getPriority();
        }

        this.indexSorter.sortIndices(n, priorities, indices);
        LayoutConstraint[] baseSequenceTemp = new LayoutConstraint[n];
        for (int i = 0; i < n; i++) {
            // indices[i] is the original position of the entry that goes to position i.
            baseSequenceTemp[i] = baseSequence[indices[i]];
        }
        for (int i = 0; i < n; i++) {
            baseSequence[i] = baseSequenceTemp[i];
        }
    }

    // Marks the layering constraints that the current levels fulfill.
    private void evaluateConstraints() {
        // Same level groups
        for (int i = 0; i < this.sameRankGroups.length; i++) {
            // Same-level example: levels 2, 3 and 5 span 3, so the constraint holds only if getLevel()
            // exceeds 3.
            LevelGroupConstraint constraint = this.sameRankGroups[i];
            if (this.isValidConstraint(constraint)) {
                // Valid groups have at least one node, so both bounds are replaced before they are
                // used.
                int lowestLevel = Integer.MAX_VALUE, highestLevel = -Integer.MAX_VALUE;
                for (int j = 0; j < constraint.getNodeCount(); j++) {
                    int level = this.layerOf[constraint.getNode(j)];
                    lowestLevel = Math.min(lowestLevel, level);
                    highestLevel = Math.max(highestLevel, level);
                }
                constraint.setSatisfied((double) (highestLevel - lowestLevel) < constraint.getLevel());
            }
        }

        // Level ranges
        for (int i = 0; i < this.rangeConstraints.length; i++) {
            NodeBoundConstraint levelRange = this.rangeConstraints[i];
            if (this.isValidConstraint(levelRange)) {
                int nodeIndex = levelRange.getNode(), level = this.layerOf[nodeIndex];
                int min = levelRange.getMinimum(), max = levelRange.getMaximum();
                // Example: minimum 1, maximum 3 and level 4 mark the range unmet.
                levelRange.setSatisfied(min <= level && level <= max);
            }
        }
        // Separations
        for (int i = 0; i < this.separationConstraints.length; i++) {
            NodeAdjacency separationConstraint = this.separationConstraints[i];
            if (this.isValidConstraint(separationConstraint)) {
                // Valid separations have non-empty sets, so both starting bounds are always
                // replaced before the subtraction.
                int maxVal = -Integer.MAX_VALUE;
                for (int j = 0; j < separationConstraint.getBeforeCount(); j++) {
                    maxVal = Math.max(maxVal, this.layerOf[separationConstraint.getBeforeNode(j)]);
                }
                int minVal = Integer.MAX_VALUE;
                for (int j = 0; j < separationConstraint.getAfterCount(); j++) {
                    minVal = Math.min(minVal, this.layerOf[separationConstraint.getAfterNode(j)]);
                }
                // Example: the first set on levels 1 and 2 and the second on 4 and 6 give 4 - 2 =
                // 2, which must be at least getDistance().
                separationConstraint.setSatisfied(separationConstraint.getDistance() <= minVal - maxVal);
            }
        }
        // Paths with at most one node and no edges become inactive.
        for (int i = 0; i < this.nodeGroupCount; i++) {
            // Only the path's shape is tested here, not its levels; the flags set earlier by
            // filterNodeGroups are overwritten for these paths.
            NodeCluster pathConstraint = this.pathConstraints[i];
            // Only the active prefix of paths is checked.
            pathConstraint.setSatisfied(pathConstraint.getNodeCount() > 1 || pathConstraint.getEdgeCount() > 0);
        }
    }

    // Reverses edges that go up the layers and remembers their direction.
    private void computeEdgeDirections() {
        this.edgeForward = new boolean[this.edgeCount];
        for (int i = 0; i < this.edgeCount; i++) {
            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            // Same-layer edges and self loops count as forward and keep their ends.
            this.edgeForward[i] = this.layerOf[start] <= this.layerOf[end];

            // Later steps read the swapped ends from edgeEnds and assume no edge points up.
            if (!this.edgeForward[i]) {
                this.edgeEnds[i][0] = end;
                this.edgeEnds[i][1] = start;
            }
        }
    }

    /**
     * The outcome matches computeEdgeDirections, and the route points are also reversed, so the
     * first point stays at the new source.
     */
    private void orientEdgesByLayer() {
        // Reverses upward edges together with their route points.
        this.edgeForward = new boolean[this.edgeCount];
        for (int i = 0; i < this.edgeCount; i++) {

            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            // Only strictly upward edges are reversed, so same-layer edges and self loops keep
            // their ends and points.
            if (this.layerOf[start] > this.layerOf[end]) {
                this.edgeForward[i] = false;
                this.edgeEnds[i][0] = end;
                this.edgeEnds[i][1] = start;

                int splineLen = this.edgeRoutePoints[i].length;
                for (int j = 0; j < splineLen / 2; j++) {
                    TSPoint swapHold = this.edgeRoutePoints[i][j];
                    this.edgeRoutePoints[i][j] = this.edgeRoutePoints[i][splineLen - 1 - j];
                    this.edgeRoutePoints[i][splineLen - 1 - j] = swapHold;
                }
            } else {
                this.edgeForward[i] = true;
            }
        }
    }

    private void reverseBackEdgeRoutes() {
        // Reverses the route points of reversed edges.
        for (int i = 0; i < this.edgeCount; i++) {
            // This needs edgeForward from computeEdgeDirections. The first route point ends at the
            // edge's new source, and an odd middle point stays in place.
            if (!this.edgeForward[i]) {

                int splineLength = this.edgeRoutePoints[i].length;
                // A route of 4 points swaps 0 with 3 and 1 with 2.
                for (int j = 0; j < splineLength / 2; j++) {
                    TSPoint swapHold = this.edgeRoutePoints[i][j];
                    this.edgeRoutePoints[i][j] = this.edgeRoutePoints[i][(splineLength - 1 - j)];
                    this.edgeRoutePoints[i][(splineLength - 1 - j)] = swapHold;
                }
            }
        }
    }

    // Splits edges that span several layers by dummy nodes on the layers in between.
    private void insertDummyNodes(boolean xFlag, boolean splineFlag) {
        // Determine number of extra nodes.
        this.expandedNodeCount = this.nodeCount;
        // Two passes. This one only counts, so the arrays can be sized exactly; the second pass
        // resets the counters and fills them. An edge from layer 1 to layer 4 needs 4 - 1 - 1 = 2
        // dummy nodes and becomes 3 virtual edges, one of which edgeCount already counts. Every
        // edge must point down or stay on its layer, which computeEdgeDirections ensures.
        this.expandedEdgeCount = this.edgeCount;
        for (int i = 0; i < this.edgeCount; i++) {
            int start = this.edgeEnds[i][0], end = this.edgeEnds[i][1];
            // Same-layer edges and self loops give -1 and add nothing.
            int intermediateNodes = this.layerOf[end] - this.layerOf[start] - 1;
            if (intermediateNodes > 0) {
                this.expandedNodeCount += intermediateNodes;
                this.expandedEdgeCount += intermediateNodes;
            }
        }
        // tempLevels keeps the real levels while layerOf is reallocated with room for the dummies.
        int[] tempLevels = this.layerOf;
        this.layerOf = new int[this.expandedNodeCount];
        this.xPositions = new double[this.expandedNodeCount];
        this.xExtents = new double[this.expandedNodeCount];
        for (int i = 0; i < this.nodeCount; i++) {
            // With xFlag the real nodes keep their current x; otherwise every real node starts at
            // 0.
            this.xPositions[i] = xFlag ? this.nodeBounds[i][0] : 0.0;
            this.xExtents[i] = this.nodeBounds[i][2];
            this.layerOf[i] = tempLevels[i];
        }
        for (int i = this.nodeCount; i < this.expandedNodeCount; i++) {
            // Dummy nodes get width 0; their x comes from the loop below.
            this.xExtents[i] = 0.0;
        }

        this.edgeSources = new int[this.expandedEdgeCount];
        this.edgeTargets = new int[this.expandedEdgeCount];
        // counters
        this.expandedNodeCount = this.nodeCount;
        this.expandedEdgeCount = 0;
        // Every real edge gets an entry; an edge with no virtual edge still gets one, pointing
        // where the next edge's virtual edges begin.
        this.edgeFirstIndex = new int[this.edgeCount];
        for (int i = 0; i < this.edgeCount; i++) {
            // Each edge's virtual edges are written consecutively from this index.
            // addDummiesToPaths relies on that.
            this.edgeFirstIndex[i] = this.expandedEdgeCount;
            int start = this.edgeEnds[i][0];
            int end = this.edgeEnds[i][1];
            // Self loops keep a single virtual edge. An edge between two different nodes of the
            // same layer gets none, so the final expandedEdgeCount can be smaller than the count
            // from the first pass.
            if (start == end) {
                // Self loops stay a single edge.
                this.edgeSources[this.expandedEdgeCount] = start;
                this.edgeTargets[this.expandedEdgeCount++] = end;
            } else if (this.layerOf[start] != this.layerOf[end]) {
                // The route is followed in a scale where layer k lies at y = k * baseUnit.
                // assignLayersFromCoordinates maps the route point y values into that scale.
                double prevX = this.xPositions[start];
                double prevy = this.layerOf[start] * this.baseUnit;
                int dummyLayer = this.layerOf[start] + 1;
                // Index 0 is skipped; for algorithm 2, assignLayersFromCoordinates pins route point
                // 0 to the source node.
                int jp = 1;
                // Without splineFlag iu is 0, so the segment runs straight to the target node. The
                // last route point is never read; the target node stands in for it.
                int iu = splineFlag ? this.edgeRoutePoints[i].length : 0;
                // Trace for an edge from layer 1 to layer 4 with iu = 0: dummies go on layers 2
                // and 3, and the virtual edges run from the source to the first dummy, from the
                // first to the second dummy, and from the second dummy to the target.
                while (dummyLayer < this.layerOf[end]) {
                    // Follow the route points, then the target node.
                    double nextX;
                    double nextY;
                    if (jp < iu - 1) {
                        nextX = this.edgeRoutePoints[i][jp].getX();
                        nextY = this.edgeRoutePoints[i][jp].getY();
                    } else {
                        nextX = this.xPositions[end];
                        nextY = this.layerOf[end] * this.baseUnit;
                    }
                    double layerY = dummyLayer * this.baseUnit;
                    // If the current segment reaches layer dummyLayer (with a tolerance of a tenth
                    // of baseUnit), a dummy goes there. Otherwise the next route point is taken and
                    // the same layer is tried again.
                    if (layerY < nextY + this.baseUnit / 10.0) {
                        // Place a dummy node where the route crosses this layer.
                        this.layerOf[this.expandedNodeCount] = dummyLayer;
                        // This is linear interpolation along the segment. From (0, 0) to (30, 3u),
                        // layer 1 at y = u gives x = 0 + 30 / 3u * u = 10.
                        this.xPositions[this.expandedNodeCount] = prevX + (nextX - prevX) / (nextY - prevy) * (layerY - prevy);
                        this.edgeSources[this.expandedEdgeCount] = start;
                        this.edgeTargets[this.expandedEdgeCount++] = this.expandedNodeCount;
                        // The new dummy becomes the source of the next virtual edge, chaining
                        // start, dummies and end.
                        start = this.expandedNodeCount++;
                        dummyLayer++;
                        continue;
                    }
                    // The segment ends short of this layer, so its end becomes the new start and
                    // the next route point, or the target, is tried.
                    prevX = nextX;
                    prevy = nextY;
                    jp++;
                }
                // The last virtual edge joins the final dummy, or the source when no dummy was
                // needed, to the target.
                this.edgeSources[this.expandedEdgeCount] = start;
                this.edgeTargets[this.expandedEdgeCount++] = end;
            }
        }
        // Path node lists must be rebuilt now, because their edges have just been split.
        this.addDummiesToPaths();
    }

    // Paths given only by edges become node sequences if their edges form one chain.
    private void chainEdgeOnlyPaths() {
        // This must run before buildDerivedPositions, which reads nodeGroupCount.
        int i, j, pathEdgeCount, b;
        // A chain in an acyclic order has fewer edges than nodes, so nodeCount slots are enough.
        int[] outputEdgeIndices = new int[this.nodeCount];
        for (i = 0; i < this.pathConstraints.length; i++) {
            if (this.isValidConstraint(this.pathConstraints[i])) {
                int pathNodeCount = this.pathConstraints[i].getNodeCount();
                pathEdgeCount = this.pathConstraints[i].getEdgeCount();
                // Only paths given by edges alone are converted. Such a path stays inactive unless
                // its longest chain uses every one of its edges.
                if (pathNodeCount <= 0 && pathEdgeCount > 0) {
                    // Cleared first, so a path left unconverted counts as inactive in the
                    // compaction below.
                    this.pathConstraints[i].setSatisfied(false);
                    b = this.findLongestPath(i, outputEdgeIndices);
                    // Example: edges a→b, b→c and b→d give a longest chain of 2 out of 3 edges, so
                    // the path stays inactive.
                    if (b == this.pathConstraints[i].getEdgeCount()) {
                        this.pathConstraints[i].setSatisfied(true);
                        this.pathConstraints[i].clearEdges();
                        // The node list becomes the source of the first chain edge followed by
                        // each edge's target, and the edges are re-added in chain order.
                        this.pathConstraints[i].addNode(this.edgeEnds[outputEdgeIndices[0]][0]);
                        for (j = 0; j < b; j++) {
                            int eind = outputEdgeIndices[j];

                            this.pathConstraints[i].addNode(this.edgeEnds[eind][1]);
                            this.pathConstraints[i].addEdge(eind);
                        }
                    }
                }
            }
        }
        // Active paths are compacted to the front. Later code reads only the first nodeGroupCount
        // of them.
        this.nodeGroupCount = 0;
        // Paths that were not converted keep whatever satisfied flag they arrived with.
        for (i = 0; i < this.pathConstraints.length; i++) {
            if (this.pathConstraints[i].isSatisfied()) {
                this.pathConstraints[this.nodeGroupCount++] = this.pathConstraints[i];
            }
        }
    }

    // Finds the longest chain among the edges of a path; returns its length
    // and stores its edges in order.
    private int findLongestPath(int pIdx, int[] outputEdgeIndices) {
        // Only path edges flagged by findAcyclicEdges take part. Chain lengths come from a
        // topological order, built by counting incoming flagged edges, and one pass of
        // longest-chain relaxation. The method returns 0 if no edge is flagged.
        int b = 0;
        int r;
        int i, j, eind;
        int pathEdgeCount;
        int v1;
        int v2;
        pathEdgeCount = this.pathConstraints[pIdx].getEdgeCount();
        int[] startNodes = new int[pathEdgeCount];
        int[] endNodes = new int[pathEdgeCount];
        for (i = 0; i < pathEdgeCount; i++) {
            eind = this.pathConstraints[pIdx].getEdge(i);
            startNodes[i] = this.edgeEnds[eind][0];
            endNodes[i] = this.edgeEnds[eind][1];
        }

        boolean[] offCycle = new boolean[pathEdgeCount];
        AcyclicEdgeFinder finder = new AcyclicEdgeFinder();
        // offCycle[i] refers to the i-th path edge, not to a global edge index.
        finder.findAcyclicEdges(this.nodeCount, pathEdgeCount, startNodes, endNodes, offCycle);

        // outEdges[v]: marked path edges leaving v; outCount[v]: their count;
        // inCount[v]: marked path edges entering v; topoOrder: topological order.
        int[][] outEdges = new int[this.nodeCount][];
        int[] outCount = new int[this.nodeCount];
        int[] inCount = new int[this.nodeCount];
        int[] topoOrder = new int[this.nodeCount];
        for (i = 0; i < this.nodeCount; i++) {
            inCount[i] = 0;
            outCount[i] = 0;
        }
        // Flagged edges are counted per node so that outEdges can be sized exactly.
        for (i = 0; i < pathEdgeCount; i++) {
            // Only flagged edges are counted, so unflagged ones never enter the order or the
            // chains.
            if (offCycle[i]) {
                v1 = startNodes[i];
                v2 = endNodes[i];
                outCount[v1]++;
                inCount[v2]++;
            }
        }
        for (i = 0; i < this.nodeCount; i++) {
            outEdges[i] = new int[outCount[i]];
        }
        // outCount is reset and refilled as a write cursor, ending with the same counts.
        for (i = 0; i < this.nodeCount; i++) {
            outCount[i] = 0;
        }
        for (i = 0; i < pathEdgeCount; i++) {
            if (offCycle[i]) {
                eind = this.pathConstraints[pIdx].getEdge(i);
                v1 = startNodes[i];
                // outEdges stores global edge indices, so ends are later looked up through
                // edgeEnds.
                outEdges[v1][outCount[v1]++] = eind;
            }
        }
        // Start with the nodes without incoming edges.
        j = 0;
        // topoOrder is filled as a queue: j is its tail and r its head.
        for (i = 0; i < this.nodeCount; i++) {
            if (inCount[i] == 0) {
                topoOrder[j++] = i;
            }
        }
        // The loop reads all nodeCount entries of topoOrder. topoOrder holds a complete order only
        // when the flagged edges form no cycle.
        for (r = 0; r < this.nodeCount; r++) {
            v1 = topoOrder[r];
            for (i = 0; i < outCount[v1]; i++) {
                v2 = this.edgeEnds[outEdges[v1][i]][1];
                // A node enters the queue when its last flagged incoming edge has been taken.
                if (--inCount[v2] == 0) {
                    topoOrder[j++] = v2;
                }
            }
        }
        // val[v]: length of the longest chain ending at v; pos2[v]: its last edge.
        int[] val = new int[this.nodeCount];
        int[] pos2 = new int[this.nodeCount];
        for (r = 0; r < this.nodeCount; r++) {
            val[r] = 0;
            pos2[r] = -1;
        }
        // With no flagged edge every val stays 0, so maxAt stays 0, pos2[0] is -1 and the walk
        // below stores nothing.
        int maxAt = 0;
        int va = 0;
        for (r = 0; r < this.nodeCount; r++) {
            v1 = topoOrder[r];
            for (i = 0; i < outCount[v1]; i++) {
                eind = outEdges[v1][i];
                v2 = this.edgeEnds[eind][1];
                // Relaxing in topological order gives each node its longest incoming chain. On a
                // tie the first edge found is kept.
                if (val[v2] < val[v1] + 1) {
                    val[v2] = val[v1] + 1;
                    pos2[v2] = eind;
                }
            }
        }
        for (r = 0; r < this.nodeCount; r++) {
            // The comparison is strict, so among equal lengths the lowest-numbered node ends the
            // chosen chain.
            if (va < val[r]) {
                va = val[r];
                maxAt = r;
            }
        }
        // r counts down, so the chain is stored from its first to its last edge. For a → b → c
        // through e1, e2: val[c] = 2, pos2[c] = e2, pos2[b] = e1, and the output is [e1, e2].
        b = r = va;
        v1 = maxAt;
        // Walk the chain backwards and store its edges in order.
        for (eind = pos2[v1]; eind > -1; v1 = v2, eind = pos2[v1]) {
            v2 = this.edgeEnds[eind][0];
            outputEdgeIndices[--r] = eind;
        }
        return b;
    }

    // Reorders the nodes of each path by layer and keeps only the path edges
    // between nodes of that order.
    private void reorderPathsByLayer() {
        // kept is all false between paths, because each path marks its kept nodes and
        // unmarks them before the next path.
        int i, j;
        boolean[] kept = new boolean[this.nodeCount];
        for (i = 0; i < this.nodeCount; i++) {
            kept[i] = false;
        }
        DistinctLevelSorter sorter = new DistinctLevelSorter();
        int n = 0;
        int pathEdgeCount;
        for (i = 0; i < this.nodeGroupCount; i++) {
            NodeCluster path = this.pathConstraints[i];
            int pathNodeCount = path.getNodeCount();
            // The node list is copied first, because the path is cleared and rebuilt below.
            int[] pathNodes = new int[pathNodeCount];
            for (j = 0; j < pathNodeCount; j++) {
                pathNodes[j] = path.getNode(j);
            }
            int[] order = new int[pathNodeCount];
            int[] levels = new int[pathNodeCount];
            for (j = 0; j < pathNodeCount; j++) {
                levels[j] = this.layerOf[pathNodes[j]];
            }
            // sortDistinctLevels returns how many positions of order to use; only those nodes count
            // as kept.
            n = sorter.sortDistinctLevels(pathNodeCount, levels, order);
            for (j = 0; j < n; j++) {
                // Marks are kept by global node index, which lets the edge test below check both
                // ends of a path edge directly.
                kept[pathNodes[order[j]]] = true;
            }
            pathEdgeCount = path.getEdgeCount();
            int[] eseq = new int[pathEdgeCount];
            for (j = 0; j < pathEdgeCount; j++) {
                eseq[j] = path.getEdge(j);
            }
            // A path edge survives only if both its ends were kept.
            for (j = 0; j < pathEdgeCount; j++) {
                int ej = eseq[j];
                // Example: for nodes a, b, c with a and c kept, the edge a→b is dropped because b
                // was not kept.
                if (!kept[this.edgeEnds[ej][0]] || !kept[this.edgeEnds[ej][1]]) {
                    eseq[j] = -1;
                }
            }
            for (j = 0; j < n; j++) {
                // Unmarking only the nodes just marked restores kept to all false without a full
                // reset.
                kept[pathNodes[order[j]]] = false;
            }
            path.clearNodes();
            path.clearEdges();
            // The path needs at least one node. The first kept node is always re-added. The other
            // nodes and the surviving edges are re-added only when every node was kept; otherwise
            // the path holds just that node.
            path.addNode(pathNodes[order[0]]);
            if (pathNodeCount == n) {
                for (j = 1; j < n; j++) {
                    path.addNode(pathNodes[order[j]]);
                }
                for (j = 0; j < pathEdgeCount; j++) {
                    if (eseq[j] > -1) {
                        path.addEdge(eseq[j]);
                    }
                }
            }
        }
    }

    // Rebuilds the node lists of paths so that they include the dummy nodes
    // of their edges.
    private void addDummiesToPaths() {
        // For each path with edges, the node list becomes the first edge's source followed by the
        // target of every virtual edge, dummies included. An edge from layer 1 to layer 4 adds 3
        // entries: two dummies, then its real target. This relies on edgeFirstIndex and the
        // consecutive virtual edges. Paths without edges keep their node list.
        for (int i = 0; i < this.nodeGroupCount; i++) {
            int nn = this.pathConstraints[i].getEdgeCount();

            if (nn > 0) {
                this.pathConstraints[i].clearNodes();
                // Determine the beginning point
                int va = this.edgeEnds[this.pathConstraints[i].getEdge(0)][0];
                this.pathConstraints[i].addNode(va);

                for (int j = 0; j < nn; j++) {

                    int edge = this.pathConstraints[i].getEdge(j);
                    int curEdgePt = this.edgeFirstIndex[edge];
                    int begin = this.edgeEnds[edge][0];
                    int end = this.edgeEnds[edge][1];

                    // computeEdgeDirections made begin lie on a layer no higher than end, so
                    // inneredges is never negative; a same-layer edge adds no node.
                    int inneredges = this.layerOf[end] - this.layerOf[begin];
                    for (int k = 0; k < inneredges; k++) {
                        this.pathConstraints[i].addNode(this.edgeTargets[curEdgePt + k]);

                    }
                }
            }
        }
    }

    // Sets the y positions of the nodes
    private void assignYCoordinates() {
        // The highest layer of any node plus one gives the number of layers.
        this.layerCount = 0;
        // All expandedNodeCount levels are scanned, so a layer holding only dummies still counts.
        for (int i = 0; i < this.expandedNodeCount; i++) {
            this.layerCount = Math.max(this.layerCount, this.layerOf[i]);
        }
        this.layerCount++;
        // y stores the y-coordinate of each layer.
        double[] y = new double[this.layerCount];
        // layerSpacing stores the height of the largest node on each layer.
        double[] layerSpacing = new double[this.layerCount];
        // Compute max node height per layer
        for (int i = 0; i < this.layerCount; i++) {
            layerSpacing[i] = 0.0;
        }
        // Only real nodes set layer heights, so a layer holding only dummies keeps height 0. The
        // local array shadows the field; this.layerSpacing means the configured spacing.
        for (int i = 0; i < this.nodeCount; i++) {
            if (layerSpacing[this.layerOf[i]] < this.heights[i]) {
                layerSpacing[this.layerOf[i]] = this.heights[i];
            }
        }
        // A negative spacing or factor selects automatic spacing from edge density and edge slant.
        if (this.layerSpacing < 0.0 || this.layerSpacingFactor < 0.0) {
            // Get the average width-extent of nodes
            double meanX = 0.0;
            for (int i = 0; i < this.nodeCount; i++) {
                meanX += this.xExtents[i];
            }
            // This divides by nodeCount, so an empty graph gives NaN.
            meanX /= this.nodeCount;
            // Example: widths 40 and 60 give 50, and with baseUnit 15 the divisor is 65.
            meanX += this.baseUnit;
            int[] edgeSlotIndex = new int[this.expandedEdgeCount];
            // Get the edge slot for each edge.
            this.assignEdgeSlots(edgeSlotIndex);
            // Group the edges by the layer of their source.
            int[][] orderedEdges = new int[this.layerCount][];
            this.groupEdgesByLayer(orderedEdges);
            // Extra spacing below each layer from edge density and horizontal edge length.
            double[] maxIgnores = new double[this.layerCount];
            double[] densities = new double[this.layerCount];
            // The last layer is skipped because the y loop reads only the gaps below layers 0 to
            // layerCount - 2.
            for (int i = 0; i < this.layerCount - 1; i++) {
                maxIgnores[i] = 0.0;
                densities[i] = 0.0;
                for (int j = 0; j < orderedEdges[i].length; j++) {
                    int edge = orderedEdges[i][j];
                    // densities first sums the slot numbers of the layer's virtual edges; the sum
                    // is turned into 1, 2 or 3 below.
                    densities[i] += edgeSlotIndex[edge];
                    int begin = this.edgeSources[edge];
                    int end = this.edgeTargets[edge];
                    double horizontalDistance = Math.abs((this.xPositions[end]) - (this.xPositions[begin]));
                    // The run is measured in units of meanX, so a run of 130 with meanX 65 counts
                    // as 2.
                    horizontalDistance /= meanX;
                    maxIgnores[i] = Math.max(maxIgnores[i], horizontalDistance);
                }
                // The slot sum relative to the edge count picks 1, 2 or 3. Four edges with a slot
                // sum of 6 give 2.0.
                densities[i] = (densities[i] <= orderedEdges[i].length) ? 1.0 : (densities[i] <= 2 * orderedEdges[i].length) ? 2.0 : 3.0;
                // This is the longest horizontal run in mean node widths, divided by 5 and
                // rounded. A run of 250 with meanX 50 gives 5 / 5 = 1.
                maxIgnores[i] = Math.round(maxIgnores[i] / 5);
            }
            // With baseUnit 10, heights 20 and 40, density 1 and run 0: y[0] = 15 and y[1] = 15 +
            // 30 + 10 * 2 = 65.
            y[0] = (layerSpacing[0] + this.baseUnit) / 2.0;
            for (int i = 1; i < this.layerCount; i++) {
                // The gap between two layers is half of both layer heights plus baseUnit times one
                // plus the upper layer's density and run value.
                y[i] = y[i - 1] + (layerSpacing[i - 1] + layerSpacing[i]) / 2.0 + this.baseUnit * (1.0 + densities[i - 1] + maxIgnores[i - 1]);
            }
        } else {
            // Layers are spaced by their heights scaled by the factor plus the layer spacing.
            y[0] = this.layerSpacing / 2 + layerSpacing[0] * (0.5 + this.layerSpacingFactor);
            // With spacing 20, factor 0 and heights 20 and 40: y[0] = 20 and y[1] = 20 + 30 + 20 =
            // 70.
            for (int i = 1; i < this.layerCount; i++) {
                y[i] = y[i - 1] + (layerSpacing[i - 1] + layerSpacing[i]) * (0.5 + this.layerSpacingFactor) + this.layerSpacing;
            }
        }
        // Only real nodes get a y here; dummy nodes have no entry in nodeBounds.
        for (int i = 0; i < this.nodeCount; i++) {
            this.nodeBounds[i][1] = y[this.layerOf[i]];
            // Mode 1 moves a node by half the free height toward lower y, mode 2 toward higher y,
            // and other modes keep it centered. A 20-high node on a 40-high layer moves by 10.
            if (this.alignmentMode == 1) {
                // Example: a 20-high node on a 40-high layer at y 100 goes to 90 in mode 1 and 110
                // in mode 2.
                this.nodeBounds[i][1] -= (layerSpacing[this.layerOf[i]] - this.heights[i]) / 2.0;
            } else if (this.alignmentMode == 2) {
                this.nodeBounds[i][1] += (layerSpacing[this.layerOf[i]] - this.heights[i]) / 2.0;
            }
        }
    }

    private void assignEdgeSlots(int[] edgeSlotIndex) {
        int[][] orderedEdges = new int[this.layerCount][];
        this.groupEdgesByLayer(orderedEdges);
        SegmentTrackAssigner swaptrn = new SegmentTrackAssigner();
        // These buffers are sized for all virtual edges and reused per layer; each time only the
        // first length entries are valid.
        double[] middleX = new double[this.expandedEdgeCount];
        double[] rightX = new double[this.expandedEdgeCount];
        int[] ikey = new int[this.expandedEdgeCount];
        // Process layers
        for (int i = 0; i < this.layerCount; i++) {
            for (int j = 0; j < orderedEdges[i].length; j++) {
                int begin = this.edgeSources[orderedEdges[i][j]];
                int end = this.edgeTargets[orderedEdges[i][j]];
                // For edge j of the layer, middleX holds its source x and rightX its target x.
                middleX[j] = this.xPositions[begin];
                rightX[j] = this.xPositions[end];
            }
            // ikey[j] receives the slot of the layer's j-th edge, which is copied back to that
            // virtual edge's index below.
            swaptrn.assign(orderedEdges[i].length, middleX, rightX, ikey);
            for (int j = 0; j < orderedEdges[i].length; j++) {
                edgeSlotIndex[orderedEdges[i][j]] = ikey[j];
            }
        }
    }

    // Groups the non-loop edges by the layer of their source.
    private void groupEdgesByLayer(int[][] orderedEdges) {
        // This is a counting sort of virtual edges by source layer: count, allocate exact arrays,
        // reset the counters, fill. Self loops are left out, and within a layer edges keep
        // increasing index order. orderedEdges must have layerCount entries.
        int[] outedgeize = new int[this.layerCount];
        for (int i = 0; i < this.layerCount; i++) {
            outedgeize[i] = 0;
        }

        for (int i = 0; i < this.expandedEdgeCount; i++) {
            int begin = this.edgeSources[i];
            if (begin != this.edgeTargets[i]) {
                outedgeize[this.layerOf[begin]]++;
            }
        }
        for (int i = 0; i < this.layerCount; i++) {
            orderedEdges[i] = new int[outedgeize[i]];
        }
        // Initialisation to zero for next run!
        for (int i = 0; i < this.layerCount; i++) {
            outedgeize[i] = 0;
        }
        for (int i = 0; i < this.expandedEdgeCount; i++) {
            int begin = this.edgeSources[i];
            if (begin != this.edgeTargets[i]) {
                orderedEdges[this.layerOf[begin]][outedgeize[this.layerOf[begin]]++] = i;
            }
        }
    }

    // Creates the layerMembers array
    private void buildLayerMembership(int n) {
        // Compute number of occupied layers.
        this.layerCount = 0;
        // n is nodeCount or expandedNodeCount, and layers without nodes get empty arrays. Members
        // of a layer are in increasing index order: layerOf [1, 0, 1] gives [[1], [0, 2]].
        for (int i = 0; i < n; i++) {
            this.layerCount = Math.max(this.layerCount, this.layerOf[i]);
        }
        this.layerCount++;
        this.layerMembers = new int[this.layerCount][];
        // First count the nodes of each layer.
        int[] positions = new int[this.layerCount];
        for (int i = 0; i < this.layerCount; i++) {
            positions[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            // Levels must be non-negative and layerOf must have at least n entries.
            positions[this.layerOf[i]]++;
        }
        // Set up the bins.
        for (int i = 0; i < this.layerCount; i++) {
            this.layerMembers[i] = new int[positions[i]];
        }
        // Place nodes into the appropriate layer table by adding them to the bins.
        for (int i = 0; i < this.layerCount; i++) {
            positions[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            this.layerMembers[this.layerOf[i]][positions[this.layerOf[i]]++] = i;
        }
    }

    /**
     * baseUnit is the mean of the smallest size and the smaller mean size. Widths 20 and 40 with
     * heights 10 and 30 give (min(20, 10) + min(30, 20)) / 2 = 15. An empty graph divides by zero.
     */
    private void computeMeans() {
        // Compute mean node size and the length unit
        double min_x = Double.MAX_VALUE, max_x = 0;
        double min_y = Double.MAX_VALUE, max_y = 0;
        double meanDistX = 0, meanDistY = 0;
        for (int i = 0; i < this.nodeCount; i++) {
            min_x = Math.min(min_x, this.nodeBounds[i][2]);
            max_x = Math.max(max_x, this.nodeBounds[i][2]);
            min_y = Math.min(min_y, this.nodeBounds[i][3]);
            max_y = Math.max(max_y, this.nodeBounds[i][3]);
            meanDistX += this.nodeBounds[i][2];
            meanDistY += this.nodeBounds[i][3];
        }
        this.meanWidth = meanDistX / this.nodeCount;
        this.meanHeight = meanDistY / this.nodeCount;
        this.baseUnit = ((Math.min(min_x, min_y) + Math.min(this.meanWidth, this.meanHeight)) / 2);
        // A negative spacing means baseUnit is used instead.
        if (this.horizontalSpacing < 0.0) {
            // This runs before any pipeline, so every later step, self-loop routes included, sees
            // the replaced spacing.
            this.horizontalSpacing = this.baseUnit;
        }
        if (this.verticalSpacing < 0.0) {
            this.verticalSpacing = this.baseUnit;
        }
    }

    // Assigns node levels from the given y-coordinates of the nodes and maps
    // the route points onto the resulting layers.
    private void assignLayersFromCoordinates(int[] outputLevels) {
        // Constraint preparation is the same as in assignLayers. Here, though, levels come from
        // the given y extents and the constraints are then resolved against them. layerOf must
        // already be allocated.
        this.derivedGroups = new LevelGroupConstraint[0];
        this.buildDerivedPositions();
        this.collectActiveConstraints();
        this.sortAndFilterConstraints();
        this.filterNodeGroups();
        // assignHorizontalRanks sets layerOf from the nodes' y extents; the constraint resolution
        // below then adjusts those levels.
        this.assignHorizontalRanks();
        // Resolve the layering constraints.
        if (this.orderingMode == 0) {
            List activeConstraints = new LinkedList();
            for (int i = 0; i < this.activeCount; i++) {
                activeConstraints.add(this.allConstraints[i]);
            }

            // The applier receives layerOf itself, and buildLayerMembership reads it afterwards.
            LayeringConstraintApplier applier = new LayeringConstraintApplier(this.nodeCount, activeConstraints, this.layerOf);
            applier.solve();
        } else {
            GaplessLayeringApplier applier = new GaplessLayeringApplier();
            applier.applyConstraints(this.nodeCount, this.activeCount, this.allConstraints, this.layerOf);
        }

        this.buildLayerMembership(this.nodeCount);

        int occupiedLayerCount = 0;
        for (int i = 0; i < this.layerCount; i++) {
            if (this.layerMembers[i].length > 0) {
                occupiedLayerCount++;
            }
        }

        double[] layerGaps = new double[occupiedLayerCount];
        double[] preferredY = new double[occupiedLayerCount];
        double[] layerCoordinate = new double[occupiedLayerCount];

        int j = 0;
        for (int i = 0; i < this.layerCount; i++) {
            if (this.layerMembers[i].length > 0) {
                // Layer height is the height of its tallest node. The preferred
                // position is that node's center if all node extents overlap,
                // else the mean of the centers.
                double layerHeight = 0.0;
                double centerSum = 0.0;
                double tallestCenter = 0.0;
                double highestBottom = -Double.MAX_VALUE;
                double lowestTop = Double.MAX_VALUE;
                for (int k = 0; k < this.layerMembers[i].length; k++) {
                    int member = this.layerMembers[i][k];
                    double y0 = this.yCenters[member];
                    double nodeHeight = this.heights[member];
                    // On equal heights the first member keeps its centre as the tallest.
                    if (layerHeight < nodeHeight) {
                        layerHeight = nodeHeight;
                        tallestCenter = y0;
                    }
                    centerSum += y0;
                    highestBottom = Math.max(highestBottom, y0 - nodeHeight / 2.0);
                    lowestTop = Math.min(lowestTop, y0 + nodeHeight / 2.0);
                }
                layerGaps[j] = layerHeight;
                // Example: extents [0, 20] and [10, 50] share y 10 to 20, so the layer prefers the
                // taller node's centre, 30; extents [0, 10] and [20, 30] do not meet, so it
                // prefers the mean of the centres, 15.
                if (highestBottom <= lowestTop) {
                    preferredY[j] = tallestCenter;
                } else {
                    preferredY[j] = centerSum / this.layerMembers[i].length;
                }
                j++;
            }
        }

        // Afterwards entry i is the mean of the tallest heights of two neighboring occupied
        // layers, and the last entry keeps its own height. Heights 20 and 40 give 30.
        for (int i = 0; i < occupiedLayerCount - 1; i++) {
            // The loop goes upward, so layerGaps[i + 1] is still the plain height when entry i
            // reads it.
            layerGaps[i] = (layerGaps[i] + layerGaps[i + 1]) / 2.0;
        }

        // Compute layer positions from the preferred ones.
        QuadraticSolver.separate(occupiedLayerCount, layerGaps, preferredY, layerCoordinate);
        // Positions of all layers; empty layers follow the layer before them.
        double[] coords = new double[this.layerCount];
        // An empty layer sits half a spacing past the previous occupied layer. Leading empty
        // layers take the half spacing before the first occupied one.
        double emptyLayerY = layerCoordinate[0] - layerGaps[0] / 2.0;
        int r = 0;
        for (int i = 0; i < this.layerCount; i++) {
            if (this.layerMembers[i].length > 0) {
                coords[i] = layerCoordinate[r];
                // Example: an occupied layer at 100 with gap 40 puts the empty layers after it at
                // 120.
                emptyLayerY = coords[i] + layerGaps[r] / 2.0;
                r++;
            } else {
                coords[i] = emptyLayerY;
            }
        }

        for (int i = 0; i < this.edgeCount; i++) {
            //Only for proper edges inner positions must be determined.
            int begin = this.edgeEnds[i][0];
            int end = this.edgeEnds[i][1];

            if (begin != end) {
                double startX = this.xPositions[begin];
                // Edge ends here are still the original ones, since computeEdgeDirections runs
                // after this method.
                double startY = this.layerOf[begin] * this.baseUnit;
                double endX = this.xPositions[end];
                double endY = this.layerOf[end] * this.baseUnit;

                // Both ends are pinned to the nodes in the layer-index scale that insertDummyNodes
                // uses.
                this.edgeRoutePoints[i][0].setX(startX);
                this.edgeRoutePoints[i][0].setY(startY);
                this.edgeRoutePoints[i][this.edgeRoutePoints[i].length - 1].setX(endX);
                this.edgeRoutePoints[i][this.edgeRoutePoints[i].length - 1].setY(endY);

                for (j = 1; j < this.edgeRoutePoints[i].length - 1; j++) {
                    // y0 is still in the given coordinate frame, after runLayout's swap and
                    // negation.
                    double y0 = this.edgeRoutePoints[i][j].getY();

                    // Find the neighboring layers coords[ai], coords[bi] around y0
                    // and interpolate between them.
                    {
                        int ai = 0;
                        int bi = this.layerCount - 1;

                        // This is a binary search and needs coords in nondecreasing order. Points
                        // outside the range are extrapolated from the first or last pair of
                        // layers.
                        while (ai + 1 < bi) {
                            int bn = (ai + bi) / 2;
                            if (coords[bn] <= y0) {
                                ai = bn;
                            } else {
                                bi = bn;
                            }
                        }

                        double a_d = coords[ai];
                        double b_d = coords[bi];

                        // With coords [0, 100, 250] and y0 = 175: ai = 1, bi = 2, and the new y is
                        // (1 + 75 / 150) * baseUnit = 1.5 * baseUnit. Two leading empty layers
                        // share one coordinate; a point beside them maps to the first.
                        this.edgeRoutePoints[i][j].setY((ai + (b_d > a_d ? (y0 - a_d) / (b_d - a_d) : 0.0)) * this.baseUnit);

                    }
                }
            }
        }

        for (int i = 0; i < this.nodeCount; i++) {
            // Levels are reported after the constraints are resolved, so they may differ from the
            // bands the coordinates suggested.
            outputLevels[i] = this.layerOf[i];
        }
    }

    private void assignHorizontalRanks() {
        // Each node contributes two endpoints: its top at index 2i and its bottom at 2i + 1. The
        // index parity tells openings from closings.
        double[] y = new double[2 * this.nodeCount];
        double[] y2 = new double[2 * this.nodeCount];
        double[] endpoints = new double[2 * this.nodeCount];
        int[] sortedIndex = new int[2 * this.nodeCount];
        int[] openCounts = new int[2 * this.nodeCount];
        // array endpoints provides top and bottom of the nodes
        for (int i = 0; i < this.nodeCount; i++) {
            endpoints[2 * i] = this.yCenters[i] - this.heights[i] / 2.0;
            endpoints[2 * i + 1] = this.yCenters[i] + this.heights[i] / 2.0;
        }

        this.indexSorter.sortIndices(2 * this.nodeCount, endpoints, sortedIndex);
        int openCount = 0;
        for (int i = 0; i < 2 * this.nodeCount; i++) {
            // openCounts[i] counts the extents still open after the i-th endpoint in sortedIndex
            // order. It rises at a top and falls at a bottom.
            openCounts[i] = (sortedIndex[i] % 2 == 0) ? ++openCount : --openCount;
        }
        int bandCount = this.countIntervalGroups(endpoints, sortedIndex, openCounts, y, y2);
        // alignmentMode doubles as the style for choosing among several bands.
        this.assignLayerSlots(this.alignmentMode, bandCount, y, y2);
    }

    private void assignLayerSlots(int bandChoice, int bandCount, double[] y, double[] y2) {

        // Distance threshold for joining a node to a nearby band. With layerSpacing 30, mean
        // height 20 and factor 0.75 it is (30 + 2 * 20 * 0.75) / 3 = 20.
        double joinDistance = (this.layerSpacing + 2 * this.meanHeight * this.layerSpacingFactor) / 3.0;
        double[] tops = new double[this.nodeCount];
        int[] sortedIndex = new int[this.nodeCount];
        for (int i = 0; i < this.nodeCount; i++) {
            // tops provides the top of the nodes
            tops[i] = this.yCenters[i] - this.heights[i] / 2;
        }
        // Nodes are handled in the order given by sorting their tops, and j only moves forward, so
        // the scan relies on that order.
        this.indexSorter.sortIndices(this.nodeCount, tops, sortedIndex);
        // Slots from bandCount on are new layers for nodes that join no band; y[b] holds their
        // position. There are at most nodeCount bands and at most one new slot per node, so b
        // stays below 2 * nodeCount, the length of y.
        int b = bandCount, j = 0;
        for (int i = 0; i < this.nodeCount; i++) {
            int iv = sortedIndex[i];
            double ys = this.yCenters[iv];
            double top = ys - this.heights[iv] / 2.0;
            double bottom = ys + this.heights[iv] / 2.0;

            // Tops are handled in ascending order, so bands that start above one node's top stay
            // skipped for every later node as well.
            while (y[j] < top) {
                j++;
            }
            int l = -1;
            int u = -1;
            int k = j;
            // Scans the bands whose bottom is at most the node's bottom. l ends as the last of
            // them whose top is at most the center; u is the first whose bottom is at least the
            // center.
            while (k < bandCount && y2[k] <= bottom) {
                if (y[k] <= ys) {
                    l = k;
                }
                if (u < 0 && ys <= y2[k]) {
                    u = k;
                }
                k++;
            }
            // inBand means at least one band from j on ends no later than the node's bottom.
            boolean inBand = k - 1 >= j;
            if (inBand) {
                // With one band the node takes it. With several, style 1 takes the first, style 2
                // the last, and any other style picks by distance to the center.
                if (j == k - 1) {
                    this.layerOf[iv] = j;
                } else if (bandChoice == 1) {
                    this.layerOf[iv] = j;
                } else if (bandChoice == 2) {
                    this.layerOf[iv] = k - 1;
                } else {

                    // onlyAbove means only l was found, onlyBelow only u, and sameBand that one band
                    // holds the center.
                    boolean onlyAbove = l > -1 && u == -1;
                    boolean onlyBelow = l == -1 && u > -1;
                    boolean sameBand = l == u;
                    if (onlyAbove) {
                        // The node joins band l if that band's bottom is within joinDistance of the
                        // center; otherwise a new slot opens at the center.
                        boolean nearAbove = ys - y2[l] < joinDistance;
                        if (nearAbove) {
                            this.layerOf[iv] = l;
                        } else {
                            // The new slot's position is the node's centre, and its number b is
                            // temporary until the renumbering below.
                            y[b] = ys;
                            this.layerOf[iv] = b;
                            b++;
                        }
                    } else if (onlyBelow) {
                        boolean nearBelow = y[u] - ys < joinDistance;
                        if (nearBelow) {
                            this.layerOf[iv] = u;
                        } else {
                            y[b] = ys;
                            this.layerOf[iv] = b;
                            b++;
                        }
                    } else if (sameBand) {
                        this.layerOf[iv] = l;
                    } else {
                        // Example: with joinDistance 20, a gap of 5 above and 30 below joins band
                        // l; gaps of 5 and 10 open a new slot.
                        double gapAbove = ys - y2[l];
                        double gapBelow = y[u] - ys;
                        // If the center is close to exactly one neighbor band, the node joins it.
                        // If it is close to both or to neither, a new slot opens.
                        boolean nearAboveOnly = gapAbove < joinDistance && gapBelow > joinDistance;
                        if (nearAboveOnly) {
                            this.layerOf[iv] = l;
                        } else {
                            boolean nearBelowOnly = gapAbove > joinDistance && gapBelow < joinDistance;
                            if (nearBelowOnly) {
                                this.layerOf[iv] = u;
                            } else {
                                y[b] = ys;
                                this.layerOf[iv] = b;
                                b++;
                            }
                        }
                    }
                }
            } else {
                // No band fits the node, so it gets its own slot at its center.
                y[b] = ys;
                this.layerOf[iv] = b;
                b++;
            }
        }

        // Slot numbers follow creation order, not position, so the next steps renumber them.
        this.layerCount = b;
        // Number the layers by their position.
        int[] aInv = new int[this.layerCount];
        int[] ykInv = new int[this.layerCount];
        // ykInv[r] is the slot at rank r of the sort over y. aInv inverts that, so each node's
        // slot becomes its rank.
        this.indexSorter.sortIndices(this.layerCount, y, ykInv);
        for (int i = 0; i < this.layerCount; i++) {
            aInv[ykInv[i]] = i;
        }
        for (int i = 0; i < this.nodeCount; i++) {
            // Example: slot positions y = [40, 10, 25] rank slot 1 as 0, slot 2 as 1 and slot 0 as
            // 2.
            this.layerOf[i] = aInv[this.layerOf[i]];
        }
        // Mark all layers empty.
        for (int i = 0; i < this.layerCount; i++) {
            aInv[i] = -1;
        }
        // Mark the layers containing nodes.
        for (int i = 0; i < this.nodeCount; i++) {
            // Ranks without nodes, such as bands no node joined, stay -1.
            aInv[this.layerOf[i]] = 1;
        }
        // Renumber the occupied layers.
        int occupiedCount = 0;
        // Occupied ranks are renumbered densely. With ranks 0 to 3 and rank 2 empty, rank 3
        // becomes layer 2.
        for (int i = 0; i < this.layerCount; i++) {
            if (aInv[i] > -1) {
                aInv[i] = occupiedCount++;
            }
        }
        this.layerCount = occupiedCount;
        for (int i = 0; i < this.nodeCount; i++) {
            this.layerOf[i] = aInv[this.layerOf[i]];
        }
    }

    // Computes the bands where overlapping node extents all intersect: y holds
    // the band tops and y2 the band bottoms. Returns the number of bands.
    private int countIntervalGroups(double[] endpoints, int[] sortedIndex, int[] openCounts, double[] y, double[] y2) {
        // In state 1, each new opening moves the current band top to it, and the first closing
        // ends the band there. State -1 skips closings until the next opening. Extents [0, 10] and
        // [5, 20] give endpoints 0, 5, 10, 20 with openCounts 1, 2, 1, 0; the band is [5, 10] and 1
        // is returned. sortedIndex[0] is read, so at least one node is needed.
        int state = 1;
        int bandCount = 0;
        int length = endpoints.length;
        // The first endpoint is always an opening, so it starts the first band.
        y[0] = endpoints[sortedIndex[0]];
        int i = 1;
        while (i < length) {
            switch (state) {
                // State: reading/writing.
                case 1:
                    if (openCounts[i] > openCounts[i - 1]) {
                        y[bandCount] = endpoints[sortedIndex[i]];
                    }
                    if (openCounts[i] < openCounts[i - 1]) {
                        state = -1;
                        y2[bandCount++] = endpoints[sortedIndex[i]];
                    }
                    i++;
                    break;
                // State: reading only; an opening is handled again in state 1.
                case -1:
                    if (openCounts[i] > openCounts[i - 1]) {
                        state = 1;
                    } else {
                        i++;
                    }
                    break;
                default:
                    break;
            }

        }
        return bandCount;
    }

    /**
     * Runs once levels are set in every pipeline, and again in layoutTwoPass after dummy nodes are
     * added.
     */
    private void prepareConstraints() {

        // The order matters. Fixed-range separations read layerMembers for the current levels.
        // propagateConstraints then rebuilds layerMembers with the dummy nodes and compacts the
        // lists, and writeBackFixedRanges reads the flags it set.
        this.buildFixedRangeSeparations();
        this.collectFinalConstraints();

        // Resolve conflicting constraints.
        this.propagateConstraints();

        this.writeBackFixedRanges();
    }

    // A node fixed to the top or bottom level is separated from the other
    // nodes of its layer.
    private void buildFixedRangeSeparations() {
        // Valid ranges are counted first so the array is sized exactly. A range with max 0 puts
        // its node first against the rest of its layer; one with min nodeCount - 1 puts the rest
        // first and the node last. Other ranges still get an entry with empty sets, so index t
        // stays aligned with writeBackFixedRanges.
        int t = 0;
        for (int i = 0; i < this.fixedRangeConstraints.length; i++) {
            if (this.isValidConstraint(this.fixedRangeConstraints[i])) {
                t++;
            }
        }
        this.fixedRangeSeparations = new NodeAdjacency[t];
        t = 0;
        for (int i = 0; i < this.fixedRangeConstraints.length; i++) {
            if (this.isValidConstraint(this.fixedRangeConstraints[i])) {
                NodeBoundConstraint levelRangePartial = this.fixedRangeConstraints[i];
                int weight = levelRangePartial.getPriority();
                this.fixedRangeSeparations[t] = new NodeAdjacency(weight);
                int v = levelRangePartial.getNode();
                // In every pipeline the membership read here was built over real nodes only, so
                // dummy nodes on the layer go into neither set.
                int lev = this.layerOf[v];
                // Example: node 5 with maximum 0 on a layer with members 2, 5 and 7 gets the first
                // set [5] and the second set [2, 7].
                if (levelRangePartial.getMaximum() == 0) {
                    this.fixedRangeSeparations[t].addFirstGroupNode(v);
                    for (int j = 0; j < this.layerMembers[lev].length; j++) {
                        if (this.layerMembers[lev][j] != v) {
                            this.fixedRangeSeparations[t].addSecondGroupNode(this.layerMembers[lev][j]);
                        }
                    }
                } else if (levelRangePartial.getMinimum() == this.nodeCount - 1) {
                    for (int j = 0; j < this.layerMembers[lev].length; j++) {
                        if (this.layerMembers[lev][j] != v) {
                            this.fixedRangeSeparations[t].addFirstGroupNode(this.layerMembers[lev][j]);
                        }
                    }
                    this.fixedRangeSeparations[t].addSecondGroupNode(v);
                }
                t++;
            }
        }
    }

    // Collects the constraints for node placement.
    private void collectFinalConstraints() {
        // Paths come only from the active prefix, and fixed-range separations are added without a
        // validity check. finalConstraintCount counts the filled prefix.
        this.finalConstraints = new LayoutConstraint[
                this.orderConstraints.length
                        + this.fixedPositionConstraints.length
                        + this.groupConstraints.length
                        + this.fixedRangeSeparations.length
                        + this.pathConstraints.length
                        + this.extraSeparations.length];
        int j = 0;
        for (int i = 0; i < this.orderConstraints.length; i++) {
            NodeAdjacency constraint = this.orderConstraints[i];
            if (this.isValidConstraint(constraint)) {
                finalConstraints[j++] = constraint;
            }
        }
        for (int i = 0; i < this.fixedPositionConstraints.length; i++) {
            AlignmentConstraint constraint = this.fixedPositionConstraints[i];
            if (this.isValidConstraint(constraint)) {
                finalConstraints[j++] = constraint;
            }
        }
        for (int i = 0; i < this.groupConstraints.length; i++) {
            ProximityConstraint constraint = this.groupConstraints[i];
            if (this.isValidConstraint(constraint)) {
                finalConstraints[j++] = constraint;
            }
        }
        for (int i = 0; i < this.fixedRangeSeparations.length; i++) {
            finalConstraints[j++] = this.fixedRangeSeparations[i];

        }
        // Paths enter from the active prefix only, with the flags set by the earlier steps.
        for (int i = 0; i < this.nodeGroupCount; i++) {
            finalConstraints[j++] = this.pathConstraints[i];
        }
        for (int i = 0; i < this.extraSeparations.length; i++) {
            NodeAdjacency constraint = this.extraSeparations[i];
            if (this.isValidConstraint(constraint)) {
                finalConstraints[j++] = constraint;
            }
        }
        this.finalConstraintCount = j;

    }

    private void propagateConstraints() {
        int i, j;
        // Layer members including the dummy nodes
        this.buildLayerMembership(this.expandedNodeCount);
        // Every node starts with its own index as its position.
        int[] positionInLevel = new int[this.expandedNodeCount];
        for (i = 0; i < this.expandedNodeCount; i++) {
            positionInLevel[i] = i;
        }
        // The sort is in place, so finalConstraints keeps the weight order for NodePlacer.
        this.sortConstraintsByWeight(this.finalConstraintCount, this.finalConstraints);
        List l = new Vector();
        for (i = 0; i < this.finalConstraintCount; i++) {
            l.add(this.finalConstraints[i]);
        }
        // positionInLevel starts as the identity and goes to the checker together with the
        // membership and the sorted list.
        ConstraintCompatibilityChecker checker = new ConstraintCompatibilityChecker(this.expandedNodeCount, this.layerMembers, l, positionInLevel);
        checker.arrangeConstraints();
        // Paths and extra separations are the same objects as in finalConstraints, so their flags
        // come from this one resolution. Each list is compacted to its active prefix.
        j = 0;
        for (i = 0; i < this.finalConstraintCount; i++) {
            // Fixed-range separations are compacted out of this list too, but writeBackFixedRanges
            // reads them from fixedRangeSeparations, which still holds every one.
            if (this.finalConstraints[i].isSatisfied()) {
                this.finalConstraints[j++] = this.finalConstraints[i];
            }
        }
        this.finalConstraintCount = j;
        j = 0;
        for (i = 0; i < this.nodeGroupCount; i++) {
            if (this.pathConstraints[i].isSatisfied()) {
                this.pathConstraints[j++] = this.pathConstraints[i];
            }
        }
        this.nodeGroupCount = j;
        j = 0;
        for (i = 0; i < this.extraSeparations.length; i++) {
            if (this.extraSeparations[i].isSatisfied()) {
                this.extraSeparations[j++] = this.extraSeparations[i];
            }
        }
        // extraSeparationCount counts the active extra separations, which now sit at the front.
        this.extraSeparationCount = j;
    }

    private void writeBackFixedRanges() {
        // t advances only on valid entries, using the same test and order as
        // buildFixedRangeSeparations, so entry t is the separation built from entry i.
        int t = 0;
        for (int i = 0; i < this.fixedRangeConstraints.length; i++) {
            if (this.isValidConstraint(this.fixedRangeConstraints[i])) {
                // Invalid ranges are skipped and keep their flags unchanged.
                this.fixedRangeConstraints[i].setSatisfied(this.fixedRangeSeparations[t++].isSatisfied());
            }
        }
    }

}
