package com.ralrotro.graph;

import java.util.ArrayList;

/**
 * A list of graph objects.
 */
public class GraphObjectList extends ArrayList {
}
