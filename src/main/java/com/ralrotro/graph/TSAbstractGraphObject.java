/*
 * Implements the state every graph object shares: the owner reference, two untyped scratch slots
 * and a TSTailorMap created on first use. Until the first setTailorProperty there is no map, so
 * the property readers return null rather than an empty list or property;
 * removeAllTailorProperties returns the object to that state.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

import java.util.List;

/**
 * The common state of graph objects: owner, scratch slots and tailor properties.
 */
public abstract class TSAbstractGraphObject implements TSGraphObject {

    /**
     * The owning graph of a node or an edge, or the node or edge of a label; null when the
     * object is not owned.
     */
    protected TSGraphObject owner;

    private Object utilityObject;
    private Object userObject;
    private TSTailorMap tailorMap;


    public boolean isOwned() {
        return this.owner != null;
    }


    public TSGraphObject getOwner() {
        return this.owner;
    }


    public Object getUtilityObject() {
        return this.utilityObject;
    }


    public void setUtilityObject(Object object) {
        this.utilityObject = object;
    }


    public Object getUserObject() {
        return this.userObject;
    }


    public void setUserObject(Object object) {
        this.userObject = object;
    }


    public TSTailorMap getTailorMap() {
        return this.tailorMap;
    }


    public List getTailorProperties() {
        return (this.tailorMap == null) ? null : this.tailorMap.toList();
    }


    public TSTailorProperty getTailorProperty(TSTailorPropertyName name) {
        return (this.tailorMap == null) ? null : this.tailorMap.getTailorProperty(name);
    }


    /**
     * Sets the property on this object. A property without an owner takes this object as its
     * owner; a shared one keeps the owner it has.
     */
    public void setTailorProperty(TSTailorProperty property) {
        if (this.tailorMap == null) {
            this.tailorMap = new TSTailorMap();
        }

        this.tailorMap.setTailorProperty(property);

        // Runs after the map holds the property; a property with no owner takes this object, so
        // setting it later on a second object leaves the first one as its owner.
        if (property.getOwner() == null) {
            property.setOwner(this);
        }
    }


    public void removeAllTailorProperties() {
        // Drops the whole map, including properties owned by this object; their owner fields are
        // left as they are.
        this.tailorMap = null;
    }
}
