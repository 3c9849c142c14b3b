package com.ralrotro.util;

/**
 * The name of a tailor property: the group it belongs to and the name under which an object
 * holds it. Two names are equal when their names are.
 */
public class TSTailorPropertyName {

    private String group;
    private String name;


    public TSTailorPropertyName(String group, String name) {
        this.group = group;
        this.name = name;
    }


    public String getGroup() {
        return this.group;
    }


    public String getName() {
        return this.name;
    }


    public boolean equals(Object object) {
        return (object instanceof TSTailorPropertyName)
            && this.name.equals(((TSTailorPropertyName) object).name);
    }


    public int hashCode() {
        return this.name.hashCode();
    }


    public String toString() {
        return this.name;
    }
}
