/*
 * layout reads the graph into arrays. For two or more nodes it runs four steps in order on the
 * same x and y: graphDistances, classicalScaling for the start, majorizeStress to refine it, and
 * removeOverlaps to scale the result up. The distance matrix is shared by the last steps after
 * being multiplied by the edge length. A graph of zero or one node keeps its centres but still
 * gets straight edges, clipped connectors and layoutDone set. The centres are written back only at
 * the end, through setNodePositions.
 */
package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

/**
 * The symmetric style for one graph, usually one connected component: a force-directed
 * drawing by stress majorization with straight edges.
 * <p>
 * Every pair of nodes aims at a centre distance of their graph distance (the number of edges on
 * a shortest path) times one edge length, so edges come out about equally long and a graph's
 * symmetries show as symmetries of the drawing. The start is the classical scaling of those
 * distances, shaken a little by a fixed-seed generator, so the same graph always gets the same
 * drawing. Nodes of a merged graph that no
 * path joins aim at one edge length more than the longest distance. A last pass enlarges the
 * drawing about its centre until no two nodes overlap, which keeps its shape.
 * <p>
 * The proxy creates this class only for a graph whose own style is symmetric, and then the
 * top-level style is never route.edges nor a label style, so the style string is not read.
 */
class TSSymmetricConnectedLayout extends TSConnectedLayout
{
    /** Added to the largest node dimension to give the length of an edge. */
    private static final double EDGE_SPACING = 40.0;

    /** The least gap the overlap removal leaves between two nodes. */
    private static final double NODE_GAP = 10.0;

    /**
     * Caps both the power iteration and the stress iterations.
     */
    private static final int MAXIMUM_ITERATIONS = 500;

    /** The iterations stop once no node moves farther than this share of the edge length. */
    private static final double CONVERGENCE = 1e-3;

    /** The share of the edge length by which the start is shaken, so no two nodes start on one point. */
    private static final double START_SHAKE = 0.01;

    /**
     * Lays out the graph, makes its edges straight and sets layoutDone.
     */
    public void layout(TSDGraph graph, String style)
    {
        // This is set before anything else because setNodePositions and clipEdges read the field.
        this.layoutGraph = graph;
        this.layoutDone = false;

        int nodeCount = graph.numberOfNodes();
        int edgeCount = graph.numberOfEdges();
        double[] x = new double[nodeCount];
        double[] y = new double[nodeCount];
        double[] width = new double[nodeCount];
        double[] height = new double[nodeCount];
        int[] from = new int[edgeCount];
        int[] to = new int[edgeCount];
        this.getArrayRepresentation(graph, x, y, width, height, from, to);

        // With a single node there is no pair to place, and majorizeStress would divide by a zero
        // weight sum.
        if (nodeCount > 1)
        {
            double largestDimension = 0;
            for (int i = 0; i < nodeCount; i++)
            {
                largestDimension = Math.max(largestDimension, Math.max(width[i], height[i]));
            }
            // A largest node dimension of 60 gives an edge length of 100.
            double edgeLength = largestDimension + EDGE_SPACING;
            double[][] distance = graphDistances(nodeCount, edgeCount, from, to);
            for (int i = 0; i < nodeCount; i++)
            {
                for (int j = 0; j < nodeCount; j++)
                {
                    // With that length, two nodes three edges apart aim at 300 apart.
                    distance[i][j] *= edgeLength;
                }
            }

            classicalScaling(distance, x, y);
            // A fixed seed makes the shake, and so the whole drawing, repeatable.
            Random random = new Random(0L);
            for (int i = 0; i < nodeCount; i++)
            {
                x[i] += (random.nextDouble() - 0.5) * START_SHAKE * edgeLength;
                y[i] += (random.nextDouble() - 0.5) * START_SHAKE * edgeLength;
            }
            // With an edge length of 100, the iterations stop once no node moves by 0.1 or more.
            majorizeStress(distance, x, y, CONVERGENCE * edgeLength);
            removeOverlaps(x, y, width, height);
        }

        this.setNodePositions(x, y);
        for (Iterator edgeIter = graph.edges().iterator(); edgeIter.hasNext();)
        {
            ((TSDEdge) edgeIter.next()).discardAllPathNodes();
        }
        this.clipEdges();
        this.layoutDone = true;
    }

