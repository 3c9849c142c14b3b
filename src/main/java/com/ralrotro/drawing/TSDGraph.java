/*
 * Places a drawn graph through a translation-only transform and derives its bounds from its
 * contents on every read, keeping the stored localBounds only as a fallback for an empty graph.
 * Nesting ties it to a parent node. A node's move or resize calls geometryChanged, which, when
 * bounds updating is on and the parent is expanded, runs updateBounds and so refits the parent;
 * the parent then reports to its own graph, so a change climbs the nesting chain. Transform shifts
 * travel the other way, down into every child graph.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

import java.util.List;

/**
 * A drawn graph. Its nodes are TSDNodes and its edges TSDEdges. Node and bend positions are
 * local; the graph's transform maps them to world coordinates.
 *
 * The bounds cover the nodes, their labels, the paths of the connected edges and the edge
 * labels, and are computed from the contents whenever they are read. An empty graph keeps the
 * bounds it last had (or was given with setLocalBounds).
 */
public class TSDGraph extends TSGraph {

    /**
     * Created on the first call to hideGraph and reused from then on.
     */
    private TSDGraph hideGraph;
    private String layoutStyle = "hierarchical";
    private boolean boundsUpdatingEnabled = true;
    private boolean geometryChangeNotified = true;
    /**
     * Only the translation is ever read, through getTranslateX and getTranslateY.
     */
    private TSTransform transform = TSTransform.IDENTITY;
    /**
     * Local fallback rectangle, read by getBounds only when the graph has no nodes and no edges.
     */
    private TSRect localBounds = new TSRect(0, 0, 0, 0);
    private TSGraphTailor tailor = new TSGraphTailor();

    /**
     * The node whose child graph this is, or null.
     */
    TSDNode parentNode;


    /**
     * These overrides make this graph's nodes TSDNodes and its edges TSDEdges, which the casts
     * throughout this class rely on.
     */
    protected TSNode newNode() {
        return new TSDNode();
    }


    protected TSEdge newEdge(TSNode source, TSNode target) {
        return new TSDEdge(source, target);
    }


    /**
     * The graph that owns the parent node, or null for a top-level graph.
     */
    protected TSGraph getParentGraph() {
        return (this.parentNode == null) ? null : (TSGraph) this.parentNode.getOwner();
    }


    /**
     * Returns the node whose child graph this is, or null.
     */
    public TSDNode getParentNode() {
        return this.parentNode;
    }


    /**
     * Returns the companion graph that holds the objects hidden from this one.
     */
    public TSDGraph hideGraph() {
        if (this.hideGraph == null) {
            this.hideGraph = new TSDGraph();
        }
        return this.hideGraph;
    }


    public String getLayoutStyle() {
        return this.layoutStyle;
    }


    public void setLayoutStyle(String style) {
        this.layoutStyle = style;
    }


    public TSGraphTailor getTailor() {
        return this.tailor;
    }


    /**
     * Returns whether a change of a node's position or size in this graph fits the expanded
     * node that holds this graph at once. When off, only updateBounds fits it.
     */
    public boolean isBoundsUpdatingEnabled() {
        return this.boundsUpdatingEnabled;
    }


    public void setBoundsUpdatingEnabled(boolean enabled) {
        this.boundsUpdatingEnabled = enabled;
    }


    /**
     * Records whether geometry changes are to be announced. The framework sends no geometry
     * events, so the setting is only kept.
     */
    public void setGeometryChangeNotified(boolean notified) {
        this.geometryChangeNotified = notified;
    }


    void geometryChanged() {
        // All three conditions are needed, since a top-level or collapsed parent has nothing to
        // fit.
        if (this.boundsUpdatingEnabled && (this.parentNode != null) && this.parentNode.isExpanded()) {
            updateBounds();
        }
    }


    public TSTransform getTransform() {
        return this.transform;
    }


    /**
     * Sets the transform. The child graphs of this graph's nodes move by the same amount.
     */
    public void updateTransform(TSTransform transform) {
        // Only the difference is applied, so the child graphs shift by the same amount. Example:
        // going from (5, 0) to (8, 2) shifts everything by (3, 2).
        shiftTransform(transform.getTranslateX() - this.transform.getTranslateX(),
            transform.getTranslateY() - this.transform.getTranslateY());
    }


    void shiftTransform(double dx, double dy) {
        // A new transform is built each time; the field starts as TSTransform.IDENTITY, which
        // other graphs hold as well.
        this.transform = new TSTransform(this.transform.getTranslateX() + dx,
            this.transform.getTranslateY() + dy);
        List nodes = nodes();

        // Recurses into the child graphs of all nodes, collapsed or not, so hidden contents stay
        // aligned with their nodes.
        for (int i = 0; i < nodes.size(); i++) {
            TSGraph child = ((TSDNode) nodes.get(i)).getChildGraph();

            if (child != null) {
                ((TSDGraph) child).shiftTransform(dx, dy);
            }
        }
    }


