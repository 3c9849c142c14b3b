package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.util.TSPoint;

import org.junit.Test;

/**
 * Runs HierarchicalLayoutEngine.runLayout with the arguments TSHierarchicalConnectedLayout builds:
 * type 1 (full) or 2 (incremental), the level orientation mapped to direction and node fix, node
 * bounds {x, y, width, height}, edge ends, route points, and one array per constraint kind.
 */
public class HierarchicalLayoutEngineTest {

    // A cycle 0 -> 1 -> 2 -> 0, a side branch down to 4 and a self-loop at 4.
    private static final int[][] CYCLE_GRAPH = {{0, 1}, {1, 2}, {2, 0}, {1, 3}, {0, 3}, {3, 4}, {4, 4}};

    private LevelGroupConstraint[] levelGroups = {};
    private NodeBoundConstraint[] levelBounds = {};
    private NodeAdjacency[] distances = {};
    private NodeBoundConstraint[] positionBounds = {};
    private AlignmentConstraint[] orders = {};
    private ProximityConstraint[] sets = {};
    private NodeCluster[] straightEdges = {};
    private NodeAdjacency[] groupOrders = {};

    private double[][] bounds;
    private int[][] edges;
    private TSPoint[][] points;

    // Nodes 40 wide and 20 high; node i at the given y (type 2 reads it), x spread out.
    private void graph(int[][] edgeEnds, double... y) {
        this.bounds = new double[y.length][];
        for (int i = 0; i < y.length; i++) {
            this.bounds[i] = new double[] {60 * i, y[i], 40, 20};
        }
        this.edges = new int[edgeEnds.length][];
        this.points = new TSPoint[edgeEnds.length][];
        for (int e = 0; e < edgeEnds.length; e++) {
            this.edges[e] = edgeEnds[e].clone();
            double[] from = this.bounds[edgeEnds[e][0]];
            double[] to = this.bounds[edgeEnds[e][1]];
            this.points[e] = new TSPoint[] {new TSPoint(from[0], from[1]), new TSPoint(to[0], to[1])};
        }
    }

    private int[] layout(int type, int orientation, int allowEmptyLevels) {
        // As TSHierarchicalConnectedLayout maps the orientation: 0 and 2 turn the drawing (direction
        // 1), 2 and 3 flip it (node fix 1).
        int direction = orientation % 2 == 0 ? 1 : 0;
        int nodeFix = orientation >= 2 ? 1 : 0;
        int[] levels = new int[this.bounds.length];
        new HierarchicalLayoutEngine().runLayout(type, nodeFix, direction, 0, 0, 20.0, 10.0, 30.0, 0.0, 0,
                this.bounds, this.edges, this.points, allowEmptyLevels, this.levelGroups, this.levelBounds,
                this.distances, this.positionBounds, new NodeAdjacency[0], this.orders, this.sets,
                this.straightEdges, this.groupOrders, levels);
        return levels;
    }

    private double x(int node) {
        return this.bounds[node][0];
    }

    /**
     * Checks the drawing: a level's nodes share the level coordinate, which grows or shrinks with
     * the level as the orientation says, and do not overlap; every edge runs from a lower to a
     * higher level but for one of the cycle; routes run from source centre to target centre.
     */
    private void assertDrawing(int orientation, int[] levels) {
        int levelAxis = orientation % 2 == 0 ? 0 : 1;
        double sign = orientation >= 2 ? -1 : 1;
        for (int a = 0; a < levels.length; a++) {
            for (int b = 0; b < levels.length; b++) {
                double[] p = this.bounds[a];
                double[] q = this.bounds[b];
                if (levels[a] == levels[b] && a < b) {
                    assertEquals(p[levelAxis], q[levelAxis], 1e-6);
                    double gap = Math.abs(p[1 - levelAxis] - q[1 - levelAxis]);
                    assertTrue(gap >= (p[3 - levelAxis] + q[3 - levelAxis]) / 2);
                } else if (levels[a] < levels[b]) {
                    assertTrue(sign * (q[levelAxis] - p[levelAxis]) > 0);
                }
            }
        }
        int upward = 0;
        for (int e = 0; e < CYCLE_GRAPH.length; e++) {
            int from = CYCLE_GRAPH[e][0];
            int to = CYCLE_GRAPH[e][1];
            assertArrayEquals(CYCLE_GRAPH[e], this.edges[e]);
            if (from != to && levels[from] >= levels[to]) {
                upward++;
                assertTrue(e <= 2);
            }
            TSPoint first = this.points[e][0];
            TSPoint last = this.points[e][this.points[e].length - 1];
            assertEquals(this.bounds[from][0], first.getX(), 1e-6);
            assertEquals(this.bounds[from][1], first.getY(), 1e-6);
            assertEquals(this.bounds[to][0], last.getX(), 1e-6);
            assertEquals(this.bounds[to][1], last.getY(), 1e-6);
        }
        assertEquals(1, upward);
    }

