/*
 * Static helpers that walk the nesting of drawn graphs. A node's child graph counts as nested only
 * while the node is expanded, and getNestedGraph is the single test every walk uses, so a
 * collapsed node or a node without a child graph cuts off its branch. The list builders append to
 * a list the caller owns and never clear it. expand turns a node on and then refits it through the
 * child graph's updateBounds.
 */
package com.ralrotro.complexity;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;

import java.util.List;

/**
 * Walks and changes the nesting of graphs: the child graphs of nodes.
 */
public class TSNestingManager {

    /**
     * Private constructor; only the static methods are used.
     */
    private TSNestingManager() {
    }


    /**
     * Appends the graphs nested directly in the nodes of the given graph: the child graphs of
     * its expanded nodes. Every caller passes false for includeCollapsed, so it is not read.
     */
    public static void buildNestedGraphList(TSDGraph graph, List result, boolean includeCollapsed) {
        List nodes = graph.nodes();

        for (int i = 0; i < nodes.size(); i++) {
            TSDGraph child = getNestedGraph((TSDNode) nodes.get(i));

            if (child != null) {
                result.add(child);
            }
        }
    }


    /**
     * Appends the graphs nested in the given graph through expanded nodes at every depth, each
     * after the graphs nested in it. The given graph itself is not appended. As above,
     * includeCollapsed is not read.
     */
    public static void buildAllNestedGraphList(TSDGraph graph, List result, boolean includeCollapsed) {
        List nodes = graph.nodes();

        for (int i = 0; i < nodes.size(); i++) {
            TSDGraph child = getNestedGraph((TSDNode) nodes.get(i));

            if (child != null) {
                // Recursing before adding puts the deepest graphs first: for A holding B holding
                // C, the list gets C, then B.
                buildAllNestedGraphList(child, result, includeCollapsed);
                result.add(child);
            }
        }
    }


    /**
     * Makes the node show its child graph and sizes it to the child graph's bounds plus the
     * child graph's margins.
     */
    public static void expand(TSDNode node) {
        // The flag must be set first, because updateBounds refits the parent node only when
        // isExpanded is true. Precondition: the node has a child graph, since updateBounds is
        // called on it directly.
        node.setExpanded(true);
        ((TSDGraph) node.getChildGraph()).updateBounds();
    }


    /**
     * Returns the node of the given graph that is the given node or holds it through expanded
     * nodes, or null when there is none.
     */
    public static TSDNode getExpandedParentOf(TSDGraph graph, TSDNode node) {
        TSDNode current = node;

        // Each step moves from a node to the node whose child graph holds it; an unowned node ends
        // the walk with null.
        while ((current != null) && current.isOwned()) {
            TSDGraph owner = (TSDGraph) current.getOwner();

            // Compared by identity, so the first ancestor owned by the given graph is returned.
            if (owner == graph) {
                return current;
            }

            current = owner.getParentNode();

            // A collapsed holder hides everything below it, so the walk gives up rather than reach
            // the graph through it.
            if ((current != null) && !current.isExpanded()) {
                return null;
            }
        }

        return null;
    }


    /**
     * Returns the child graph of an expanded node, or null.
     */
    public static TSDGraph getNestedGraph(TSDNode node) {
        return node.isExpanded() ? (TSDGraph) node.getChildGraph() : null;
    }
}
