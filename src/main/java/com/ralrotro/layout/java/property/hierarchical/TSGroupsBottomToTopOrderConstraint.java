package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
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
 * The first list is to be placed lower than the second list. Order within each list carries no
 * meaning.
 */
public final class TSGroupsBottomToTopOrderConstraint extends TSLayoutConstraintProperty implements TSHasPriorityConstraint, TSHasTwoNodeListsConstraint {

    private static final String constraintName = "hierarchical.groupsBottomToTopOrderConstraint";
    private List firstList;
    private List secondList;
    private int priority;


    /**
     * Leaves both lists null. They must be set or read before validation, add, remove or write.
     */
    public TSGroupsBottomToTopOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));

    }


    public TSGroupsBottomToTopOrderConstraint(List firstList, List secondList, int priority) {
        this(constraintName, firstList, secondList, priority);
    }

    
    /**
     * Both lists are kept by reference, not copied. The name only sets the display name; the
     * property name stays the constant.
     */
    public TSGroupsBottomToTopOrderConstraint(String name, List firstList, List secondList, int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));
        setName(name);
        this.priority = priority;

        this.firstList = firstList;
        this.secondList = secondList;
    }


    
	/**
	 * Joins the lists into one copy so that a node in both lists counts as a duplicate. Both lists
	 * must be non-empty. Only the copy is built; the stored lists are not changed.
	 */
	public void computeIfValidConstraint() {
        List list = new ArrayList(firstList);
        list.addAll(secondList);

        setIsValid(((firstList.size() > 0) && (secondList.size() > 0)) && isUnique(list));
    }


    /**
     * Sets the first list. This is the list of nodes which are placed lower.
     */
    public void setFirstList(List lowerList) {
        // Validity is not recomputed on any setter, add or remove. Call computeIfValidConstraint
        // after edits.
        this.firstList = lowerList;
    }


    /**
     * Sets the second list. This is the list of nodes which are placed higher.
     */
    public void setSecondList(List higherList) {
        this.secondList = higherList;
    }


    /**
     * Returns the first list of nodes which are to be placed lower.
     */
    public List getFirstList() {
        return firstList;
    }


    /**
     * Returns the second list of nodes which are to be placed higher.
     */
    public List getSecondList() {
        return secondList;
    }


    /**
     * Adds a node to the first list.
     *
     * @param node the node to add
     */
    public void addToFirstList(TSNode node) {
        firstList.add(node);
    }


    /**
     * Adds a node to the first list at the specified index.
     *
     * @param index the index at which the node is to be added
     * @param node  the node to add
     */
    public void addToFirstList(int index, TSNode node) {
        firstList.add(index, node);
    }


    /**
     * Adds a node to the second list.
     *
     * @param node the node to add
     */
    public void addToSecondList(TSNode node) {
        secondList.add(node);
    }


    /**
     * Adds a node to the second list at the specified index.
     *
     * @param index the index at which the node is to be added
     * @param node  the node to add
     */
    public void addToSecondList(int index, TSNode node) {
        secondList.add(index, node);
    }


    /**
     * Removes a node from the first list.
     *
     * @param node the node to remove
     */
    public void removeFromFirstList(TSNode node) {
        firstList.remove(node);
    }


    /**
     * Removes a node from the second list.
     *
     * @param node the node to remove
     */
    public void removeFromSecondList(TSNode node) {
        secondList.remove(node);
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
     * Output order is name, priority, then the firstList block, then the secondList block. read
     * depends on this exact order.
     */
    public void write(TSGraphObjectTable table, Writer writer) throws IOException {
        TSGraphObject node;
        StringBuffer buffer;

        buffer = new StringBuffer();
        buffer.append(getClass().getName() + ":\n");
        buffer.append("{\n");
        buffer.append("text: " + getName() + "\n");
        buffer.append("priority: " + priority + "\n");

        buffer.append("firstList:\n");
        buffer.append("{\n");
        // only nodes owned by the owner graph or its hide graph are written
        for (Iterator i = firstList.iterator(); i.hasNext();) {
            // Nodes owned by neither the owner graph nor its hide graph are skipped. One list can
            // then be written empty, and it will fail validation after reading.
            node = (TSNode) i.next();
            if (node.isOwned() &&
                    (node.getOwner() == getOwner() ||
                            node.getOwner() == ((TSDGraph) getOwner()).hideGraph())) {
                buffer.append("node: " + table.getID(node) + "\n");
            }
        }
        buffer.append("}\n");

        buffer.append("secondList:\n");
        buffer.append("{\n");
        // Uses the same ownership filter as the first list, so both lists are trimmed by the same
        // rule.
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

        // New Vectors replace the old lists, so lists handed in by a caller are not changed by
        // reading.
        firstList = new Vector();
        secondList = new Vector();

        parser.parseInputString("text"); //text
        setName(parser.getText().trim());
        parser.parseInputString("priority"); // priority
        setPriority(parser.getInt());
        parser.parseInputString("firstList"); // firstList

        parser.parseOpenBracket();
        // Reads pairs until a token other than "node" appears.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            firstList.add(table.get(id));
        }

        // Returns the extra token read by the loop so the closing bracket can be consumed before
        // "secondList".
        parser.pushBack();
        parser.parseCloseBracket();
        parser.parseInputString("secondList"); // secondList

        parser.parseOpenBracket();
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            secondList.add(table.get(id));
        }
        // Returns the extra token read by the loop so the closing bracket of the second list can
        // be parsed.
        parser.pushBack();
        parser.parseCloseBracket();
    }

}