    @Test
    public void laysOutAGraphWithACycleFullyInEveryOrientationAndIncrementallyFromGivenLevels() {
        for (int orientation = 0; orientation < 4; orientation++) {
            this.graph(CYCLE_GRAPH, 0, 0, 0, 0, 0);
            int[] levels = this.layout(1, orientation, 0);
            this.assertDrawing(orientation, levels);
        }
        // Incremental: levels follow the ranks of the given y; the edge 2 -> 0 closes the cycle.
        this.graph(CYCLE_GRAPH, 0, 60, 120, 125, 180);
        int[] levels = this.layout(2, 1, 0);
        assertArrayEquals(new int[] {0, 1, 2, 2, 3}, levels);
        this.assertDrawing(1, levels);
    }

    private static LevelGroupConstraint levelGroup(int span, int... nodes) {
        LevelGroupConstraint group = new LevelGroupConstraint(1);
        group.setLevel(span);
        for (int node : nodes) {
            group.addNode(node);
        }
        return group;
    }

    private static NodeBoundConstraint bound(int priority, int node, int minimum, int maximum) {
        NodeBoundConstraint bound = new NodeBoundConstraint(priority);
        bound.setNode(node);
        bound.setMinimum(minimum);
        bound.setMaximum(maximum);
        return bound;
    }

    private static NodeAdjacency adjacency(int priority, int distance, int first, int second) {
        NodeAdjacency adjacency = new NodeAdjacency(priority);
        adjacency.setDistance(distance);
        adjacency.addFirstGroupNode(first);
        adjacency.addSecondGroupNode(second);
        return adjacency;
    }

    @Test
    public void layeringConstraintsHoldInBothLayoutTypes() {
        int[][] edgeEnds = {{0, 1}, {1, 2}, {2, 0}, {1, 3}, {0, 3}, {3, 4}, {1, 5}, {1, 6}, {0, 6}};
        for (int type = 1; type <= 2; type++) {
            // Given levels (type 2): 0, 3 and 6 on level 0; 1 and 4 on 1; 2 and 5 on 2.
            this.graph(edgeEnds, 0, 50, 100, 0, 50, 100, 0);
            LevelGroupConstraint sameLevel = levelGroup(1, 0, 4);
            LevelGroupConstraint levelRange = levelGroup(2, 5, 2);
            NodeBoundConstraint levelBound = bound(1, 6, 3, 3);
            NodeAdjacency distance = adjacency(1, 2, 1, 5);
            this.levelGroups = new LevelGroupConstraint[] {sameLevel, levelRange};
            this.levelBounds = new NodeBoundConstraint[] {levelBound};
            this.distances = new NodeAdjacency[] {distance};
            int[] levels = this.layout(type, 1, 0);

            assertEquals(levels[0], levels[4]);
            assertTrue(Math.abs(levels[5] - levels[2]) < 2);
            assertEquals(3, levels[6]);
            assertTrue(levels[5] - levels[1] >= 2);
            assertTrue(sameLevel.isSatisfied() && levelRange.isSatisfied() && levelBound.isSatisfied() && distance.isSatisfied());
            if (type == 2) {
                // Only the nodes the constraints need moved: 0 to 4's level, 5 and 6 down.
                assertArrayEquals(new int[] {1, 1, 2, 0, 1, 3, 3}, levels);
            }
        }
    }

    @Test
    public void placementConstraintsHoldOnALevel() {
        // Node 0 over 1, 2, 3 and 4; without constraints level 1 reads 1, 2, 4, 3 from the left.
        int[][] edgeEnds = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {2, 5}, {4, 5}, {1, 5}};
        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        this.layout(1, 1, 0);
        assertTrue(x(1) < x(2) && x(2) < x(4) && x(4) < x(3));

        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        NodeBoundConstraint first = bound(1, 4, 0, 0);
        this.positionBounds = new NodeBoundConstraint[] {first};
        this.layout(1, 1, 0);
        assertTrue(first.isSatisfied() && x(4) < x(1) && x(4) < x(2) && x(4) < x(3));

        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        NodeBoundConstraint last = bound(1, 1, 5, 5);
        this.positionBounds = new NodeBoundConstraint[] {last};
        this.layout(1, 1, 0);
        assertTrue(last.isSatisfied() && x(1) > x(2) && x(1) > x(3) && x(1) > x(4));
        this.positionBounds = new NodeBoundConstraint[0];

        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        AlignmentConstraint order = new AlignmentConstraint(1);
        order.addNode(3);
        order.addNode(2);
        this.orders = new AlignmentConstraint[] {order};
        this.layout(1, 1, 0);
        assertTrue(order.isSatisfied() && x(3) < x(2));
        this.orders = new AlignmentConstraint[0];

