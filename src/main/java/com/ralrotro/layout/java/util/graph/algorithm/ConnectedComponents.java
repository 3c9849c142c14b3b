/*
 * Labels components by breadth-first search from each still unlabelled vertex, in increasing
 * vertex order, over neighbour lists from Adjacency.undirected; comp doubles as the visited mark,
 * with -1 for unseen.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Undirected connected components of vertices 0..n-1 over the first m links.
 */
public class ConnectedComponents {

    /**
     * Writes comp[v] in [0, count) for every v &lt; n and returns count. Components are numbered
     * in the order of their smallest vertex; an isolated vertex is a component of its own and a
     * self-link changes nothing.
     */
    public static int assign(int n, int m, int[] a, int[] b, int[] comp) {
        int[][] adjacency = Adjacency.undirected(n, m, a, b);
        for (int v = 0; v < n; v++) {
            comp[v] = -1;
        }
        // Each vertex is labelled before it is queued and is queued at most once, so n entries
        // suffice, and head and tail restart at 0 for every component.
        int[] queue = new int[n];
        int count = 0;
        for (int start = 0; start < n; start++) {
            if (comp[start] != -1) {
                continue;
            }
            // Breadth-first search labels everything reachable from the smallest unlabelled vertex.
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            comp[start] = count;
            while (head < tail) {
                int v = queue[head++];
                for (int k = 0; k < adjacency[v].length; k++) {
                    int w = adjacency[v][k];
                    if (comp[w] == -1) {
                        comp[w] = count;
                        queue[tail++] = w;
                    }
                }
            }
            // count grows only after a search ends, so the labels are dense from 0.
            count++;
        }
        return count;
    }
}
