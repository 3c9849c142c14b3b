/*
 * Walks from each unvisited root with the path array standing in for the call stack; next[v] marks
 * how far v's incident links have been scanned. Tree and back edges go onto edgeStack when they
 * are first met. When a child's low value cannot reach above its parent, the edges stacked since
 * that child's tree edge are popped as one block. Roots are handled apart: a root is a cut vertex
 * only with more than one tree child.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Blocks (biconnected components) and cut vertices of an undirected graph, by the Hopcroft-Tarjan
 * depth-first search with a stack of edges, run without recursion.
 */
public class BiconnectedComponents {

    /**
     * Uses the first m edges. Writes isCut[v] for every v &lt; n and edgeBlock[e] in [0, count)
     * for every edge that is not a self-loop (those get -1), and returns count. Parallel edges
     * fall into one block, and every block holds at least one edge.
     */
    public int findBlocks(int n, int m, int[] src, int[] dst, boolean[] isCut, int[] edgeBlock) {
        int[][] links = Adjacency.incidentLinks(n, m, src, dst);
        int[] discovery = new int[n];
        int[] low = new int[n];
        int[] next = new int[n];
        int[] parentEdge = new int[n];
        int[] path = new int[n];
        int[] edgeStack = new int[m];
        // stacked marks an edge already pushed, so a back edge met again from its other end is not
        // pushed twice.
        boolean[] stacked = new boolean[m];
        for (int v = 0; v < n; v++) {
            discovery[v] = -1;
            isCut[v] = false;
        }
        for (int e = 0; e < m; e++) {
            edgeBlock[e] = -1;
        }
        int stackSize = 0;
        int counter = 0;
        int count = 0;
        for (int root = 0; root < n; root++) {
            if (discovery[root] != -1) {
                continue;
            }
            int rootChildren = 0;
            int depth = 0;
            path[depth++] = root;
            discovery[root] = low[root] = counter++;
            parentEdge[root] = -1;
            while (depth > 0) {
                int v = path[depth - 1];
                if (next[v] < links[v].length) {
                    int e = links[v][next[v]++];
                    // Only the tree edge itself is skipped, so a parallel edge counts as a back edge.
                    if (e == parentEdge[v]) {
                        continue;
                    }
                    int w = (src[e] == v) ? dst[e] : src[e];
                    if (discovery[w] == -1) {
                        edgeStack[stackSize++] = e;
                        stacked[e] = true;
                        discovery[w] = low[w] = counter++;
                        parentEdge[w] = e;
                        path[depth++] = w;
                        if (v == root) {
                            rootChildren++;
                        }
                    } else if (!stacked[e] && discovery[w] < discovery[v]) {
                        edgeStack[stackSize++] = e;
                        stacked[e] = true;
                        low[v] = Math.min(low[v], discovery[w]);
                    }
                    continue;
                }
                depth--;
                if (depth == 0) {
                    break;
                }
                int parent = path[depth - 1];
                low[parent] = Math.min(low[parent], low[v]);
                // Example: for a triangle of edges 0-1, 1-2, 2-0, the back edge gives low 0 to
                // vertices 2 and 1. So only the test at root 0 succeeds, and all three edges form
                // block 0.
                if (low[v] >= discovery[parent]) {
                    // parent separates v's subtree: the edges stacked since the tree edge form a block.
                    if (parent != root) {
                        isCut[parent] = true;
                    }
                    int e;
                    do {
                        e = edgeStack[--stackSize];
                        edgeBlock[e] = count;
                    } while (e != parentEdge[v]);
                    count++;
                }
            }
            // A root's tree children can be linked only through the root, so two or more children
            // make it a cut vertex.
            if (rootChildren > 1) {
                isCut[root] = true;
            }
        }
        return count;
    }
}
