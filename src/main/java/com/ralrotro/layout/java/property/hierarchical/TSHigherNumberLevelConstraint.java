package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasDistanceConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The constraint to maintain the specified order and distance constraint between two lists of nodes.
 * <p>
 * The ranking algorithm attempts to put nodes of the first list at a certain number of level above nodes of the second
 * list. The nodes both in the first and in the second list may be on different levels. The distance to be kept between
 * two levels is specified by the "distance" parameter. Consider this example: firstList:{1,2,3}, secondList:{1',2'}
 * distance: 3
 * <p>
 * On satisfying this constraint successfully, the TSE will place the whole group of first list to be placed
 * "entirely" to the higher levels of the whole group of second list such that they are at least by 3 levels apart
 * (distance of 3 levels).
 */
public final class TSHigherNumberLevelConstraint
        extends TSLayoutConstraintProperty
        implements TSHasPriorityConstraint, TSHasTwoNodeListsConstraint, TSHasDistanceConstraint {

    /**
     * These fields have package access. Other classes in this package can change them directly,
     * skipping setters and validation.
     */
    List firstList;
    List secondList;
    private static final String constraintName = "hierarchical.higherNumberLevelConstraint";
    int distance;
    int priority;


    public TSHigherNumberLevelConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));
    }


    /**
     * priority comes before distance. Both are int, so swapped arguments still compile and give a
     * different constraint.
     */
    public TSHigherNumberLevelConstraint(List firstList, List secondList, int priority, int distance) {
        this(constraintName, firstList, secondList, priority, distance);
    }

    
    /**
     * The lists are kept by reference. The name sets only the display name, while the property
     * name stays the constant.
     */
    public TSHigherNumberLevelConstraint(String name, List firstList, List secondList, int priority, int distance) {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));
        setName(name);
        this.priority = priority;
        this.distance = distance;

        this.firstList = firstList;
        this.secondList = secondList;
    }


    
	/**
	 * Each list needs at least one node. The combined copy makes a node in both lists a duplicate,
	 * so it fails isUnique.
	 */
	public void computeIfValidConstraint() {
        List list = new ArrayList(firstList);
        list.addAll(secondList);

        setIsValid(((firstList.size() >= 1) && (secondList.size() >= 1)) && isUnique(list));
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
     * Sets the distance in ranks/levels which the first list will be placed above the second list.
     *
     * @param distance the distance in ranks/levels which the first list will be placed above the second list.
     * @see #getDistance
     */
    public void setDistance(int distance) {
        // No range check. Zero or negative values are stored and written as they are.
        this.distance = distance;
    }


    /**
     * Returns the distance in ranks/levels which the first list will be placed above the second list.
     *
     * @return the distance in ranks/levels which the first list will be placed above the second list.
     * @see #setDistance
     */
    public int getDistance() {
        return distance;
    }


    /**
     * Output order is name, priority, distance, then the firstList and secondList blocks. For
     * priority 1 and distance 3, the lines "priority: 1" and "distance: 3" come before
     * "firstList:".
     */
    public void write(TSGraphObjectTable table, Writer writer) throws IOException {
        TSGraphObject node;
        StringBuffer buffer;

        buffer = new StringBuffer();
        buffer.append(getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");
        buffer.append("distance: " + distance + "\n");

        buffer.append("firstList:\n");
        buffer.append("{\n");
        // only nodes owned by the owner graph or its hide graph are written
        for (Iterator i = firstList.iterator(); i.hasNext();) {
            node = (TSNode) i.next();
            // Nodes owned by neither the owner graph nor its hide graph are left out. A list that
            // loses all its nodes reads back empty and fails validation.
            if (node.isOwned() &&
                    (node.getOwner() == getOwner() ||
                            node.getOwner() == ((TSDGraph) getOwner()).hideGraph())) {
                buffer.append("node: " + table.getID(node) + "\n");
            }
        }
        buffer.append("}\n");

        buffer.append("secondList:\n");
        buffer.append("{\n");
        for (Iterator i = secondList.iterator(); i.hasNext();) {
            node = (TSNode) i.next();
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

        // Both lists are replaced with new Vectors, not cleared, so lists shared with a caller
        // keep their contents.
        firstList = new Vector();
        secondList = new Vector();

        parser.parseInputString("text"); //text
        setName(parser.getText().trim());
        parser.parseInputString("priority"); // priority
        setPriority(parser.getInt());
        // Must be parsed between priority and firstList to match the order used by write.
        parser.parseInputString("distance"); // distance
        // Assigned directly. setDistance only assigns, so the result is the same for now.
        distance = parser.getInt();
        parser.parseInputString("firstList"); // firstList

        parser.parseOpenBracket();
        // Consumes "node" and ID pairs until another token. The loop reads that extra token.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            firstList.add(table.get(id));
        }

        // Returns the extra token so the first list's closing bracket is parsed before
        // "secondList" is expected.
        parser.pushBack();
        parser.parseCloseBracket();
        parser.parseInputString("secondList"); // secondList

        parser.parseOpenBracket();
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            secondList.add(table.get(id));
        }
        // Same push back; only the second list's bracket is parsed, and the outer closing bracket
        // is left for the caller.
        parser.pushBack();
        parser.parseCloseBracket();
    }

    /**
     * Sets the first list of TSDNode objects.
     * @param list List of TSDNode objects
     */
    public void setFirstList(List list) {
        // Stores the reference and does not revalidate. Call computeIfValidConstraint after any
        // list change.
        this.firstList = list;
    }

    /**
     * Sets the second list of TSDNode objects.
     * @param list List of TSDNode objects
     */
    public void setSecondList(List list) {
        this.secondList = list;
    }

    /**
     * Returns the first list of TSDNode objects.
     * @return List of TSDNode objects
     */
    public List getFirstList() {
        return firstList;
    }

    /**
     * Returns the second list of TSDNode objects.
     * @return List of TSDNode objects
     */
    public List getSecondList() {
        return secondList;
    }

    /**
     * Adds a node to the first list.
     * @param node TSDNode to add
     */
    public void addToFirstList(TSNode node) {
        firstList.add(node);
    }

    /**
     * Adds a node to the first list at the specified index.
     * @param index index at which the node is to be added
     * @param node TSDNode to add
     */
    public void addToFirstList(int index, TSNode node) {
        firstList.add(index, node);
    }

    /**
     * Adds a node to the second list.
     * @param node TSDNode to add
     */
    public void addToSecondList(TSNode node) {
        secondList.add(node);
    }

    /**
     * Adds a node to the second list at the specified index.
     * @param index index at which the node is to be added
     * @param node TSDNode to add
     */
    public void addToSecondList(int index, TSNode node) {
        secondList.add(index, node);
    }

    /**
     * Removes a node from the first list.
     * @param node TSDNode to remove
     */
    public void removeFromFirstList(TSNode node) {
        firstList.remove(node);
    }

    /**
     * Removes a node from the second list.
     * @param node TSDNode to remove
     */
    public void removeFromSecondList(TSNode node) {
        secondList.remove(node);
    }

}
