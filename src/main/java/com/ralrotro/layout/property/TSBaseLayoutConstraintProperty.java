/*
 * Base for the layout constraints a graph stores as tailor properties. Subclasses add their own
 * lists and numbers, decide validity in computeIfValidConstraint, and write and read themselves as
 * text through a TSGraphObjectTable and a TSParser. The valid and fulfilled flags are plain fields
 * that callers set. Nothing here recomputes them when the constraint's contents change.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

/**
 * A layout constraint set on a graph. All constraints of one class share a property name, so
 * constraints are not keyed by name: a graph holds any number of them, and each is removed as
 * the object it is. Besides the property name, a constraint has a display name, a validity
 * flag that computeIfValidConstraint sets from its contents, and a fulfilled flag that the
 * layout sets after it ran.
 */
public abstract class TSBaseLayoutConstraintProperty extends TSTailorProperty {

    private String name;
    /**
     * Stays false until setIsValid is called, so a freshly built constraint reads as invalid until
     * computeIfValidConstraint has run.
     */
    private boolean valid;
    /**
     * False on construction and never cleared here, so a value left by an earlier layout run stays
     * until setFulfilled is called again.
     */
    private boolean fulfilled;


    /**
     * The display name starts as the property name.
     */
    protected TSBaseLayoutConstraintProperty(TSTailorPropertyName propertyName) {
        super(propertyName);
        // Only the display name starts from the property name; setName changes the display name
        // and leaves the property name, and so the key, as it was.
        this.name = propertyName.getName();
    }


    protected boolean isKeyedByName() {
        return false;
    }


    public String getName() {
        return this.name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public boolean isValid() {
        return this.valid;
    }


    public void setIsValid(boolean valid) {
        this.valid = valid;
    }


    public boolean isFulfilled() {
        return this.fulfilled;
    }


    public void setFulfilled(boolean fulfilled) {
        this.fulfilled = fulfilled;
    }


    /**
     * Returns true if no element occurs twice in the list.
     */
    public static boolean isUnique(List list) {
        // Builds a set from the list and compares the sizes, so duplicates are found through the
        // elements' equals and hashCode: [n1, n2, n1] gives 2 against 3 and returns false, and an
        // empty list returns true.
        return new HashSet(list).size() == list.size();
    }


    /**
     * Sets the validity flag from the constraint's lists and values.
     */
    public abstract void computeIfValidConstraint();


    /**
     * Writes the constraint as a block that read parses back: the class name and a colon, then
     * its fields inside braces. Graph objects are written as their IDs in the table.
     */
    public abstract void write(TSGraphObjectTable table, Writer writer) throws IOException;


    /**
     * Reads the fields that write emitted. The caller has consumed the class name line and the
     * opening brace, and consumes the closing brace afterwards.
     */
    public abstract void read(TSGraphObjectTable table, TSParser parser) throws IOException;
}
