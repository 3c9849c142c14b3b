/*
 * Runs TSLocalLayoutProxy on real drawing objects and checks only what the caller sees afterwards:
 * the level each node reads back from its post-layout tailor property, node and label bounds, and
 * the points of each edge's path. Each test builds nodes through node(), which makes them all 40
 * by 30, attaches tailor properties or constraints to a graph, and calls globalLayout or
 * incrementalLayout on either that graph or its manager. It then measures the drawing with small
 * geometric helpers that turn an orientation into the axis levels grow along. JUnit builds a new
 * instance for every test method, so the shared manager, graph and proxy start empty each time.
 * Tests that loop add a fresh graph to the manager on each pass, so no pass starts from an earlier
 * layout.
 */
package com.ralrotro.layout.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsBottomToTopOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsLeftToRightOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.layout.property.TSBooleanPropertyName;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The proxy's jobs as a caller runs them: hierarchical layouts of a graph and of a graph
 * manager, global and incremental, with nested graphs, and the rules of component detection.
 */
public class TSLocalLayoutProxyTest {

    /**
     * One manager, graph and proxy per test instance; graph belongs to manager, so child graphs
     * and intergraph edges made in a test can join it.
     */
    private final TSDGraphManager manager = new TSDGraphManager();
    private final TSDGraph graph = (TSDGraph) manager.addGraph();
    private final TSLocalLayoutProxy proxy = new TSLocalLayoutProxy();

    {
        // The instance initializer runs after the field initializers above, so graph already
        // exists when it becomes the manager's main display graph.
        manager.setMainDisplayGraph(graph);
    }


