/*
 * Keeps a named, prioritized group of nodes together with a levelRange number for the hierarchical
 * layout, and moves it to and from a text block. The node list is shared with whoever supplies it.
 * It counts as valid only when it holds at least two nodes and passes isUnique. write emits text,
 * priority, levelRange and the node IDs, and read expects that exact order, so the two have to
 * change together.
 */
package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasLevelRangeConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

public final class TSLevelRangeConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint, TSHasLevelRangeConstraint {
    private static final String propertyKey = "hierarchical.levelRangeConstraint";
    /**
     * The supplied list is stored by reference, and the no-argument constructor leaves it null
     * until setList or read.
     */
    List nodes;

    /**
     * Stored and written exactly as given; nothing here bounds it, so zero or a negative value is
     * kept unchanged.
     */
    int levelRange;

    int priority;

    public TSLevelRangeConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.levelRangeConstraint"));
    }

    public TSLevelRangeConstraint(List nodeList, int priority, int levelRange) {
        // Uses the property key string as the name: (list, 1, 3) gives a constraint named
        // hierarchical.levelRangeConstraint with priority 1 and levelRange 3.
        this("hierarchical.levelRangeConstraint", nodeList, priority, levelRange);
    }

    public TSLevelRangeConstraint(String text, List nodeList, int priority, int levelRange) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.levelRangeConstraint"));
        this.setName(text);
        this.priority = priority;
        this.levelRange = levelRange;
        nodes = nodeList;
    }

    @Override
    public void computeIfValidConstraint() {
        // A range over a single node is rejected by the size test; duplicates are left to
        // isUnique.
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
     * Adds nothing to the base method. The owner set here is what write compares each node's owner
     * against.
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
    public void setLevelRange(int levelRange) {
        this.levelRange = levelRange;
    }

    @Override
    public int getLevelRange() {
        return levelRange;
    }

    @Override
    public void write(TSGraphObjectTable objectTable, Writer writer) throws IOException {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");
        buffer.append("levelRange: " + levelRange + "\n");
        buffer.append("nodeList:\n");
        buffer.append("{\n");
        // A node is written only if it is owned and belongs to the owner or to the graph from the
        // owner's hideGraph(). That second test casts the owner to TSDGraph.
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
        // Starts from a new Vector, so nodes held before the call are dropped.
        nodes = new Vector();
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("levelRange");
        levelRange = parser.getInt();
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();

        // Each node entry carries an ID that objectTable maps back to a node. The first other
        // token ends the loop and is pushed back for parseCloseBracket.
        while (parser.getString().equals("node")) {
            int nodeID = parser.getInt();
            nodes.add(objectTable.get(nodeID));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
