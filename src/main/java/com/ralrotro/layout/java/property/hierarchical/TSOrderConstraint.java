/*
 * Binds one or more nodes to a placement rule in the hierarchical layout, chosen by an int type
 * code, along with a name and priority. A node list comes from a constructor, setList or read and
 * is shared, not copied. At least one node that passes isUnique makes it valid. write and read
 * share the field order text, priority, constraintType and nodeList, so a change to one needs the
 * same change in the other.
 */
package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

public final class TSOrderConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint {
    private static final String propertyKey = "hierarchical.orderConstraint";

    /**
     * Codes run from 5 to 9, apart from the level codes in TSLevelConstraint. Neither the
     * constructors nor read check constraintType against them.
     */
    public static final int CONSTRAINT_LEFTMOST = 5;

    public static final int CONSTRAINT_RIGHTMOST = 6;

    public static final int CONSTRAINT_TOPMOST = 7;

    public static final int CONSTRAINT_BOTTOMMOST = 8;

    public static final int CONSTRAINT_CONSECUTIVE = 9;

    /**
     * Null after the no-argument constructor, so the list methods and the validity check need
     * setList or read first.
     */
    List nodes;

    int priority;

    int constraintType;

    public TSOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.orderConstraint"));
    }

    public TSOrderConstraint(int constraintType, List nodeList, int priority) {
        // Passes the property key string as the name: (CONSTRAINT_LEFTMOST, list, 2) yields a
        // constraint named hierarchical.orderConstraint with type 5 and priority 2.
        this("hierarchical.orderConstraint", constraintType, nodeList, priority);
    }

    public TSOrderConstraint(String text, int constraintType, List nodeList, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.orderConstraint"));
        this.setName(text);
        this.constraintType = constraintType;
        this.priority = priority;
        nodes = nodeList;
    }

    /**
     * A single node is wrapped in a fresh Vector, so this object owns that list and may grow it
     * with addToList.
     */
    public TSOrderConstraint(int constraintType, TSNode node, int priority) {
        this("hierarchical.orderConstraint", constraintType, node, priority);
    }

    public TSOrderConstraint(String text, int constraintType, TSNode node, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.orderConstraint"));
        this.setName(text);
        this.constraintType = constraintType;
        this.priority = priority;
        nodes = new Vector();
        nodes.add(node);
    }

    @Override
    public void computeIfValidConstraint() {
        // One node is enough, since these rules can apply to a single node. A list such as [a, a]
        // goes on to isUnique.
        setIsValid((nodes.size() >= 1) && TSBaseLayoutConstraintProperty.isUnique(nodes));
    }

    @Override
    public void write(TSGraphObjectTable objectTable, Writer writer) throws IOException {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");
        buffer.append("constraintType: " + constraintType + "\n");
        buffer.append("nodeList:\n");
        buffer.append("{\n");
        // Keeps only owned nodes whose owner is this constraint's owner or that owner's
        // hideGraph() result. A one-node list on another graph therefore writes no nodes and reads
        // back invalid.
        for (TSNode node : (List<TSNode>) nodes) {
            if (node.isOwned()) {
                if ((node.getOwner() == getOwner()) || (node.getOwner() == ((TSDGraph) getOwner()).hideGraph())) {
                    buffer.append("node: " + objectTable.getID(node) + "\n");
                }
            }
        }
        buffer.append("}\n");
        buffer.append("}\n");

        writer.write(buffer.toString());
    }

    @Override
    public void read(TSGraphObjectTable objectTable, TSParser parser) throws IOException {
        nodes = new Vector();
        parser.parseInputString("text");
        // The name is trimmed here but written as is, so surrounding spaces are lost on a round
        // trip.
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("constraintType");
        constraintType = parser.getInt();
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();

        // The node IDs are resolved through objectTable. The token that ends the loop is pushed
        // back so parseCloseBracket can consume it.
        while (parser.getString().equals("node")) {
            int nodeID = parser.getInt();
            nodes.add(objectTable.get(nodeID));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }

    @Override
    public List getList() {
        return nodes;
    }

    @Override
    public void setList(List nodeList) {
        nodes = nodeList;
    }

    @Override
    public void addToList(TSNode node) {
        nodes.add(node);
    }

    @Override
    public void addToList(int index, TSNode node) {
        nodes.add(index, node);
    }

    @Override
    public void remove(TSNode node) {
        // List.remove(Object) drops only the first match and leaves the list unchanged if the node
        // is absent.
        nodes.remove(node);
    }

    public int getConstraintType() {
        return constraintType;
    }

    public void setConstraintType(int constraintType) {
        this.constraintType = constraintType;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
