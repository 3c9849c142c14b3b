package com.ralrotro.util;

import java.util.ArrayList;

/**
 * The list type the layout passes around: queues of nodes and lists of graphs.
 */
public class TSDList extends ArrayList {
}
