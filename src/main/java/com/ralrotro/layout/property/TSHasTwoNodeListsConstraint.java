/*
 * Lets callers read and replace each of a constraint's two node lists separately, as raw Lists.
 */
package com.ralrotro.layout.property;

import java.util.List;

/**
 * A constraint between two lists of nodes.
 */
public interface TSHasTwoNodeListsConstraint {

    List getFirstList();

    List getSecondList();

    void setFirstList(List list);

    void setSecondList(List list);
}
