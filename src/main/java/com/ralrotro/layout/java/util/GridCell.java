/*
 * A plain column and row pair; the shown code only reads it.
 */
package com.ralrotro.layout.java.util;

/**
 * One occupied cell of a graph's occupancy grid, relative to the graph's own lower-left cell.
 * GraphPacker fills these while it rasterizes a graph.
 */
class GridCell
{
    int column;
    int row;
}
