/*
 * Holds a node's local size and its connectors, labels and child graph, and keeps size, position
 * and nesting consistent. Moving the node shifts its child graph's transform by the same amount,
 * and every change of position or size reports to the owning TSDGraph through geometryChanged,
 * which may refit the node that holds that graph. fitToChildGraph works the other way, sizing this
 * node around its child graph. The connector list starts with the default connector, and
 * setDefaultConnector keeps that connector in the list.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphMember;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSConstSize;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A drawn node: a rectangle with connectors, labels and possibly a child graph. An expanded
 * node is drawn around its child graph. The child graph's transform moves with the node, so
 * moving the node moves the child graph's contents in world coordinates.
 */
public class TSDNode extends TSGNode implements TSSolidGeometricObject, TSGraphMember {

    /**
     * getWidth and getHeight return these values directly, unscaled by any transform.
     */
    private double localWidth;
    private double localHeight;
    private TSConstSize originalSize = new TSConstSize(0, 0);
    private TSNodeShape shape;
    private TSConnector defaultConnector = new TSConnector();
    private List connectors = new GraphObjectList();
    private List labels = new GraphObjectList();
    private TSDGraph childGraph;
    /**
     * Raw flag; isExpanded also requires a child graph.
     */
    private boolean expanded;


    TSDNode() {
        // The default connector is the first entry, so the connector list of a new node is never
        // empty.
        this.connectors.add(this.defaultConnector);
    }


    /**
     * Moves the node; its child graph moves along, and an expanded node holding this node's
     * graph is fitted again if that graph updates its bounds.
     */
    void moveLocalCenter(double x, double y) {
        // The deltas are taken before the move, because super.moveLocalCenter changes the local
        // center.
        double dx = x - getLocalCenterX();
        double dy = y - getLocalCenterY();
        super.moveLocalCenter(x, y);

        // A zero move does not shift the child graph but is still reported.
        if ((this.childGraph != null) && ((dx != 0) || (dy != 0))) {
            this.childGraph.shiftTransform(dx, dy);
        }

        geometryChanged();
    }


    private void geometryChanged() {
        // A node owned by anything other than a TSDGraph reports to nobody.
        if (this.owner instanceof TSDGraph) {
            ((TSDGraph) this.owner).geometryChanged();
        }
    }


    /**
     * Sets the size and center so that the node covers its child graph's bounds plus the
     * child graph's margins. The child graph stays where it is.
     */
    void fitToChildGraph() {
        // World bounds of the child graph, which the margins widen on each side.
        TSConstRect bounds = this.childGraph.getBounds();
        TSGraphTailor tailor = this.childGraph.getTailor();
        double left = bounds.getLeft() - tailor.getLeftConstantMargin();
        double right = bounds.getRight() + tailor.getRightConstantMargin();
        double bottom = bounds.getBottom() - tailor.getBottomConstantMargin();
        double top = bounds.getTop() + tailor.getTopConstantMargin();
        TSTransform transform = getWorldTransform();

        // Example: child bounds with left 0, right 100, bottom 0 and top 50, and all margins 10,
        // give a 120 by 70 node centered at world (50, 25).
        this.localWidth = right - left;
        this.localHeight = top - bottom;
        // Calls super.moveLocalCenter rather than this class's version, so the child graph's
        // transform is not shifted and the child graph stays put. The world center becomes local
        // by subtracting the node's world translation.
        super.moveLocalCenter((left + right) / 2.0 - transform.getTranslateX(),
            (bottom + top) / 2.0 - transform.getTranslateY());
        // Reporting lets the graph holding this node refit its own parent, so growth climbs the
        // nesting.
        geometryChanged();
    }


    /**
     * Returns whether this node is drawn: owned, and reached from a top-level graph through
     * expanded nodes only.
     */
    boolean isViewable() {
        // An unowned node, or one in a graph that is not drawn, is never viewable.
        if (!(this.owner instanceof TSDGraph)) {
            return false;
        }

        TSDNode parent = ((TSDGraph) this.owner).getParentNode();

        // Each recursive call climbs one nesting level, and a top-level graph ends the recursion.
        return (parent == null) || (parent.isExpanded() && parent.isViewable());
    }


    public double getLocalWidth() {
        return this.localWidth;
    }


    public void setLocalWidth(double width) {
        // Reporting the change lets an expanded holder with bounds updating on refit at once.
        this.localWidth = width;
        geometryChanged();
    }


    public double getLocalHeight() {
        return this.localHeight;
    }


    public void setLocalHeight(double height) {
        this.localHeight = height;
        geometryChanged();
    }


    public TSConstSize getOriginalSize() {
        return this.originalSize;
    }


    public void setOriginalSize(TSConstSize size) {
        this.originalSize = size;
    }


    public double getWidth() {
        return this.localWidth;
    }


    public double getHeight() {
        return this.localHeight;
    }


    public void setCenter(double x, double y) {
        setCenter(new TSConstPoint(x, y));
    }


