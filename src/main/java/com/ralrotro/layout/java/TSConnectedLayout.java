/*
 * layout checks the top-level style first and then the graph's own style, and it records in
 * layoutDone whether the nodes moved. The engine helpers share one numbering:
 * getArrayRepresentation indexes nodes in nodes() order and edges in edges() order, and
 * setNodePositions, getEdgePoints and routeEdges read their arrays in that same order. The graph
 * must therefore not gain or lose nodes or edges between those calls. setNodePositions and
 * clipEdges work on the layoutGraph field rather than on a parameter, so that field must be set
 * before either of them runs.
 */
package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.TSRandomLayout;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.routing.OrthogonalRouter;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;

import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Lays out one graph, usually one connected component of a larger graph, in one layout style.
 * The proxy creates one per graph: this class itself, or the subclass of the graph's style.
 * <p>
 * The style passed to {@link #layout(TSDGraph, String)} is the top-level graph's. Only
 * route.edges and the label styles take it over the graph's own style; for every other style
 * the graph's own style decides, together with the subclass this runs in. The class also keeps
 * the helpers that hand a graph to a layout engine as arrays and write the engine's results
 * back: node centres and sizes in nodes() order, edge ends in edges() order, and edge routes as
 * point arrays. All coordinates are the graph's local ones.
 */
public class TSConnectedLayout
{
    /** The graph being laid out. It is set before any style runs, and the styles read it. */
    protected TSDGraph layoutGraph;

    /**
     * Whether the last run placed the nodes. The proxy packs the components and compacts the
     * edge routes only then.
     */
    boolean layoutDone;

    /**
     * Lays out the graph.
     *
     * @param graph The graph to lay out.
     * @param style The layout style of the top-level graph.
     */
    public void layout(TSDGraph graph, String style) throws Exception
    {
        // This is set first because gridLayout, setNodePositions and clipEdges read the field, not
        // the parameter.
        this.layoutGraph = graph;
        // It is reset on every call, so a label style or an unhandled style never keeps the
        // previous run's true.
        this.layoutDone = false;

        // The label styles move labels only, which the proxy does after this call.
        if (style.equalsIgnoreCase("all.label")
            || style.equalsIgnoreCase("edge.label")
            || style.equalsIgnoreCase("node.label"))
        {
            return;
        }
        // route.edges is tested ahead of the graph's own style. A hierarchical graph under
        // route.edges is therefore routed, with its nodes kept, instead of being laid out again.
        if (!style.equalsIgnoreCase("route.edges")
            && graph.getLayoutStyle().equalsIgnoreCase("hierarchical"))
        {
            this.hierarchicalLayout(graph);
            this.layoutDone = true;
        }
        else if (style.equalsIgnoreCase("route.edges"))
        {
            // The nodes stay where they are, so layoutDone stays false.
            new OrthogonalRouter(graph).route();
        }
        else if (graph.getLayoutStyle().equalsIgnoreCase("grid"))
        {
            this.gridLayout();
            this.layoutDone = true;
        }
        else if (graph.getLayoutStyle().equalsIgnoreCase("random"))
        {
            // A new TSRandomLayout brings its own unseeded generator, so repeated runs differ.
            new TSRandomLayout().layout(graph);
            this.layoutDone = true;
        }
        // This class has no layout of its own for any other style: the graph is left as it is
        // and layoutDone stays false.
    }

    /** The space added to the largest node width and height to give a grid cell's size. */
    private static final double GRID_SPACING = 20.0;

    /**
     * The grid style: puts the nodes of the layout graph, in nodes() order and row by row from
     * the top left, into the cells of a grid, and makes the edges straight. A cell is as wide
     * as the widest node and as high as the highest node, plus GRID_SPACING. The number of
     * columns makes the grid's height to width ratio about the graph's SPECIFIED_ASPECT_RATIO,
     * the ratio the component packing aims at too.
     */
    void gridLayout()
    {
        int nodeCount = this.layoutGraph.numberOfNodes();
        int edgeCount = this.layoutGraph.numberOfEdges();
        double[] x = new double[nodeCount];
        double[] y = new double[nodeCount];
        double[] width = new double[nodeCount];
        double[] height = new double[nodeCount];
        // The grid needs only the widths and heights. The edge arrays just satisfy the helper's
        // signature, and x and y are overwritten below.
        this.getArrayRepresentation(this.layoutGraph, x, y, width, height,
            new int[edgeCount], new int[edgeCount]);

        double cellWidth = 0;
        double cellHeight = 0;
        for (int i = 0; i < nodeCount; i++)
        {
            cellWidth = Math.max(cellWidth, width[i]);
            cellHeight = Math.max(cellHeight, height[i]);
        }
        // With nodes at most 80 wide and 40 high, a cell is 100 by 60.
        cellWidth += GRID_SPACING;
        cellHeight += GRID_SPACING;

        // Takes the number of columns whose height to width ratio is nearest the aspect ratio,
        // nearness measured as a factor either way.
        double aspectRatio = TSProperties.getValue(this.layoutGraph,
            TSTailorProperties.SPECIFIED_ASPECT_RATIO);
        int columns = 1;
        double leastDeviation = Double.MAX_VALUE;
        for (int count = 1; count <= nodeCount; count++)
        {
            // This is the ceiling of nodeCount / count; for example, 5 nodes in 2 columns need 3
            // rows.
            int rows = (nodeCount + count - 1) / count;
            // With 5 nodes, 100 by 100 cells and an aspect ratio of 1: one column gives |ln 5| =
            // 1.61, two columns |ln 1.5| = 0.41, three columns |ln 2/3| = 0.41, four 0.69 and five
            // 1.61. The strict < keeps the first of the tied counts, so 2 columns win. An empty
            // graph skips the loop and keeps 1 column.
            double deviation = Math.abs(Math.log(rows * cellHeight / (count * cellWidth) / aspectRatio));
            if (deviation < leastDeviation)
            {
                leastDeviation = deviation;
                columns = count;
            }
        }
        for (int i = 0; i < nodeCount; i++)
        {
            x[i] = (i % columns) * cellWidth;
            // Rows go to decreasing y, so the first row has the largest y. With 2 columns and 100
            // by 100 cells, node 3 lands at (100, -100).
            y[i] = -(i / columns) * cellHeight;
        }
        this.setNodePositions(x, y);

        for (Iterator edgeIter = ((TSGraph) this.layoutGraph).edges().iterator(); edgeIter.hasNext();)
        {
            ((TSDEdge) edgeIter.next()).discardAllPathNodes();
        }
        // The bends are already gone at this point, and clipping now moves ends left on
        // layout-added connectors back to the defaults.
        this.clipEdges();
    }

    /**
     * Lays out the graph in the hierarchical style. TSHierarchicalConnectedLayout, which holds
     * the engine, overrides this; any other connected layout hands the graph to one.
     *
     * @param graph The graph to lay out, which is the layout graph.
     */
    void hierarchicalLayout(TSDGraph graph)
    {
        // Setting the delegate's layoutGraph by hand gives it the same graph in the field its
        // styles read.
        TSHierarchicalConnectedLayout hierarchicalLayout = new TSHierarchicalConnectedLayout();
        hierarchicalLayout.layoutGraph = graph;
        hierarchicalLayout.hierarchicalLayout(graph);
    }

    /**
     * Fills the arrays with the graph: for the i-th node of nodes(), its centre and size; for the
     * e-th edge of edges(), the node indices of its source and target.
     */
    void getArrayRepresentation(TSDGraph graph,
        double[] x,
        double[] y,
        double[] width,
        double[] height,
        int[] from,
        int[] to)
    {
        // An identity map gives every node object its own index even when nodes compare equal.
        // Every edge end must be a node of this graph: otherwise get returns null and the unboxing
        // below throws a NullPointerException.
        IdentityHashMap<TSNode, Integer> nodeIndex = new IdentityHashMap<TSNode, Integer>();
        int i = 0;
        for (Iterator nodeIter = ((TSGraph) graph).nodes().iterator(); nodeIter.hasNext(); i++)
        {
            TSDNode node = (TSDNode) nodeIter.next();
            nodeIndex.put(node, Integer.valueOf(i));
            x[i] = node.getLocalCenterX();
            y[i] = node.getLocalCenterY();
            width[i] = node.getLocalWidth();
            height[i] = node.getLocalHeight();
        }
        int e = 0;
        for (Iterator edgeIter = ((TSGraph) graph).edges().iterator(); edgeIter.hasNext(); e++)
        {
            TSEdge edge = (TSEdge) edgeIter.next();
            from[e] = nodeIndex.get(edge.getSourceNode()).intValue();
            to[e] = nodeIndex.get(edge.getTargetNode()).intValue();
        }
    }

    /**
     * Moves the i-th node of the layout graph's nodes() to the i-th centre.
     */
    void setNodePositions(double[] x, double[] y)
    {
        int i = 0;
        for (Iterator nodeIter = ((TSGraph) this.layoutGraph).nodes().iterator(); nodeIter.hasNext(); i++)
        {
            TSGNode node = (TSGNode) nodeIter.next();
            node.setLocalCenterX(x[i]);
            node.setLocalCenterY(y[i]);
        }
    }

    /**
     * Fills points[e] with a new array holding the current route of the e-th edge of edges():
     * the source node's centre, the bends from source to target, and the target node's centre.
     */
    void getEdgePoints(TSDGraph graph, TSPoint[][] points)
    {
        int e = 0;
        for (Iterator edgeIter = ((TSGraph) graph).edges().iterator(); edgeIter.hasNext(); e++)
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            int bendCount = edge.numberOfPathNodes();
            // For example, an edge with two bends gets four points: source centre, two bends,
            // target centre. A straight edge gets just its two end centres.
            points[e] = new TSPoint[bendCount + 2];
            points[e][0] = localCenter((TSDNode) ((TSEdge) edge).getSourceNode());
            // Each bend is the target of the path edge before it, as in the proxy's bend walk.
            TSGNode bend = (TSGNode) ((TSEdge) edge.getSourceEdge()).getTargetNode();
            for (int k = 1; k <= bendCount; k++)
            {
                TSConstPoint center = bend.getLocalCenter();
                points[e][k] = new TSPoint(center.getX(), center.getY());
                // This advances by bendCount steps along outEdge(), so each path node must have an
                // out edge leading on to the next one.
                bend = (TSGNode) ((TSNode) bend).outEdge().getTargetNode();
            }
            points[e][bendCount + 1] = localCenter((TSDNode) ((TSEdge) edge).getTargetNode());
        }
    }

    /**
     * Returns the local centre of a node as a new point.
     */
    private static TSPoint localCenter(TSDNode node)
    {
        return new TSPoint(node.getLocalCenterX(), node.getLocalCenterY());
    }

    /**
     * Replaces the bends of the e-th edge of edges() by the inner points of points[e]. A route
     * given from target to source is reversed, and an edge without a route becomes straight.
     */
    void routeEdges(TSDGraph graph, TSPoint[][] points)
    {
        int e = 0;
        for (Iterator edgeIter = ((TSGraph) graph).edges().iterator(); edgeIter.hasNext(); e++)
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            edge.discardAllPathNodes();
            TSPoint[] route = points[e];
            // Fewer than three points leave no inner point, so the edge stays straight after the
            // discard above.
            if (route == null || route.length < 3)
            {
                continue;
            }
            // The engine may hand back the route of a reversed edge from its target end.
            TSPoint source = localCenter((TSDNode) ((TSEdge) edge).getSourceNode());
            // For example, with the source at (0, 0) and a route running from (100, 0) to (0, 0),
            // the first point lies farther from the source, so the points are read from the end. A
            // tie keeps the given order.
            boolean reversed = route[0].distanceSquared(source) > route[route.length - 1].distanceSquared(source);
            for (int k = 1; k < route.length - 1; k++)
            {
                // k covers only the inner points. When reversed, k = 1 takes the point just before
                // the last one, so bends are always added from the source end.
                edge.addLocalPathNode(edge.getTargetEdge(), reversed ? route[route.length - 1 - k] : route[k]);
            }
        }
    }

    /**
     * Clips the ends of every edge of the layout graph to the borders of its nodes. An end held
     * by a connector that the layout added before (unspecified, and not the node's default) is
     * put back on the default connector, where the drawing clips the path to the node's border;
     * connectors the user specified stay.
     */
    void clipEdges()
    {
        for (Iterator edgeIter = ((TSGraph) this.layoutGraph).edges().iterator(); edgeIter.hasNext();)
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            TSDNode source = (TSDNode) ((TSEdge) edge).getSourceNode();
            TSDNode target = (TSDNode) ((TSEdge) edge).getTargetNode();
            TSConnector connector = edge.getSourceConnector();
            // Each end is checked on its own node. A connector that is specified, or that already
            // is the default, is left alone.
            if (!connector.isSpecified() && connector != source.getDefaultConnector())
            {
                source.discard(connector);
                edge.setSourceConnector(source.getDefaultConnector());
            }
            connector = edge.getTargetConnector();
            if (!connector.isSpecified() && connector != target.getDefaultConnector())
            {
                target.discard(connector);
                edge.setTargetConnector(target.getDefaultConnector());
            }
        }
    }
}
