package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;

import org.junit.Test;

/**
 * The cycle test yqb runs on its graphs after each constraint, and the queue of
 * ConstraintOrderSolver's topological sort.
 */
public class GraphHelpersTest {

    private static boolean acyclic(TSGraph graph) {
        zob traversal = new zob(graph);
        hob observer = new hob(traversal);
        traversal.tcc();
        return observer.ywb();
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
        b.setVisited(true);
        assertTrue(acyclic(graph));

        TSEdge back = graph.addEdge(b, a);
        assertFalse(acyclic(graph));
        graph.discard(back);
        graph.addEdge(c, c);
        assertFalse(acyclic(graph));
        assertFalse(a.isVisited() || c.isVisited());
        assertTrue(b.isVisited());
    }

    @Test
    public void theQueueHandsOutTheSmallestWeightFirstAndEqualWeightsInArrivalOrder() {
        TSGraph graph = new TSGraphManager().addGraph();
        double[] weights = {0.5, 0.25, 0.5, Double.MIN_VALUE, 1.0};
        TSNode[] nodes = new TSNode[weights.length];
        lob queue = new lob(2, new prb());
        for (int i = 0; i < weights.length; i++) {
            nodes[i] = graph.addNode();
            nodes[i].setUserObject(Double.valueOf(weights[i]));
            queue.nxb(nodes[i]);
        }
        int[] expected = {3, 1, 0, 2, 4};
        for (int k = 0; k < expected.length; k++) {
            assertFalse(queue.mxb());
            assertSame(nodes[expected[k]], queue.lxb());
        }
        assertTrue(queue.mxb());
    }
}
