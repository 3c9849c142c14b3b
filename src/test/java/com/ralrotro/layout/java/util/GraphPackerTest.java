/*
 * Packs sets of small laid-out graphs with GraphPacker and checks that drawings of different
 * graphs never meet, that each graph is only translated, and that the packing is centred with
 * roughly the requested aspect ratio. Incremental packing must keep graphs near their hint
 * rectangles and in their order. Helpers build graphs in one shared manager, snapshot their shapes
 * before packing, and list the rectangles that must stay apart. A last test calls InitialPlacer
 * directly on random grid-cell components and checks that no absolute cell is taken twice.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class GraphPackerTest {

    /**
     * Every graph built by one test instance belongs to this single manager.
     */
    private final TSDGraphManager manager = new TSDGraphManager();


    /**
     * A laid-out graph: nodes of the given size at the given centres, each joined to the next,
     * the first edge with a bend halfway; all graphs start around the origin.
     */
    private TSDGraph graph(double size, double... centres) {
        TSDGraph graph = (TSDGraph) manager.addGraph();
        TSDNode previous = null;

        // centres holds x, y pairs, so i steps by 2 and node i / 2 sits at (centres[i], centres[i
        // + 1]).
        for (int i = 0; i < centres.length; i += 2) {
            TSDNode node = (TSDNode) graph.addNode();
            node.setLocalWidth(size);
            node.setLocalHeight(size);
            node.setCenter(centres[i], centres[i + 1]);

            if (previous != null) {
                TSDEdge edge = (TSDEdge) graph.addEdge(previous, node);

                // Only the edge into the second node gets a bend, placed at the first node's x and
                // the second node's y. For example, graph(10, 0, 0, 40, 30) bends at (0, 30).
                if (i == 2) {
                    edge.addLocalPathNode(edge.getSourceEdge(), new TSConstPoint(centres[0], centres[3]));
                }
            }

            previous = node;
        }

        return graph;
    }


    private TSDList graphs() {
        TSDList graphs = new TSDList();
        // There are six graphs of one to four nodes; the lone 30-wide node has no edge, so its
        // shape ends in two zeros.
        graphs.add(graph(20, 0, 0, 60, 0, 60, 50));
        graphs.add(graph(10, 0, 0, 40, 30));
        graphs.add(graph(20, 0, 0, 80, 0, 80, 80, 0, 80));
        graphs.add(graph(30, 0, 0));
        graphs.add(graph(10, 0, 0, 0, 70));
        graphs.add(graph(15, 10, 10, 50, 10));
        return graphs;
    }


    /** Node and bend centres of a graph, relative to its first node. */
    private static double[] shape(TSDGraph graph) {
        List nodes = graph.nodes();
        TSDNode first = (TSDNode) nodes.get(0);
        // The array has two slots per node plus two for the first bend; a graph without edges
        // leaves the last two at 0.
        double[] shape = new double[2 * nodes.size() + 2];

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            shape[2 * i] = node.getCenterX() - first.getCenterX();
            shape[2 * i + 1] = node.getCenterY() - first.getCenterY();
        }

        if (graph.numberOfEdges() > 0) {
            // The path edge leaving the source of the first edge ends at the bend graph() added.
            TSGNode bend = (TSGNode) ((TSPEdge) ((TSDEdge) graph.edges().get(0)).getSourceEdge()).getTargetNode();
            shape[2 * nodes.size()] = bend.getCenterX() - first.getCenterX();
            shape[2 * nodes.size() + 1] = bend.getCenterY() - first.getCenterY();
        }

        return shape;
    }


    /** Bounds of the nodes and edge segments of a graph; every test edge runs axis-parallel. */
    private static List<TSConstRect> objects(TSDGraph graph) {
        // Because every segment is axis-parallel, its bounds are the segment itself: a rectangle
        // of zero width or zero height.
        List<TSConstRect> objects = new ArrayList<TSConstRect>();

        for (Object node : graph.nodes()) {
            objects.add(((TSDNode) node).getBounds());
        }

        for (Object edge : graph.edges()) {
            for (Object segment : ((TSDEdge) edge).pathEdges()) {
                objects.add(((TSPEdge) segment).getBounds());
            }
        }

        return objects;
    }


    /**
     * All four comparisons are strict, so rectangles that only touch do not count as overlapping.
     */
    private static boolean overlap(TSConstRect a, TSConstRect b) {
        return a.getLeft() < b.getRight() && b.getLeft() < a.getRight()
                && a.getBottom() < b.getTop() && b.getBottom() < a.getTop();
    }


    /**
     * Packs graphs as the proxy does, from their current bounds, and checks the packing: no two
     * bounds overlap, every graph keeps its shape, and the whole is centred and of the asked
     * aspect ratio.
     */
    @Test
    public void packsWithoutOverlapKeepingShapes() {
        // The loop runs once for a square target and once for a height three times the width.
        for (double ratio : new double[] {1, 3}) {
            TSDList graphs = graphs();
            int n = graphs.size();
            TSRect[] hints = new TSRect[n];
            double[][] shapes = new double[n][];

            for (int i = 0; i < n; i++) {
                // Hints are the graphs' current bounds, and the shapes are taken before packing so
                // they can be compared afterwards.
                hints[i] = new TSRect(((TSDGraph) graphs.get(i)).getBounds());
                shapes[i] = shape((TSDGraph) graphs.get(i));
            }

            GraphPacker packer = new GraphPacker();
            packer.setIsolatedSpacing(5, 0.1);
            // The two false arguments turn off the incremental mode and the refinement that packAt
            // can switch on.
            packer.layoutGraphs(10, 0.2, graphs, false, hints, ratio, false);

            double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;
            double meanX = 0, meanY = 0;

            for (int i = 0; i < n; i++) {
                TSConstRect b = ((TSDGraph) graphs.get(i)).getBounds();

                // The grid packs shapes, so bounds may interlock but drawings may not meet.
                for (int j = 0; j < i; j++) {
                    for (TSConstRect first : objects((TSDGraph) graphs.get(i))) {
                        for (TSConstRect second : objects((TSDGraph) graphs.get(j))) {
                            assertFalse(overlap(first, second));
                        }
                    }
                }

                double[] shape = shape((TSDGraph) graphs.get(i));

                for (int k = 0; k < shape.length; k++) {
                    assertEquals(shapes[i][k], shape[k], 1e-9);
                }

                left = Math.min(left, b.getLeft());
                right = Math.max(right, b.getRight());
                bottom = Math.min(bottom, b.getBottom());
                top = Math.max(top, b.getTop());
                meanX += b.getCenterX() / n;
                meanY += b.getCenterY() / n;
            }

            // The ratio of height to width must lie within a factor 1.6 of the asked ratio; for
            // ratio 3 that is between 1.875 and 4.8.
            double aspect = (top - bottom) / (right - left);
            assertTrue(aspect > ratio / 1.6 && aspect < ratio * 1.6);
            // The mean of the graph centres may stray from the origin by at most one cell, using
            // the cell size the packer holds after the call.
            assertEquals(0, meanX, packer.cellWidth);
            assertEquals(0, meanY, packer.cellHeight);
        }
    }


    /**
     * Packs the graphs incrementally, each from a hint rectangle of its own size centred on the
     * given point, as the proxy keeps a component's saved place.
     */
    private static TSDList packAt(TSDList graphs, boolean refine, double... centres) {
        TSRect[] hints = new TSRect[graphs.size()];

        for (int i = 0; i < hints.length; i++) {
            TSConstRect b = ((TSDGraph) graphs.get(i)).getBounds();
            // The hint keeps the graph's own width and height but is centred on (centres[2i],
            // centres[2i + 1]).
            hints[i] = new TSRect(centres[2 * i] - b.getWidth() / 2, centres[2 * i + 1] - b.getHeight() / 2,
                    centres[2 * i] + b.getWidth() / 2, centres[2 * i + 1] + b.getHeight() / 2);
        }

        new GraphPacker().layoutGraphs(10, 0.2, graphs, true, hints, 1, refine);
        return graphs;
    }


    @Test
    public void incrementalKeepsEachGraphNearItsHint() {
        TSDList graphs = graphs();
        // The hint centres are (-400, 0), (0, 400), (400, 0), (0, -400), (200, 200) and (-200,
        // -200). These are far apart for graphs this small, so each graph must end within 20 of
        // its hint on both axes.
        double[] centres = {-400, 0, 0, 400, 400, 0, 0, -400, 200, 200, -200, -200};
        packAt(graphs, false, centres);

        for (int i = 0; i < graphs.size(); i++) {
            TSConstRect b = ((TSDGraph) graphs.get(i)).getBounds();
            assertEquals(centres[2 * i], b.getCenterX(), 20);
            assertEquals(centres[2 * i + 1], b.getCenterY(), 20);
        }
    }


    /**
     * Tall graphs whose hints overlap are pushed apart sideways and keep the left-to-right order
     * of their hints, also when the refinement pulls them together.
     */
    @Test
    public void incrementalKeepsOrder() {
        for (boolean refine : new boolean[] {false, true}) {
            TSDList graphs = new TSDList();

            for (int i = 0; i < 4; i++) {
                // Each graph is two 20-square nodes at (0, 0) and (0, 60), so it is 20 wide and 80
                // tall.
                graphs.add(graph(20, 0, 0, 0, 60));
            }

            // The hint x values 20, 0, 30 and 10 for graphs 0 to 3 sort to 1, 3, 0, 2. With y only
            // up to 10 apart, these 20-wide hints overlap their neighbours.
            packAt(graphs, refine, 20, 0, 0, 5, 30, -5, 10, 0);
            int[] order = {1, 3, 0, 2};

            for (int i = 1; i < order.length; i++) {
                // Less-or-equal lets neighbours touch but neither overlap nor swap.
                assertTrue(((TSDGraph) graphs.get(order[i - 1])).getBounds().getRight()
                        <= ((TSDGraph) graphs.get(order[i])).getBounds().getLeft());
            }
        }
    }


    /**
     * Components of mixed sizes and notched shapes, one of them empty: no absolute cell holds
     * two of them.
     */
    @Test
    public void initialPlacerSharesNoCell() {
        // A fixed seed keeps the random sizes the same on every run.
        Random random = new Random(7);
        GraphComponent[] components = new GraphComponent[30];

        for (int i = 0; i < components.length; i++) {
            // Component 0 has width 0 and therefore no cells at all.
            int width = (i == 0) ? 0 : 1 + random.nextInt(8);
            int height = 1 + random.nextInt(8);
            components[i] = new GraphComponent();
            // The array is sized for the full rectangle, while cellCount counts only the cells
            // actually kept.
            components[i].cells = new GridCell[width * height];

            for (int column = 0; column < width; column++) {
                for (int row = 0; row < height; row++) {
                    // Leave out the upper-left quarter, so shapes can interlock.
                    if (column >= width / 2 || row < height / 2) {
                        GridCell cell = new GridCell();
                        cell.column = column;
                        cell.row = row;
                        components[i].cells[components[i].cellCount++] = cell;
                    }
                }
            }
        }

        new InitialPlacer().place(components, components.length);
        HashSet<Long> occupied = new HashSet<Long>();

        for (GraphComponent component : components) {
            for (int k = 0; k < component.cellCount; k++) {
                // An absolute cell is the component's offset plus the cell's own column and row.
                long x = component.x + component.cells[k].column;
                long y = component.y + component.cells[k].row;
                // x goes to the high 32 bits and y, masked to 32 bits, to the low ones, so
                // distinct cells give distinct keys while both fit in 32 bits. add returns false
                // on a repeat, which fails the test.
                assertTrue(occupied.add((x << 32) ^ (y & 0xffffffffL)));
            }
        }
    }
}
