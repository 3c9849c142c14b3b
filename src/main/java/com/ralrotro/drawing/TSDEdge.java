/*
 * Keeps an edge's bends as an ordered list and regenerates the chain of path edges from it
 * whenever bends are added or removed, so pathEdges always holds numberOfPathNodes + 1 pieces.
 * Geometry queries go through that chain: the end points come from the first and last path edges,
 * length sums the pieces, and getPointOnEdge walks them to place edge labels. The connectors
 * decide where the path starts and ends, through getEndPoint and getAnchor. The path-edge and
 * label lists are returned as the live fields.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;

import java.util.Iterator;
import java.util.List;

/**
 * A drawn edge. Its path runs from the source through its bends (path nodes, TSGNodes in the
 * local coordinates of the transform graph) to the target; each straight piece is a path edge
 * (TSPEdge). With k bends there are k + 1 path edges. A bend's out-edge is the next path edge;
 * the real end nodes do not list path edges.
 *
 * Where the path meets an end node: at the edge's connector there, when that is not the
 * node's default connector; otherwise where the line from the node center toward the nearest
 * bend (or toward the other end) leaves the node rectangle, or at the center when that point
 * lies inside the node.
 */
public class TSDEdge extends TSGEdge {

    /**
     * Start as the end nodes' default connectors when the ends are TSDNodes, and stay null
     * otherwise.
     */
    private TSConnector sourceConnector;
    private TSConnector targetConnector;
    /**
     * Bends in path order, source side first; rebuildPath and getEndPoint rely on this order.
     */
    private List pathNodes = new GraphObjectList();
    private List pathEdges = new GraphObjectList();
    private List labels = new GraphObjectList();


    TSDEdge(TSNode source, TSNode target) {
        super(source, target);

        // An end that is not a TSDNode gets no connector, and getEndPoint then uses its center.
        if (source instanceof TSDNode) {
            this.sourceConnector = ((TSDNode) source).getDefaultConnector();
        }

        if (target instanceof TSDNode) {
            this.targetConnector = ((TSDNode) target).getDefaultConnector();
        }

        // With no bends yet, this builds a single path edge, so getSourceEdge and getTargetEdge
        // work right after construction.
        rebuildPath();
    }


    /**
     * Rebuilds the chain of path edges through the current bends.
     */
    private void rebuildPath() {
        // Old path edges are dropped and every bend's in and out lists are cleared, so each
        // rebuild starts from the bend list alone.
        this.pathEdges.clear();
        TSNode previous = getSourceNode();

        for (int i = 0; i < this.pathNodes.size(); i++) {
            TSGNode bend = (TSGNode) this.pathNodes.get(i);
            bend.inEdges().clear();
            bend.outEdges().clear();
            // Each piece runs from the previous point (the source, then each bend in turn) to the
            // current bend.
            TSPEdge pathEdge = new TSPEdge(this, previous, bend);
            linkPathEdge(pathEdge, i);
            previous = bend;
        }

        // The closing piece reaches the target. With bends B0 and B1 the chain is source-B0,
        // B0-B1, B1-target, at indices 0 to 2.
        linkPathEdge(new TSPEdge(this, previous, getTargetNode()), this.pathNodes.size());
    }


    /**
     * The path edge at index i leaves bend i-1 and enters bend i; index 0 starts at the source and
     * the last index ends at the target, so the end nodes' lists are never touched.
     */
    private void linkPathEdge(TSPEdge pathEdge, int index) {
        this.pathEdges.add(pathEdge);

        if (index > 0) {
            ((TSGNode) this.pathNodes.get(index - 1)).outEdges().add(pathEdge);
        }

        if (index < this.pathNodes.size()) {
            ((TSGNode) this.pathNodes.get(index)).inEdges().add(pathEdge);
        }
    }


    public TSDGraph getTransformGraph() {
        TSGraphManager manager = getIntergraphManager();
        // Intergraph edges use the common owner graph of their ends, and other edges their owner
        // graph; the result is null when that graph is not a TSDGraph.
        TSGraph graph = (manager == null) ? getOwnerGraph() : manager.getCommonOwnerGraph(this);

        return (graph instanceof TSDGraph) ? (TSDGraph) graph : null;
    }


    /**
     * Returns whether both ends are drawn, that is not hidden inside collapsed nodes.
     */
    public boolean isViewable() {
        return ((TSDNode) getSourceNode()).isViewable() && ((TSDNode) getTargetNode()).isViewable();
    }


    public TSConnector getSourceConnector() {
        return this.sourceConnector;
    }


    public void setSourceConnector(TSConnector connector) {
        this.sourceConnector = connector;
    }


    public TSConnector getTargetConnector() {
        return this.targetConnector;
    }


    public void setTargetConnector(TSConnector connector) {
        this.targetConnector = connector;
    }


