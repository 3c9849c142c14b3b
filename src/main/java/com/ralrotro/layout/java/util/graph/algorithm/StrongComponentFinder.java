/*
 * Runs Tarjan's search from each unindexed vertex in order, with path as the explicit call stack
 * and stack holding the vertices that wait for a component. When a vertex leaves path, its low
 * value is passed up to its parent. A vertex whose low equals its own index pops its component.
 * Components are numbered as they complete, so a component gets its number only after every
 * component it reaches.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Strongly connected components of a directed graph, by Tarjan's algorithm run without recursion
 * so that long chains do not exhaust the stack.
 */
public class StrongComponentFinder {

    /**
     * Writes comp[v] in [0, count) for every v &lt; n, using the first m arcs, and returns count.
     * A vertex with only a self-arc stays a component of its own.
     */
    public int findComponents(int n, int m, int[] from, int[] to, int[] comp) {
        int[][] heads = Adjacency.directed(n, m, from, to);
        int[] index = new int[n];
        int[] low = new int[n];
        int[] next = new int[n];
        boolean[] onStack = new boolean[n];
        int[] stack = new int[n];
        int[] path = new int[n];
        for (int v = 0; v < n; v++) {
            index[v] = -1;
        }
        int stackSize = 0;
        int counter = 0;
        int count = 0;
        for (int root = 0; root < n; root++) {
            if (index[root] != -1) {
                continue;
            }
            // path holds the vertices of the depth-first search in progress; next[v] is the
            // position in v's arcs to look at when the search returns to v.
            int depth = 0;
            path[depth++] = root;
            index[root] = low[root] = counter++;
            stack[stackSize++] = root;
            onStack[root] = true;
            while (depth > 0) {
                int v = path[depth - 1];
                if (next[v] < heads[v].length) {
                    int w = heads[v][next[v]++];
                    if (index[w] == -1) {
                        index[w] = low[w] = counter++;
                        stack[stackSize++] = w;
                        onStack[w] = true;
                        path[depth++] = w;
                    } else if (onStack[w]) {
                        // Only vertices still on the stack count; an arc into a finished component
                        // cannot close a cycle.
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                depth--;
                if (depth > 0) {
                    int parent = path[depth - 1];
                    low[parent] = Math.min(low[parent], low[v]);
                }
                // Example: with arcs 0→1, 1→0 and 1→2, vertex 2 finishes first as component 0,
                // then vertex 0 pops 1 and itself as component 1.
                if (low[v] == index[v]) {
                    int w;
                    do {
                        w = stack[--stackSize];
                        onStack[w] = false;
                        comp[w] = count;
                    } while (w != v);
                    count++;
                }
            }
        }
        return count;
    }
}
