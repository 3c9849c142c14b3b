/*
 * Keeps three live lists and moves edges between edges() and disconnectedEdges() as node ownership
 * changes. An edge is connected, through connect, only when both ends' owner is this graph, and it
 * is then also in its source's out-edges and its target's in-edges. Removing a node demotes its
 * connected edges to the disconnected list; inserting a node scans that list and promotes every
 * edge whose ends are now both here. discard and emptyTopology instead drop the edges, and
 * remove(TSEdge) undoes whichever state the edge is in.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph: nodes and the edges between them.
 *
 * The node, edge and disconnected-edge lists are live. Removing a node keeps its edges in
 * this graph as disconnected edges; inserting a node reconnects every disconnected edge whose
 * two ends this graph then owns. An edge whose ends are not both owned here, whether inserted
 * or created with addEdge, waits among the disconnected edges the same way.
 */
public class TSGraph extends TSAbstractGraphObject {

    /**
     * GraphObjectList is an ArrayList, so removal by object is a linear search, and nodes() hands
     * out this very list.
     */
    private List nodes = new GraphObjectList();
    private List edges = new GraphObjectList();
    private List disconnectedEdges = new GraphObjectList();

    /**
     * The manager that holds this graph, or null for a graph on its own.
     */
    TSGraphManager manager;


    public TSGraph() {
    }


    /**
     * Creates the node that addNode adds. Subclasses create their own kind of node.
     */
    protected TSNode newNode() {
        return new TSNode();
    }


    /**
     * Creates the edge that addEdge adds. Subclasses create their own kind of edge.
     */
    protected TSEdge newEdge(TSNode source, TSNode target) {
        return new TSEdge(source, target);
    }


    /**
     * Returns the graph that holds the node this graph is nested in, or null when it is not
     * nested.
     */
    protected TSGraph getParentGraph() {
        // The base graph is never nested, so TSGraphManager.getCommonOwnerGraph finds only the
        // graph itself on its chain unless a subclass overrides this.
        return null;
    }


    public TSGraphManager getOwnerGraphManager() {
        return this.manager;
    }


    public List nodes() {
        return this.nodes;
    }


    /**
     * Returns the connected edges.
     */
    public List edges() {
        return this.edges;
    }


    /**
     * Returns the edges owned by this graph whose ends are not both owned by it.
     */
    public List disconnectedEdges() {
        return this.disconnectedEdges;
    }


    public int numberOfNodes() {
        return this.nodes.size();
    }


    public int numberOfEdges() {
        return this.edges.size();
    }


    /**
     * Sets the visited flag of every node, including the nodes of the graphs nested in them.
     */
    public void setAllNodesVisited(boolean visited) {
        // Depth-first: each node is flagged before the child graph it holds is walked.
        for (int i = 0; i < this.nodes.size(); i++) {
            TSNode node = (TSNode) this.nodes.get(i);
            node.setVisited(visited);

            if (node instanceof TSGraphMember) {
                TSGraph child = ((TSGraphMember) node).getChildGraph();

                if (child != null) {
                    child.setAllNodesVisited(visited);
                }
            }
        }
    }


    public TSNode addNode() {
        TSNode node = newNode();
        insert(node);

        return node;
    }


    /**
     * Adds an edge between the given nodes. Ends that this graph does not own yet leave the
     * edge disconnected until they are inserted.
     */
    public TSEdge addEdge(TSNode source, TSNode target) {
        TSEdge edge = newEdge(source, target);
        insert(edge);

        return edge;
    }


    /**
     * Takes the node into this graph and reconnects the disconnected edges whose two ends are
     * now owned here.
     */
    public void insert(TSNode node) {
        node.owner = this;
        this.nodes.add(node);

        // Walks a copy because connecting an edge removes it from disconnectedEdges, and removing
        // from a list while walking it by index would skip the next edge.
        List waiting = new ArrayList(this.disconnectedEdges);

        for (int i = 0; i < waiting.size(); i++) {
            TSEdge edge = (TSEdge) waiting.get(i);

            // Example: edge a→b waits after only a is inserted; inserting b finds both owners
            // equal to this graph and connects the edge.
            if (endsOwnedHere(edge)) {
                this.disconnectedEdges.remove(edge);
                connect(edge);
            }
        }
    }