    /**
     * Returns the world point where the path meets the source or the target node.
     */
    TSConstPoint getEndPoint(boolean atSource) {
        TSGNode node = (TSGNode) (atSource ? getSourceNode() : getTargetNode());

        if (!(node instanceof TSDNode)) {
            return node.getCenterPoint();
        }

        TSDNode drawnNode = (TSDNode) node;
        TSConnector connector = atSource ? this.sourceConnector : this.targetConnector;

        // Identity check: a separate connector with the same offsets as the default still counts
        // as a custom connector.
        if ((connector != null) && (connector != drawnNode.getDefaultConnector())) {
            return connector.getPointOn(drawnNode);
        }

        TSConstPoint toward;

        // A straight edge aims at the other end's anchor; an edge with bends aims at the nearest
        // bend.
        if (this.pathNodes.isEmpty()) {
            toward = getAnchor(!atSource);
        } else {
            toward = ((TSGNode) this.pathNodes.get(atSource ? 0 : this.pathNodes.size() - 1)).getCenterPoint();
        }

        // Example: a node at (0, 0), 20 wide and 10 high, aiming at (30, 0), gives the point (10,
        // 0).
        return drawnNode.clipToBorder(toward);
    }


    /**
     * Returns the point an end aims at: its connector when that is not the default one,
     * otherwise the node center.
     */
    private TSConstPoint getAnchor(boolean atSource) {
        TSGNode node = (TSGNode) (atSource ? getSourceNode() : getTargetNode());
        TSConnector connector = atSource ? this.sourceConnector : this.targetConnector;

        if ((node instanceof TSDNode) && (connector != null)
            && (connector != ((TSDNode) node).getDefaultConnector())) {
            return connector.getPointOn((TSDNode) node);
        }

        return node.getCenterPoint();
    }


    public TSConstPoint getSourcePoint() {
        // Read from the first path edge, which exists from construction on.
        return getSourceEdge().getSourcePoint();
    }


    public TSConstPoint getTargetPoint() {
        return getTargetEdge().getTargetPoint();
    }


    public int numberOfPathNodes() {
        return this.pathNodes.size();
    }


    /**
     * Returns the first path edge, the one at the source.
     */
    public TSPEdge getSourceEdge() {
        // Never missing after construction, because rebuildPath always adds at least one piece.
        return (TSPEdge) this.pathEdges.get(0);
    }


    /**
     * Returns the last path edge, the one at the target.
     */
    public TSPEdge getTargetEdge() {
        return (TSPEdge) this.pathEdges.get(this.pathEdges.size() - 1);
    }


    /**
     * Splits the given path edge with a new bend at the given point, in the local coordinates
     * of the transform graph.
     */
    public void addLocalPathNode(TSPEdge pathEdge, TSConstPoint localPoint) {
        // The new bend takes the index of the split path edge, so it lies between that edge's
        // ends: splitting piece 1 of source-B0-B1-target puts it between B0 and B1.
        int index = this.pathEdges.indexOf(pathEdge);
        this.pathNodes.add(index, new TSGNode(this, localPoint.getX(), localPoint.getY()));
        rebuildPath();
    }


    /**
     * Removes all bends, leaving a straight edge.
     */
    public void discardAllPathNodes() {
        for (int i = 0; i < this.pathNodes.size(); i++) {
            TSGNode bend = (TSGNode) this.pathNodes.get(i);
            bend.inEdges().clear();
            bend.outEdges().clear();
            // Bends are unlinked and released before the list is cleared; rebuildPath then makes
            // one straight piece.
            bend.release();
        }

        this.pathNodes.clear();
        rebuildPath();
    }


    /**
     * Shifts the bends in local coordinates; TSDGraph.setCenter uses it when it moves the contents
     * of the transform graph.
     */
    void moveBends(double dx, double dy) {
        for (int i = 0; i < this.pathNodes.size(); i++) {
            TSGNode bend = (TSGNode) this.pathNodes.get(i);
            bend.moveLocalCenter(bend.getLocalCenterX() + dx, bend.getLocalCenterY() + dy);
        }
    }


    /**
     * Returns the path edges in order, source to target.
     */
    public List pathEdges() {
        return this.pathEdges;
    }


    public Iterator pathIterator() {
        return this.pathEdges.iterator();
    }


    /**
     * Returns the path length: the sum of the path edges' lengths, added in path order.
     */
    public double length() {
        double length = 0;

        for (int i = 0; i < this.pathEdges.size(); i++) {
            length += ((TSPEdge) this.pathEdges.get(i)).length();
        }

        return length;
    }


    /**
     * Returns the world point at the given fraction of the path length from the source: 0 is
     * the source end, 1 the target end.
     */
    public TSConstPoint getPointOnEdge(double fraction) {
        // Example: pieces of lengths 3 and 7 with fraction 0.5 give 5; the first piece is passed,
        // leaving 2, which is 2/7 of the way along the second.
        double remaining = fraction * length();
        int last = this.pathEdges.size() - 1;

        for (int i = 0; i <= last; i++) {
            TSPEdge pathEdge = (TSPEdge) this.pathEdges.get(i);
            double pathLength = pathEdge.length();

            // The last piece takes any leftover, and Math.min caps the result at its target, so a
            // fraction above 1 gives the target end. A zero-length piece returns its start instead
            // of dividing by zero.
            if ((remaining <= pathLength) || (i == last)) {
                return (pathLength > 0) ? pathEdge.getPointOnEdge(Math.min(1.0, remaining / pathLength))
                    : pathEdge.getSourcePoint();
            }

            remaining -= pathLength;
        }

        // Reached only when the path-edge list is empty.
        return getTargetPoint();
    }


    public List labels() {
        return this.labels;
    }


    public TSEdgeLabel addLabel() {
        // The label keeps this edge as its owner and starts at distance 0, the source end.
        TSEdgeLabel label = new TSEdgeLabel(this);
        this.labels.add(label);

        return label;
    }
}