        // Members side by side: no other node of the level lies between 1 and 3.
        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        ProximityConstraint set = new ProximityConstraint(1);
        set.addNode(1);
        set.addNode(3);
        this.sets = new ProximityConstraint[] {set};
        this.layout(1, 1, 0);
        assertTrue(set.isSatisfied());
        for (int other = 2; other <= 4; other += 2) {
            assertFalse(Math.min(x(1), x(3)) < x(other) && x(other) < Math.max(x(1), x(3)));
        }
        this.sets = new ProximityConstraint[0];

        // Edges 0 -> 2 and 2 -> 5 drawn straight: one x for all three nodes.
        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        NodeCluster straight = new NodeCluster(1);
        straight.addEdge(1);
        straight.addEdge(4);
        this.straightEdges = new NodeCluster[] {straight};
        this.layout(1, 1, 0);
        assertTrue(straight.isSatisfied());
        assertEquals(x(0), x(2), 1e-6);
        assertEquals(x(2), x(5), 1e-6);
        this.straightEdges = new NodeCluster[0];

        // The first group left of the second.
        this.graph(edgeEnds, 0, 0, 0, 0, 0, 0);
        NodeAdjacency leftToRight = adjacency(1, 1, 3, 1);
        this.groupOrders = new NodeAdjacency[] {leftToRight};
        this.layout(1, 1, 0);
        assertTrue(leftToRight.isSatisfied() && x(3) < x(1));
    }

    @Test
    public void ofTwoConflictingConstraintsTheOneRankedFirstWins() {
        // Layering: node 2 on level 0 (priority 1) against 0 a level above 2 (priority 2).
        this.graph(new int[][] {{0, 1}, {1, 2}}, 0, 0, 0);
        NodeBoundConstraint top = bound(1, 2, 0, 0);
        NodeAdjacency below = adjacency(2, 1, 0, 2);
        this.levelBounds = new NodeBoundConstraint[] {top};
        this.distances = new NodeAdjacency[] {below};
        int[] levels = this.layout(1, 1, 0);
        assertTrue(top.isSatisfied());
        assertFalse(below.isSatisfied());
        assertEquals(0, levels[2]);

        // Placement: 1 before 0 (priority 1) against 0 first on its level (priority 2).
        this.levelBounds = new NodeBoundConstraint[0];
        this.distances = new NodeAdjacency[0];
        this.graph(new int[][] {{2, 0}, {2, 1}}, 0, 0, 0);
        AlignmentConstraint order = new AlignmentConstraint(1);
        order.addNode(1);
        order.addNode(0);
        NodeBoundConstraint first = bound(2, 0, 0, 0);
        this.orders = new AlignmentConstraint[] {order};
        this.positionBounds = new NodeBoundConstraint[] {first};
        this.layout(1, 1, 0);
        assertTrue(order.isSatisfied());
        assertFalse(first.isSatisfied());
        assertTrue(x(1) < x(0));
    }

    @Test
    public void withoutEmptyLevelsLevelsStayBelowTheNodeCountAndGapsClose() {
        // A level of 3 for one of 3 nodes leaves a level empty, so it is refused only without
        // empty levels.
        for (int allowEmptyLevels = 0; allowEmptyLevels <= 1; allowEmptyLevels++) {
            this.graph(new int[][] {{0, 1}}, 0, 0, 0);
            NodeBoundConstraint deep = bound(1, 2, 3, 3);
            this.levelBounds = new NodeBoundConstraint[] {deep};
            this.layout(1, 1, allowEmptyLevels);
            assertEquals(allowEmptyLevels == 0, deep.isSatisfied());
        }
        this.levelBounds = new NodeBoundConstraint[0];
        // Incremental: 0 joins 1 on level 1, which empties level 0; without empty levels it closes.
        for (int allowEmptyLevels = 0; allowEmptyLevels <= 1; allowEmptyLevels++) {
            this.graph(new int[][] {{0, 1}, {1, 2}}, 0, 50, 100);
            this.levelGroups = new LevelGroupConstraint[] {levelGroup(1, 0, 1)};
            int[] levels = this.layout(2, 1, allowEmptyLevels);
            assertArrayEquals(allowEmptyLevels == 0 ? new int[] {1, 1, 2} : new int[] {0, 0, 1}, levels);
        }
    }

    @Test
    public void aBendBesideTwoLeadingEmptyLevelsKeepsTheDrawingFinite() {
        // Bounds put 0 on level 5 and 1 on level 2, so levels 0 and 1 stay empty and share one
        // coordinate; the bend above both nodes is mapped against that pair.
        this.graph(new int[][] {{0, 1}}, 0, 100);
        this.points[0] = new TSPoint[] {new TSPoint(0, 0), new TSPoint(50, -30), new TSPoint(60, 100)};
        this.levelBounds = new NodeBoundConstraint[] {bound(1, 0, 5, 5), bound(1, 1, 2, 2)};
        assertArrayEquals(new int[] {5, 2}, this.layout(2, 1, 0));
        assertFalse(Double.isNaN(x(0)) || Double.isNaN(x(1)));
    }
}
