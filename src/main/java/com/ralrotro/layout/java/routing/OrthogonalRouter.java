/*
 * Routes the edges of one graph orthogonally, in a fixed order of phases. route reads every node's
 * bounds into parallel arrays, builds the sorted grid lines and marks blocked grid points and
 * steps, and only then routes the edges, because ports and the search index into those grid
 * arrays. Each edge gets candidate ports at both ends and a cheapest-route search with nodes as
 * obstacles, then, if none is found, a search that ignores them. The search arrays are allocated
 * once and reset after each edge, and routeCost carries the cost of the last route found back to
 * cheapestRoute.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.util.TSConstPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Routes every edge of one graph with horizontal and vertical segments only. The nodes stay
 * where they are.
 * <p>
 * An edge leaves its source through the middle of one side of the node, or through its
 * specified connector, and enters its target the same way. Between the two it follows a sparse
 * grid: the lines through the node centres, the lines a clearance away from each node side, and,
 * where two nodes are closer than twice the clearance, the line midway between them. A search
 * over that grid finds the route of least length plus a cost per bend whose segments cross no
 * node. Only when no such route exists are the nodes ignored. The ends are held by unspecified,
 * movable connectors on the node borders, which the proxy copies back to the caller's nodes.
 * All coordinates are the graph's local ones.
 */
public class OrthogonalRouter
{
    /** Distance kept between a route and the nodes it passes, where there is room for it. */
    private static final double CLEARANCE = 10.0;

    /** Cost of one bend, in length units: a bend is worth a detour of this length. */
    private static final double BEND_COST = 20.0;

    /** Directions of travel: towards larger x, smaller x, larger y and smaller y. */
    private static final int[] STEP_X = {1, -1, 0, 0};
    /**
     * STEP_X and STEP_Y are read together by direction index; d ^ 1 gives the opposite direction,
     * e.g. 2 ^ 1 = 3, which the search uses to refuse turning back and to recognise straight
     * arrivals.
     */
    private static final int[] STEP_Y = {0, 0, 1, -1};

    private TSDGraph graph;

    // The index of each node of the graph, and the local bounds of the nodes in nodes() order.
    private IdentityHashMap<TSDNode, Integer> nodeIndex;
    /**
     * Each border is the centre plus or minus half the size, so bottom is below top; all later
     * geometry reads these arrays, not the nodes.
     */
    private double[] left;
    private double[] right;
    private double[] bottom;
    private double[] top;

    // The grid lines, sorted and distinct.
    private double[] gridX;
    private double[] gridY;

    // pointBlocked[i][j]: grid point (gridX[i], gridY[j]) lies inside a node. stepBlocked[d][i][j]:
    // the grid segment from that point one step in direction d crosses a node.
    private boolean[][] pointBlocked;
    private boolean[][][] stepBlocked;

    // Search state of the grid, kept between edges: the cost of the best route found to each
    // state, the state before it, and the source port it started from.
    private double[] cost;
    /**
     * previous holds -1 at a start state, and origin is copied along each improving step, so the
     * walk back knows which source port the route began at.
     */
    private int[] previous;
    private int[] origin;
    /**
     * Set by search only when it finds a route; cheapestRoute reads it right after each search
     * call.
     */
    private double routeCost;

    /**
     * Creates a router for the edges of the given graph.
     */
    public OrthogonalRouter(TSDGraph graph)
    {
        this.graph = graph;
    }

