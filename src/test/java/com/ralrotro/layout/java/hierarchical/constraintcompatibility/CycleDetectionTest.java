/*
 * Runs a depth-first traversal with a back-edge observer over a small graph and checks the acyclic
 * verdict. It also checks that the traversal leaves each node's visited flag as it found it.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;

import org.junit.Test;

/**
 * The cycle test ConstraintCompatibilityChecker runs on its graphs after each constraint.
 */
public class CycleDetectionTest {

    private static boolean acyclic(TSGraph graph) {
        // The observer is built on the traversal before traverse runs, and isAcyclic is read only
        // afterwards.
        DepthFirstTraversal traversal = new DepthFirstTraversal(graph);
        BackEdgeObserver observer = new BackEdgeObserver(traversal);
        traversal.traverse();
        return observer.isAcyclic();
    }

    @Test
    public void aCycleOrASelfLoopIsFoundAndVisitedFlagsStayAsTheyWere() {
        TSGraph graph = new TSGraphManager().addGraph();
        TSNode a = graph.addNode();
        TSNode b = graph.addNode();
        TSNode c = graph.addNode();
        graph.addEdge(a, b);
        graph.addEdge(a, c);
        graph.addEdge(c, b);
        // b is marked beforehand. The diamond a -> b, a -> c, c -> b reaches b twice without a
        // back edge, so the graph must still count as acyclic.
        b.setVisited(true);
        assertTrue(acyclic(graph));

        TSEdge back = graph.addEdge(b, a);
        assertFalse(acyclic(graph));
        graph.discard(back);
        // With b -> a gone, this self loop alone must count as a cycle.
        graph.addEdge(c, c);
        assertFalse(acyclic(graph));
        assertFalse(a.isVisited() || c.isVisited());
        assertTrue(b.isVisited());
    }
}
