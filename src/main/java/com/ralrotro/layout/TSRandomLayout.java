/*
 * The manager overload gathers the nested graphs innermost first, runs the one-graph overload on
 * each, and then straightens the edges between graphs. The one-graph overload places the nodes,
 * straightens that graph's own edges and refits its bounds. All calls on an instance draw from one
 * shared random generator.
 */
package com.ralrotro.layout;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.util.TSConstPoint;

import java.util.List;
import java.util.Random;

/**
 * The random layout style: puts every node of a graph manager's main display graph, and of the
 * graphs nested in its expanded nodes, at a random centre, and makes every edge straight. One
 * graph alone, such as a connected component, can be laid out the same way.
 * <p>
 * Each graph gets a square area whose side grows with the square root of its node count, so a
 * node has on average a cell as large as the graph's largest node plus a spacing. Nested graphs
 * are placed before the graph that holds them, so an expanded node has its final size when its
 * own graph is placed.
 */
public class TSRandomLayout {

    /**
     * The space added to the largest node dimension to give the average cell of one node.
     */
    private static final double NODE_SPACING = 40.0;

    /**
     * It is created without a seed, so laying out the same graph twice gives different positions.
     */
    private final Random random = new Random();


    /**
     * Lays out the main display graph of the manager and its expanded nested graphs at random.
     */
    public void layout(TSDGraphManager graphManager) throws Exception {
        TSDGraph mainGraph = graphManager.getMainDisplayGraph();
        // The list has each graph after the graphs nested in it, so the innermost come first.
        List graphs = new GraphObjectList();
        TSNestingManager.buildAllNestedGraphList(mainGraph, graphs, false);
        graphs.add(mainGraph);

        for (int i = 0; i < graphs.size(); i++) {
            layout((TSDGraph) graphs.get(i));
        }

        // These edges are handled once, after every graph has its final nodes, rather than once
        // for each graph.
        straightenEdges(graphManager.intergraphEdges());
    }


    /**
     * Lays out the one graph at random: its nodes get random centres and its edges no bends.
     * Its nested graphs stay as they are.
     */
    public void layout(TSDGraph graph) {
        placeNodes(graph);
        straightenEdges(graph.edges());
        // Fits the expanded node that holds a nested graph to the new contents.
        graph.updateBounds();
    }


    /**
     * Gives each node of the graph a random local centre inside the graph's area.
     */
    private void placeNodes(TSDGraph graph) {
        List nodes = graph.nodes();
        double largestDimension = 0;

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            largestDimension = Math.max(largestDimension,
                Math.max(node.getLocalWidth(), node.getLocalHeight()));
        }

        // With 9 nodes whose largest dimension is 60, the side is sqrt(9) * (60 + 40) = 300. An
        // empty graph gets side 0, and the loop below places nothing.
        double side = Math.sqrt(nodes.size()) * (largestDimension + NODE_SPACING);

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            // nextDouble is in [0, 1), so each coordinate falls in [0, side). Nothing here stops
            // two nodes from overlapping.
            node.setLocalCenter(new TSConstPoint(side * this.random.nextDouble(),
                side * this.random.nextDouble()));
        }
    }


    private static void straightenEdges(List edges) {
        for (int i = 0; i < edges.size(); i++) {
            ((TSDEdge) edges.get(i)).discardAllPathNodes();
        }
    }
}
