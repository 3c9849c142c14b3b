/*
 * Checks the graph algorithms on one seven-vertex, nine-edge graph given as parallel FROM/TO
 * arrays, edge e running from FROM[e] to TO[e]. Weak components, strong components, edges on no
 * cycle, and blocks with cut vertices are each compared with what this fixed graph gives by hand.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComponentFindersTest {

    // Cycle 0->1->2->0, cut vertex 2, bridge 2->3, cycle 3->4->5->3 with a second 4->5 edge, a
    // self-loop on 4, and vertex 6 alone.
    private static final int[] FROM = {0, 1, 2, 2, 3, 4, 5, 4, 4};
    private static final int[] TO = {1, 2, 0, 3, 4, 5, 3, 5, 4};

    @Test
    public void componentsAndStrongComponents() {
        int[] comp = new int[7];
        // Edge 2->3 joins both cycles into one component; vertex 6 has no edge and forms the
        // second.
        assertEquals(2, ConnectedComponents.assign(7, 9, FROM, TO, comp));
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1}, comp);

        int[] strong = new int[7];
        // The sets {0, 1, 2}, {3, 4, 5} and {6} give 3; the self-loop and the repeated edge add
        // none.
        assertEquals(3, new StrongComponentFinder().findComponents(7, 9, FROM, TO, strong));
        assertEquals(strong[0], strong[1]);
        assertEquals(strong[0], strong[2]);
        assertEquals(strong[3], strong[5]);
        assertEquals(strong[4], strong[5]);
        assertEquals(true, strong[0] != strong[3]);

        // Only the bridge lies on no cycle.
        boolean[] keep = new boolean[9];
        new AcyclicEdgeFinder().findAcyclicEdges(7, 9, FROM, TO, keep);
        assertArrayEquals(new boolean[] {false, false, false, true, false, false, false, false, false}, keep);
    }

    @Test
    public void blocksAndCutVertices() {
        boolean[] isCut = new boolean[7];
        int[] block = new int[9];
        // The blocks are cycle 0-1-2, bridge 2-3 and cycle 3-4-5; vertices 2 and 3 are cut
        // vertices because each ends the bridge.
        assertEquals(3, new BiconnectedComponents().findBlocks(7, 9, FROM, TO, isCut, block));
        assertArrayEquals(new boolean[] {false, false, true, true, false, false, false}, isCut);
        assertEquals(block[0], block[1]);
        assertEquals(block[0], block[2]);
        assertEquals(block[4], block[5]);
        assertEquals(block[4], block[6]);
        // Edge 7 repeats 4->5 and lands in the same block as edge 5.
        assertEquals(block[4], block[7]);
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(block[0], block[3], block[4])).size());
        // The self-loop, edge 8, is marked -1 and belongs to no block.
        assertEquals(-1, block[8]);
    }
}
