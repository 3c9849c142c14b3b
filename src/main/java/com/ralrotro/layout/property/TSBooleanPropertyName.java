/*
 * Pairs a property name with a boolean fallback that TSProperties.getValue returns when an object
 * holds nothing under this name. Equality still compares the name only.
 */
package com.ralrotro.layout.property;

import com.ralrotro.util.TSTailorPropertyName;

/**
 * The name of a boolean tailor property, with the value an object has when it does not hold
 * the property.
 */
public class TSBooleanPropertyName extends TSTailorPropertyName {

    private boolean defaultValue;


    public TSBooleanPropertyName(String group, String name, boolean defaultValue) {
        super(group, name);
        this.defaultValue = defaultValue;
    }


    public boolean getDefaultValue() {
        return this.defaultValue;
    }
}