    /**
     * Every node is 40 wide and 30 high; the spacing arithmetic in the assertions depends on these
     * two sizes.
     */
    private static TSDNode node(TSDGraph graph) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(40);
        node.setLocalHeight(30);
        return node;
    }


    /**
     * Adds the nodes to the shared graph only, never to a graph a test creates for itself; a count
     * of 0 gives an empty array.
     */
    private TSDNode[] nodes(int count) {
        TSDNode[] nodes = new TSDNode[count];

        for (int i = 0; i < count; i++) {
            nodes[i] = node(graph);
        }

        return nodes;
    }


    /**
     * Reads the level the last layout stored on the node as a post-layout tailor property; the
     * cast expects that property to be an int layout property.
     */
    private static int level(TSDNode node) {
        TSTailorProperty level = node.getTailorProperty(TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT);
        return ((TSBaseIntLayoutProperty) level).getCurrentValue();
    }


    /**
     * Wraps an orientation value 0 to 3 in the level-orientation tailor property; alongLevels and
     * acrossLevels give these four values their meaning.
     */
    private static TSIntLayoutProperty orientation(int value) {
        TSIntLayoutProperty property = new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        property.setCurrentValue(value);
        return property;
    }


    /**
     * A boolean tailor property with a set value, used both to switch a feature on and to check
     * later that this same object is still attached.
     */
    private static TSBooleanLayoutProperty flag(TSBooleanPropertyName name, boolean value) {
        TSBooleanLayoutProperty property = new TSBooleanLayoutProperty(name);
        property.setCurrentValue(value);
        return property;
    }


    /**
     * The world points of an edge's path: its ends and its bends.
     */
    private static TSConstPoint[] path(TSDEdge edge) {
        List pathEdges = edge.pathEdges();
        // Holds the source point and then each path edge's target point, so k path edges give k +
        // 1 points, and each two neighbouring entries are the ends of one segment.
        TSConstPoint[] points = new TSConstPoint[pathEdges.size() + 1];
        points[0] = edge.getSourcePoint();

        for (int i = 0; i < pathEdges.size(); i++) {
            points[i + 1] = ((TSPEdge) pathEdges.get(i)).getTargetPoint();
        }

        return points;
    }


    private static boolean overlap(TSConstRect a, TSConstRect b) {
        // The comparisons are strict, so rectangles that only share a border or a corner do not
        // count as overlapping; bottom lies below top.
        return a.getLeft() < b.getRight() && b.getLeft() < a.getRight()
            && a.getBottom() < b.getTop() && b.getBottom() < a.getTop();
    }


    private static TSConstRect around(TSDNode... nodes) {
        // Starts from an inverted box so that the first node sets all four sides; with no nodes
        // the inverted box itself would come back.
        double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE, right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;

        for (TSDNode node : nodes) {
            left = Math.min(left, node.getLeft());
            bottom = Math.min(bottom, node.getBottom());
            right = Math.max(right, node.getRight());
            top = Math.max(top, node.getTop());
        }

        return new TSRect(left, bottom, right, top);
    }


    /**
     * The coordinate of a node along the direction in which the levels of the orientation grow:
     * +x, +y, -x, -y for orientations 0 to 3.
     */
    private static double alongLevels(TSDNode node, int orientation) {
        // Even orientations lay levels along x and odd ones along y; orientations 2 and 3 negate
        // the value so it still grows with the level. Example: orientation 3 with centre y 100
        // gives -100.
        double value = (orientation % 2 == 0) ? node.getCenterX() : node.getCenterY();
        return (orientation < 2) ? value : -value;
    }


    private static double acrossLevels(TSDNode node, int orientation) {
        // The other axis, not negated: y for even orientations and x for odd ones.
        return (orientation % 2 == 0) ? node.getCenterY() : node.getCenterX();
    }


    @Test
    public void globalLayoutOfAGraphPutsNodesOnLevelsInEachOrientation() throws Exception {
        // Each orientation gets a new graph in the shared manager, so one pass does not start from
        // the previous pass's layout.
        for (int orientation = 0; orientation < 4; orientation++) {
            TSDGraph graph = (TSDGraph) manager.addGraph();
            graph.setTailorProperty(orientation(orientation));
            // Level spacing 30 and node spacing 15 set the minimum centre distances asserted
            // below.
            TSDoubleLayoutProperty levelSpacing = new TSDoubleLayoutProperty(TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING);
            levelSpacing.setCurrentValue(30);
            graph.setTailorProperty(levelSpacing);
            TSDoubleLayoutProperty nodeSpacing = new TSDoubleLayoutProperty(TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING);
            nodeSpacing.setCurrentValue(15);
            graph.setTailorProperty(nodeSpacing);
            // a fans out to b and c, which meet at d; a separate a->d edge spans two levels, and
            // e->f is a second component whose edge carries a label.
            TSDNode a = node(graph), b = node(graph), c = node(graph), d = node(graph), e = node(graph), f = node(graph);
            graph.addEdge(a, b);
            graph.addEdge(a, c);
            graph.addEdge(b, d);
            graph.addEdge(c, d);
            TSDEdge longEdge = (TSDEdge) graph.addEdge(a, d);
            TSEdgeLabel label = ((TSDEdge) graph.addEdge(e, f)).addLabel();
            label.setLocalWidth(30);
            label.setLocalHeight(10);

            proxy.globalLayout(graph);

            TSDNode[] nodes = {a, b, c, d, e, f};
            // a and e have no incoming edges and take level 0; b, c and f sit one edge below; d is
            // two edges below a by way of b or c.
            int[] levels = {0, 1, 1, 2, 0, 1};
            for (int i = 0; i < nodes.length; i++) {
                assertEquals(levels[i], level(nodes[i]));
            }
            // Node extents along and across the levels.
            double along = (orientation % 2 == 0) ? 40 : 30;
            // A node is 40 by 30, so its extent across the levels is whichever size is not along
            // them: 70 - along. Example: orientation 0 gives along 40 and across 30.
            double across = 70 - along;
            assertEquals(alongLevels(b, orientation), alongLevels(c, orientation), 1e-6);
            // Centres on neighbouring levels lie at least half of each node plus the level spacing
            // apart: 40 + 30 = 70 in orientation 0, 30 + 30 = 60 in orientation 1.
            assertTrue(alongLevels(b, orientation) - alongLevels(a, orientation) >= along + 30);
            assertTrue(alongLevels(d, orientation) - alongLevels(b, orientation) >= along + 30);
            assertTrue(alongLevels(f, orientation) - alongLevels(e, orientation) >= along + 30);
            // b and c share level 1, so their centres are at least one across extent plus the node
            // spacing apart: 30 + 15 = 45 in orientation 0.
            assertTrue(Math.abs(acrossLevels(b, orientation) - acrossLevels(c, orientation)) >= across + 15);
            // The edge across two levels bends around the level between.
            assertTrue(longEdge.numberOfPathNodes() > 0);
            // After packing, the bounding boxes of the two components must not overlap.
            assertFalse(overlap(around(a, b, c, d), around(e, f)));
            // The label of e->f must clear every node, including nodes of the other component.
            for (TSDNode node : nodes) {
                assertFalse(overlap(label.getBounds(), node.getBounds()));
            }
        }
    }


    @Test
    public void orthogonalRoutingGivesAxisParallelRoutesAroundTheNodes() throws Exception {
        // Orthogonal routing is switched on for the main graph only, and the layout then runs
        // through the manager.
        graph.setTailorProperty(flag(TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING, true));
        TSDNode[] nodes = nodes(5);
        graph.addEdge(nodes[0], nodes[1]);
        graph.addEdge(nodes[0], nodes[2]);
        graph.addEdge(nodes[1], nodes[3]);
        graph.addEdge(nodes[0], nodes[3]);
        graph.addEdge(nodes[2], nodes[4]);
        // 4->0 closes the cycle 0->2->4->0, so at least one edge runs against the levels and must
        // still be routed orthogonally.
        graph.addEdge(nodes[4], nodes[0]);

        proxy.globalLayout(manager);

        for (Iterator i = graph.edges().iterator(); i.hasNext();) {
            TSConstPoint[] path = path((TSDEdge) i.next());
            // Each neighbouring pair of path points is one segment, and it must be horizontal or
            // vertical to within 1e-6.
            for (int k = 0; k + 1 < path.length; k++) {
                TSConstPoint p = path[k], q = path[k + 1];
                assertTrue(Math.abs(p.getX() - q.getX()) < 1e-6 || Math.abs(p.getY() - q.getY()) < 1e-6);
                // The segment as a rectangle, widened by 1e-9 on its upper sides.
                TSConstRect segment = new TSRect(Math.min(p.getX(), q.getX()), Math.min(p.getY(), q.getY()),
                    Math.max(p.getX(), q.getX()) + 1e-9, Math.max(p.getY(), q.getY()) + 1e-9);
                for (TSDNode node : nodes) {
                    // Each node box shrinks by 1e-6 on every side, so a segment that ends on a
                    // node border or runs along it within rounding is not taken as crossing the
                    // node.
                    TSConstRect inner = new TSRect(node.getLeft() + 1e-6, node.getBottom() + 1e-6,
                        node.getRight() - 1e-6, node.getTop() - 1e-6);
                    assertFalse(overlap(segment, inner));
                }
            }
        }
    }


    @Test
    public void incrementalLayoutKeepsTheOrderAndRestoresTheIncrementalTailors() throws Exception {
        // Variant 0 runs the incremental layout on the graph and variant 1 on its manager; each
        // variant builds its own manager, so the two share nothing.
        for (int variant = 0; variant < 2; variant++) {
            TSDGraphManager manager = new TSDGraphManager();
            TSDGraph graph = (TSDGraph) manager.addGraph();
            manager.setMainDisplayGraph(graph);
            TSDNode a = node(graph), b = node(graph), c = node(graph), d = node(graph);
            graph.addEdge(a, b);
            graph.addEdge(a, c);
            graph.addEdge(b, d);
            graph.addEdge(c, d);
            // The caller's own incremental-labeling property, set to false; after the run this
            // same object must still be attached.
            TSBooleanLayoutProperty labeling = flag(TSTailorProperties.INCREMENTAL_LABELING_LAYOUT, false);
            graph.setTailorProperty(labeling);
            // A global run first gives every node a level and a position for the incremental run
            // to start from.
            proxy.globalLayout(graph);

            // The caller swaps b and c within their level; an incremental run keeps that order.
            double bY = b.getCenterY();
            b.setCenter(b.getCenterX(), c.getCenterY());
            c.setCenter(c.getCenterX(), bY);
            // The order after the swap, to compare with the order the incremental run leaves.
            boolean bAbove = b.getCenterY() > c.getCenterY();
            if (variant == 0) {
                proxy.incrementalLayout(graph);
            } else {
                proxy.incrementalLayout(manager);
            }

            assertEquals(bAbove, b.getCenterY() > c.getCenterY());
            assertEquals(1, level(b));
            // Afterwards the caller's labeling property is the attached one, and the components
            // and within-component incremental tailors, which the caller never set, are absent.
            assertSame(labeling, graph.getTailorProperty(TSTailorProperties.INCREMENTAL_LABELING_LAYOUT));
            assertNull(graph.getTailorProperty(TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT));
            assertNull(graph.getTailorProperty(TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT));
        }
    }


    @Test
    public void managerLayoutLandsOnTheCallersObjects() throws Exception {
        // Nodes 0->1->2 with a direct 0->2 edge spanning two levels; node 3 has no edges at all.
        TSDNode[] nodes = nodes(4);
        graph.addEdge(nodes[0], nodes[1]);
        graph.addEdge(nodes[1], nodes[2]);
        TSDEdge longEdge = (TSDEdge) graph.addEdge(nodes[0], nodes[2]);
        TSEdgeLabel label = longEdge.addLabel();
        label.setLocalWidth(30);
        label.setLocalHeight(10);
        // The constraint ties the chain's middle node to the isolated node 3.
        TSSameLevelConstraint sameLevel = new TSSameLevelConstraint("same", Arrays.asList(nodes[1], nodes[3]), 1);
        graph.setTailorProperty(sameLevel);
        // The label's centre before layout; a move of more than 1 shows the layout wrote the
        // result back into the caller's label.
        TSConstPoint labelBefore = label.getCenter();

        proxy.globalLayout(manager);

        // isFulfilled is read on the caller's own constraint object, so the proxy must report back
        // onto it.
        assertTrue(sameLevel.isFulfilled());
        assertEquals(level(nodes[1]), level(nodes[3]));
        assertEquals(2, level(nodes[2]));
        assertTrue(longEdge.numberOfPathNodes() > 0);
        assertTrue(label.getCenter().distance(labelBefore) > 1);
        // No two of the four nodes may overlap, whether on one level or not.
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                assertFalse(overlap(nodes[i].getBounds(), nodes[j].getBounds()));
            }
        }
    }


    @Test
    public void expandedNodeTakesItsChildGraphsSizeAndIntergraphEdgesJoinComponents() throws Exception {
        // a sits in the top graph, and parent is expanded over a child graph holding x->y; the
        // edge a->x joins two graphs, so the manager creates it.
        TSDNode a = node(graph), parent = node(graph);
        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode x = node(child), y = node(child);
        child.addEdge(x, y);
        parent.setChildGraph(child);
        TSNestingManager.expand(parent);
        manager.addEdge(a, x);

        proxy.globalLayout(manager);

        // Levels count within the child graph, so x and y get 0 and 1 there.
        assertEquals(0, level(x));
        assertEquals(1, level(y));
        // The expanded parent must enclose both child nodes on both axes.
        assertTrue(parent.getLeft() <= Math.min(x.getLeft(), y.getLeft()) && parent.getRight() >= Math.max(x.getRight(), y.getRight()));
        assertTrue(parent.getBottom() <= Math.min(x.getBottom(), y.getBottom()) && parent.getTop() >= Math.max(x.getTop(), y.getTop()));
        // Without the intergraph edge, a and the parent would be two components, each on level 0.
        assertEquals(level(a) + 1, level(parent));
    }


    @Test
    public void serverMethods() {
        // The proxy's fixed answers; the style list must match character for character, final
        // period included.
        assertEquals("symmetric, hierarchical, all.label, route.edges, grid, random.", proxy.getAvailableStyles());
        assertEquals("5.0.0.171", proxy.getServerVersion());
        assertEquals("Java", proxy.getServerType());
        assertTrue(proxy.isPureJavaLayout());
    }


    /**
     * The packing's spacing between components survives the compaction that follows it.
     */
    @Test
    public void componentsKeepTheirConstantSpacing() throws Exception {
        // A component spacing of 200, several times the 40 by 30 node size.
        TSDoubleLayoutProperty spacing = new TSDoubleLayoutProperty(TSTailorProperties.COMPONENTS_CONSTANT_SPACING);
        spacing.setCurrentValue(200);
        graph.setTailorProperty(spacing);
        TSDNode[] nodes = nodes(4);
        graph.addEdge(nodes[0], nodes[1]);
        graph.addEdge(nodes[2], nodes[3]);

        proxy.globalLayout(graph);

        TSConstRect first = around(nodes[0], nodes[1]), second = around(nodes[2], nodes[3]);
        // Each gap is negative where the two boxes' projections on that axis overlap; the larger
        // gap is how far apart they really are. Example: x spans 0..40 and 240..280 give gapX 200.
        double gapX = Math.max(first.getLeft() - second.getRight(), second.getLeft() - first.getRight());
        double gapY = Math.max(first.getBottom() - second.getTop(), second.getBottom() - first.getTop());
        assertTrue(Math.max(gapX, gapY) >= 200);
    }


    @Test
    public void constraintsReachingIntoTwoComponentsMergeThem() throws Exception {
        TSDNode[] nodes = nodes(4);
        graph.addEdge(nodes[0], nodes[1]);
        graph.addEdge(nodes[2], nodes[3]);
        // The constraint names node 1 of the first component and node 2 of the second.
        TSSameLevelConstraint sameLevel = new TSSameLevelConstraint("same", Arrays.asList(nodes[1], nodes[2]), 1);
        graph.setTailorProperty(sameLevel);

        proxy.globalLayout(graph);

        assertTrue(sameLevel.isFulfilled());
        assertEquals(level(nodes[1]), level(nodes[2]));
        // No orientation is set here; nodes on one level share their centre x, as they do in
        // orientation 0.
        assertEquals(nodes[1].getCenterX(), nodes[2].getCenterX(), 1e-6);
    }


    @Test
    public void levelOrOrderConstraintTurnsComponentDetectionOff() throws Exception {
        // null stands for no constraint; the level and order constraints have empty node lists, so
        // only their presence can change the result.
        TSBaseLayoutConstraintProperty[] constraints = {null,
            new TSLevelConstraint("min", TSLevelConstraint.CONSTRAINT_MIN_LEVEL, Arrays.asList(), 1, 0),
            new TSOrderConstraint("top", 7, Arrays.asList(), 1)};

        for (TSBaseLayoutConstraintProperty constraint : constraints) {
            TSDGraph graph = (TSDGraph) manager.addGraph();
            // Two components: a chain a->b->new node, and d with three children.
            TSDNode a = node(graph), b = node(graph), d = node(graph);
            graph.addEdge(a, b);
            graph.addEdge(b, node(graph));
            for (int i = 0; i < 3; i++) {
                graph.addEdge(d, node(graph));
            }
            if (constraint != null) {
                graph.setTailorProperty(constraint);
            }

            proxy.globalLayout(graph);

            // Laid out as one graph, the roots of both components share level 0's position;
            // detected and packed apart, the components do not line up.
            boolean aligned = Math.abs(a.getCenterX() - d.getCenterX()) < 1e-6;
            assertEquals(constraint != null, aligned);
        }
    }


    /**
     * A groups order constraint puts its first list left of (below) its second on each level.
     */
    @Test
    public void groupsOrderPutsTheFirstListFirst() throws Exception {
        // Only orientations 0 and 1: in 0 the groups are ordered across y, bottom to top; in 1
        // across x, left to right.
        for (int orientation = 0; orientation < 2; orientation++) {
            TSDGraph graph = (TSDGraph) manager.addGraph();
            graph.setTailorProperty(orientation(orientation));
            TSDNode a = node(graph), b = node(graph), c = node(graph), d = node(graph);
            graph.addEdge(a, b);
            graph.addEdge(a, c);
            graph.addEdge(a, d);
            // a's three children share level 1; d and c form the first list and b alone the
            // second.
            TSBaseLayoutConstraintProperty groups = (orientation == 0)
                ? new TSGroupsBottomToTopOrderConstraint("groups", Arrays.asList(d, c), Arrays.asList(b), 1)
                : new TSGroupsLeftToRightOrderConstraint("groups", Arrays.asList(d, c), Arrays.asList(b), 1);
            graph.setTailorProperty(groups);

            proxy.globalLayout(graph);

            assertTrue(groups.isFulfilled());
            // acrossLevels gives y in orientation 0 and x in orientation 1, so smaller means below
            // or left of b.
            assertTrue(acrossLevels(d, orientation) < acrossLevels(b, orientation));
            assertTrue(acrossLevels(c, orientation) < acrossLevels(b, orientation));
        }
    }


    /**
     * A constraint of the top graph that names a node of a nested graph pulls no nested graph
     * into the top graph's components: the nested graph stays laid out inside its parent.
     */
    @Test
    public void constraintNamingANestedNodeLeavesTheNestedGraphInItsParent() throws Exception {
        TSDNode a = node(graph), b = node(graph), parent = node(graph);
        graph.addEdge(a, b);
        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode x = node(child), y = node(child);
        child.addEdge(x, y);
        parent.setChildGraph(child);
        TSNestingManager.expand(parent);
        // The constraint names b of the top graph and x of the nested child graph.
        graph.setTailorProperty(new TSSameLevelConstraint("same", Arrays.asList(b, x), 1));

        proxy.globalLayout(manager);

        // y still counts level 1 inside the child graph, and the parent stays clear of a and b, so
        // the child graph was laid out within its parent.
        assertEquals(1, level(y));
        assertFalse(overlap(parent.getBounds(), around(a, b)));
    }


    /**
     * A lowest-level constraint puts its node on level 0, a highest-level one on the last level.
     */
    @Test
    public void lowestAndHighestLevelConstraintsPinTheirNodesToTheEnds() throws Exception {
        // Loops over every type code from lowest to highest; the expectation below takes every
        // type except lowest as highest, so it assumes no code lies between the two.
        for (int type = TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL; type <= TSLevelConstraint.CONSTRAINT_HIGHEST_LEVEL; type++) {
            TSDGraph graph = (TSDGraph) manager.addGraph();
            TSDNode a = node(graph), b = node(graph), c = node(graph), d = node(graph);
            graph.addEdge(a, b);
            graph.addEdge(b, c);
            // a->b->c makes levels 0 to 2; d hangs off a and is pinned to one end by the
            // constraint.
            graph.addEdge(a, d);
            TSLevelConstraint constraint = new TSLevelConstraint("end", type, Arrays.asList(d), 1, 0);
            graph.setTailorProperty(constraint);

            proxy.globalLayout(graph);

            assertTrue(constraint.isFulfilled());
            assertEquals(type == TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL ? 0 : 2, level(d));
        }
    }
}