    /**
     * Replaces the bends and end connectors of every edge of the graph by an orthogonal route.
     */
    public void route()
    {
        List nodeList = ((TSGraph) this.graph).nodes();
        int nodeCount = nodeList.size();
        this.nodeIndex = new IdentityHashMap<TSDNode, Integer>();
        this.left = new double[nodeCount];
        this.right = new double[nodeCount];
        this.bottom = new double[nodeCount];
        this.top = new double[nodeCount];
        for (int n = 0; n < nodeCount; n++)
        {
            TSDNode node = (TSDNode) nodeList.get(n);
            this.nodeIndex.put(node, Integer.valueOf(n));
            // Example: centre x 100 and width 40 give left 80 and right 120.
            this.left[n] = node.getLocalCenterX() - node.getLocalWidth() / 2;
            this.right[n] = node.getLocalCenterX() + node.getLocalWidth() / 2;
            this.bottom[n] = node.getLocalCenterY() - node.getLocalHeight() / 2;
            this.top[n] = node.getLocalCenterY() + node.getLocalHeight() / 2;
        }

        Object[] edges = ((TSGraph) this.graph).edges().toArray();
        // The grid must exist before obstacles are marked, and both before any edge is routed,
        // because a port looks up its stub point in gridX, gridY and pointBlocked.
        this.buildGrid(edges);
        this.markObstacles();

        for (int e = 0; e < edges.length; e++)
        {
            this.routeEdge((TSDEdge) edges[e]);
        }
    }

    /**
     * Collects the grid lines: node centres, the clearance lines beside the node sides, the
     * midlines of narrow gaps, and the coordinates of specified connectors.
     */
    private void buildGrid(Object[] edges)
    {
        int nodeCount = this.left.length;
        // Room for three lines per node and one coordinate for each of an edge's two possible
        // specified connectors; the gap midlines get their room in withGapMidlines.
        double[] xValues = new double[3 * nodeCount + 2 * edges.length];
        double[] yValues = new double[3 * nodeCount + 2 * edges.length];
        int xCount = 0;
        int yCount = 0;
        for (int n = 0; n < nodeCount; n++)
        {
            xValues[xCount++] = (this.left[n] + this.right[n]) / 2;
            xValues[xCount++] = this.left[n] - CLEARANCE;
            xValues[xCount++] = this.right[n] + CLEARANCE;
            yValues[yCount++] = (this.bottom[n] + this.top[n]) / 2;
            yValues[yCount++] = this.bottom[n] - CLEARANCE;
            yValues[yCount++] = this.top[n] + CLEARANCE;
        }
        for (int e = 0; e < edges.length; e++)
        {
            TSDEdge edge = (TSDEdge) edges[e];
            TSConnector[] connectors = {edge.getSourceConnector(), edge.getTargetConnector()};
            TSDNode[] ends = {(TSDNode) ((TSEdge) edge).getSourceNode(), (TSDNode) ((TSEdge) edge).getTargetNode()};
            for (int k = 0; k < 2; k++)
            {
                // Every specified connector point becomes a grid line in both axes, so the port
                // later built on it finds its stub point in the grid.
                if (connectors[k].isSpecified())
                {
                    TSConstPoint point = connectorPoint(ends[k], connectors[k]);
                    xValues[xCount++] = point.getX();
                    yValues[yCount++] = point.getY();
                }
            }
        }
        this.gridX = withGapMidlines(xValues, xCount, this.left, this.right);
        this.gridY = withGapMidlines(yValues, yCount, this.bottom, this.top);
    }

    /**
     * Returns the given values plus the midline of every gap between node sides narrower than
     * twice the clearance, sorted and without repeats.
     */
    private static double[] withGapMidlines(double[] values, int count, double[] low, double[] high)
    {
        // All node sides of this axis are sorted together, so a gap is measured between
        // neighbouring values whichever nodes they belong to.
        double[] sides = new double[2 * low.length];
        for (int n = 0; n < low.length; n++)
        {
            sides[2 * n] = low[n];
            sides[2 * n + 1] = high[n];
        }
        Arrays.sort(sides);
        double[] all = Arrays.copyOf(values, count + sides.length);
        // Example: sides 0, 40, 52, 90 have gaps 40, 12 and 38; only 12 is under 20, so the
        // midline 46 is added. Coinciding sides give gap 0 and no midline, and at most
        // sides.length - 1 midlines fit in the room added.
        for (int k = 0; k + 1 < sides.length; k++)
        {
            double gap = sides[k + 1] - sides[k];
            if (gap > 0 && gap < 2 * CLEARANCE)
            {
                all[count++] = (sides[k] + sides[k + 1]) / 2;
            }
        }
        // Repeats are dropped by exact comparison after sorting, so each coordinate appears once
        // and Arrays.binarySearch in port finds one index for it.
        Arrays.sort(all, 0, count);
        int distinct = 0;
        for (int k = 0; k < count; k++)
        {
            if (distinct == 0 || all[k] > all[distinct - 1])
            {
                all[distinct++] = all[k];
            }
        }
        return Arrays.copyOf(all, distinct);
    }

