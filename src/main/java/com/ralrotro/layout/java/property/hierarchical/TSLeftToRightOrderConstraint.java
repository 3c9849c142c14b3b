/*
 * Holds a named, prioritized list of nodes whose order is the left-to-right order the hierarchical
 * layout is asked to keep, and stores it as a text block. Callers build it with a constructor or
 * read, edit it through the list methods, then call computeIfValidConstraint. write and read use
 * the same field order, so a written block parses back, minus any nodes write left out.
 */
package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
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

public final class TSLeftToRightOrderConstraint extends TSLayoutConstraintProperty implements TSHasPriorityConstraint, TSHasOneNodeListConstraint {
    private static final String propertyKey = "hierarchical.leftToRightOrderConstraint";

    /**
     * The caller's list is kept as is, not copied, so its later edits show through. The
     * no-argument constructor leaves it null, so setList or read must run before the list methods
     * or the validity check.
     */
    List nodes;
    int priority;

    public TSLeftToRightOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.leftToRightOrderConstraint"));
    }

    public TSLeftToRightOrderConstraint(List nodeList, int priority) {
        // The property key string becomes the display name: new TSLeftToRightOrderConstraint(list,
        // 5) is named hierarchical.leftToRightOrderConstraint with priority 5.
        this("hierarchical.leftToRightOrderConstraint", nodeList, priority);
    }

    public TSLeftToRightOrderConstraint(String text, List nodeList, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.leftToRightOrderConstraint"));
        this.setName(text);
        this.priority = priority;
        nodes = nodeList;
    }

    @Override
    public void computeIfValidConstraint() {
        // One node has nothing to be ordered against, so size 1 fails. A list such as [a, a]
        // passes the size test and is left to isUnique.
        setIsValid((nodes.size() >= 2) && TSBaseLayoutConstraintProperty.isUnique(nodes));
    }

    @Override
    public void setList(List nodeList) {
        nodes = nodeList;
    }

    @Override
    public List getList() {
        return nodes;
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
        nodes.remove(node);
    }

    @Override
    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void write(TSGraphObjectTable objectTable, Writer writer) throws IOException {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");
        buffer.append("nodeList:\n");
        buffer.append("{\n");
        // Unowned nodes, and nodes owned by another graph, are skipped. A list [a, b] with b
        // elsewhere writes one node and reads back as a list that fails the two-node test.
        for (TSNode node : (List<TSNode>) nodes) {
            if (node.isOwned()) {
                // The TSDGraph cast runs only when the first comparison fails, so that path needs
                // the owner to be a TSDGraph.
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
        // A fresh Vector replaces any earlier list, so read never merges with nodes already held.
        nodes = new Vector();
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();

        // The loop stops on the first token other than node, which getString has already taken.
        // pushBack comes before parseCloseBracket so that token can be matched as the closing
        // bracket.
        while (parser.getString().equals("node")) {
            int nodeID = parser.getInt();
            nodes.add(objectTable.get(nodeID));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
