/*
 * Groups nodes that the hierarchical layout is asked to keep on one level, with a name and
 * priority, and saves it as a text block. The node list is taken by reference from the
 * constructor, setList or read. At least two nodes that pass isUnique make it valid. write and
 * read share one field order, so a written block parses back, minus nodes write filtered out.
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

public final class TSSameLevelConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint {
    private static final String propertyKey = "hierarchical.sameLevelConstraint";

    /**
     * Left null by the no-argument constructor, so setList or read must come before any list
     * method or the validity check.
     */
    List nodes;

    int priority;

    public TSSameLevelConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.sameLevelConstraint"));
    }

    /**
     * There is no constructor without a name, so the caller always supplies the display text.
     */
    public TSSameLevelConstraint(String text, List nodeList, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.sameLevelConstraint"));
        this.setName(text);
        this.priority = priority;
        nodes = nodeList;
    }

    @Override
    public void computeIfValidConstraint() {
        // One node cannot share a level with another, so size 1 fails. [a, b] passes the size test
        // and then needs isUnique.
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

    /**
     * Only delegates; the owner stored here decides which nodes write keeps.
     */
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
        // Nodes that are unowned or belong to neither the owner nor its hideGraph() graph are left
        // out. So [a, b] with b elsewhere saves one node and reads back invalid.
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
        // A new Vector replaces the current list instead of adding to it.
        nodes = new Vector();
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();

        // Reads node IDs until another token appears. That token is pushed back so
        // parseCloseBracket can match it.
        while (parser.getString().equals("node")) {
            int nodeID = parser.getInt();
            nodes.add(objectTable.get(nodeID));
        }
        parser.pushBack();
        parser.parseCloseBracket();

    }
}
