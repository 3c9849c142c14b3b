package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Closes the empty bands of a finished drawing. An empty band is a strip across the whole
 * drawing that no node, node label, edge label or edge segment crosses. The constructor's two
 * flags choose the axes: the first (horizontal) closes empty vertical strips by moving objects
 * along x, the second (vertical) closes empty horizontal strips by moving objects along y; the
 * proxy passes (false, true), so it compacts along y only. Every band wider than the spacing
 * shrinks to the spacing, and everything beyond it, to the right or above, moves by the same
 * amount: nodes (their labels and child graphs move with them) and edge bends (the edge labels
 * follow their paths). Objects between two bands keep their relative positions, so the spacings
 * the layout set there stay.
 */
public class RoutingCompactor
{
    public RoutingCompactor(TSDGraph graph, boolean horizontal, boolean vertical) {
        this.graph = graph;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }


    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }


    public void run() {
        if (horizontal) {
            compact(true);
        }

        if (vertical) {
            compact(false);
        }
    }


    /**
     * Closes the bands along x when horizontal, otherwise along y.
     */
    private void compact(boolean horizontal) {
        // Extent of every object along the axis, as {low, high}.
        Vector extents = new Vector();

        for (Iterator nodes = graph.nodes().iterator(); nodes.hasNext();) {
            TSDNode node = (TSDNode) nodes.next();
            extents.add(extent(node.getBounds(), horizontal));

            for (Iterator labels = node.labels().iterator(); labels.hasNext();) {
                extents.add(extent(((TSNodeLabel) labels.next()).getBounds(), horizontal));
            }
        }

        for (Iterator edges = edges().iterator(); edges.hasNext();) {
            TSDEdge edge = (TSDEdge) edges.next();

            for (Iterator labels = edge.labels().iterator(); labels.hasNext();) {
                extents.add(extent(((TSEdgeLabel) labels.next()).getBounds(), horizontal));
            }

            for (Iterator paths = edge.pathIterator(); paths.hasNext();) {
                extents.add(extent(((TSPEdge) paths.next()).getBounds(), horizontal));
            }
        }

        double[][] sorted = (double[][]) extents.toArray(new double[extents.size()][]);
        Arrays.sort(sorted, (a, b) -> Double.compare(a[0], b[0]));

        // Each band wider than the spacing: where it starts and by how much it shrinks.
        bandStarts = new double[sorted.length];
        bandCuts = new double[sorted.length];
        bandCount = 0;
        double reach = (sorted.length > 0) ? sorted[0][1] : 0;

        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i][0] - reach > spacing) {
                bandStarts[bandCount] = reach;
                bandCuts[bandCount++] = sorted[i][0] - reach - spacing;
            }

            reach = Math.max(reach, sorted[i][1]);
        }

        if (bandCount == 0) {
            return;
        }

        // Reads all positions before moving anything, since edge ends depend on their nodes.
        List nodes = graph.nodes();
        double[] nodeShifts = new double[nodes.size()];

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            nodeShifts[i] = shift(horizontal ? node.getLeft() : node.getBottom());
        }

        Vector bends = new Vector();
        Vector bendShifts = new Vector();

        for (Iterator edges = edges().iterator(); edges.hasNext();) {
            List path = ((TSDEdge) edges.next()).pathEdges();

            // Every path edge but the last ends at a bend.
            for (int i = 0; i + 1 < path.size(); i++) {
                TSGNode bend = (TSGNode) ((TSPEdge) path.get(i)).getTargetNode();
                bends.add(bend);
                bendShifts.add(Double.valueOf(shift(horizontal ? bend.getCenterX() : bend.getCenterY())));
            }
        }

        for (int i = 0; i < nodes.size(); i++) {
            move((TSGNode) nodes.get(i), nodeShifts[i], horizontal);
        }

        for (int i = 0; i < bends.size(); i++) {
            move((TSGNode) bends.get(i), ((Double) bendShifts.get(i)).doubleValue(), horizontal);
        }
    }


    /**
     * The graph's edges and the intergraph edges drawn in its coordinates, as TSDGraph.setCenter
     * moves them.
     */
    private List edges() {
        Vector edges = new Vector(graph.edges());

        if (graph.getOwnerGraphManager() != null) {
            for (Iterator i = graph.getOwnerGraphManager().intergraphEdges().iterator(); i.hasNext();) {
                TSDEdge edge = (TSDEdge) i.next();

                if (edge.getTransformGraph() == graph) {
                    edges.add(edge);
                }
            }
        }

        return edges;
    }


    /**
     * Total shrink of the bands that lie before the given coordinate. No object crosses a band,
     * so any of an object's coordinates gives the same answer.
     */
    private double shift(double coordinate) {
        double result = 0;

        for (int i = 0; i < bandCount; i++) {
            if (bandStarts[i] < coordinate) {
                result += bandCuts[i];
            }
        }

        return result;
    }


    private void move(TSGNode node, double shift, boolean horizontal) {
        if (shift != 0) {
            node.setCenter(new TSConstPoint(node.getCenterX() - (horizontal ? shift : 0),
                    node.getCenterY() - (horizontal ? 0 : shift)));
        }
    }


    private static double[] extent(TSConstRect bounds, boolean horizontal) {
        return horizontal ? new double[] {bounds.getLeft(), bounds.getRight()}
                : new double[] {bounds.getBottom(), bounds.getTop()};
    }


    private TSDGraph graph;
    private boolean horizontal;
    private boolean vertical;
    private double spacing;

    private double[] bandStarts;
    private double[] bandCuts;
    private int bandCount;
}