    /**
     * Returns the number of edges on a shortest path between every two nodes, edges taken in
     * either direction. Nodes that no path joins get one more than the longest distance found.
     */
    private static double[][] graphDistances(int nodeCount, int edgeCount, int[] from, int[] to)
    {
        int[] degree = new int[nodeCount];
        for (int e = 0; e < edgeCount; e++)
        {
            // Each edge is counted at both ends, so direction is ignored; a self-loop counts twice
            // at its one node.
            degree[from[e]]++;
            degree[to[e]]++;
        }
        int[][] neighbors = new int[nodeCount][];
        for (int i = 0; i < nodeCount; i++)
        {
            neighbors[i] = new int[degree[i]];
            // degree is zeroed here so it can be reused as each node's fill position in its
            // neighbour list below.
            degree[i] = 0;
        }
        for (int e = 0; e < edgeCount; e++)
        {
            neighbors[from[e]][degree[from[e]]++] = to[e];
            neighbors[to[e]][degree[to[e]]++] = from[e];
        }

        double[][] distance = new double[nodeCount][nodeCount];
        int[] queue = new int[nodeCount];
        int longest = 0;
        // A breadth-first search from every node; queue can be reused because each node enters it
        // at most once per search.
        for (int source = 0; source < nodeCount; source++)
        {
            int[] steps = new int[nodeCount];
            Arrays.fill(steps, -1);
            steps[source] = 0;
            queue[0] = source;
            int head = 0;
            int tail = 1;
            while (head < tail)
            {
                int node = queue[head++];
                for (int k = 0; k < neighbors[node].length; k++)
                {
                    int next = neighbors[node][k];
                    if (steps[next] < 0)
                    {
                        steps[next] = steps[node] + 1;
                        // This tracks the longest distance over all sources, which sets the value
                        // for unreached pairs.
                        longest = Math.max(longest, steps[next]);
                        queue[tail++] = next;
                    }
                }
            }
            for (int target = 0; target < nodeCount; target++)
            {
                // Nodes the search did not reach keep -1 here.
                distance[source][target] = steps[target];
            }
        }

        for (int i = 0; i < nodeCount; i++)
        {
            for (int j = 0; j < nodeCount; j++)
            {
                if (distance[i][j] < 0)
                {
                    // If the longest distance found is 3, unjoined pairs get 4. A graph with no
                    // edges has longest 0, so every pair gets 1. The diagonal stays 0.
                    distance[i][j] = longest + 1;
                }
            }
        }
        return distance;
    }

