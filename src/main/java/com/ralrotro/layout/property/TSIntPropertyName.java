/*
 * Pairs a property name with an int fallback. TSBaseIntLayoutProperty starts its value from it,
 * and TSProperties.getValue returns it when an object holds no such property.
 */
package com.ralrotro.layout.property;

import com.ralrotro.util.TSTailorPropertyName;

/**
 * The name of an integer tailor property, with the value an object has when it does not hold
 * the property.
 */
public class TSIntPropertyName extends TSTailorPropertyName {

    private int defaultValue;


    public TSIntPropertyName(String group, String name, int defaultValue) {
        super(group, name);
        this.defaultValue = defaultValue;
    }


    public int getDefaultValue() {
        return this.defaultValue;
    }
}
