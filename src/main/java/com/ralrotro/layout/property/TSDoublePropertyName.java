/*
 * Pairs a property name with a double fallback for TSProperties.getValue. The default takes no
 * part in equality, so names that differ only in their defaults find the same property.
 */
package com.ralrotro.layout.property;

import com.ralrotro.util.TSTailorPropertyName;

/**
 * The name of a double-valued tailor property, with the value an object has when it does not
 * hold the property.
 */
public class TSDoublePropertyName extends TSTailorPropertyName {

    private double defaultValue;


    public TSDoublePropertyName(String group, String name, double defaultValue) {
        super(group, name);
        this.defaultValue = defaultValue;
    }


    public double getDefaultValue() {
        return this.defaultValue;
    }
}
