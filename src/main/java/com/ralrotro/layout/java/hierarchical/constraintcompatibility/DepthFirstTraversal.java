/*
 * Runs an iterative depth-first search over a graph and reports back edges to an optional
 * observer. The path is kept as an explicit stack: pathNodes holds the node at each depth and
 * nextEdge holds the index of the next out-edge to try there. The observer must be set with
 * setObserver before traverse is called, or back edges go unreported.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSNode;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A depth-first traversal of the connected edges of a graph, reporting each edge that leads back
 * to a node still on the traversal path (a self-loop is one) to the observer registered with it.
 * The traversal keeps its own node states, so the nodes' visited flags are left as they were.
 */
public class DepthFirstTraversal {

    private final TSGraph graph;
    // The observer told of back edges, or null.
    private BackEdgeObserver observer;

    public DepthFirstTraversal(TSGraph graph) {
        this.graph = graph;
    }

    /**
     * Package-private. It can be called again to replace the observer between traversals.
     */
    void setObserver(BackEdgeObserver observer) {
        this.observer = observer;
    }

    // Traverses the whole graph, starting a new tree at every node not reached yet, in node order.
    public void traverse() {
        List nodes = this.graph.nodes();
        int nodeCount = nodes.size();
        // 1 while a node is on the path, 2 once all its out-edges are done.
        Map state = new IdentityHashMap();
        // The path never holds a node twice, so nodeCount entries are enough and deep graphs
        // cannot overflow the call stack.
        TSNode[] pathNodes = new TSNode[nodeCount];
        int[] nextEdge = new int[nodeCount];
        for (int s = 0; s < nodeCount; s++) {
            TSNode start = (TSNode) nodes.get(s);
            if (state.containsKey(start)) {
                continue;
            }
            int depth = 0;
            pathNodes[0] = start;
            nextEdge[0] = 0;
            state.put(start, Integer.valueOf(1));
            while (depth >= 0) {
                TSNode node = pathNodes[depth];
                List outEdges = node.outEdges();
                // Once every out-edge has been tried, the node is finished and popped, and the
                // loop resumes at its parent's next edge.
                if (nextEdge[depth] == outEdges.size()) {
                    state.put(node, Integer.valueOf(2));
                    depth--;
                    continue;
                }
                TSEdge edge = (TSEdge) outEdges.get(nextEdge[depth]++);
                TSNode target = edge.getTargetNode();
                Integer targetState = (Integer) state.get(target);
                // An unseen target is pushed one level deeper.
                if (targetState == null) {
                    depth++;
                    pathNodes[depth] = target;
                    nextEdge[depth] = 0;
                    state.put(target, Integer.valueOf(1));
                } else if (targetState.intValue() == 1 && this.observer != null) {
                    this.observer.backEdge(edge);
                }
            }
        }
    }
}
