/*
 * Holds one double in a field that is seeded from the name's default at construction. The getter
 * and setter touch only that field, and the name itself is handed to the superclass.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.property.TSDoublePropertyName;

/**
 * A double-valued layout property, set on an object under the name of its key. It starts with
 * the key's default value.
 */
public class TSDoubleLayoutProperty extends TSTailorProperty {

    private double currentValue;


    public TSDoubleLayoutProperty(TSDoublePropertyName propertyName) {
        super(propertyName);
        this.currentValue = propertyName.getDefaultValue();
    }


    public double getCurrentValue() {
        return this.currentValue;
    }


    public void setCurrentValue(double value) {
        this.currentValue = value;
    }
}
