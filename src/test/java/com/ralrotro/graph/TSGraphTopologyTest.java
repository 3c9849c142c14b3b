/*
 * Checks how a graph tracks edges whose ends live in other graphs. An edge whose ends its graph
 * does not both own is held as disconnected, is unhooked from its end nodes, and connects once the
 * last end is inserted. The same bookkeeping applies to discard, which removes a node's edges
 * along with it, and to emptyTopology.
 */
package com.ralrotro.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TSGraphTopologyTest {

    /**
     * Moves a component edge by edge and then node by node, the way the layout splits a graph
     * into components: the edges wait as disconnected edges until both ends have arrived.
     */
    @Test
    public void movedEdgesReconnectWhenBothEndsArrive() {
        TSGraphManager manager = new TSGraphManager();
        TSGraph main = manager.addGraph();
        TSGraph sub = manager.addGraph();
        TSNode a = main.addNode();
        TSNode b = main.addNode();
        TSNode c = main.addNode();
        TSEdge ab = main.addEdge(a, b);
        TSEdge bc = main.addEdge(b, c);
        // Taken before the edge moves, so the emptiness check below passes only if a's out-edge
        // list is changed in place rather than replaced.
        List outOfA = a.outEdges();

        main.remove(ab);
        // Both ends are still in main, so sub holds the edge as disconnected, and the edge is
        // dropped from a's out-edges and b's in-edges.
        sub.insert(ab);
        assertTrue(outOfA.isEmpty());
        assertEquals(0, b.inDegree());
        assertEquals(Arrays.asList(ab), sub.disconnectedEdges());
        assertFalse(ab.isConnected());
        assertSame(sub, ab.getOwner());

        main.remove(a);
        // Only one end has arrived, so the edge stays disconnected.
        sub.insert(a);
        assertFalse(ab.isConnected());
        // Removing b from main also unhooks bc. bc becomes disconnected in main, c's in-degree
        // drops to 0, and b belongs to no graph until it is inserted.
        main.remove(b);
        assertEquals(Arrays.asList(bc), main.disconnectedEdges());
        assertEquals(0, c.inDegree());
        assertFalse(b.isOwned());
        // Now both ends of ab are in sub, so inserting b reconnects ab and restores the in-edge
        // and out-edge links.
        sub.insert(b);

        assertTrue(ab.isConnected());
        assertTrue(sub.disconnectedEdges().isEmpty());
        assertEquals(Arrays.asList(ab), sub.edges());
        assertSame(ab, a.outEdge());
        assertEquals(Arrays.asList(ab), b.inEdges());
        assertTrue(b.outEdges().isEmpty());
        assertEquals(Arrays.asList(c), main.nodes());
        assertTrue(main.edges().isEmpty());

        // The edge left behind goes over once its other end follows.
        main.remove(bc);
        sub.insert(bc);
        main.remove(c);
        sub.insert(c);
        // ab is listed before bc, the order in which they were moved.
        assertEquals(Arrays.asList(ab, bc), sub.edges());
        assertSame(bc, b.outEdge());
        assertEquals(0, main.numberOfNodes());
    }


    /**
     * An edge added to a graph that does not own its ends yet stays disconnected; discarding a
     * node takes its edges along, connected or not.
     */
    @Test
    public void addEdgeBeforeEndsAndDiscard() {
        TSGraph first = new TSGraph();
        TSGraph second = new TSGraph();
        TSNode a = first.addNode();
        TSNode b = first.addNode();
        TSNode c = second.addNode();
        // Neither a nor b belongs to second, so early starts disconnected. waiting has c in
        // second, but a is elsewhere.
        TSEdge early = second.addEdge(a, b);
        TSEdge waiting = second.addEdge(c, a);

        assertEquals(Arrays.asList(early, waiting), second.disconnectedEdges());
        first.remove(a);
        second.insert(a);
        // Moving a into second completes waiting, from c to a, but early still lacks b.
        assertTrue(waiting.isConnected());
        assertFalse(early.isConnected());
        assertEquals(1, a.inDegree());

        TSEdge loop = second.addEdge(a, a);
        // Discarding a takes early, waiting and the self loop with it. second is left with no
        // disconnected edge, and c loses its out-edge.
        second.discard(a);
        assertFalse(a.isOwned());
        assertFalse(early.isOwned());
        assertFalse(waiting.isOwned());
        assertFalse(loop.isOwned());
        assertTrue(second.disconnectedEdges().isEmpty());
        assertEquals(0, c.outDegree());

        // Removes the remaining node c as well, which leaves c unowned.
        second.emptyTopology();
        assertEquals(0, second.numberOfNodes());
        assertFalse(c.isOwned());
    }
}
