package com.ralrotro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.util.TSConstPoint;

import org.junit.Test;

public class TSRandomLayoutTest {

    private static TSDNode addNode(TSDGraph graph) {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(10);
        node.setLocalHeight(10);
        node.setLocalCenter(new TSConstPoint(-500, -500));

        return node;
    }


    /**
     * Nodes of the main graph and of an expanded child graph move into the area, bends go, and
     * the expanded node is fitted to its child graph.
     */
    @Test
    public void placesNestedNodesAndStraightensEdges() throws Exception {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph main = (TSDGraph) manager.addGraph();
        manager.setMainDisplayGraph(main);
        TSDNode a = addNode(main);
        TSDNode b = addNode(main);
        TSDEdge edge = (TSDEdge) main.addEdge(a, b);
        edge.addLocalPathNode(edge.getTargetEdge(), new TSConstPoint(-600, 0));
        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode c = addNode(child);
        TSDNode d = addNode(child);
        TSDEdge inner = (TSDEdge) child.addEdge(c, d);
        inner.addLocalPathNode(inner.getTargetEdge(), new TSConstPoint(-600, 0));
        b.setChildGraph(child);
        TSNestingManager.expand(b);

        new TSRandomLayout().layout(manager);

        assertEquals(0, edge.numberOfPathNodes());
        assertEquals(0, inner.numberOfPathNodes());
        TSDNode[] nodes = {a, b, c, d};

        for (int i = 0; i < nodes.length; i++) {
            assertTrue(nodes[i].getLocalCenterX() >= 0);
            assertTrue(nodes[i].getLocalCenterY() >= 0);
        }

        assertNotEquals(c.getLocalCenterX(), d.getLocalCenterX(), 0);
        assertTrue(b.getLeft() < Math.min(c.getLeft(), d.getLeft()));
        assertTrue(b.getRight() > Math.max(c.getRight(), d.getRight()));
    }
}
