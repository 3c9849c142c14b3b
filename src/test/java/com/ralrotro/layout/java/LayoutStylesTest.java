/*
 * Runs TSLocalLayoutProxy.globalLayout with layout styles chosen by name and checks geometric
 * outcomes on the caller's nodes: no overlap, straight edges, grid order, orthogonal routes and
 * preserved shapes. layOut replaces the node and edge fields on every call, so a test that lays
 * out twice checks only the second run. The helpers read centers and bounds through getCenterX,
 * getCenterY and getBounds.
 */
package com.ralrotro.layout.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

import java.util.List;

import org.junit.Test;

/**
 * The styles other than hierarchical, each run the way a caller runs it: globalLayout on a
 * graph manager whose main display graph has the style, a ring of six nodes and a star of six.
 * The checks read the caller's own nodes and edges.
 */
public class LayoutStylesTest {

    private static final double EPSILON = 1e-6;

    /**
     * Nodes 0 to 5 form the ring and nodes 6 to 11 the star, with node 6 as its hub.
     */
    private TSDNode[] nodes;
    private TSDEdge[] edges;


    /**
     * Lays out the twelve nodes in the style; each edge starts with a bend. The nodes start
     * apart, or all on the origin. The proxy lays out the manager, or the graph alone.
     */
    private void layOut(String style, boolean apart, boolean wholeManager) throws Exception {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph graph = (TSDGraph) manager.addGraph();
        manager.setMainDisplayGraph(graph);
        graph.setLayoutStyle(style);
        this.nodes = new TSDNode[12];

        for (int i = 0; i < 12; i++) {
            this.nodes[i] = (TSDNode) graph.addNode();
            this.nodes[i].setLocalWidth(30);
            this.nodes[i].setLocalHeight(20);
            // When apart, node i goes to x 60i and y 25 times (37i mod 11). For i = 3 that is 111
            // mod 11 = 1, giving (180, 25), and y ranges from 0 to 250.
            this.nodes[i].setLocalCenter(apart ? new TSConstPoint(60 * i, 25 * (i * 37 % 11)) : new TSConstPoint(0, 0));
        }

        this.edges = new TSDEdge[11];

        for (int i = 0; i < 11; i++) {
            // Edges 0 to 5 link node i to node (i + 1) mod 6, which closes the ring from node 5 to
            // node 0. Edges 6 to 10 join node 6 to nodes 7 to 11.
            TSDNode source = (i < 6) ? this.nodes[i] : this.nodes[6];
            TSDNode target = (i < 6) ? this.nodes[(i + 1) % 6] : this.nodes[i + 1];
            this.edges[i] = (TSDEdge) graph.addEdge(source, target);
            // Every edge starts with one bend, so assertStraight shows whether the style removed
            // it.
            this.edges[i].addLocalPathNode(this.edges[i].getTargetEdge(), new TSConstPoint(-100, 300));
        }

        if (wholeManager) {
            new TSLocalLayoutProxy().globalLayout(manager);
        } else {
            // Only the random test takes this path, laying out the graph without its manager.
            new TSLocalLayoutProxy().globalLayout(graph);
        }
    }


    private void assertStraight() {
        for (int i = 0; i < this.edges.length; i++) {
            // A straight edge has no path nodes, so the starting bend must be gone.
            assertEquals(0, this.edges[i].numberOfPathNodes());
        }
    }


    private static double centerDistance(TSDEdge edge) {
        TSDNode source = (TSDNode) edge.getSourceNode();
        TSDNode target = (TSDNode) edge.getTargetNode();

        return Math.hypot(source.getCenterX() - target.getCenterX(), source.getCenterY() - target.getCenterY());
    }


    private static boolean overlap(TSConstRect a, TSConstRect b) {
        // The comparisons are strict, so rectangles that only touch along a side do not count as
        // overlapping.
        return (a.getLeft() < b.getRight()) && (b.getLeft() < a.getRight())
            && (a.getBottom() < b.getTop()) && (b.getBottom() < a.getTop());
    }


    /**
     * Folds the bounds of nodes first to last into one box, keeping the smallest left and bottom
     * and the largest right and top. The result is a new TSRect.
     */
    private TSConstRect bounds(int first, int last) {
        TSConstRect result = this.nodes[first].getBounds();
        double left = result.getLeft();
        double bottom = result.getBottom();
        double right = result.getRight();
        double top = result.getTop();

        for (int i = first + 1; i <= last; i++) {
            TSConstRect rect = this.nodes[i].getBounds();
            left = Math.min(left, rect.getLeft());
            bottom = Math.min(bottom, rect.getBottom());
            right = Math.max(right, rect.getRight());
            top = Math.max(top, rect.getTop());
        }

        return new TSRect(left, bottom, right, top);
    }