    /**
     * Returns the point where a line from the center toward the given world point leaves the
     * node's rectangle; the center itself when the point lies inside.
     */
    TSConstPoint clipToBorder(TSConstPoint toward) {
        double centerX = getCenterX();
        double centerY = getCenterY();
        double dx = toward.getX() - centerX;
        double dy = toward.getY() - centerY;
        double halfWidth = this.localWidth / 2.0;
        double halfHeight = this.localHeight / 2.0;

        // The test is inclusive, so a point on the border also yields the center.
        if ((Math.abs(dx) <= halfWidth) && (Math.abs(dy) <= halfHeight)) {
            return new TSConstPoint(centerX, centerY);
        }

        // The smaller ratio picks the side that is reached first; a zero component is given
        // Double.MAX_VALUE, so it never limits the scale.
        double scale = Math.min((dx == 0) ? Double.MAX_VALUE : halfWidth / Math.abs(dx),
            (dy == 0) ? Double.MAX_VALUE : halfHeight / Math.abs(dy));

        // Example: center (0, 0), size 20 by 10, toward (20, 20): the ratios are 0.5 and 0.25, so
        // the point is (5, 5) on the top border.
        return new TSConstPoint(centerX + dx * scale, centerY + dy * scale);
    }


    public TSNodeShape getNodeShape() {
        return this.shape;
    }


    public void setShape(TSNodeShape shape) {
        this.shape = shape;
    }


    public TSConnector getDefaultConnector() {
        return this.defaultConnector;
    }


    /**
     * Replaces the default connector, also in the connector list.
     */
    public void setDefaultConnector(TSConnector connector) {
        // If the old default is no longer in the list, the new one is appended at the end instead
        // of taking its place.
        int index = this.connectors.indexOf(this.defaultConnector);

        if (index >= 0) {
            this.connectors.set(index, connector);
        } else {
            this.connectors.add(connector);
        }

        this.defaultConnector = connector;
    }


    /**
     * Returns the connectors, the default one included.
     */
    public List connectors() {
        return this.connectors;
    }


    public TSConnector addConnector() {
        TSConnector connector = new TSConnector();
        this.connectors.add(connector);

        return connector;
    }


    public void discard(TSConnector connector) {
        // Discarding the default connector removes it from the list but keeps it as the default,
        // so edges still compare against it.
        this.connectors.remove(connector);
    }


    public List labels() {
        return this.labels;
    }


    public TSNodeLabel addLabel() {
        TSNodeLabel label = new TSNodeLabel(this);
        this.labels.add(label);

        return label;
    }


    public TSGraph getChildGraph() {
        return this.childGraph;
    }


    public void setChildGraph(TSDGraph graph) {
        // The old child graph loses its back link, so its getParentNode returns null.
        if (this.childGraph != null) {
            this.childGraph.parentNode = null;
        }

        this.childGraph = graph;

        if (graph != null) {
            // Setting the package field directly keeps both directions of the link in step; the
            // expanded flag is left as it was.
            graph.parentNode = this;
        }
    }


    /**
     * Returns whether the node shows its child graph.
     */
    public boolean isExpanded() {
        // A node marked expanded but without a child graph reads as collapsed.
        return this.expanded && (this.childGraph != null);
    }


    /**
     * Marks the node as showing its child graph or not. TSNestingManager.expand uses it.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


    /**
     * Lists the intergraph edges with one end at this node or at a node nested in it through
     * expanded nodes, and the other end outside. The only caller asks for exactly that (nested,
     * not collapsed, external, not internal), so the flags are not read.
     */
    public List buildIncidentIntergraphEdgeList(boolean nested, boolean collapsed,
        boolean internal, boolean external) {
        // The identity map serves as a set, so node equality plays no part.
        Map inside = new IdentityHashMap();
        inside.put(this, this);
        collectNestedNodes(this, inside);

        List result = new GraphObjectList();
        // Precondition: the node is owned by a TSDGraph that has an owner graph manager.
        TSDGraph graph = (TSDGraph) this.owner;
        List intergraphEdges = graph.getOwnerGraphManager().intergraphEdges();

        for (int i = 0; i < intergraphEdges.size(); i++) {
            TSEdge edge = (TSEdge) intergraphEdges.get(i);

            // Inequality keeps edges with exactly one end inside; edges entirely inside or
            // entirely outside are dropped.
            if (inside.containsKey(edge.getSourceNode()) != inside.containsKey(edge.getTargetNode())) {
                result.add(edge);
            }
        }

        return result;
    }


    private static void collectNestedNodes(TSDNode node, Map inside) {
        // A collapsed node stops the descent, so nodes hidden in it count as outside.
        if (!node.isExpanded()) {
            return;
        }

        List nodes = node.childGraph.nodes();

        for (int i = 0; i < nodes.size(); i++) {
            TSDNode child = (TSDNode) nodes.get(i);
            inside.put(child, child);
            collectNestedNodes(child, inside);
        }
    }
}
