/*
 * Packs several graphs side by side by turning each one into a set of occupied cells on one shared
 * grid, placing those cell sets so they stay apart, and then moving each graph's center to match.
 * layoutGraphs sets the shared cell size and spacing fields, then calls buildOccupancy once per
 * graph; that method rasterizes nodes, labels and edge paths into the occupancy array through
 * fillRect, markEdgeSegment and drawLine, closes gaps with fillGaps, and copies the marked cells
 * into a GraphComponent. Grid positions then come either from hint rectangles refined by
 * optimizeAxis, or from InitialPlacer. The occupancy, originX and originY fields are rewritten for
 * each graph, so the rasterizing methods only ever act on the graph buildOccupancy is currently
 * handling.
 */
package com.ralrotro.layout.java.util;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGEdge;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import java.util.Iterator;

/**
 * Packs multiple disconnected graphs on a common grid.
 */
public class GraphPacker
{

    /**
     * Rasterizes each graph on a shared grid and places the grids. With useHints they are
     * placed from hintRect through quadratic optimization; otherwise InitialPlacer places them.
     * The result is then centered on the origin. With useHints, hintRect needs one rectangle
     * per graph, in list order. setIsolatedSpacing must be called first to affect single-node
     * graphs.
     */
    public void layoutGraphs(double padding, double expansion, TSDList graphs,
            boolean useHints, TSRect[] hintRect, double desiredRatio,
             boolean refine) {

        this.refine = refine;
        graphCount = graphs.size();

        this.padding = padding;
        this.expansion = expansion;

        double totalArea = 0.0;
        double perimeter = 0.0;

        Iterator iter = graphs.iterator();

        while (iter.hasNext()) {
            TSDGraph graph = (TSDGraph) iter.next();

            double gw = graphWidth(graph);
            double gh = graphHeight(graph);

            totalArea += (gw * gh);
            perimeter += gw + gh;
        }

        // cellWidth is the positive root of 100·n·w² − (perimeter/2)·w − totalArea = 0. For one
        // 100×100 graph: midTerm 100, sqrt(10000 + 4,000,000) ≈ 2002.5, so w ≈ 2102.5 / 200 ≈
        // 10.5, and the graph spans about 10×10 cells.
        double midTerm = perimeter / 2.0;
        final double constant = 100;
        cellWidth = (midTerm + Math.sqrt(midTerm * midTerm + 4 * graphCount *
                constant * totalArea))
                / (2 * graphCount * constant);

        // Rescales so that cellHeight / cellWidth equals desiredRatio while their sum stays twice
        // the square size. With desiredRatio 3 and a 10.5 base: ratio 0.5, width 5.25, height
        // 15.75. A ratio of 1 leaves both unchanged.
        double ratio = (2.0 / (1 + desiredRatio));
        cellHeight = cellWidth * desiredRatio * ratio;
        cellWidth *= ratio;

        components = new GraphComponent[graphCount];
        int i = 0;

        Iterator g = graphs.iterator();

        while (g.hasNext()) {
            TSDGraph gr = (TSDGraph) g.next();
            components[i++] = buildOccupancy(gr);
        }

        if (useHints) {
            initPositions(graphs, hintRect);
        } else {
            InitialPlacer ip = new InitialPlacer();
            ip.place(components, graphCount);
        }

        // Averages each component's center in cell units, using the lower-left cell position plus
        // half its extent. The n > 0 check avoids dividing by zero for an empty list.
        double ox = 0;
        double oy = 0;
        int n = graphs.size();

        for (int j = 0; j < n; j++) {
            ox += components[j].x + extent(components[j], true) / 2.0;
            oy += components[j].y + extent(components[j], false) / 2.0;
        }

        if (n > 0) {
            ox /= n;
            oy /= n;
        }

        int j = 0;
        iter = graphs.iterator();

        while (iter.hasNext()) {
            TSDGraph graph = (TSDGraph) iter.next();
            double gw = graphWidth(graph);
            double gh = graphHeight(graph);
            // Each component's cell position is treated as the lower-left corner of its graph,
            // shifted so the mean center lands on the origin. For example, x = 4, ox = 6,
            // cellWidth 10 and gw 50 give a center of 25 − 20 = 5.
            graph.setCenter(gw / 2.0 + (components[j].x - ox) * cellWidth,
                    gh / 2.0 + (components[j].y - oy) * cellHeight);
            j++;
        }
    }


    public void setIsolatedSpacing(double padding, double expansion) {
        isolatedPadding = padding;
        isolatedExpansion = expansion;
    }


