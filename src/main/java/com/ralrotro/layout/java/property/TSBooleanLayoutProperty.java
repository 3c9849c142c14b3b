/*
 * Holds one boolean in a field that is seeded from the name's default at construction. The getter
 * and setter touch only that field, and the name itself is handed to the superclass.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.property.TSBooleanPropertyName;

/**
 * A boolean layout property, set on an object under the name of its key. It starts with the
 * key's default value.
 */
public class TSBooleanLayoutProperty extends TSTailorProperty {

    private boolean currentValue;


    public TSBooleanLayoutProperty(TSBooleanPropertyName propertyName) {
        super(propertyName);
        this.currentValue = propertyName.getDefaultValue();
    }


    public boolean getCurrentValueAsBoolean() {
        return this.currentValue;
    }


    public void setCurrentValue(boolean value) {
        this.currentValue = value;
    }
}
