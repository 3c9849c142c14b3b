package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasOneEdgeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An ordered list of edges with a name and a priority, stored and restored through write and read.
 */
public final class TSStraightEdgesOrderConstraint extends TSLayoutConstraintProperty implements TSHasPriorityConstraint , TSHasOneEdgeListConstraint
{

    private static final String ORDER_CONSTRAINT_NAME = "hierarchical.straightEdgesOrderConstraint";

    /**
     * Returns a new <code>TSStraightEdgesOrderConstraint</code> instance with a zero priority constraint value.
     */
    public TSStraightEdgesOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical" , ORDER_CONSTRAINT_NAME));
    }


    /**
     * Returns a new <code>TSStraightEdgesOrderConstraint</code> instance with the specified name and priority constraint
     * value.
     *
     * @param name     name of the constraint.
     * @param edges    list of edges.
     * @param priority priority for this constraint.
     */
    public TSStraightEdgesOrderConstraint(String name, List edges, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical" , ORDER_CONSTRAINT_NAME));
        this.setName(name);
        this.priority = priority;
        this.edges = edges;
    }


    /* Only valid if it contains at least one edge and no duplicates
    */
    public void computeIfValidConstraint() {
        // Valid only with at least one edge and no repeated edge. The no-argument constructor
        // leaves the list null, so setList or read must run before this or any list method.
        setIsValid(edges.size() >= 1 && isUnique(edges));
    }


    /**
     * Replaces the list of edges of this constraint with <code>edgeList</code>.
     *
     * @param edgeList the list.
     */
    public void setList(List edgeList) {
        edges = edgeList;
    }


    /**
     * Returns the list of edges used by this constraint.
     *
     * @return the list of edges of this constraint.
     */
    public List getList() {
        return edges;
    }


    /**
     * Adds <code>e</code> to the ordered list of edges of this constraint.
     *
     * @param e edge.
     */
    public void addToList(TSEdge e) {
        edges.add(e);
    }


    public void addToList(int i, TSEdge e) {
        // Inserts at position i and shifts later edges; i must lie between 0 and the list size.
        edges.add(i, e);
    }

    /**
     * Removes the first occurrence of <code>e</code> from the list of edges of this constraint.
     *
     * @param e the edge.
     */
    public void remove(TSEdge e) {
        // Only the first occurrence is removed, so a repeated edge still keeps the constraint
        // invalid.
        edges.remove(e);
    }


    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }

    public void setPriority (int p) {
        priority = p;
    }

    public int getPriority () {
        return priority;
    }    


    /**
     * Writes the information for this constraint object to the specified output writer.
     *
     * @param t <code>TSGraphObjectTable</code> used to map graph objects to their unique IDs.
     * @param w output writer.
     * @throws IOException on any I/O exception.
     */
    public void write(TSGraphObjectTable t, Writer w)
            throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append(this.getClass().getName());
        sb.append(":\n");
        sb.append("{\n");

        sb.append("text: " + this.getName() + "\n");
        sb.append("priority: " + priority + "\n");
        sb.append("edgeList:\n");
        sb.append("{\n");

        Iterator edgeIter = edges.iterator();

        while (edgeIter.hasNext()) {
            TSEdge edge = (TSEdge) edgeIter.next();
            // Only owned, connected edges of this constraint's graph or of its hidden graph are
            // written. Other edges are dropped, so reading the output back can give a shorter
            // list. The owner is cast to TSDGraph only when the first ownership test fails.
            if (edge.isOwned() && edge.isConnected() &&
                ( edge.getOwner() == this.getOwner() || edge.getOwner() == ((TSDGraph)this.getOwner()).hideGraph() )) {
                int edgeID = t.getID(edge);
                sb.append("edge: " + edgeID + "\n");
            }
        }

        sb.append("}\n");

        sb.append("}\n");

        w.write(sb.toString());
    }


    /**
     * Reads information for this constraint object from the specified parser object.
     *
     * @param t <code>TSGraphObjectTable</code> used to map unique IDs to their associated graph objects.
     * @param p parser reading input data.
     * @throws IOException on any I/O exception.
     */
    public void read(TSGraphObjectTable t, TSParser p)
            throws IOException {
        // Reading starts a new list rather than clearing the one given through the constructor or
        // setList, so that list is left unchanged.
        edges = new Vector();

        p.parseInputString("text");
        // The name is trimmed, so leading or trailing spaces in it don't survive a write and read.
        this.setName(p.getText().trim());

        p.parseInputString("priority");
        setPriority(p.getInt());

        p.parseInputString("edgeList");
        p.parseOpenBracket();
        // Edge entries are read until the first other token; pushBack returns that token so
        // parseCloseBracket can consume it.
        String key = p.getString();
        while (key.equals("edge")) {
            int edgeID = p.getInt();
            edges.add(t.get(edgeID));

            key = p.getString();
        }
        p.pushBack();
        p.parseCloseBracket();
    }


    // data members
    List edges;
    int priority;
}
