/*
 * Builds orthogonal routes with two bends each, runs RoutingCompactor along y with a given
 * spacing, and checks which bends move while the nodes stay put.
 */
package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertEquals;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;

import org.junit.Test;

public class RoutingCompactorTest {

    /**
     * Every node is 20 by 20, so its top lies 10 above its centre.
     */
    private static TSDNode node(TSDGraph graph, double x, double y) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(20);
        node.setLocalHeight(20);
        node.setCenter(x, y);
        return node;
    }


    /**
     * An edge from the source up to the bends at the two heights, then into the target.
     */
    private static TSDEdge route(TSDGraph graph, TSDNode source, TSDNode target, double firstY, double secondY) {
        // The first bend sits straight above or below the source centre and the second straight
        // above or below the target centre. This gives a vertical, horizontal, vertical path.
        TSDEdge edge = (TSDEdge) graph.addEdge(source, target);
        edge.addLocalPathNode(edge.getSourceEdge(), new TSConstPoint(source.getCenterX(), firstY));
        edge.addLocalPathNode(edge.getTargetEdge(), new TSConstPoint(target.getCenterX(), secondY));
        return edge;
    }


    private static double bendY(TSDEdge edge, int index) {
        // Path edge i ends at bend i, so indices 0 and 1 give the first and second bend.
        return ((TSGNode) ((TSPEdge) edge.pathEdges().get(index)).getTargetNode()).getCenterY();
    }


    /**
     * Compacting along y as the proxy does: a detour 100 above its two nodes comes down to the
     * spacing above the node beneath it, and goes no lower; a step, whose ends lie below and
     * above it, stays; no node moves.
     */
    @Test
    public void pullsInDetoursAndLeavesSteps() {
        TSDGraph graph = (TSDGraph) new TSDGraphManager().addGraph();
        TSDNode left = node(graph, 0, 0);
        TSDNode right = node(graph, 100, 0);
        // This node spans x 40 to 60 and y 20 to 40, directly under the detour's horizontal run
        // from x 0 to 100.
        TSDNode beneath = node(graph, 50, 30);
        TSDEdge detour = route(graph, left, right, 100, 100);
        // From (200, 0) the step climbs to 100, crosses to x 300 and climbs on to the target at
        // 200, so its horizontal run lies between its two ends.
        TSDEdge step = route(graph, node(graph, 200, 0), node(graph, 300, 200), 100, 100);

        RoutingCompactor compactor = new RoutingCompactor(graph, false, true);
        // The spacing is set before run; the expected 50 is the node top of 40 plus this 10.
        compactor.setSpacing(10.0);
        compactor.run();

        // The node beneath reaches up to 40, so the detour stops at 50.
        assertEquals(50, bendY(detour, 0), 1e-9);
        assertEquals(50, bendY(detour, 1), 1e-9);
        // Neither of the step's bends may move.
        assertEquals(100, bendY(step, 0), 1e-9);
        assertEquals(100, bendY(step, 1), 1e-9);
        // The compactor may move only bends: both centres of the node beneath are checked as well.
        assertEquals(0, left.getCenterY(), 1e-9);
        assertEquals(0, right.getCenterY(), 1e-9);
        assertEquals(30, beneath.getCenterY(), 1e-9);
        assertEquals(50, beneath.getCenterX(), 1e-9);
    }
}
