package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the listed nodes in the bottom-to-top order given by their position in nodeList. Index 0
 * is the lowest.
 */
public final class TSBottomToTopOrderConstraint extends TSLayoutConstraintProperty implements TSHasPriorityConstraint, TSHasOneNodeListConstraint {

    /**
     * The tailor property name always uses this constant, even when a different display name is
     * passed to the constructor.
     */
    private static final String constraintName = "hierarchical.bottomToTopOrderConstraint";
    private List nodeList;
    private int priority;


    /**
     * Leaves nodeList null. setList or read must run before validation, add, remove or write, or
     * those calls throw NullPointerException.
     */
    public TSBottomToTopOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));

    }


    public TSBottomToTopOrderConstraint(List nodeList, int priority) {
        this(constraintName, nodeList, priority);
    }

    
    /**
     * The list is kept by reference, so later changes by the caller show through. The name only
     * sets the display name; it does not change the property name.
     */
    public TSBottomToTopOrderConstraint(String name, List nodeList, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));
        setName(name);
        this.priority = priority;

        this.nodeList = nodeList;
    }


    
	/**
	 * One node has no order to keep, so at least two are needed. The list must also pass isUnique,
	 * so a repeated node makes the constraint invalid.
	 */
	public void computeIfValidConstraint() {
        setIsValid((nodeList.size() >= 2) && isUnique(nodeList));
    }


    /**
     * <p>
     * Sets the list of object for which the provided order constraints are to be held.
     * </p>
     *
     * @param bottomToTopOrderNodeList the nodes for which the bottom to top order constraint are to be held. The list
     *                                 order should be same as the bottom to top order constraint which is being
     *                                 specified.
     */
    public void setList(List bottomToTopOrderNodeList) {
        // Validity is not recomputed here; call computeIfValidConstraint after changing the list.
        nodeList = bottomToTopOrderNodeList;
    }


    /**
     * <p>
     * Returns the list of objects for which the order constraints are to be held.
     * </p>
     *
     * @return the list of objects for which the order constraints are to be held.
     * @see #setList(List)
     */
    public List getList() {
        return nodeList;
    }


    /**
     * <p>
     * Adds a node to the nodes for which the bottom to top order constraint are to be held. The order should be same as
     * the bottom-to-top order constraint which is being specified. If the nodes in the list maintain a
     * bottom-to-top order which is inconsistent with the order constraints then this property will not satisfy and
     * hence will not be considered for computing node locations.
     * </p>
     *
     * @param node the node to be added to the bottom to top order constraint list.
     * @see #setList(List)
     */
    public void addToList(TSNode node) {
        nodeList.add(node);
    }


    /**
     * <p>
     * Inserts a node to the nodes for which the order constraints are to be held. The order should be same as the order
     * constraint which is being specified. If the nodes in the list maintain an order which is inconsistent with the
     * order constraints then this property will not satisfy and hence will not be considered for computing node
     * locations.
     * </p>
     *
     * @param index index at which the specified node is to be inserted.
     * @param node  the node to be inserted to the order constraint list.
     * @see #setList(List)
     */
    public void addToList(int index, TSNode node) {
        nodeList.add(index, node);
    }


    /**
     * <p>
     * Removes a node from the nodes for which the bottom-to-top order constraint are to be held.If the nodes in the list
     * maintain a bottom-to-top order which is inconsistent with the order constraints then this property will not
     * satisfy and hence will not be considered for computing node locations.
     * </p>
     *
     * @param node the node to be removed from the bottom to top order constraint list.
     * @see #setList(List)
     */
    public void remove(TSNode node) {
        nodeList.remove(node);
    }


    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }


    /**
     * <p>
     * Sets the <code>priority</code> attribute.
     * </p>
     *
     * @param priority the value to set the attribute
     * @see #getPriority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }


    /**
     * <p>
     * Returns the value of the <code>priority</code> attribute.
     * </p>
     *
     * @return the value of the <code>priority</code> attribute
     * @see #setPriority
     */
    public int getPriority() {
        return priority;
    }


    /**
     * Writes, for name "c", priority 2 and node IDs 4 and 7: the class name, "{", "text: c",
     * "priority: 2", "nodeList:", "{", "node: 4", "node: 7", "}", "}". Each item is on its own
     * line, and read expects this order.
     */
    public void write(TSGraphObjectTable table, Writer writer) throws IOException {
        TSGraphObject node;
        StringBuffer buffer;

        buffer = new StringBuffer();
        buffer.append(getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");

        buffer.append("nodeList:\n");
        buffer.append("{\n");
        // only nodes owned by the owner graph or its hide graph are written
        for (Iterator i = nodeList.iterator(); i.hasNext();) {
            node = (TSNode) i.next();
            // Nodes owned by some other graph are dropped without notice. A read-back list can
            // then be shorter, and may fail validation. The cast needs the owner to be a TSDGraph
            // whenever a node's owner differs from it.
            if (node.isOwned() &&
                    (node.getOwner() == getOwner() ||
                            node.getOwner() == ((TSDGraph) getOwner()).hideGraph())) {
                buffer.append("node: " + table.getID(node) + "\n");
            }
        }
        buffer.append("}\n");

        buffer.append("}\n");
        writer.write(buffer.toString());
    }


    public void read(TSGraphObjectTable table, TSParser parser) throws IOException {
        int id;

        // Replaces the list with a new Vector rather than clearing it, so a list handed in by a
        // caller is left untouched.
        nodeList = new Vector();

        parser.parseInputString("text"); //text
        setName(parser.getText().trim());
        parser.parseInputString("priority"); // priority
        setPriority(parser.getInt());
        parser.parseInputString("nodeList"); // nodeList

        parser.parseOpenBracket();
        // Reads "node" and ID pairs until another token appears. The loop has then read one token
        // too far.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(table.get(id));
        }

        // Returns the token that ended the loop so the closing bracket can be parsed.
        parser.pushBack();
        parser.parseCloseBracket();
    }

}
