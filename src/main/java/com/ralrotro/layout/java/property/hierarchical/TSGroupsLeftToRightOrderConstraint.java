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
 * The constraint to maintain the specified left-to-right order between two lists of nodes.
 * <p>
 * This constraint is used to specify left-to-right order between two lists of nodes.
 * Consider this example: firstList:{1,2,3}, secondList:{1',2'} On satisfying this constraint successfully, the TSE
 * will place the whole group of first list to be placed "entirely" on the left of the whole group of second list, but
 * the order within the list (its internal location) will not be significant.
 * The graph would typically look like:
 * \       1        1'       /
 * \      2         2'      /
 * \     3           	   /
 */
public final class TSGroupsLeftToRightOrderConstraint extends TSLayoutConstraintProperty implements TSHasTwoNodeListsConstraint, TSHasPriorityConstraint {

    /**
     * The tailor property name always uses this constant, whatever display name the constructor is
     * given.
     */
    private final static String constraintName = "hierarchical.groupsLeftToRightOrderConstraint";

    /**
     * These fields have package access, unlike the private fields of the bottom-to-top
     * constraints. Any class in this package can replace or change them without going through the
     * setters.
     */
    List firstList;
    List secondList;
    int priority;


    /**
     * Leaves both lists and the priority unset. Lists must be supplied by setters or read before
     * validation, add, remove or write.
     */
    public TSGroupsLeftToRightOrderConstraint() {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));

    }


    public TSGroupsLeftToRightOrderConstraint(List firstList, List secondList, int priority) {
        this(constraintName, firstList, secondList, priority);
    }

    
    /**
     * The lists are kept by reference, so changes made by the caller later take effect here. They
     * also bypass validation until computeIfValidConstraint runs again.
     */
    public TSGroupsLeftToRightOrderConstraint(
            String name,
            List firstList,
            List secondList,
            int priority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", constraintName));
        setName(name);
        this.priority = priority;

        this.firstList = firstList;
        this.secondList = secondList;
    }


    
	/**
	 * Each list needs at least one node. A node in both lists fails the uniqueness check on the
	 * combined copy, since it cannot be both left and right.
	 */
	public void computeIfValidConstraint() {
        List list = new ArrayList(firstList);
        list.addAll(secondList);

        setIsValid(((firstList.size() >= 1) && (secondList.size() >= 1)) && isUnique(list));
    }


    /**
     * A list of TSDNode objects to occupy the left side region.
     *
     * @param list List of TSDNode objects
     * @see #getFirstList( )
     */
    public void setFirstList(List list) {
        // Does not revalidate. An empty or overlapping list stays marked with its old validity
        // until computeIfValidConstraint is called.
        this.firstList = list;
    }


    /**
     * A list of TSDNode objects to occupy the right side region.
     *
     * @param list List of TSDNode objects
     * @see #getSecondList( )
     */
    public void setSecondList(List list) {
        this.secondList = list;
    }


    /**
     * A list of TSDNode objects to occupy the left side region.
     *
     * @return List of TSDNode objects
     * @see #setFirstList( List list )
     */
    public List getFirstList() {
        return firstList;
    }


    /**
     * A list of TSDNode objects to occupy the right side region.
     *
     * @return List of TSDNode objects
     * @see #setSecondList( List list )
     */
    public List getSecondList() {
        return secondList;
    }


    /**
     * Adds a node to the first list.
     *
     * @param node TSDNode to add
     */
    public void addToFirstList(TSNode node) {
        firstList.add(node);
    }


    /**
     * Adds a node to the first list at the specified index.
     *
     * @param index index at which the node is to be added
     * @param node  TSDNode to add
     */
    public void addToFirstList(int index, TSNode node) {
        firstList.add(index, node);
    }


    /**
     * Adds a node to the second list.
     *
     * @param node TSDNode to add
     */
    public void addToSecondList(TSNode node) {
        secondList.add(node);
    }


    /**
     * Adds a node to the second list at the specified index.
     *
     * @param index index at which the node is to be added
     * @param node  TSDNode to add
     */
    public void addToSecondList(int index, TSNode node) {
        secondList.add(index, node);
    }


    /**
     * Removes a node from the first list.
     *
     * @param node TSDNode to remove
     */
    public void removeFromFirstList(TSNode node) {
        firstList.remove(node);
    }


    /**
     * Removes a node from the second list.
     *
     * @param node TSDNode to remove
     */
    public void removeFromSecondList(TSNode node) {
        secondList.remove(node);
    }


    @Override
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
    @Override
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
    @Override
    public int getPriority() {
        return priority;
    }


    /**
     * Writes name, priority, the firstList block, then the secondList block, each entry as "node:
     * <id>". Example: ids 3 and 5 on the left, 8 on the right give two entries under firstList and
     * one under secondList.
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
            node = (TSNode) i.next();
            // Keeps only nodes owned by the owner graph or its hide graph. Others are dropped, so
            // a saved list may be shorter than the one in memory. The cast needs a TSDGraph owner
            // when the first comparison fails.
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

        // Fresh Vectors replace the current lists rather than clearing them, so a caller's lists
        // are left as they were.
        firstList = new Vector();
        secondList = new Vector();

        parser.parseInputString("text"); //text
        setName(parser.getText().trim());
        parser.parseInputString("priority"); // priority
        setPriority(parser.getInt());
        parser.parseInputString("firstList"); // firstList

        parser.parseOpenBracket();
        // Reads entries until a token other than "node" shows up. That token has already been
        // consumed.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            firstList.add(table.get(id));
        }

        // Puts the extra token back so parseCloseBracket sees it. Without this the parser would be
        // one token ahead for "secondList".
        parser.pushBack();
        parser.parseCloseBracket();
        parser.parseInputString("secondList"); // secondList

        parser.parseOpenBracket();
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            secondList.add(table.get(id));
        }
        // Same push back for the second block; the outer closing bracket is not consumed here.
        parser.pushBack();
        parser.parseCloseBracket();
    }

}
