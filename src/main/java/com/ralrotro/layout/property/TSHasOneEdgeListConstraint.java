/*
 * Lets callers get and replace a constraint's single edge list, as a raw List.
 */
package com.ralrotro.layout.property;

import java.util.List;

/**
 * A constraint on one list of edges.
 */
public interface TSHasOneEdgeListConstraint {

    List getList();

    void setList(List edgeList);
}
