/*
 * Labels each arc by comparing the strong components of its two ends, found by
 * StrongComponentFinder over all n vertices.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Marks the edges that lie on no directed cycle. The marked edges form an acyclic graph, so the
 * engine can build chains from them.
 */
public class AcyclicEdgeFinder {

    /**
     * keep[i] is set, for each of the first m edges, when its ends lie in different strongly
     * connected components; self-loops and edges on a cycle get false.
     */
    public void findAcyclicEdges(int n, int m, int[] src, int[] dst, boolean[] keep) {
        int[] component = new int[n];
        new StrongComponentFinder().findComponents(n, m, src, dst, component);
        for (int i = 0; i < m; i++) {
            // An arc inside a component always lies on a cycle, and one between components never
            // can.
            keep[i] = component[src[i]] != component[dst[i]];
        }
    }
}
