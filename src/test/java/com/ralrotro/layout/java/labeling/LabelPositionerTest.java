/*
 * Builds small drawn graphs of nodes, edges and labels, and uses integer tailor properties on
 * labels to choose their location, region and association. Each test runs
 * LabelPositioner.placeLabels and checks the resulting label rectangles against nodes, edge lines
 * and one another. Top is greater than bottom, so a label above a line at y has its bottom at y.
 */
package com.ralrotro.layout.java.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSSolidGeometricObject;
import com.ralrotro.graph.TSAbstractGraphObject;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.property.TSIntPropertyName;
import com.ralrotro.util.TSConstPoint;

import org.junit.Test;

public class LabelPositionerTest {

    private static TSDNode node(TSDGraph graph, double x, double y, double width, double height) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(width);
        node.setLocalHeight(height);
        node.setCenter(x, y);
        return node;
    }

    /**
     * Wraps one integer in a layout property and attaches it to the object as a tailor property
     * under the given name.
     */
    private static void tailor(TSAbstractGraphObject object, TSIntPropertyName name, int value) {
        TSIntLayoutProperty property = new TSIntLayoutProperty(name);
        property.setCurrentValue(value);
        object.setTailorProperty(property);
    }

    private static TSNodeLabel nodeLabel(TSDNode node, double width, double height) {
        TSNodeLabel label = node.addLabel();
        label.setLocalWidth(width);
        label.setLocalHeight(height);
        return label;
    }

    /**
     * Every edge label is 20 by 10, which the expected coordinates in the tests depend on.
     */
    private static TSEdgeLabel edgeLabel(TSDEdge edge, int association) {
        TSEdgeLabel label = edge.addLabel();
        label.setLocalWidth(20);
        label.setLocalHeight(10);
        tailor(label, TSTailorProperties.EDGE_LABEL_ASSOCIATION, association);
        return label;
    }

    /**
     * The comparisons are strict with a 1e-9 margin, so rectangles that only touch along a side,
     * or overlap by rounding noise, do not count.
     */
    private static boolean overlap(TSSolidGeometricObject a, TSSolidGeometricObject b) {
        double e = 1e-9;
        return a.getLeft() < b.getRight() - e && b.getLeft() < a.getRight() - e
                && a.getBottom() < b.getTop() - e && b.getBottom() < a.getTop() - e;
    }

    /**
     * Each side gets 1e-9 of slack, so a label flush with the node border still counts as inside.
     */
    private static boolean inside(TSSolidGeometricObject inner, TSSolidGeometricObject outer) {
        double e = 1e-9;
        return inner.getLeft() >= outer.getLeft() - e && inner.getRight() <= outer.getRight() + e
                && inner.getBottom() >= outer.getBottom() - e && inner.getTop() <= outer.getTop() + e;
    }

    /**
     * The test is strict, so a label whose bottom or top lies exactly on y does not cross it.
     */
    private static boolean crossesHorizontalLine(TSSolidGeometricObject label, double y) {
        return label.getBottom() < y && y < label.getTop();
    }

    private static TSDGraph newGraph() {
        return (TSDGraph) new TSDGraphManager().addGraph();
    }

    /**
     * Two nodes joined by a long edge: the left node holds a label at its top centre, the right
     * one a label at its centre, and the edge labels at source, middle and target. Returns the
     * graph, the two nodes and the five labels.
     */
    private static Object[] labelledGraph() {
        TSDGraph graph = newGraph();
        // The left node spans x -50 to 50 and the right node 350 to 450, both over y -30 to 30.
        // This leaves the edge free from x 50 to 350 along y 0.
        TSDNode left = node(graph, 0, 0, 100, 60);
        TSDNode right = node(graph, 400, 0, 100, 60);
        TSDEdge edge = (TSDEdge) graph.addEdge(left, right);
        TSNodeLabel top = nodeLabel(left, 30, 10);
        // Only this label gets a location tailor; the right node's label keeps the default.
        tailor(top, TSTailorProperties.NODE_LABEL_LOCATION, 0);
        return new Object[] {graph, left, right, top, nodeLabel(right, 30, 10),
            edgeLabel(edge, 0), edgeLabel(edge, 1), edgeLabel(edge, 2)};
    }

    /**
     * The job: every label follows its tailors, no label overlaps another label or a node other
     * than its own, and the same graph gets the same placement each time. A null graph is left
     * alone.
     */
    @Test
    public void placeLabelsFollowsTailorsWithoutOverlapsAndRepeats() {
        // A null graph must return without throwing.
        new LabelPositioner().placeLabels(null, true);
        Object[] objects = labelledGraph();
        new LabelPositioner().placeLabels((TSDGraph) objects[0], true);

        TSDNode left = (TSDNode) objects[1];
        TSDNode right = (TSDNode) objects[2];
        TSSolidGeometricObject top = (TSSolidGeometricObject) objects[3];
        // Centre region, top location: centred at the top inside the node.
        assertEquals(left.getCenterX(), top.getCenterX(), 1e-9);
        assertEquals(left.getTop(), top.getTop(), 1e-9);
        assertTrue(inside((TSSolidGeometricObject) objects[4], right));
        // Source, middle and target labels sit near their ends of the edge, above it (the
        // default region), out of the nodes.
        double[] lowest = {50, 150, 250};
        for (int i = 5; i < 8; i++) {
            TSSolidGeometricObject label = (TSSolidGeometricObject) objects[i];
            assertTrue(label.getCenterX() > lowest[i - 5] && label.getCenterX() < lowest[i - 5] + 100);
            // A bottom of exactly 0 means the label rests on the edge line at y 0.
            assertEquals(0, label.getBottom(), 1e-9);
            assertFalse(overlap(label, left) || overlap(label, right));
        }
        // Indices 3 to 7 are the five labels, and every pair of them is checked.
        for (int i = 3; i < objects.length; i++) {
            for (int j = i + 1; j < objects.length; j++) {
                assertFalse(overlap((TSSolidGeometricObject) objects[i], (TSSolidGeometricObject) objects[j]));
            }
        }

        // A fresh, identical graph placed by a new positioner must give exactly the same centres,
        // hence the zero tolerance.
        Object[] again = labelledGraph();
        new LabelPositioner().placeLabels((TSDGraph) again[0], true);
        for (int i = 3; i < objects.length; i++) {
            TSSolidGeometricObject first = (TSSolidGeometricObject) objects[i];
            TSSolidGeometricObject second = (TSSolidGeometricObject) again[i];
            assertEquals(first.getCenterX(), second.getCenterX(), 0.0);
            assertEquals(first.getCenterY(), second.getCenterY(), 0.0);
        }
    }

    /**
     * A centre-region label stays inside its node even when a foreign edge runs through the
     * node's middle; it moves off the edge within the node instead of leaving it.
     */
    @Test
    public void centreRegionKeepsNodeLabelInsideItsNode() {
        TSDGraph graph = newGraph();
        TSDNode node = node(graph, 0, 0, 100, 60);
        // The foreign edge runs along y 0 from x -200 to 200, straight through the 100 by 60 node
        // centred at the origin. The label therefore cannot keep the node's exact centre.
        graph.addEdge(node(graph, -200, 0, 20, 20), node(graph, 200, 0, 20, 20));
        TSNodeLabel label = nodeLabel(node, 30, 10);

        new LabelPositioner().placeLabels(graph, true);

        assertTrue(inside(label, node));
        assertFalse(crossesHorizontalLine(label, 0));
    }

    /**
     * With source association and the below region, the label goes under the first segment of a
     * bent edge, near the source, rather than anywhere along the path.
     */
    @Test
    public void sourceAssociationPutsEdgeLabelAtSourceEnd() {
        TSDGraph graph = newGraph();
        TSDEdge edge = (TSDEdge) graph.addEdge(node(graph, 0, 0, 20, 20), node(graph, 300, 300, 20, 20));
        // The bend at (300, 0) makes the first segment run along y 0 from the source to x 300,
        // then turn up to the target at (300, 300).
        edge.addLocalPathNode(edge.getSourceEdge(), new TSConstPoint(300, 0));
        TSEdgeLabel label = edgeLabel(edge, 0);
        tailor(label, TSTailorProperties.EDGE_LABEL_REGION, 1);

        new LabelPositioner().placeLabels(graph, true);

        assertEquals(0, label.getTop(), 1e-9);
        // The source node ends at x 10. A centre window of 10 to 80 keeps the label near the
        // source end rather than anywhere along the 290 units of the first segment.
        assertTrue(label.getCenterX() > 10 && label.getCenterX() < 80);
    }

    /**
     * Labels that all want the same spot, two at one node's centre and two at one edge's middle,
     * end up apart.
     */
    @Test
    public void collidingLabelsArePlacedApart() {
        TSDGraph graph = newGraph();
        TSDNode source = node(graph, 0, 0, 100, 60);
        TSDEdge edge = (TSDEdge) graph.addEdge(source, node(graph, 300, 0, 20, 20));
        // Both node labels are 40 by 12 inside a 100 by 60 node, and both edge labels use
        // association 1, so each pair starts with the same preferred spot.
        TSSolidGeometricObject[] labels = {nodeLabel(source, 40, 12), nodeLabel(source, 40, 12),
            edgeLabel(edge, 1), edgeLabel(edge, 1)};

        new LabelPositioner().placeLabels(graph, true);

        assertTrue(inside(labels[0], source) && inside(labels[1], source));
        for (int i = 0; i < labels.length; i++) {
            for (int j = i + 1; j < labels.length; j++) {
                assertFalse(overlap(labels[i], labels[j]));
            }
        }
    }

    /**
     * With incremental labeling, a label that already sits at an allowed place keeps it, where
     * otherwise it would move.
     */
    @Test
    public void incrementalLabelingKeepsAnAllowedPosition() {
        TSDGraph graph = newGraph();
        TSDEdge edge = (TSDEdge) graph.addEdge(node(graph, 0, 0, 20, 20), node(graph, 300, 0, 20, 20));
        TSEdgeLabel label = edgeLabel(edge, 3);
        // A centre of (123, 5) with height 10 puts the label's bottom on the edge at y 0, between
        // the node ends at x 10 and 290.
        label.setCenter(123, 5);
        TSBooleanLayoutProperty incremental = new TSBooleanLayoutProperty(TSTailorProperties.INCREMENTAL_LABELING_LAYOUT);
        incremental.setCurrentValue(true);
        // Incremental labeling is set on the graph, not on the label.
        graph.setTailorProperty(incremental);

        new LabelPositioner().placeLabels(graph, true);

        assertEquals(123, label.getCenterX(), 1e-9);
        assertEquals(5, label.getCenterY(), 1e-9);
    }
}
