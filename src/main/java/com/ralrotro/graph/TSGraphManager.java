/*
 * Keeps a list of graphs, each marked with this manager, and a separate list of intergraph edges.
 * addEdge hands an edge between nodes of one graph to that graph; otherwise it creates the edge
 * through the source graph's newEdge, marks it with this manager and sets its owner to the
 * innermost common graph. Such an edge is not inserted, so it is not added to that graph's edge
 * lists or to its ends' lists, and it stays unconnected.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the graphs of one drawing and the intergraph edges that join nodes of different graphs.
 */
public class TSGraphManager {

    private List graphs = new GraphObjectList();
    private List intergraphEdges = new GraphObjectList();


    public TSGraphManager() {
    }


    /**
     * Creates the graph that addGraph adds. Subclasses create their own kind of graph.
     */
    protected TSGraph newGraph() {
        return new TSGraph();
    }


    public TSGraph addGraph() {
        TSGraph graph = newGraph();
        // This field is what getOwnerGraphManager reports; remove clears it again.
        graph.manager = this;
        this.graphs.add(graph);

        return graph;
    }


    public void remove(TSGraph graph) {
        this.graphs.remove(graph);
        graph.manager = null;
    }


    /**
     * Adds an edge between the given nodes. Nodes of one graph get an edge of that graph; nodes
     * of different graphs get an intergraph edge, owned by their common owner graph and listed
     * by intergraphEdges().
     */
    public TSEdge addEdge(TSNode source, TSNode target) {
        TSGraph sourceGraph = (TSGraph) source.getOwner();

        // Example: two nodes of graph G give a connected edge of G; a node of G and a node of a
        // graph whose getParentGraph leads to G give an intergraph edge owned by G.
        if (sourceGraph == target.getOwner()) {
            return sourceGraph.addEdge(source, target);
        }

        TSEdge edge = sourceGraph.newEdge(source, target);
        edge.intergraphManager = this;
        // intergraphManager must already be set here, or getCommonOwnerGraph would return the
        // still-null owner.
        edge.owner = getCommonOwnerGraph(edge);
        this.intergraphEdges.add(edge);

        return edge;
    }


    public List intergraphEdges() {
        return this.intergraphEdges;
    }


    /**
     * Returns the innermost graph that holds both ends of the edge, directly or through nested
     * graphs. An edge of a graph returns that graph. Ends with no common graph give the source's
     * graph.
     */
    public TSGraph getCommonOwnerGraph(TSEdge edge) {
        if (edge.intergraphManager == null) {
            return edge.getOwnerGraph();
        }

        TSGraph sourceGraph = (TSGraph) edge.getSourceNode().getOwner();
        List sourceAncestors = new ArrayList();

        // Collects the source's graph and all its parents, innermost first.
        for (TSGraph graph = sourceGraph; graph != null; graph = graph.getParentGraph()) {
            sourceAncestors.add(graph);
        }

        TSGraph graph = (TSGraph) edge.getTargetNode().getOwner();

        // Walks outward from the target's graph, so the first graph also on the source's chain is
        // the innermost common one. Example: source in C nested in B nested in A, target in D
        // nested in B; the chain is C, B, A, and the walk D, B returns B.
        while (graph != null) {
            if (sourceAncestors.contains(graph)) {
                return graph;
            }

            graph = graph.getParentGraph();
        }

        // Reached when the two chains share no graph, as with two graphs of the base class, whose
        // getParentGraph is null.
        return sourceGraph;
    }
}