    /**
     * Returns the world bounds of the contents, or of the kept bounds when the graph is empty.
     */
    public TSConstRect getBounds() {
        // The contents take precedence over the stored bounds whenever there are any.
        TSRect bounds = contentBounds();

        if (bounds == null) {
            // The stored rectangle is local, so the translation is added to get world coordinates.
            bounds = new TSRect(this.localBounds.getLeft() + this.transform.getTranslateX(),
                this.localBounds.getBottom() + this.transform.getTranslateY(),
                this.localBounds.getRight() + this.transform.getTranslateX(),
                this.localBounds.getTop() + this.transform.getTranslateY());
        }

        return bounds;
    }


    public TSConstRect getLocalBounds() {
        TSConstRect bounds = getBounds();

        // Subtracting the translation undoes getBounds; for an empty graph the result equals the
        // stored rectangle.
        return new TSRect(bounds.getLeft() - this.transform.getTranslateX(),
            bounds.getBottom() - this.transform.getTranslateY(),
            bounds.getRight() - this.transform.getTranslateX(),
            bounds.getTop() - this.transform.getTranslateY());
    }


    public void setLocalBounds(TSConstRect bounds) {
        this.localBounds = new TSRect(bounds);
    }


    /**
     * Keeps the bounds of the current contents and fits the expanded node that holds this
     * graph to them.
     */
    public void updateBounds() {
        // Keeps the current content bounds, so the graph still has them if it is emptied later.
        this.localBounds = new TSRect(getLocalBounds());

        if ((this.parentNode != null) && this.parentNode.isExpanded()) {
            // fitToChildGraph reports to the graph holding the parent node, so fitting can cascade
            // upward.
            this.parentNode.fitToChildGraph();
        }
    }


    /**
     * Moves the whole contents so that the bounds are centered on the given world point.
     * Labels move with their nodes and edges; the child graphs of nodes move with the nodes.
     */
    public void setCenter(double x, double y) {
        // Example: bounds centered at (10, 10) and a target of (0, 5) give dx = -10 and dy = -5.
        TSConstRect bounds = getBounds();
        double dx = x - bounds.getCenterX();
        double dy = y - bounds.getCenterY();
        List nodes = nodes();

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            // Each move goes through moveLocalCenter, which also shifts the node's child graph and
            // may refit this graph's parent node once per node.
            node.moveLocalCenter(node.getLocalCenterX() + dx, node.getLocalCenterY() + dy);
        }

        // Moving a node does not move bends, so each edge list is shifted separately, disconnected
        // edges included.
        moveBends(edges(), dx, dy);
        moveBends(disconnectedEdges(), dx, dy);

        TSGraphManager manager = getOwnerGraphManager();

        if (manager != null) {
            List intergraphEdges = manager.intergraphEdges();

            for (int i = 0; i < intergraphEdges.size(); i++) {
                TSDEdge edge = (TSDEdge) intergraphEdges.get(i);

                // Intergraph edges keep their bends in their transform graph's coordinates, so
                // only those whose transform graph is this one are moved.
                if (edge.getTransformGraph() == this) {
                    edge.moveBends(dx, dy);
                }
            }
        }

        // The stored bounds shift too, so an empty graph also ends up centered on the given point.
        this.localBounds = new TSRect(this.localBounds.getLeft() + dx, this.localBounds.getBottom() + dy,
            this.localBounds.getRight() + dx, this.localBounds.getTop() + dy);
    }


    private static void moveBends(List edges, double dx, double dy) {
        for (int i = 0; i < edges.size(); i++) {
            ((TSDEdge) edges.get(i)).moveBends(dx, dy);
        }
    }


    /**
     * Returns the world bounds of the nodes, node labels, connected edge paths and edge labels,
     * or null when there are none.
     */
    private TSRect contentBounds() {
        // Starts as null so that the first rectangle becomes the bounds; it stays null only when
        // there are no nodes and no edges.
        TSRect bounds = null;
        List nodes = nodes();

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            bounds = include(bounds, node.getBounds());
            bounds = includeLabels(bounds, node.labels());
        }

        List edges = edges();

        for (int i = 0; i < edges.size(); i++) {
            TSDEdge edge = (TSDEdge) edges.get(i);
            List pathEdges = edge.pathEdges();

            for (int j = 0; j < pathEdges.size(); j++) {
                bounds = include(bounds, ((TSPEdge) pathEdges.get(j)).getBounds());
            }

            bounds = includeLabels(bounds, edge.labels());
        }

        return bounds;
    }


    private static TSRect includeLabels(TSRect bounds, List labels) {
        for (int i = 0; i < labels.size(); i++) {
            TSSolidGeometricObject label = (TSSolidGeometricObject) labels.get(i);
            // A label's extent comes from its left, bottom, right and top values.
            bounds = include(bounds, new TSRect(label.getLeft(), label.getBottom(), label.getRight(), label.getTop()));
        }

        return bounds;
    }


    /**
     * Grows bounds in place and returns it, leaving rect unchanged. Bottom takes the minimum and
     * top the maximum, so y increases upward.
     */
    private static TSRect include(TSRect bounds, TSConstRect rect) {
        if (bounds == null) {
            return new TSRect(rect);
        }

        bounds.setLeft(Math.min(bounds.getLeft(), rect.getLeft()));
        bounds.setBottom(Math.min(bounds.getBottom(), rect.getBottom()));
        bounds.setRight(Math.max(bounds.getRight(), rect.getRight()));
        bounds.setTop(Math.max(bounds.getTop(), rect.getTop()));

        return bounds;
    }
}