    /**
     * Symmetric: nodes that all start on one point end apart, every edge straight and about as
     * long as every other, and the two components packed apart.
     */
    @Test
    public void symmetric() throws Exception {
        // All nodes start on the origin, so any separation seen afterwards came from the layout.
        layOut("symmetric", false, true);
        assertStraight();

        for (int i = 0; i < 12; i++) {
            for (int j = i + 1; j < 12; j++) {
                assertFalse(i + " overlaps " + j, overlap(this.nodes[i].getBounds(), this.nodes[j].getBounds()));
            }
        }

        double first = centerDistance(this.edges[0]);

        for (int i = 1; i < this.edges.length; i++) {
            // Each edge may differ from edge 0's center distance by at most 5 percent of it: 95 to
            // 105 when the first is 100.
            assertEquals(first, centerDistance(this.edges[i]), 0.05 * first);
        }

        // Packed apart: no node of one component reaches into the other's bounds.
        for (int i = 0; i < 6; i++) {
            assertFalse(overlap(this.nodes[i].getBounds(), bounds(6, 11)));
            assertFalse(overlap(this.nodes[i + 6].getBounds(), bounds(0, 5)));
        }
    }


    /**
     * Grid: the nodes fill rows and columns in node order, the first row on top.
     */
    @Test
    public void grid() throws Exception {
        layOut("grid", false, true);
        assertStraight();
        int columns = 1;

        // Counts the first row. The nodes that share node 0's y, each to the right of the one
        // before it, give the number of columns.
        while ((columns < 12) && (Math.abs(this.nodes[columns].getCenterY() - this.nodes[0].getCenterY()) < EPSILON)) {
            assertTrue(this.nodes[columns].getCenterX() > this.nodes[columns - 1].getCenterX());
            columns++;
        }

        // So the layout has at least two columns and at least two rows.
        assertTrue((columns > 1) && (columns < 12));

        for (int i = columns; i < 12; i++) {
            // Node i sits in row i / columns, column i % columns. With 4 columns, node 9 shares x
            // with node 1 and y with node 8, and lies below node 5 because y points up.
            double rowY = this.nodes[i - i % columns].getCenterY();
            assertEquals(this.nodes[i % columns].getCenterX(), this.nodes[i].getCenterX(), EPSILON);
            assertEquals(rowY, this.nodes[i].getCenterY(), EPSILON);
            assertTrue(rowY < this.nodes[i - columns].getCenterY());
        }
    }


    /**
     * route.edges: the nodes stay, and every edge runs in horizontal and vertical pieces.
     */
    @Test
    public void routeEdges() throws Exception {
        // The nodes start apart and must stay exactly where layOut put them.
        layOut("route.edges", true, true);

        for (int i = 0; i < 12; i++) {
            assertEquals(60 * i, this.nodes[i].getCenterX(), EPSILON);
            assertEquals(25 * (i * 37 % 11), this.nodes[i].getCenterY(), EPSILON);
        }

        for (int i = 0; i < this.edges.length; i++) {
            List pathEdges = this.edges[i].pathEdges();

            for (int k = 0; k < pathEdges.size(); k++) {
                TSConstPoint from = ((TSPEdge) pathEdges.get(k)).getSourcePoint();
                TSConstPoint to = ((TSPEdge) pathEdges.get(k)).getTargetPoint();
                // A piece passes if its ends share x or share y within EPSILON, so a zero-length
                // piece also passes.
                assertTrue("edge " + i, (Math.abs(from.getX() - to.getX()) < EPSILON)
                    || (Math.abs(from.getY() - to.getY()) < EPSILON));
            }
        }
    }


    /**
     * Circular has no layout of its own: each component keeps its shape and is only moved whole.
     */
    @Test
    public void circular() throws Exception {
        layOut("circular", true, true);

        for (int i = 1; i < 12; i++) {
            int first = (i < 6) ? 0 : 6;
            // Offsets from each component's first node must stay as built. For node 8 against node
            // 6, x differs by 120, and y by 25 times (296 mod 11 - 222 mod 11) = 25 times (10 - 2)
            // = 200.
            assertEquals(60 * (i - first), this.nodes[i].getCenterX() - this.nodes[first].getCenterX(), EPSILON);
            assertEquals(25 * (i * 37 % 11 - first * 37 % 11), this.nodes[i].getCenterY() - this.nodes[first].getCenterY(), EPSILON);
        }
    }


    /**
     * Random, on the manager and on the graph alone: the nodes leave the origin for different
     * places and the edges are straight; the graph alone has its two components packed apart, so
     * no node of one overlaps a node of the other.
     */
    @Test
    public void random() throws Exception {
        // The manager form runs first and the graph alone second, so the overlap check after the
        // loop reads only the graph-alone layout.
        for (boolean wholeManager : new boolean[] {true, false}) {
            layOut("random", false, wholeManager);
            assertStraight();

            for (int i = 1; i < 12; i++) {
                assertTrue(Math.hypot(this.nodes[0].getCenterX() - this.nodes[i].getCenterX(),
                    this.nodes[0].getCenterY() - this.nodes[i].getCenterY()) > EPSILON);
            }
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 6; j < 12; j++) {
                assertFalse(overlap(this.nodes[i].getBounds(), this.nodes[j].getBounds()));
            }
        }
    }
}
