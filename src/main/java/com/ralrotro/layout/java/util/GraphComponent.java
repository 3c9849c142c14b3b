/*
 * Plain data: InitialPlacer writes x and y, and ConstraintBuilder reads them with the cells to
 * build separations; neither changes the cells.
 */
package com.ralrotro.layout.java.util;

/**
 * One graph as GraphPacker sees it: the cells it occupies on the common grid and its offset on
 * that grid. A cell at (column, row) lies at (x + column, y + row) once the graph is placed.
 */
class GraphComponent
{
    /**
     * Occupied cells; the array may be longer than cellCount, and only the first cellCount
     * entries are filled.
     */
    GridCell[] cells;
    int cellCount;

    /**
     * Grid offset of the graph's lower-left cell, in cells.
     */
    int x;
    int y;
}