    /**
     * Takes the edge into this graph: connected when both ends are owned here, disconnected
     * otherwise.
     */
    public void insert(TSEdge edge) {
        edge.owner = this;

        // An edge whose ends are unowned or owned by other graphs goes to disconnectedEdges and
        // stays there until both ends are inserted here.
        if (endsOwnedHere(edge)) {
            connect(edge);
        } else {
            this.disconnectedEdges.add(edge);
        }
    }


    /**
     * Takes the node out of this graph. Its edges stay in this graph, disconnected.
     */
    public void remove(TSNode node) {
        // Demotes the edges first, while the node's edge lists are still filled; afterwards those
        // lists are empty, as the edges now wait as disconnected.
        disconnectIncidentEdges(node);
        this.nodes.remove(node);
        node.owner = null;
    }


    /**
     * Takes the edge, connected or not, out of this graph.
     */
    public void remove(TSEdge edge) {
        // A connected edge sits in three lists and each is cleared here; a disconnected one is
        // only in disconnectedEdges.
        if (edge.isConnected()) {
            this.edges.remove(edge);
            edge.getSourceNode().outEdges().remove(edge);
            edge.getTargetNode().inEdges().remove(edge);
            edge.setConnected(false);
        } else {
            this.disconnectedEdges.remove(edge);
        }

        edge.owner = null;
    }


    /**
     * Destroys the node together with every edge of this graph at it.
     */
    public void discard(TSNode node) {
        // Demoting first puts every incident edge in disconnectedEdges, so the single scan below
        // finds both the edges that were connected and those that were already waiting.
        disconnectIncidentEdges(node);

        // Walks a copy because remove(edge) shrinks disconnectedEdges during the scan.
        List waiting = new ArrayList(this.disconnectedEdges);

        for (int i = 0; i < waiting.size(); i++) {
            TSEdge edge = (TSEdge) waiting.get(i);

            if ((edge.getSourceNode() == node) || (edge.getTargetNode() == node)) {
                remove(edge);
            }
        }

        this.nodes.remove(node);
        node.owner = null;
    }


    public void discard(TSEdge edge) {
        remove(edge);
    }


    /**
     * Destroys all nodes and edges of this graph.
     */
    public void emptyTopology() {
        // Each node's edge lists are cleared wholesale, so no edge needs unlinking one by one;
        // then every object's owner and connected flag is reset before the three lists are
        // emptied.
        for (int i = 0; i < this.nodes.size(); i++) {
            TSNode node = (TSNode) this.nodes.get(i);
            node.inEdges().clear();
            node.outEdges().clear();
            node.owner = null;
        }

        for (int i = 0; i < this.edges.size(); i++) {
            TSEdge edge = (TSEdge) this.edges.get(i);
            edge.setConnected(false);
            edge.owner = null;
        }

        for (int i = 0; i < this.disconnectedEdges.size(); i++) {
            ((TSEdge) this.disconnectedEdges.get(i)).owner = null;
        }

        this.nodes.clear();
        this.edges.clear();
        this.disconnectedEdges.clear();
    }


    private boolean endsOwnedHere(TSEdge edge) {
        // Compares owners by identity, so an unowned end, or one owned by a nested graph, counts
        // as not here.
        return (edge.getSourceNode().owner == this) && (edge.getTargetNode().owner == this);
    }


    /**
     * Adds to the graph's edges and to both end lists and sets the flag; remove(TSEdge) undoes
     * exactly these four steps.
     */
    private void connect(TSEdge edge) {
        this.edges.add(edge);
        edge.getSourceNode().outEdges().add(edge);
        edge.getTargetNode().inEdges().add(edge);
        edge.setConnected(true);
    }


    /**
     * Moves the connected edges at the node to the disconnected edges.
     */
    private void disconnectIncidentEdges(TSNode node) {
        // Copies both lists because remove(edge) changes them during the loop.
        List incident = new ArrayList(node.inEdges());
        incident.addAll(node.outEdges());

        for (int i = 0; i < incident.size(); i++) {
            TSEdge edge = (TSEdge) incident.get(i);

            // A self-loop is listed twice but moves only once.
            if (edge.isConnected()) {
                // remove cleared the owner, so it is set back to keep the edge owned by this graph
                // while it waits.
                remove(edge);
                edge.owner = this;
                this.disconnectedEdges.add(edge);
            }
        }
    }
}
