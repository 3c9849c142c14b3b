/*
 * Only passes the int property name to its base class; all storage and behavior come from that
 * class.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.layout.property.TSIntPropertyName;

/**
 * An integer layout property, set on an object under the name of its key.
 */
public class TSIntLayoutProperty extends TSBaseIntLayoutProperty {

    public TSIntLayoutProperty(TSIntPropertyName propertyName) {
        super(propertyName);
    }
}