    /**
     * Sets x and y to the classical scaling of the distances: the two leading eigenvectors of
     * the double-centred matrix of squared distances, each scaled by the root of its eigenvalue.
     * The eigenvectors come from power iteration started from fixed vectors.
     */
    private static void classicalScaling(double[][] distance, double[] x, double[] y)
    {
        int n = distance.length;
        double[][] matrix = new double[n][n];
        double[] rowMean = new double[n];
        double mean = 0;
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n; j++)
            {
                matrix[i][j] = distance[i][j] * distance[i][j];
                rowMean[i] += matrix[i][j] / n;
            }
            mean += rowMean[i] / n;
        }
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n; j++)
            {
                // This is -1/2 times the squared distance with its row and column means subtracted
                // and the overall mean added back, the double centring the scaling needs.
                matrix[i][j] = -0.5 * (matrix[i][j] - rowMean[i] - rowMean[j] + mean);
            }
        }

        double[] first = leadingEigenvector(matrix, null, 1.0);
        // The different phase gives the second search a different start vector, and the
        // orthogonality keeps it off the first.
        double[] second = leadingEigenvector(matrix, first, 2.0);
        // For a unit eigenvector, the Rayleigh quotient is its eigenvalue. Clamping at 0 keeps the
        // square root from becoming NaN, and the axis then collapses to 0.
        double firstScale = Math.sqrt(Math.max(0, rayleighQuotient(matrix, first)));
        double secondScale = Math.sqrt(Math.max(0, rayleighQuotient(matrix, second)));
        for (int i = 0; i < n; i++)
        {
            x[i] = first[i] * firstScale;
            y[i] = second[i] * secondScale;
        }
    }

    /**
     * Returns a unit eigenvector of the largest eigenvalue of the symmetric matrix, found by
     * power iteration from the vector sin(phase * (i + 1)), kept orthogonal to the given
     * vector when there is one.
     */
    private static double[] leadingEigenvector(double[][] matrix, double[] orthogonalTo, double phase)
    {
        int n = matrix.length;
        double[] vector = new double[n];
        for (int i = 0; i < n; i++)
        {
            // With phase 1 the start is sin 1, sin 2, sin 3 and so on.
            vector[i] = Math.sin(phase * (i + 1));
        }
        double[] product = new double[n];
        for (int iteration = 0; iteration < MAXIMUM_ITERATIONS; iteration++)
        {
            // The orthogonal part is taken out on every pass, because rounding in the product can
            // bring it back.
            if (orthogonalTo != null)
            {
                double dot = 0;
                for (int i = 0; i < n; i++)
                {
                    dot += vector[i] * orthogonalTo[i];
                }
                for (int i = 0; i < n; i++)
                {
                    vector[i] -= dot * orthogonalTo[i];
                }
            }
            double norm = 0;
            for (int i = 0; i < n; i++)
            {
                norm += vector[i] * vector[i];
            }
            norm = Math.sqrt(norm);
            // A zero vector cannot be normalized, so it is returned as is; the coordinates on that
            // axis are then all 0 until the shake.
            if (norm == 0)
            {
                return vector;
            }
            double change = 0;
            for (int i = 0; i < n; i++)
            {
                vector[i] /= norm;
                // product holds the previous unit vector, and it is all zero on the first pass, so
                // the first pass never stops here.
                change = Math.max(change, Math.abs(vector[i] - product[i]));
                product[i] = vector[i];
            }
            if (change < 1e-9)
            {
                break;
            }
            for (int i = 0; i < n; i++)
            {
                double sum = 0;
                for (int j = 0; j < n; j++)
                {
                    sum += matrix[i][j] * product[j];
                }
                // vector becomes the matrix times the last unit vector, and the next pass
                // normalizes it.
                vector[i] = sum;
            }
        }
        // The last normalized vector is returned, even if the iteration cap was reached first.
        return product;
    }

    private static double rayleighQuotient(double[][] matrix, double[] vector)
    {
        double sum = 0;
        for (int i = 0; i < matrix.length; i++)
        {
            for (int j = 0; j < matrix.length; j++)
            {
                sum += vector[i] * matrix[i][j] * vector[j];
            }
        }
        return sum;
    }

    /**
     * Lowers the stress, the sum over node pairs of (centre distance - target distance)^2
     * weighted by 1 / target distance^2, by moving one node at a time to the weighted mean of
     * the places where each other node would see it at its target distance.
     */
    private static void majorizeStress(double[][] distance, double[] x, double[] y, double tolerance)
    {
        int n = distance.length;
        for (int iteration = 0; iteration < MAXIMUM_ITERATIONS; iteration++)
        {
            double largestMove = 0;
            for (int i = 0; i < n; i++)
            {
                double weightSum = 0;
                double newX = 0;
                double newY = 0;
                for (int j = 0; j < n; j++)
                {
                    if (j == i)
                    {
                        continue;
                    }
                    // For j different from i the target distance is at least one edge length, so
                    // the weight is finite. Distant pairs weigh less: a pair three edges apart
                    // weighs 1/9 as much as neighbours.
                    double weight = 1.0 / (distance[i][j] * distance[i][j]);
                    double dx = x[i] - x[j];
                    double dy = y[i] - y[j];
                    double length = Math.sqrt(dx * dx + dy * dy);
                    // When two centres coincide, reach is 0, so j pulls i onto itself. The shaken
                    // start keeps this from happening at the outset.
                    double reach = (length > 0) ? distance[i][j] / length : 0;
                    // For example, with j at (0, 0), i at (50, 0) and a target of 100, reach is 2,
                    // so j proposes (100, 0) for i.
                    newX += weight * (x[j] + dx * reach);
                    newY += weight * (y[j] + dy * reach);
                    weightSum += weight;
                }
                newX /= weightSum;
                newY /= weightSum;
                // The move is measured as |dx| + |dy|. Positions are updated in place, so later
                // nodes in the same pass already see the moved ones.
                largestMove = Math.max(largestMove, Math.abs(newX - x[i]) + Math.abs(newY - y[i]));
                x[i] = newX;
                y[i] = newY;
            }
            if (largestMove < tolerance)
            {
                break;
            }
        }
    }

    /**
     * Enlarges the drawing about its centre by the least factor that leaves at least NODE_GAP
     * between every two nodes, horizontally or vertically. Centres never coincide after the
     * shaken start, so a pair always has a direction in which the drawing can push it apart.
     */
    private static void removeOverlaps(double[] x, double[] y, double[] width, double[] height)
    {
        int n = x.length;
        double factor = 1.0;
        for (int i = 0; i < n; i++)
        {
            for (int j = i + 1; j < n; j++)
            {
                double dx = Math.abs(x[i] - x[j]);
                double dy = Math.abs(y[i] - y[j]);
                double neededX = (width[i] + width[j]) / 2 + NODE_GAP;
                double neededY = (height[i] + height[j]) / 2 + NODE_GAP;
                // A pair clashes only when it is too close on both axes. Pairs with identical
                // centres are skipped, since no factor can part them.
                if (dx < neededX && dy < neededY && (dx > 0 || dy > 0))
                {
                    // Reaching the need on one axis is enough, so the smaller factor is taken. For
                    // example, with dx = 30, neededX = 60, dy = 10 and neededY = 60, the factor is
                    // min(2, 6) = 2.
                    double pairFactor = Math.min((dx > 0) ? neededX / dx : Double.MAX_VALUE,
                        (dy > 0) ? neededY / dy : Double.MAX_VALUE);
                    // Scaling multiplies every centre difference by the factor. Taking the largest
                    // pair factor therefore parts every clashing pair, and since the factor is at
                    // least 1, no pair moves closer.
                    factor = Math.max(factor, pairFactor);
                }
            }
        }

        double centerX = 0;
        double centerY = 0;
        for (int i = 0; i < n; i++)
        {
            // The mean of the centres is used as the fixed point, so the drawing grows without
            // shifting.
            centerX += x[i] / n;
            centerY += y[i] / n;
        }
        for (int i = 0; i < n; i++)
        {
            x[i] = centerX + (x[i] - centerX) * factor;
            y[i] = centerY + (y[i] - centerY) * factor;
        }
    }
}
