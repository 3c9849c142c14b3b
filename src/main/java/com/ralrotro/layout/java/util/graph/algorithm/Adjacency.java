/*
 * Builds per-vertex arrays in two passes over the links. The first pass counts degrees to size
 * each array, and the second fills it, reusing the degree counters as write cursors. undirected
 * rewrites the output of incidentLinks in place, turning link indices into the vertex at the other
 * end.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Adjacency arrays built from parallel end arrays, shared by the finders of this package.
 */
class Adjacency {

    /**
     * Per vertex, the links touching it, as link indices, in link order; self-links are left out.
     */
    static int[][] incidentLinks(int n, int m, int[] a, int[] b) {
        int[] degree = new int[n];
        for (int e = 0; e < m; e++) {
            if (a[e] != b[e]) {
                degree[a[e]]++;
                degree[b[e]]++;
            }
        }
        int[][] links = new int[n][];
        for (int v = 0; v < n; v++) {
            links[v] = new int[degree[v]];
            // Reset so that the counter serves as the next free slot in the fill pass.
            degree[v] = 0;
        }
        for (int e = 0; e < m; e++) {
            if (a[e] != b[e]) {
                links[a[e]][degree[a[e]]++] = e;
                links[b[e]][degree[b[e]]++] = e;
            }
        }
        return links;
    }

    /**
     * Per vertex, its neighbours over the links, in link order; self-links are left out.
     */
    static int[][] undirected(int n, int m, int[] a, int[] b) {
        int[][] links = incidentLinks(n, m, a, b);
        for (int v = 0; v < n; v++) {
            for (int k = 0; k < links[v].length; k++) {
                int e = links[v][k];
                // Two links between the same pair leave the neighbour listed twice.
                links[v][k] = (a[e] == v) ? b[e] : a[e];
            }
        }
        return links;
    }

    /**
     * Per vertex, the heads of its outgoing arcs, in arc order, self-arcs included.
     */
    static int[][] directed(int n, int m, int[] from, int[] to) {
        int[] degree = new int[n];
        for (int e = 0; e < m; e++) {
            // A self-arc is counted here, so its vertex lists itself as a head.
            degree[from[e]]++;
        }
        int[][] heads = new int[n][];
        for (int v = 0; v < n; v++) {
            heads[v] = new int[degree[v]];
            degree[v] = 0;
        }
        for (int e = 0; e < m; e++) {
            heads[from[e]][degree[from[e]]++] = to[e];
        }
        return heads;
    }
}
