/*
 * Pairs a name, fixed at construction since no setter changes it, with the graph object that owns
 * the property; subclasses supply the value, and isKeyedByName decides whether setting the
 * property replaces another of the same name.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

/**
 * A value tailored on one graph object under a property name. An object holds one property
 * of each name, except for properties that are not keyed by name (layout constraints), of
 * which it may hold any number.
 */
public abstract class TSTailorProperty {

    private TSTailorPropertyName propertyName;
    /**
     * Stays null until setOwner is called, because the constructor takes only the name.
     */
    private TSGraphObject owner;


    protected TSTailorProperty(TSTailorPropertyName propertyName) {
        this.propertyName = propertyName;
    }


    public TSTailorPropertyName getPropertyName() {
        return this.propertyName;
    }


    /**
     * Returns the object that holds this property. It is the first object the property was
     * set on; a property shared with other objects keeps that owner.
     */
    public TSGraphObject getOwner() {
        return this.owner;
    }


    public void setOwner(TSGraphObject owner) {
        this.owner = owner;
    }


    /**
     * Returns whether setting this property replaces the one of the same name. Properties that
     * return false coexist with others of their name and are removed by identity.
     */
    protected boolean isKeyedByName() {
        // The default keys every property by name; only a subclass that overrides this can coexist
        // with others of its name.
        return true;
    }
}
