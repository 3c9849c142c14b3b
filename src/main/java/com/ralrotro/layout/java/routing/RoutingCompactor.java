/*
 * Shortens detour segments of edge routes by moving their bends, with every node fixed. run calls
 * compact once per chosen axis, x before y; compact walks each edge's inner path edges and hands
 * each, with its two neighbours, to pullIn, which checks the shape, narrows the move through limit
 * against every node and every other edge's path edges, and moves both bends at once. Moves take
 * effect at once, so each later segment is measured against the routes as already changed.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Compacts the routes of the edges of a finished drawing. It moves no node: nodes, their labels
 * and their child graphs stay where the layout and the packing put them, so the spacings set
 * there stay too. The constructor's two flags choose the axes: the first compacts along x, the
 * second along y; the proxy passes (false, true), so it compacts along y only.
 * <p>
 * Along an axis, an inner segment of a route (between two bends) that runs across the axis, and
 * whose two neighbouring segments both leave it towards the same side, is a detour. It moves
 * towards that side, which shortens the route, as far as the spacing from every node and from
 * the segments of other edges allows, and no farther than the nearer of the neighbours' far
 * ends. A step, whose neighbours leave it to opposite sides, and a route without bends stay as
 * they are.
 */
public class RoutingCompactor
{
    /** Two coordinates nearer than this are taken as equal. */
    private static final double EPSILON = 1e-6;


    /**
     * spacing stays 0, Java's default for the field, until setSpacing is called, so running before
     * that keeps no distance from obstacles.
     */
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
     * Pulls in the detours along x when horizontal, otherwise along y, one segment after the
     * other, each against the positions the earlier ones left.
     */
    private void compact(boolean horizontal) {
        List edges = edges();

        for (int e = 0; e < edges.size(); e++) {
            List path = ((TSDEdge) edges.get(e)).pathEdges();

            // The first and the last path edge end at a node; every other one runs between bends.
            for (int i = 1; i + 1 < path.size(); i++) {
                pullIn(edges, e, (TSPEdge) path.get(i - 1), (TSPEdge) path.get(i), (TSPEdge) path.get(i + 1),
                        horizontal);
            }
        }
    }


    /**
     * Moves the segment towards the side its neighbours leave it to, when both leave to the same
     * side.
     */
    private void pullIn(List edges, int edgeIndex, TSPEdge before, TSPEdge segment, TSPEdge after,
            boolean horizontal) {
        double position = along(segment.getSourcePoint(), horizontal);

        // Only a segment whose two ends share the coordinate along the axis runs across it and can
        // move along it.
        if (Math.abs(along(segment.getTargetPoint(), horizontal) - position) > EPSILON) {
            return;
        }

        // first and second are the neighbours' far ends relative to the segment; e.g. along y, a
        // segment at 50 with far ends at 80 and 90 gives 30 and 40, so it may move up to 30
        // towards larger y even with no obstacle.
        double first = along(before.getSourcePoint(), horizontal) - position;
        double second = along(after.getTargetPoint(), horizontal) - position;

        // A zero offset gives no side to move to, and opposite signs mark a step.
        if ((Math.abs(first) <= EPSILON) || (Math.abs(second) <= EPSILON) || ((first > 0) != (second > 0))) {
            return;
        }

        boolean forward = first > 0;
        double reach = Math.min(Math.abs(first), Math.abs(second));
        double low = Math.min(across(segment.getSourcePoint(), horizontal),
                across(segment.getTargetPoint(), horizontal));
        double high = Math.max(across(segment.getSourcePoint(), horizontal),
                across(segment.getTargetPoint(), horizontal));

        for (Iterator nodes = graph.nodes().iterator(); nodes.hasNext();) {
            reach = limit(reach, ((TSDNode) nodes.next()).getBounds(), position, forward, low, high, horizontal);
        }

        // The path edges of the segment's own edge are not measured; those of every other edge
        // are, at their current positions.
        for (int e = 0; e < edges.size(); e++) {
            if (e != edgeIndex) {
                for (Iterator paths = ((TSDEdge) edges.get(e)).pathIterator(); paths.hasNext();) {
                    reach = limit(reach, ((TSPEdge) paths.next()).getBounds(), position, forward, low, high,
                            horizontal);
                }
            }
        }

        if (reach > EPSILON) {
            double shift = forward ? reach : -reach;
            // Both bends move by the same shift, so the segment's ends stay level along the axis.
            move((TSGNode) segment.getSourceNode(), shift, horizontal);
            move((TSGNode) segment.getTargetNode(), shift, horizontal);
        }
    }


    /**
     * The distance the segment may still move, given one obstacle. An obstacle counts when it
     * comes within the spacing of the segment's extent across the axis and reaches to the side
     * the segment moves to; the segment then stops the spacing short of it, or stays where it is
     * when it is nearer already.
     */
    private double limit(double reach, TSConstRect bounds, double position, boolean forward, double low,
            double high, boolean horizontal) {
        double lowAcross = horizontal ? bounds.getBottom() : bounds.getLeft();
        double highAcross = horizontal ? bounds.getTop() : bounds.getRight();

        // An obstacle is ignored when its extent across the axis, widened by spacing on both
        // sides, does not overlap the segment's extent from low to high; merely touching counts as
        // clear.
        if ((lowAcross - spacing >= high) || (highAcross + spacing <= low)) {
            return reach;
        }

        double lowAlong = horizontal ? bounds.getLeft() : bounds.getBottom();
        double highAlong = horizontal ? bounds.getRight() : bounds.getTop();

        // An obstacle lying wholly behind the segment, or ending at its position, cannot stop it.
        if (forward ? (highAlong <= position) : (lowAlong >= position)) {
            return reach;
        }

        double gap = forward ? lowAlong - position : position - highAlong;
        // Example: moving forward from 50 towards an obstacle starting at 70, with spacing 10, the
        // gap is 20 and the move is at most 10. An obstacle already overlapping the position gives
        // a negative gap and the result 0.
        return Math.max(0, Math.min(reach, gap - spacing));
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


    private void move(TSGNode bend, double shift, boolean horizontal) {
        bend.setCenter(new TSConstPoint(bend.getCenterX() + (horizontal ? shift : 0),
                bend.getCenterY() + (horizontal ? 0 : shift)));
    }


    private static double along(TSConstPoint point, boolean horizontal) {
        return horizontal ? point.getX() : point.getY();
    }


    private static double across(TSConstPoint point, boolean horizontal) {
        return horizontal ? point.getY() : point.getX();
    }


    private TSDGraph graph;
    private boolean horizontal;
    private boolean vertical;
    private double spacing;
}