    /**
     * Marks the grid points inside a node and the grid segments that cross one.
     */
    private void markObstacles()
    {
        int columns = this.gridX.length;
        int rows = this.gridY.length;
        this.pointBlocked = new boolean[columns][rows];
        this.stepBlocked = new boolean[4][columns][rows];
        for (int n = 0; n < this.left.length; n++)
        {
            // Only the grid lines from just below the node to just above it can meet it.
            int lastColumn = Math.min(columns - 1, insertionPoint(this.gridX, this.right[n]));
            int lastRow = Math.min(rows - 1, insertionPoint(this.gridY, this.top[n]));
            // Starting one line before the first line at or past the left side takes in the
            // segment that enters the node from outside.
            for (int i = Math.max(0, insertionPoint(this.gridX, this.left[n]) - 1); i <= lastColumn; i++)
            {
                for (int j = Math.max(0, insertionPoint(this.gridY, this.bottom[n]) - 1); j <= lastRow; j++)
                {
                    double x = this.gridX[i];
                    double y = this.gridY[j];
                    // The comparisons are strict, so points on a border stay unblocked and a route
                    // may run along a node side.
                    boolean insideX = x > this.left[n] && x < this.right[n];
                    boolean insideY = y > this.bottom[n] && y < this.top[n];
                    if (insideX && insideY)
                    {
                        this.pointBlocked[i][j] = true;
                    }
                    // The segment to the next column crosses the node when the node's open
                    // interior overlaps it on this row; the same for the next row.
                    if (i + 1 < columns && insideY && x < this.right[n] && this.gridX[i + 1] > this.left[n])
                    {
                        // The step is recorded at both ends, so it is refused either way: from
                        // column i towards larger x and from column i + 1 towards smaller x.
                        this.stepBlocked[0][i][j] = true;
                        this.stepBlocked[1][i + 1][j] = true;
                    }
                    if (j + 1 < rows && insideX && y < this.top[n] && this.gridY[j + 1] > this.bottom[n])
                    {
                        this.stepBlocked[2][i][j] = true;
                        this.stepBlocked[3][i][j + 1] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the given value in the sorted values, or of the first larger one.
     */
    private static int insertionPoint(double[] values, double value)
    {
        // Arrays.binarySearch returns minus the insertion point minus one when the value is
        // absent, so -index - 1 recovers it, e.g. -3 gives 2.
        int index = Arrays.binarySearch(values, value);
        return index >= 0 ? index : -index - 1;
    }

    /**
     * Routes one edge: searches the grid around the nodes, or, failing that, through them, and
     * writes the route's bends and end connectors onto the edge.
     */
    private void routeEdge(TSDEdge edge)
    {
        TSDNode source = (TSDNode) ((TSEdge) edge).getSourceNode();
        TSDNode target = (TSDNode) ((TSEdge) edge).getTargetNode();
        double[][] sourcePorts = this.ports(source, edge.getSourceConnector());
        double[][] targetPorts = this.ports(target, edge.getTargetConnector());
        // source == target marks a self loop, which cheapestRoute searches side by side.
        double[][] route = this.cheapestRoute(sourcePorts, targetPorts, source == target, true);
        // The fallback ignores blocked points, steps and ports, and the code below relies on it
        // returning a route.
        if (route == null)
        {
            route = this.cheapestRoute(sourcePorts, targetPorts, source == target, false);
        }

        // Old bends go first; the inner route points become the new bends in route order, and the
        // first and last points are held by the connectors.
        edge.discardAllPathNodes();
        for (int k = 1; k < route.length - 1; k++)
        {
            edge.addLocalPathNode(edge.getTargetEdge(), new TSConstPoint(route[k][0], route[k][1]));
        }
        edge.setSourceConnector(attachConnector(source, edge.getSourceConnector(), route[0]));
        edge.setTargetConnector(attachConnector(target, edge.getTargetConnector(), route[route.length - 1]));
    }

    /**
     * Returns the cheapest route between the ports, or null. A self loop between the side
     * middles is searched once per side, towards the other sides, so that it does not leave and
     * enter the node at one point.
     */
    private double[][] cheapestRoute(double[][] sourcePorts, double[][] targetPorts, boolean selfLoop, boolean avoidNodes)
    {
        // The per-side search runs only for a self loop whose ends both offer the four side
        // middles; a specified connector at either end makes the port counts differ or equal one.
        if (!selfLoop || sourcePorts.length != targetPorts.length || targetPorts.length == 1)
        {
            return this.search(sourcePorts, targetPorts, avoidNodes);
        }
        double[][] best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int p = 0; p < sourcePorts.length; p++)
        {
            // The targets are all sides but p; e.g. for p = 0, the right side, the loop may enter
            // through the left, top or bottom side.
            double[][] otherPorts = new double[targetPorts.length - 1][];
            for (int t = 0, k = 0; t < targetPorts.length; t++)
            {
                if (t != p)
                {
                    otherPorts[k++] = targetPorts[t];
                }
            }
            double[][] route = this.search(new double[][] {sourcePorts[p]}, otherPorts, avoidNodes);
            // Strict less keeps the first of equally cheap sides.
            if (route != null && this.routeCost < bestCost)
            {
                best = route;
                bestCost = this.routeCost;
            }
        }
        return best;
    }

    /**
     * Returns the ways an edge may leave or enter the node, one row each: the point on the
     * border, the outward direction, and the grid point one clearance out. A specified connector
     * allows only itself, leaving through the nearest side; otherwise the middles of the four
     * sides are allowed.
     */
    private double[][] ports(TSDNode node, TSConnector connector)
    {
        int n = this.nodeIndex.get(node).intValue();
        double centerX = (this.left[n] + this.right[n]) / 2;
        double centerY = (this.bottom[n] + this.top[n]) / 2;
        if (connector.isSpecified())
        {
            TSConstPoint point = connectorPoint(node, connector);
            double[] distance = {point.getX() - this.left[n], this.right[n] - point.getX(),
                point.getY() - this.bottom[n], this.top[n] - point.getY()};
            // The nearest side is the smallest of the distances to left, right, bottom and top,
            // the first of equal ones; side ^ 1 turns that index into the outward direction, e.g.
            // nearest left (0) gives direction 1, towards smaller x.
            int side = 0;
            for (int d = 1; d < 4; d++)
            {
                if (distance[d] < distance[side])
                {
                    side = d;
                }
            }
            return new double[][] {this.port(n, side ^ 1, point.getX(), point.getY())};
        }
        // Directions 0 to 3 leave through the right, left, top and bottom side.
        return new double[][] {this.port(n, 0, this.right[n], centerY), this.port(n, 1, this.left[n], centerY),
            this.port(n, 2, centerX, this.top[n]), this.port(n, 3, centerX, this.bottom[n])};
    }

    /**
     * Returns a port leaving node n in the given direction through the given border point:
     * {x, y, direction, column, row, blocked} where column and row give the grid point a
     * clearance out, and blocked is 1 when the stub to it runs into another node.
     */
    private double[] port(int n, int direction, double x, double y)
    {
        // The stub point keeps the border point's coordinate along the side and moves a clearance
        // out across it, so both its coordinates are grid lines and the exact searches below find
        // them.
        double stubX = x;
        double stubY = y;
        if (direction == 0)
        {
            stubX = this.right[n] + CLEARANCE;
        }
        else if (direction == 1)
        {
            stubX = this.left[n] - CLEARANCE;
        }
        else if (direction == 2)
        {
            stubY = this.top[n] + CLEARANCE;
        }
        else
        {
            stubY = this.bottom[n] - CLEARANCE;
        }
        int column = Arrays.binarySearch(this.gridX, stubX);
        int row = Arrays.binarySearch(this.gridY, stubY);
        boolean blocked = this.pointBlocked[column][row];
        // A stub is also blocked when its bounding box overlaps the open interior of another node,
        // e.g. a neighbour 5 units beyond the side it leaves, closer than the clearance of 10.
        for (int m = 0; m < this.left.length; m++)
        {
            if (m != n && Math.max(x, stubX) > this.left[m] && Math.min(x, stubX) < this.right[m]
                && Math.max(y, stubY) > this.bottom[m] && Math.min(y, stubY) < this.top[m])
            {
                blocked = true;
            }
        }
        return new double[] {x, y, direction, column, row, blocked ? 1 : 0};
    }

    /**
     * Finds the cheapest grid route from one of the source ports to one of the target ports, by
     * an A* search whose estimate is the grid distance to the nearest target port. Each search
     * state is a grid point with the direction of arrival, so that bends can be priced; one more
     * state stands for having arrived.
     *
     * @param avoidNodes false to ignore the nodes, so that a route always exists.
     * @return the route from the source border point to the target border point, or null.
     */
    private double[][] search(double[][] sourcePorts, double[][] targetPorts, boolean avoidNodes)
    {
        int columns = this.gridX.length;
        int rows = this.gridY.length;
        // State (i * rows + j) * 4 + d is grid point (i, j) reached moving in direction d, and
        // goal, one past the last, is the arrival state. E.g. rows 5, i 2, j 3, d 1 give 53, and
        // 53 % 4 = 1, 53 / 4 / 5 = 2, 53 / 4 % 5 = 3 decode it.
        int goal = columns * rows * 4;
        // Allocated on the first search and reused for later edges; each search resets every cost
        // it set, so all costs are infinite again when the next one starts.
        if (this.cost == null)
        {
            this.cost = new double[goal + 1];
            this.previous = new int[goal + 1];
            this.origin = new int[goal + 1];
            Arrays.fill(this.cost, Double.POSITIVE_INFINITY);
        }
        // touched lists every state given a finite cost, so the reset below visits only the states
        // used rather than the whole array.
        int[] touched = new int[16];
        int touchedCount = 0;
        // Entries are {priority, state}, ordered by cost so far plus estimate; an entry is not
        // removed when its state improves, so a state may be polled again and is then expanded
        // with its current cost.
        PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));

        for (int p = 0; p < sourcePorts.length; p++)
        {
            double[] port = sourcePorts[p];
            if (avoidNodes && port[5] != 0)
            {
                continue;
            }
            int i = (int) port[3];
            int j = (int) port[4];
            // A start state sits at the stub point moving outward, so going on straight costs no
            // bend; its cost is the stub length, CLEARANCE for a port on the border.
            int state = (i * rows + j) * 4 + (int) port[2];
            double stub = Math.abs(this.gridX[i] - port[0]) + Math.abs(this.gridY[j] - port[1]);
            if (stub < this.cost[state])
            {
                if (this.cost[state] == Double.POSITIVE_INFINITY)
                {
                    touched = append(touched, touchedCount++, state);
                }
                this.cost[state] = stub;
                this.previous[state] = -1;
                this.origin[state] = p;
                queue.add(new double[] {stub + estimate(i, j, targetPorts), state});
            }
        }

        int goalPort = -1;
        while (!queue.isEmpty())
        {
            int state = (int) queue.poll()[1];
            // Every step costs at least its Manhattan length, so the estimate never exceeds the
            // remaining cost and the goal's first poll carries the least total; the search stops
            // there.
            if (state == goal)
            {
                break;
            }
            int direction = state % 4;
            int i = state / 4 / rows;
            int j = state / 4 % rows;
            double stateCost = this.cost[state];

            // Arriving: the last step runs inward from a target port's grid point, and may not
            // turn back on the direction the route came in.
            for (int t = 0; t < targetPorts.length; t++)
            {
                double[] port = targetPorts[t];
                // Entering straight, opposite the port's outward direction, costs no bend, and
                // arriving across it costs BEND_COST; e.g. a right-side port (0) reached moving in
                // direction 1 adds only the stub, and one reached moving in direction 2 adds the
                // stub plus 20.
                if (port[3] == i && port[4] == j && direction != (int) port[2]
                    && !(avoidNodes && port[5] != 0))
                {
                    double total = stateCost + Math.abs(this.gridX[i] - port[0]) + Math.abs(this.gridY[j] - port[1])
                        + (direction == (((int) port[2]) ^ 1) ? 0 : BEND_COST);
                    if (total < this.cost[goal])
                    {
                        if (this.cost[goal] == Double.POSITIVE_INFINITY)
                        {
                            touched = append(touched, touchedCount++, goal);
                        }
                        this.cost[goal] = total;
                        this.previous[goal] = state;
                        // goalPort follows the last improvement of the goal's cost, so it names
                        // the port of the cheapest arrival.
                        goalPort = t;
                        queue.add(new double[] {total, goal});
                    }
                }
            }

            for (int next = 0; next < 4; next++)
            {
                int nextI = i + STEP_X[next];
                int nextJ = j + STEP_Y[next];
                // (next ^ 1) == direction refuses a reversal; with nodes avoided, a step is
                // refused when it crosses a node or ends inside one.
                if ((next ^ 1) == direction || nextI < 0 || nextJ < 0 || nextI >= columns || nextJ >= rows
                    || avoidNodes && (this.stepBlocked[next][i][j] || this.pointBlocked[nextI][nextJ]))
                {
                    continue;
                }
                int nextState = (nextI * rows + nextJ) * 4 + next;
                // A step costs the distance between the two grid lines plus BEND_COST when the
                // direction changes, e.g. 15 straight or 35 with a turn.
                double nextCost = stateCost + Math.abs(this.gridX[nextI] - this.gridX[i])
                    + Math.abs(this.gridY[nextJ] - this.gridY[j]) + (next == direction ? 0 : BEND_COST);
                if (nextCost < this.cost[nextState])
                {
                    if (this.cost[nextState] == Double.POSITIVE_INFINITY)
                    {
                        touched = append(touched, touchedCount++, nextState);
                    }
                    this.cost[nextState] = nextCost;
                    this.previous[nextState] = state;
                    this.origin[nextState] = this.origin[state];
                    queue.add(new double[] {nextCost + estimate(nextI, nextJ, targetPorts), nextState});
                }
            }
        }

        double[][] route = null;
        if (goalPort >= 0)
        {
            route = this.walkBack(goal, rows, sourcePorts, targetPorts[goalPort]);
            // routeCost changes only when a route is found.
            this.routeCost = this.cost[goal];
        }
        // Leave the search arrays clean for the next edge.
        for (int k = 0; k < touchedCount; k++)
        {
            this.cost[touched[k]] = Double.POSITIVE_INFINITY;
        }
        return route;
    }

    /**
     * Returns the grid distance from grid point (i, j) to the nearest target port's grid point.
     */
    private double estimate(int i, int j, double[][] targetPorts)
    {
        // Only the target's grid point is measured, not the final stub or any bend, so the value
        // stays a lower bound.
        double best = Double.POSITIVE_INFINITY;
        for (int t = 0; t < targetPorts.length; t++)
        {
            double distance = Math.abs(this.gridX[i] - this.gridX[(int) targetPorts[t][3]])
                + Math.abs(this.gridY[j] - this.gridY[(int) targetPorts[t][4]]);
            best = Math.min(best, distance);
        }
        return best;
    }

    /**
     * Stores a value at the given index, growing the array when it is full.
     */
    private static int[] append(int[] values, int index, int value)
    {
        // A full array doubles, e.g. index 16 on a length-16 array grows it to 32.
        if (index == values.length)
        {
            values = Arrays.copyOf(values, 2 * index);
        }
        values[index] = value;
        return values;
    }

    /**
     * Walks the search back from the arrival and returns the route's corner points, from the
     * source border point to the target border point.
     */
    private double[][] walkBack(int goal, int rows, double[][] sourcePorts, double[] targetPort)
    {
        List points = new ArrayList();
        // Points are gathered from the target backwards: the target border point, then each
        // state's grid point, and after the start state the source border point.
        points.add(new double[] {targetPort[0], targetPort[1]});
        for (int state = this.previous[goal]; state >= 0; state = this.previous[state])
        {
            points.add(new double[] {this.gridX[state / 4 / rows], this.gridY[state / 4 % rows]});
            // The start state has previous -1, and its origin names the source port it began at.
            if (this.previous[state] < 0)
            {
                double[] sourcePort = sourcePorts[this.origin[state]];
                points.add(new double[] {sourcePort[0], sourcePort[1]});
            }
        }
        double[][] route = new double[points.size()][];
        int kept = 0;
        for (int k = points.size() - 1; k >= 0; k--)
        {
            double[] point = (double[]) points.get(k);
            // Going forward again, a point that continues the line of the last two replaces the
            // middle one, and exact repeats are dropped; e.g. (0,0), (10,0), (20,0), (20,5) keep
            // (0,0), (20,0), (20,5).
            if (kept >= 2 && collinear(route[kept - 2], route[kept - 1], point))
            {
                route[kept - 1] = point;
            }
            else if (kept == 0 || point[0] != route[kept - 1][0] || point[1] != route[kept - 1][1])
            {
                route[kept++] = point;
            }
        }
        return Arrays.copyOf(route, kept);
    }

    /**
     * Returns the local point of a connector on its node.
     */
    private static TSConstPoint connectorPoint(TSDNode node, TSConnector connector)
    {
        // Example: centre x 100, width 40, proportional offset 0.5 and constant offset 3 give x
        // 123.
        return new TSConstPoint(
            node.getLocalCenterX() + connector.getProportionalXOffset() * node.getLocalWidth() + connector.getLocalConstantXOffset(),
            node.getLocalCenterY() + connector.getProportionalYOffset() * node.getLocalHeight() + connector.getLocalConstantYOffset());
    }

    /**
     * Returns the connector that holds an edge end at the given local point of the node: a
     * specified connector as it is, otherwise the end's own unspecified connector, or a new one
     * when the end is on the node's default connector.
     */
    private static TSConnector attachConnector(TSDNode node, TSConnector connector, double[] point)
    {
        if (connector.isSpecified())
        {
            return connector;
        }
        // A new connector takes the place of the node's default one, so the default is not moved;
        // an end's own unspecified connector is moved in place.
        if (connector == node.getDefaultConnector())
        {
            connector = node.addConnector();
        }
        connector.setMovable(true);
        connector.setProportionalXOffset(0);
        connector.setProportionalYOffset(0);
        // The proportional offsets are zeroed, so the constant offsets alone place the connector
        // at the route end, relative to the node centre.
        connector.setLocalConstantXOffset(point[0] - node.getLocalCenterX());
        connector.setLocalConstantYOffset(point[1] - node.getLocalCenterY());
        return connector;
    }

    /**
     * Returns whether three points of an orthogonal route lie on one line.
     */
    private static boolean collinear(double[] a, double[] b, double[] c)
    {
        // On an orthogonal route three points lie on one line only when they share x or share y;
        // && binds tighter than ||.
        return a[0] == b[0] && b[0] == c[0] || a[1] == b[1] && b[1] == c[1];
    }
}
