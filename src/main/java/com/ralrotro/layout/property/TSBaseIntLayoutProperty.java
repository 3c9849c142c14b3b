/*
 * Keeps one int value under a TSIntPropertyName, read and written through getCurrentValue and
 * setCurrentValue. TSProperties returns this value, or the name's default when an object holds no
 * such property.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSTailorProperty;

/**
 * An integer layout property. It starts with its name's default value.
 */
public abstract class TSBaseIntLayoutProperty extends TSTailorProperty {

    private int currentValue;


    protected TSBaseIntLayoutProperty(TSIntPropertyName propertyName) {
        super(propertyName);
        this.currentValue = propertyName.getDefaultValue();
    }


    public int getCurrentValue() {
        return this.currentValue;
    }


    public void setCurrentValue(int value) {
        this.currentValue = value;
    }
}