    /**
     * The origin is the lower-left corner of the unpadded bounds, and every later grid index in
     * fillRect and markEdgeSegment is measured from it.
     */
    GraphComponent buildOccupancy(TSDGraph graph) {
        TSConstRect bounds = graph.getBounds();

        originX = bounds.getLeft();
        originY = bounds.getBottom();

        // The extra 0.1 adds a column or row when the padded size is an exact multiple of the cell
        // size. For example, 100 / 10 gives 11 columns instead of 10.
        double w = graphWidth(graph) + 0.1;
        double h = graphHeight(graph) + 0.1;

        int gw = (int) Math.ceil(w / cellWidth);
        int gh = (int) Math.ceil(h / cellHeight);

        occupancy = new byte[gh][];

        for (int y = 0; y < gh; y++) {
            occupancy[y] = new byte[gw];
        }

        this.markOccupiedCells(graph);
        this.fillGaps(gw, gh);

        // Collect data
        GraphComponent component = new GraphComponent();
        // The array is sized for the full grid, but only the first cellCount entries are filled,
        // in row-major order.
        component.cells = new GridCell[gw * gh];

        int k = 0;

        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (occupancy[y][x] == 1) {
                    component.cells[k] = new GridCell();
                    component.cells[k].column = x;
                    component.cells[k++].row = y;
                }
            }
        }

        component.cellCount = k;

        return component;
    }


    // Pixelize the elements
    void markOccupiedCells(TSDGraph graph) {
        TSConstRect bounds = graph.getBounds();
        // The outline is the part that padding and expansion add to the raw bounds. fillRect adds
        // it on the right and top of each rectangle, and markEdgeSegment shifts edge points by
        // half of it.
        double outlineWidth = graphWidth(graph) - bounds.getWidth();
        double outlineHeight = graphHeight(graph) - bounds.getHeight();

        Iterator nodes = graph.nodes().iterator();

        while (nodes.hasNext()) {
            TSDNode node = (TSDNode) nodes.next();
            this.fillRect(node.getBounds(), outlineWidth, outlineHeight);
            Iterator labels = node.labels().iterator();

            while (labels.hasNext()) {
                this.fillRect(((TSNodeLabel) labels.next()).getBounds(),
                        outlineWidth, outlineHeight);
            }
        }

        Iterator edges = graph.edges().iterator();

        while (edges.hasNext()) {
            TSDEdge edge = (TSDEdge) edges.next();
            Iterator labels = edge.labels().iterator();

            while (labels.hasNext()) {
                this.fillRect(((TSEdgeLabel) labels.next()).getBounds(),
                        outlineWidth, outlineHeight);
            }

            Iterator paths = edge.pathIterator();

            while (paths.hasNext()) {
                TSGEdge section = (TSPEdge) (paths.next());
                this.markEdgeSegment(section.getSourceX(), section.getSourceY(),
                        section.getTargetX(), section.getTargetY(),
                        outlineWidth, outlineHeight);
            }
        }
    }


    void fillRect(TSConstRect rect, double outline_w, double outline_h) {

        // Left and bottom are truncated, while right and top are rounded up and used as exclusive
        // limits. With cellWidth 10, a left edge at 12 and a right edge plus outline at 32 mark
        // columns 1 to 3.
        int left = (int) ((rect.getLeft() - originX) / cellWidth);
        int bottom = (int) ((rect.getBottom() - originY) / cellHeight);
        int right = (int) Math.ceil((rect.getRight() - originX + outline_w) /
                                    cellWidth);
        int top = (int) Math.ceil((rect.getTop() - originY + outline_h) /
                                  cellHeight);

        for (int i = bottom; i < top; i++) {
            for (int j = left; j < right; j++) {
                occupancy[i][j] = 1;
            }
        }
    }


    void markEdgeSegment(double x1, double y1, double x2, double y2,
            double outline_w, double outline_h) {

        double OW2 = outline_w / 2.0;
        double OH2 = outline_h / 2.0;
        int gx1 = (int) ((x1 - originX + OW2) / cellWidth);
        int gy1 = (int) ((y1 - originY + OH2) / cellHeight);
        int gx2 = (int) ((x2 - originX + OW2) / cellWidth);
        int gy2 = (int) ((y2 - originY + OH2) / cellHeight);

        drawLine(gx1, gy1, gx2, gy2);
    }


    /**
     * Steps one cell at a time along the longer axis and accumulates the fractional position on
     * the other axis, rounding halves up. At each step it marks the cell at both the previous and
     * the current rounded position, so the line stays 4-connected. From (0,0) to (4,2) it marks
     * (0,0), (1,0), (1,1), (2,1), (3,1), (3,2) and (4,2).
     */
    void drawLine(int x1, int y1, int x2, int y2) {

        int a1 = x2 - x1;
        int a2 = y2 - y1;

        if (a1 == 0 && a2 == 0) {

            // 0-length segment
            occupancy[y1][x1] = 1;
        } else {

            double realI;
            double slope;

            if (Math.abs(a1) > Math.abs(a2)) {

                // mostly horizontal: step along x
                int end;

                realI = y1;
                slope = (double) a2 / Math.abs(a1);

                int k;

                // Swaps the endpoints so the loop always runs upward. Tracking then starts from
                // the other endpoint's y, and the slope is negated so it still reaches the
                // original start.
                if (x1 > x2) {
                    k = x1;
                    x1 = x2;
                    x2 = k;
                    realI = y2;
                    slope = -slope;
                }

                int j = (int) (realI + 0.5);

                for (k = x1; k < x2; k++) {
                    occupancy[j][k] = 1;
                    j = (int) (realI + 0.5);
                    occupancy[j][k] = 1;
                    realI += slope;
                }

                // The loop stops before x2, so the final column is marked here at both the last
                // tracked row and the rounded end row.
                occupancy[j][x2] = 1;
                end = (int) (realI + 0.5);
                occupancy[end][x2] = 1;
            } else {

                // mostly vertical: step along y
                int end;

                realI = x1;
                slope = (double) a1 / Math.abs(a2);

                int k;

                // Same endpoint swap as in the horizontal case, with the roles of x and y
                // exchanged.
                if (y1 > y2) {
                    k = y1;
                    y1 = y2;
                    y2 = k;
                    realI = x2;
                    slope = -slope;
                }

                int j = (int) (realI + 0.5);

                for (k = y1; k < y2; k++) {
                    occupancy[k][j] = 1;
                    j = (int) (realI + 0.5);
                    occupancy[k][j] = 1;
                    realI += slope;
                }

                occupancy[y2][j] = 1;
                end = (int) (realI + 0.5);
                occupancy[y2][end] = 1;
            }
        }
    }


    /* Fills the horizontal gaps and then the vertical gaps of the
       occupancy grid */
    void fillGaps(int width, int height) {

        // Fill horizontal gaps
        for (int y = 0; y < height; y++) {

            // A row with no marked cell keeps start and finish at −1, so the fill loop below does
            // nothing. A row 0 1 0 0 1 becomes 0 1 1 1 1.
            int start = -1;
            int finish = -1;

            for (int x = 0; x < width; x++) {
                if (occupancy[y][x] == 1) {
                    if (start == -1) {
                        start = x;
                    }

                    finish = x;
                }
            }

            // scan for gaps
            for (int k = start + 1; k < finish; k++) {
                occupancy[y][k] = 1;
            }
        }

        // Fill vertical gaps
        for (int x = 0; x < width; x++) {

            // The column pass runs after the row pass and sees its output, so it can fill cells
            // that lie between spans filled by the row pass.
            int start = -1;
            int finish = -1;

            for (int y = 0; y < height; y++) {
                if (occupancy[y][x] == 1) {
                    if (start == -1) {
                        start = y;
                    }

                    finish = y;
                }
            }

            // scan for gaps
            for (int k = start + 1; k < finish; k++) {
                occupancy[k][x] = 1;
            }
        }
    }


    /**
     * Lists every cell of the padded bounding grid without rasterizing anything. It uses the same
     * sizing as buildOccupancy, so cellWidth and cellHeight must already be set.
     */
    GraphComponent buildFullOccupancy(TSDGraph graph) {

        double w = graphWidth(graph) + 0.1;
        double h = graphHeight(graph) + 0.1;

        int gw = (int) Math.ceil(w / cellWidth);
        int gh = (int) Math.ceil(h / cellHeight);
        GraphComponent component = new GraphComponent();
        component.cells = new GridCell[gw * gh];

        int k = 0;

        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                component.cells[k] = new GridCell();
                component.cells[k].column = x;
                component.cells[k++].row = y;
            }
        }

        component.cellCount = k;

        return component;
    }


    void initPositions(TSDList graphs, TSRect[] hints) {
        int i = 0;

        Iterator iter = graphs.iterator();

        while (iter.hasNext()) {
            TSDGraph graph = (TSDGraph) iter.next();
            double gw = graphWidth(graph);
            double gh = graphHeight(graph);

            // Subtracting half the padded size from the hint center gives the lower-left corner,
            // which is then rounded to whole cells. This mirrors the setCenter arithmetic in
            // layoutGraphs.
            components[i].x = (int) Math.round((hints[i].
                    getCenterX() - gw / 2.0) / cellWidth);
            components[i].y = (int) Math.round((hints[i].
                    getCenterY() - gh / 2.0) / cellHeight);
            i++;
        }

        // Each axis is solved on its own, X before Y. With refine, two more rounds of X then Y
        // pull the components toward their shared center.
        optimizeAxis(true, false);  // X axis
        optimizeAxis(false, false);  // Y axis

        // if refined: pull the components towards their common center
        if (refine) {
            optimizeAxis(true, true);  // X axis
            optimizeAxis(false, true);  // Y axis

            optimizeAxis(true, true);  // X axis
            optimizeAxis(false, true);  // Y axis
        }
    }


    // one axis component: quadratic programming methods
    void optimizeAxis(boolean horizontal, boolean refined) {

        QuadraticSolver qp = new QuadraticSolver();
        double[] positions = new double[graphCount];
        double[] Qx = new double[graphCount];
        double[] Qc = new double[graphCount];
        double[] A = new double[4 * graphCount];
        int[] Ar = new int[4 * graphCount];
        int[] Ac = new int[4 * graphCount];
        // The quadratic flag passed to ConstraintBuilder is set only for the first, unrefined
        // horizontal pass.
        boolean quadratic = horizontal && !refined;
        int constraints = (new ConstraintBuilder()).build(graphCount,
                components, Ar, Ac, A, horizontal, quadratic);

        // initialize
        for (int i = 0; i < graphCount; i++) {
            positions[i] = horizontal ? components[i].x : components[i].y;
        }

        if (!refined) {

            // keep components close to their current positions
            for (int i = 0; i < graphCount; i++) {

                // A coefficient of 1 and a linear term of −2p match the expansion of (x − p)²
                // without its constant, which penalizes moving away from the current position p.
                Qx[i] = 1;
                Qc[i] = -2 * positions[i];
            }

        } else {

            // pull components towards the average center
            double avg = 0;

            for (int i = 0; i < graphCount; i++) {
                avg += positions[i] +
                        extent(components[i], horizontal) / 2.0;
            }

            avg /= graphCount;

            for (int i = 0; i < graphCount; i++) {

                Qx[i] = 1;
                // x² + (extent − 2·avg)·x expands (x + extent/2 − avg)², which pulls each
                // component's center toward avg. With extent 4 and avg 10, the preferred x is 8.
                Qc[i] = -2 * avg + extent(components[i], horizontal);
            }
        }

        qp.minimize(graphCount, positions, 0, null, null, null,
                Qx, Qc, constraints, Ar, Ac, A, 0.01, 0.01);

        // assign solution
        for (int i = 0; i < graphCount; i++) {

            // The solver works in real numbers, so its positions are rounded back to whole grid
            // cells.
            int gx = (int) Math.round(positions[i]);

            if (horizontal) {
                components[i].x = gx;
            } else {
                components[i].y = gx;
            }
        }
    }


    /**
     * Returns the highest column or row index plus one, which is the span from cell 0. Columns 0
     * to 5 give 6, and a component with no cells gives 1.
     */
    private int extent(GraphComponent g, boolean horizontal) {
        int max = 0;

        for (int i = 0; i < g.cellCount; i++) {
            int c = horizontal ? g.cells[i].column : g.cells[i].row;

            if (c > max) {
                max = c;
            }
        }

        return max + 1;
    }


    /**
     * A graph with exactly one node and no edges uses the isolated spacing. A width of 40 with
     * expansion 0.2 and padding 10 gives 40 × 1.2 + 10 = 58.
     */
    private double graphWidth(TSDGraph graph) {
        TSConstRect bounds = graph.getBounds();

        return (graph.numberOfNodes() == 1 && graph.numberOfEdges() == 0) ?
                bounds.getWidth() * (1 + isolatedExpansion) + isolatedPadding :
                bounds.getWidth() * (1 + expansion) + padding;
    }


    private double graphHeight(TSDGraph graph) {
        TSConstRect bounds = graph.getBounds();

        return (graph.numberOfNodes() == 1 && graph.numberOfEdges() == 0) ?
                bounds.getHeight() * (1 + isolatedExpansion) + isolatedPadding :
                bounds.getHeight() * (1 + expansion) + padding;
    }

    double cellWidth;
    double cellHeight;
    /**
     * Scratch grid for the graph being rasterized, indexed [row][column] with 1 marking an
     * occupied cell. buildOccupancy replaces it for every graph.
     */
    byte[][] occupancy;

    double originX;
    double originY;

    double padding;
    double expansion;
    double isolatedPadding;
    double isolatedExpansion;

    GraphComponent[] components;
    int graphCount;
    boolean refine;
}
