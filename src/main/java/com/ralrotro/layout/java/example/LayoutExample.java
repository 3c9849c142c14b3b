/*
 * Builds a small nested graph with an edge between its graphs, attaches two hierarchical level
 * constraints, runs one global layout over the whole manager and prints the resulting geometry and
 * constraint outcomes. main works in a fixed order: nodes and edges through addNode and addEdge,
 * nesting, constraints, layout, then printing through printGraph, printEdges and printConstraint.
 * printGraph hands each graph's own edges to printEdges, which main also uses for the manager's
 * intergraph list. The print calls come after globalLayout, so the centres, bends and level values
 * they read are the laid-out ones.
 */
package com.ralrotro.layout.java.example;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.java.TSLocalLayoutProxy;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSHigherNumberLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a small graph manager, lays it out with TSLocalLayoutProxy and prints the result.
 * <p>
 * The main graph has two components: a, b, c and the expanded node d, whose child graph holds x
 * and y; and e with f. An intergraph edge runs from a to x. Two hierarchical constraints put b and
 * c on one level and f on a higher level than e. The layout style is the first argument,
 * hierarchical when none is given.
 */
public class LayoutExample
{
    public static void main(String[] args) throws Exception
    {
        TSDGraphManager manager = new TSDGraphManager();
        // The main graph comes from the manager and is registered as its main display graph before
        // any content is added; the child graph below is created the same way but never
        // registered.
        TSDGraph graph = (TSDGraph) manager.addGraph();
        manager.setMainDisplayGraph(graph);
        // Any first argument is passed on as the style name without checking; with no arguments
        // the style is "hierarchical".
        graph.setLayoutStyle(args.length > 0 ? args[0] : "hierarchical");

        TSDNode a = addNode(graph, "a");
        TSDNode b = addNode(graph, "b");
        TSDNode c = addNode(graph, "c");
        TSDNode d = addNode(graph, "d");
        TSDNode e = addNode(graph, "e");
        TSDNode f = addNode(graph, "f");
        addEdge(graph, a, b, "a-b");
        // A null text gives an edge with no label, so of the main graph's edges only a-b and e-f
        // print label lines.
        addEdge(graph, a, c, null);
        addEdge(graph, b, d, null);
        addEdge(graph, c, d, null);
        addEdge(graph, e, f, "e-f");

        // x and y are added to this separate graph, not to the main one; it takes part in the
        // nesting only once it is attached to d below.
        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode x = addNode(child, "x");
        TSDNode y = addNode(child, "y");
        addEdge(child, x, y, null);
        d.setChildGraph(child);
        // The child graph is attached before expand is called on d. The a->x edge on the next line
        // is added through the manager because its ends lie in different graphs, and since it
        // bypasses addEdge it gets a user object but no label.
        TSNestingManager.expand(d);
        ((TSDEdge) manager.addEdge(a, x)).setUserObject("a->x");

        // Both constraints stay in locals so that printConstraint can report them once the layout
        // has run.
        TSSameLevelConstraint sameLevel = new TSSameLevelConstraint("b and c", Arrays.asList(b, c), 1);
        TSHigherNumberLevelConstraint lower = new TSHigherNumberLevelConstraint(
            "f after e", Arrays.asList(e), Arrays.asList(f), 1, 1);
        // Both constraints go on the main graph, where all their nodes live.
        graph.setTailorProperty(sameLevel);
        graph.setTailorProperty(lower);

        // One global layout call covers the manager, so the main graph, the child graph and the
        // intergraph edge are laid out together.
        new TSLocalLayoutProxy().globalLayout(manager);

        printGraph(graph);
        printGraph(child);
        // The manager's intergraph edge list is printed on its own, after both graphs.
        printEdges(manager.intergraphEdges());
        printConstraint(sameLevel);
        printConstraint(lower);
    }

    /**
     * Adds a 40 by 30 node with a label of the given text to the graph.
     */
    private static TSDNode addNode(TSDGraph graph, String name)
    {
        TSDNode node = (TSDNode) graph.addNode();
        node.setLocalWidth(40);
        node.setLocalHeight(30);
        node.setUserObject(name);
        TSNodeLabel label = node.addLabel();
        // Label width is 8 per character and height 12, so "a" gives an 8 by 12 label and a
        // three-character name a 24 by 12 one.
        label.setLocalWidth(8 * name.length());
        label.setLocalHeight(12);
        label.setUserObject(name);
        return node;
    }

    /**
     * Adds an edge to the graph, with a label when a text is given.
     */
    private static void addEdge(TSDGraph graph, TSDNode source, TSDNode target, String text)
    {
        TSDEdge edge = (TSDEdge) graph.addEdge(source, target);
        // The user object joins the two node names, so the edge from a to b prints as "a->b"
        // whatever its label text is.
        edge.setUserObject(source.getUserObject() + "->" + target.getUserObject());
        // An empty text still gets a label, of width 0; only null skips it.
        if (text != null)
        {
            TSEdgeLabel label = edge.addLabel();
            label.setLocalWidth(8 * text.length());
            label.setLocalHeight(12);
            label.setUserObject(text);
        }
    }

    /**
     * Prints each node's centre, level and label centres, then the graph's edges.
     */
    private static void printGraph(TSDGraph graph)
    {
        for (Iterator i = graph.nodes().iterator(); i.hasNext();)
        {
            TSDNode node = (TSDNode) i.next();
            // The level property may be missing, and then the node prints "-" instead of a number;
            // when present it is read as an int layout property.
            TSTailorProperty level = node.getTailorProperty(TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT);
            System.out.println("node " + node.getUserObject() + " centre (" + node.getCenterX() + ", " + node.getCenterY()
                + ") level " + (level == null ? "-" : String.valueOf(((TSBaseIntLayoutProperty) level).getCurrentValue())));
            for (Iterator j = node.labels().iterator(); j.hasNext();)
            {
                TSNodeLabel label = (TSNodeLabel) j.next();
                System.out.println("  label " + label.getUserObject() + " centre " + label.getCenter());
            }
        }
        // Each graph's own edges are printed after all of its nodes.
        printEdges(graph.edges());
    }

    /**
     * Prints each edge's bends and label centres.
     */
    private static void printEdges(List edges)
    {
        for (Iterator i = edges.iterator(); i.hasNext();)
        {
            TSDEdge edge = (TSDEdge) i.next();
            StringBuilder bends = new StringBuilder();
            // Bends are the target points of every path edge but the last: an edge with one path
            // edge prints "bends none", one with three path edges prints two points.
            List pathEdges = edge.pathEdges();
            for (int k = 0; k + 1 < pathEdges.size(); k++)
            {
                bends.append(' ').append(((TSPEdge) pathEdges.get(k)).getTargetPoint());
            }
            System.out.println("edge " + edge.getUserObject() + " bends" + (bends.length() == 0 ? " none" : bends.toString()));
            for (Iterator j = edge.labels().iterator(); j.hasNext();)
            {
                TSEdgeLabel label = (TSEdgeLabel) j.next();
                System.out.println("  label " + label.getUserObject() + " centre " + label.getCenter());
            }
        }
    }

    /**
     * Prints the constraint's name and what isFulfilled reports for it; main calls it only after
     * globalLayout.
     */
    private static void printConstraint(TSBaseLayoutConstraintProperty constraint)
    {
        System.out.println("constraint " + constraint.getName() + " fulfilled " + constraint.isFulfilled());
    }
}
