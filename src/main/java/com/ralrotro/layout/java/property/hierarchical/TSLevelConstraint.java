/*
 * Ties one or more nodes to a level rule for the hierarchical layout: a type code, a level number
 * and a priority, plus a node list. The constructors, setters or read fill these fields.
 * computeIfValidConstraint requires at least one node and isUnique. write emits text, priority,
 * constraintType, levelNumber and the node IDs in the order read expects. isLevelIgnored tells
 * callers when the level number has no effect.
 */
package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasLevelConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

public final class TSLevelConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint, TSHasLevelConstraint {
    private static final String propertyKey = "hierarchical.levelConstraint";

    /**
     * The type codes are 0 to 4, 15 and 16, which stay apart from the 5 to 9 used by
     * TSOrderConstraint. Neither the constructors nor read check that constraintType is one of
     * them.
     */
    public static final int CONSTRAINT_MIN_LEVEL = 0;

    public static final int CONSTRAINT_MAX_LEVEL = 1;

    public static final int CONSTRAINT_EXACT_LEVEL = 2;

    public static final int CONSTRAINT_LOWEST_LEVEL = 3;

    public static final int CONSTRAINT_HIGHEST_LEVEL = 4;

    public static final int CONSTRAINT_LEVEL_RANGE = 15;

    public static final int CONSTRAINT_IN_SAME_LEVEL = 16;

    /**
     * Holds the caller's list itself; it is null after the no-argument constructor until setList
     * or read assigns one.
     */
    private List nodes;

    int level;

    int priority;

    int constraintType;

    public TSLevelConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.levelConstraint"));
    }

    public TSLevelConstraint(String text, int constraintType, List nodeList, int priority, int level) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.levelConstraint"));
        this.setName(text);
        this.constraintType = constraintType;
        this.priority = priority;
        this.level = level;
        nodes = nodeList;
    }

    /**
     * The single-node form wraps the node in a new Vector, so later addToList calls grow this
     * object's own list.
     */
    public TSLevelConstraint(String text, int constraintType, TSNode node, int priority, int level) {
        super(new TSTailorPropertyName("layout.java.hierarchical", "hierarchical.levelConstraint"));
        this.setName(text);
        this.constraintType = constraintType;
        this.priority = priority;
        this.level = level;
        nodes = new Vector();
        nodes.add(node);
    }

    @Override
    public void computeIfValidConstraint() {
        // One node is enough here, unlike the two-node minimum of the ordering and same-level
        // constraints. [a, a] still has to pass isUnique.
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
        buffer.append("levelNumber: " + level + "\n");
        buffer.append("nodeList:\n");
        buffer.append("{\n");
        // Only nodes owned by this constraint's owner, or by the graph its hideGraph() returns,
        // are written. Others drop out silently, so a one-node constraint on a foreign node writes
        // an empty list and reads back invalid.
        for (TSNode node : (List<TSNode>) nodes) {
            if (node.isOwned()) {
                if ((node.getOwner() == getOwner())
                        || (node.getOwner() == ((TSDGraph) getOwner()).hideGraph())) {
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
        // The name is trimmed on read but written untrimmed, so surrounding spaces do not survive
        // a round trip.
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("constraintType");
        constraintType = parser.getInt();
        parser.parseInputString("levelNumber");
        // levelNumber is always read and written, even for the lowest- and highest-level types
        // where isLevelIgnored is true.
        level = parser.getInt();
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();

        // Reads node entries until a different token appears. pushBack then makes that token
        // available to parseCloseBracket.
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
        // Follows List.add(int, E), so an index below 0 or above the current size throws
        // IndexOutOfBoundsException.
        nodes.add(index, node);
    }

    @Override
    public void remove(TSNode node) {
        nodes.remove(node);
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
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

    /**
     * With constraintType 3 or 4 this returns true and the stored level has no effect; with 2 it
     * returns false.
     */
    public boolean isLevelIgnored() {
        return (constraintType == CONSTRAINT_LOWEST_LEVEL)
                || (constraintType == CONSTRAINT_HIGHEST_LEVEL);
    }
}
