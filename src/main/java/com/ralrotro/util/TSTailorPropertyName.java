/*
 * Equality and hashing both use only the name string, so they agree with each other and a name
 * works as a hash key. Subclasses that add a default compare the same way.
 */
package com.ralrotro.util;

/**
 * The name under which an object holds a tailor property. The group argument is not kept:
 * nothing reads it. Two names are equal when their names are.
 */
public class TSTailorPropertyName {

    private String name;


    public TSTailorPropertyName(String group, String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }


    public boolean equals(Object object) {
        // A null name throws a NullPointerException here and in hashCode.
        return (object instanceof TSTailorPropertyName)
            && this.name.equals(((TSTailorPropertyName) object).name);
    }


    public int hashCode() {
        return this.name.hashCode();
    }
}
