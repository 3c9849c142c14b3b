/*
 * Declares the common contract of graph objects, which TSAbstractGraphObject implements:
 * ownership, two untyped scratch slots and tailor properties looked up by name. The slots hold any
 * Object, so readers must cast what they get.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

import java.util.List;

/**
 * An object of a graph: a graph, node, edge or label. Each may carry tailor properties and two
 * scratch slots that algorithms use while they run.
 */
public interface TSGraphObject {

    /**
     * Returns whether some object owns this one.
     */
    boolean isOwned();

    /**
     * Returns the owner: the graph of a node or an edge, the node or edge of a label.
     */
    TSGraphObject getOwner();

    Object getUtilityObject();

    void setUtilityObject(Object object);

    Object getUserObject();

    void setUserObject(Object object);

    /**
     * Returns the tailor map, or null when this object has no tailor property.
     */
    TSTailorMap getTailorMap();

    /**
     * Returns the same list in the same order as getTailorMap().toList(), or null.
     */
    List getTailorProperties();

    /**
     * Returns the property of the given name, or null.
     */
    TSTailorProperty getTailorProperty(TSTailorPropertyName name);

    /**
     * Adds or replaces by name under TSTailorMap's rules, creating the map on first use.
     */
    void setTailorProperty(TSTailorProperty property);

    void removeAllTailorProperties();
}
