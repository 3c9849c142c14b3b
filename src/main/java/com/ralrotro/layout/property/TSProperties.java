/*
 * Static lookups that turn a typed property name into a value. Each one asks the object for its
 * tailor property under the key, casts it to the class that matches the key's type, and returns
 * either its current value or the key's default. The lookups only read: no property is created or
 * stored.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;

/**
 * Reads layout properties. Each getValue returns the value of the property that the object
 * holds under the key's name, or the key's default when the object holds none. The key's type
 * decides the type of the result.
 */
public class TSProperties {

    public static boolean getValue(TSGraphObject object, TSBooleanPropertyName key) {
        // The cast expects a TSBooleanLayoutProperty. Names compare by their string alone, so a
        // property of another class stored under the same name makes this throw
        // ClassCastException.
        TSBooleanLayoutProperty property = (TSBooleanLayoutProperty) object.getTailorProperty(key);

        return (property == null) ? key.getDefaultValue() : property.getCurrentValueAsBoolean();
    }


    public static int getValue(TSGraphObject object, TSIntPropertyName key) {
        TSBaseIntLayoutProperty property = (TSBaseIntLayoutProperty) object.getTailorProperty(key);

        return (property == null) ? key.getDefaultValue() : property.getCurrentValue();
    }


    public static double getValue(TSGraphObject object, TSDoublePropertyName key) {
        TSDoubleLayoutProperty property = (TSDoubleLayoutProperty) object.getTailorProperty(key);

        return (property == null) ? key.getDefaultValue() : property.getCurrentValue();
    }
}
