/*
 * Exercises edge geometry on drawing graphs: bends added as path nodes, the chain of path edges
 * they form, end points clipped at node borders, lengths, and points along the edge. It also
 * checks that moving a whole graph carries its nodes, bends, labels and an expanded child graph
 * along. Each test builds its own graph manager, so no state passes between the tests.
 */
package com.ralrotro.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;

import java.util.Iterator;

import org.junit.Test;

public class TSDEdgePathTest {

    private static final double EPSILON = 1e-9;


    /**
     * All nodes are 10 by 10, so an edge end clipped at a border sits 5 from the node's center on
     * the side the edge leaves by.
     */
    private static TSDNode addNode(TSDGraph graph, double x, double y) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(10);
        node.setLocalHeight(10);
        node.setLocalCenterX(x);
        node.setLocalCenterY(y);

        return node;
    }


    /**
     * Builds bends the way the layout copies them, walks them back through the path nodes'
     * out-edges, and clears them.
     */
    @Test
    public void bendChainInOrderAndCleared() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph graph = (TSDGraph) manager.addGraph();
        TSDNode source = addNode(graph, 0, 0);
        TSDNode target = addNode(graph, 100, 40);
        TSDEdge edge = (TSDEdge) graph.addEdge(source, target);
        double[][] bends = {{0, 40}, {50, 40}, {50, 80}, {100, 80}};

        for (int i = 0; i < bends.length; i++) {
            // Inserting each bend before the target edge appends it, so the bends keep the order
            // of the array.
            edge.addLocalPathNode(edge.getTargetEdge(), new TSConstPoint(bends[i][0], bends[i][1]));
        }

        assertEquals(4, edge.numberOfPathNodes());
        // The source edge's target node is the first bend. Following outEdge from each bend walks
        // the chain toward the target.
        TSGNode bend = (TSGNode) edge.getSourceEdge().getTargetNode();

        for (int i = 0; i < bends.length; i++) {
            assertEquals(bends[i][0], bend.getLocalCenter().getX(), EPSILON);
            assertEquals(bends[i][1], bend.getLocalCenter().getY(), EPSILON);
            bend = (TSGNode) ((TSNode) bend).outEdge().getTargetNode();
        }

        assertSame(target, bend);

        // Ends are clipped at the node borders: 35 + 50 + 40 + 50 + 35.
        double sum = 0;
        int count = 0;

        for (Iterator i = edge.pathIterator(); i.hasNext(); count++) {
            sum += ((TSPEdge) i.next()).length();
        }

        assertEquals(5, count);
        // The total is compared with no tolerance, so the edge's length must be exactly the sum of
        // its path edges' lengths.
        assertEquals(sum, edge.length(), 0);
        assertEquals(210, edge.length(), EPSILON);
        assertEquals(5, edge.getSourceY(), EPSILON);
        assertEquals(45, edge.getTargetY(), EPSILON);
        // Half of 210 is 105. Going 35 + 50 reaches (50, 40) at 85, and 20 more up the 40-long
        // vertical piece gives (50, 60).
        TSConstPoint middle = edge.getPointOnEdge(0.5);
        assertEquals(50, middle.getX(), EPSILON);
        assertEquals(60, middle.getY(), EPSILON);

        edge.discardAllPathNodes();
        assertEquals(0, edge.numberOfPathNodes());
        // With the bends gone, a single path edge runs straight between the two nodes.
        assertEquals(1, edge.pathEdges().size());
        assertSame(target, edge.getSourceEdge().getTargetNode());
        // The straight line leaves each 10 by 10 box where x has moved 5, because 5/100 is less
        // than 5/40. At that point y has moved 2, so each end loses hypot(5, 2).
        assertEquals(Math.hypot(100, 40) - 2 * Math.hypot(5, 2), edge.length(), EPSILON);
    }


    /**
     * Centering a graph moves its nodes, bends and labels together, and an expanded node's
     * child graph with its node.
     */
    @Test
    public void setCenterMovesAllContents() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph graph = (TSDGraph) manager.addGraph();
        TSDNode a = addNode(graph, 0, 0);
        TSDNode b = addNode(graph, 100, 0);
        TSDEdge edge = (TSDEdge) graph.addEdge(a, b);
        edge.addLocalPathNode(edge.getTargetEdge(), new TSConstPoint(50, 60));
        TSNodeLabel nodeLabel = a.addLabel();
        nodeLabel.setLocalWidth(20);
        nodeLabel.setLocalHeight(4);
        nodeLabel.setLocalOffset(0, 0.5, 0, 2);
        TSEdgeLabel edgeLabel = edge.addLabel();
        edgeLabel.setLocalWidth(8);
        edgeLabel.setLocalHeight(8);
        edgeLabel.setDistanceFromSource(0.5);
        edgeLabel.setLocalOffset(0, 10);

        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode inner = addNode(child, 100, 0);
        b.setChildGraph(child);
        TSNestingManager.expand(b);
        assertEquals(30, b.getWidth(), EPSILON);
        // The inner node, owned by the child graph, is reported under b in the top graph once b is
        // expanded.
        assertSame(b, TSNestingManager.getExpandedParentOf(graph, inner));

        TSConstRect before = graph.getBounds();
        assertEquals(edgeLabel.getTop(), before.getTop(), EPSILON);
        assertEquals(-15, before.getBottom(), EPSILON);
        double nodeLabelY = nodeLabel.getCenterY();
        double edgeLabelX = edgeLabel.getCenterX();

        // Moving the center by +200 in x and -30 in y must shift every item by that same vector,
        // and the checks below read it off.
        graph.setCenter(before.getCenterX() + 200, before.getCenterY() - 30);

        assertEquals(200, a.getCenterX(), EPSILON);
        // The bend started at (50, 60), so it must now be at (250, 30).
        assertEquals(250, ((TSGNode) edge.getSourceEdge().getTargetNode()).getCenterX(), EPSILON);
        assertEquals(30, ((TSGNode) edge.getSourceEdge().getTargetNode()).getCenterY(), EPSILON);
        assertEquals(nodeLabelY - 30, nodeLabel.getCenterY(), EPSILON);
        assertEquals(edgeLabelX + 200, edgeLabel.getCenterX(), EPSILON);
        // The inner node's world center follows b, while its local x stays 100. The move reaches
        // the child graph through b, not by changing the child's local coordinates.
        assertEquals(b.getCenterX(), inner.getCenterX(), EPSILON);
        assertEquals(100, inner.getLocalCenterX(), EPSILON);
        assertEquals(before.getTop() - 30, graph.getBounds().getTop(), EPSILON);

        // A label set to a world center keeps it through its offset.
        edgeLabel.setCenter(0, 0);
        assertEquals(0, edgeLabel.getCenter().getY(), EPSILON);
        // The offset was 10 before, so setting the center changed the offset.
        assertTrue(edgeLabel.getLocalOffsetY() != 10);
    }
}
