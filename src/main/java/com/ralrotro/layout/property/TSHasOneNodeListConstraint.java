/*
 * Lets callers read, replace or edit a constraint's node list, by appending, inserting at an
 * index, or removing one node.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSNode;

import java.util.List;

/**
 * A constraint on one list of nodes.
 */
public interface TSHasOneNodeListConstraint {

    List getList();

    void setList(List nodeList);

    void addToList(TSNode node);

    void addToList(int index, TSNode node);

    void remove(TSNode node);
}
