package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertEquals;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.util.TSConstPoint;

import org.junit.Test;

public class RoutingCompactorTest {

    private static TSDNode node(TSDGraph graph, double x, double y) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(20);
        node.setLocalHeight(20);
        node.setCenter(x, y);
        return node;
    }


    /**
     * Two groups 180 apart: the lower one along y = 0, the upper one with a labelled node and a
     * bent, labelled edge. With joined, an edge from group to group crosses the space between.
     * Returns the objects whose world centre y the test follows.
     */
    private static Object[] drawing(boolean joined) {
        TSDGraph graph = (TSDGraph) new TSDGraphManager().addGraph();
        TSDNode lower = node(graph, 0, 0);
        graph.addEdge(lower, node(graph, 60, 0));
        TSDNode upper = node(graph, 0, 200);
        TSDEdge edge = (TSDEdge) graph.addEdge(upper, node(graph, 60, 240));
        edge.addLocalPathNode(edge.getSourceEdge(), new TSConstPoint(0, 240));
        TSNodeLabel nodeLabel = upper.addLabel();
        nodeLabel.setLocalWidth(30);
        nodeLabel.setLocalHeight(8);
        nodeLabel.setLocalOffset(0, -0.5, 0, -4);
        TSEdgeLabel edgeLabel = edge.addLabel();
        edgeLabel.setLocalWidth(10);
        edgeLabel.setLocalHeight(10);
        edgeLabel.setDistanceFromSource(0.5);

        if (joined) {
            graph.addEdge(lower, upper);
        }

        return new Object[] {graph, lower, upper, edge.getSourceEdge().getTargetNode(), nodeLabel, edgeLabel};
    }


    private static double[] centres(Object[] drawing) {
        return new double[] {((TSDNode) drawing[1]).getCenterY(), ((TSDNode) drawing[1]).getCenterX(),
                ((TSDNode) drawing[2]).getCenterY(), ((TSDNode) drawing[2]).getCenterX(),
                ((TSGNode) drawing[3]).getCenterY(), ((TSNodeLabel) drawing[4]).getCenterY(),
                ((TSEdgeLabel) drawing[5]).getCenterY()};
    }


    /**
     * Compacting along y as the proxy does: the empty band between the groups shrinks to the
     * spacing, so the upper group with its bend and labels moves down as one and the lower one
     * stays; a drawing whose groups an edge joins has no empty band and stays as it is.
     */
    @Test
    public void closesEmptyBandDownToSpacing() {
        for (boolean joined : new boolean[] {false, true}) {
            Object[] drawing = drawing(joined);
            double[] before = centres(drawing);
            RoutingCompactor compactor = new RoutingCompactor((TSDGraph) drawing[0], false, true);
            compactor.setSpacing(10.0);
            compactor.run();
            double[] after = centres(drawing);

            // Lower top at 10; upper group's bottom is its node label's, at 190 - 8 = 182.
            double shift = joined ? 0 : 182 - 10 - 10;

            for (int i = 0; i < before.length; i++) {
                double expected = (i < 2 || i == 3) ? before[i] : before[i] - shift;
                assertEquals(expected, after[i], 1e-9);
            }
        }
    }
}
