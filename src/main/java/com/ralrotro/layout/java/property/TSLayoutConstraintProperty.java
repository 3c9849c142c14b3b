/*
 * Only forwards the name to its base class. Being abstract, it is used through concrete
 * subclasses, each of which must keep the no-argument constructor that copying relies on.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.util.TSTailorPropertyName;

/**
 * The base of the constraints that the Java layouts read. Subclasses have a public no-argument
 * constructor, because the layout copies a constraint by creating a new instance of its class.
 */
public abstract class TSLayoutConstraintProperty extends TSBaseLayoutConstraintProperty {

    protected TSLayoutConstraintProperty(TSTailorPropertyName propertyName) {
        super(propertyName);
    }
}
