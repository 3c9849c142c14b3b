/*
 * Assigns final x and y coordinates to a ranked layered drawing and builds the point list of every
 * edge. computeLayout stores the caller's arrays in fields and then runs its steps in a fixed
 * order. It indexes anchors, ranks and segment ends, places each rank at a y, and packs same-rank
 * edges into horizontal tracks. It then splits every rank into three rows so each segment gets two
 * bend vertices between ranks, and merges vertices into blocks that a quadratic solver and then a
 * longest-path pass position under spacing constraints. Results go back into the caller's
 * nodeCoords, edgeEnds, edgePaths and rankOf.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.routing.IntervalPacker;
import com.ralrotro.layout.java.util.graph.algorithm.StrongComponentFinder;
import com.ralrotro.layout.java.util.graph.algorithm.ConnectedComponents;
import com.ralrotro.layout.java.util.QuadraticSolver;
import com.ralrotro.layout.java.util.Sorter;
import com.ralrotro.util.TSPoint;

import java.util.Arrays;
import java.util.Vector;

/**
 * Holds one layout run in fields, and every step reads arrays left by earlier steps, so
 * computeLayout is the only entry point and its call order matters. From expandRanks on, vertices
 * are indexed in three blocks: nodes in [0, realNodeCount), then the two bends of segment s at
 * realNodeCount + 2s and realNodeCount + 2s + 1, then anchorCount anchor vertices at the very end.
 */
class HierarchicalCoordinateAssigner {
    private Sorter sorter;

    private int mode;
    private int direction;
    private double minGap;
    private double layerSpacing;
    private double crossGap;
    private double spacingFactor;
    private int alignMode;
    private int nodeCount;
    /**
     * Caller's node rows, one per node below nodeCount: column 1 receives the y centre and column
     * 0 the x centre, while columns 2 and 3 are read as horizontal and vertical extents when
     * same-rank edge ends are placed.
     */
    private double[][] nodeCoords;
    private int edgeCount;
    private int[][] edgeEnds;
    /**
     * Output, one point array per edge; buildEdgePaths replaces the entry of each self loop,
     * cross-rank edge and same-rank edge.
     */
    private TSPoint[][] edgePaths;
    private int clusterCount;
    private NodeCluster[] clusters;
    private int anchorCount;
    private NodeAdjacency[] anchors;
    /**
     * Nodes that carry a rank: the nodeCount drawn nodes first, then extra nodes up to this index.
     * buildEdgePaths reuses the field as a cursor over the extra nodes, so after a run it no
     * longer holds this count.
     */
    private int realNodeCount;
    private int segmentCount;
    private double[] nodeX;
    private double[] nodeWidth;
    private double[] nodeHeight;
    private int[] fromNode;
    private int[] toNode;
    private int[] rankOf;
    /**
     * Per edge; false makes buildEdgePaths swap the edge's ends in edgeEnds and reverse its point
     * list.
     */
    private boolean[] forward;
    /**
     * Per edge, index of its first segment; initGroups takes the edge's segments as the
     * consecutive run starting here, one per rank it crosses.
     */
    private int[] groupStart;
    private double separation;

    private int pathCount;
    /**
     * Copy of each cluster's node list; in mergeSegments the group holding a path's first node
     * counts as a rank head and is never broken up.
     */
    private int[][] pathNodes;
    /**
     * Per drawn node, the indices of anchors that list it as a before node (inAnchors) or as an
     * after node (outAnchors), in ascending anchor order.
     */
    private int[][] inAnchors;
    private int[][] outAnchors;
    /**
     * Per segment, whether its bends may join the block of its from node; set for cluster edges in
     * initGroups and for some one-in, one-out segments in mergeSegments.
     */
    private boolean[] straight;

    private int[][] incomingFrom;
    private int[][] outgoing;
    /**
     * Same-rank edges, filed under the left node of an adjacent pair or under the rank leader;
     * groupTracks first holds a 0-based track index per entry and later an absolute y.
     */
    private int[][] groupEdges;
    private double[][] groupTracks;

    private int rankCount;
    private int[][] rankMembers;
    private int[] posInRank;
    /**
     * Per original rank, the rightmost node below nodeCount once the rank is sorted by nodeX; a
     * rank without such a node keeps the default 0.
     */
    private int[] rankLeader;

    /**
     * For each vertex on a node row, the nearest drawn node to its left (leftNeighbor) or right
     * (rightNeighbor) in that row, or -1 when there is none.
     */
    private int[] leftNeighbor;
    private int[] rightNeighbor;

    private double[] rankY;
    private double[] rankHeight;

    /**
     * Total vertex count once expandRanks ends, but expandRanks and buildEdgePaths use it as a
     * running cursor while filling bends, so its value depends on where it is read.
     */
    private int vertexCount;
    private double[] coordinate;
    /**
     * Per vertex, the drawn node where its chain starts (clusterLow) and ends (clusterHigh); nodes
     * below nodeCount keep 0.
     */
    private int[] clusterLow;
    private int[] clusterHigh;

    /**
     * Row of each vertex in the tripled row scheme; anchor vertices get rankCount, a row past the
     * last one, and are left out of rankVertices.
     */
    private int[] vertexRank;
    private int[][] rankVertices;

    /**
     * Extra gap added after an anchor before each of its after nodes; set to minGap.
     */
    private double portOffset;

    /**
     * Runs the whole layout on the caller's arrays. buildRanks and the incoming and outgoing lists
     * must exist before computeRankCoordinates, and expandRanks triples rankOf and rankCount,
     * which every later step expects. The second buildRankVertices call rebuilds the rows in plain
     * index order, so optimizeCoordinates sorts them again before using them.
     */
    void computeLayout(int mode, int direction, double minGap, double layerSpacing,
                       double crossGap, double spacingFactor, int alignMode,
                       double[][] nodeCoords, int[][] edgeEnds, TSPoint[][] edgePaths,
                       int clusterCount, NodeCluster[] clusters,
                       int anchorCount, NodeAdjacency[] anchors,
                       int realNodeCount, int segmentCount,
                       double[] nodeX, double[] nodeWidth, double[] nodeHeight,
                       int[] fromNode, int[] toNode, int[] rankOf,
                       boolean[] forward, int[] groupStart, double separation) {
        sorter = new Sorter();
        this.mode = mode;
        this.direction = direction;
        this.minGap = minGap;
        this.layerSpacing = layerSpacing;
        this.crossGap = crossGap;
        this.spacingFactor = spacingFactor;
        this.alignMode = alignMode;
        this.nodeCoords = nodeCoords;
        this.edgeEnds = edgeEnds;
        this.edgePaths = edgePaths;
        this.clusterCount = clusterCount;
        this.clusters = clusters;
        this.anchorCount = anchorCount;
        this.anchors = anchors;
        this.realNodeCount = realNodeCount;
        this.segmentCount = segmentCount;
        this.nodeX = nodeX;
        this.nodeWidth = nodeWidth;
        this.nodeHeight = nodeHeight;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.rankOf = rankOf;
        this.forward = forward;
        this.groupStart = groupStart;
        this.separation = separation;

        // Drawn nodes are exactly the rows of nodeCoords; indices from here up to realNodeCount
        // are extra nodes with no row there.
        nodeCount = nodeCoords.length;
        edgeCount = edgeEnds.length;

        initGroups();
        buildAdjacency();
        buildRanks();
        buildIncoming();
        buildOutgoing();
        computeRankCoordinates();
        // Must be set before optimizeCoordinates, whose anchor constraints and
        // collectConstraintArcs read it.
        portOffset = this.minGap;
        expandRanks();
        buildRankVertices();
        optimizeCoordinates();
        buildEdgePaths();
    }

    /**
     * Gives each original rank a centre y and a height, writes each drawn node's y, and turns
     * same-rank track indices into absolute y values. Rank height is the height of the tallest
     * drawn node in that rank. A negative crossGap or spacingFactor selects the automatic gaps;
     * otherwise each gap grows with the two ranks' heights. rankRight[r] ends up as the y of track
     * 0 below rank r, so that a band of height rankGap sits centred in the free space under the
     * rank.
     */
    private void computeRankCoordinates() {
        rankY = new double[rankCount];
        rankHeight = new double[rankCount];

        buildRankIndex();
        double[] rankRight = new double[rankCount];
        double[] rankGap = new double[rankCount];
        int[] packed = new int[rankCount];

        for (int node = 0; node < nodeCount; node++) {
            int rank = rankOf[node];
            int groupSize = groupEdges[node].length;
            // Only the leader's edges are packed, so packed[rank] is the highest track index among
            // them and stays 0 for ranks whose leader has no edges; edges filed under an
            // adjacent-pair node are drawn in buildEdgePaths without tracks.
            if (node == rankLeader[rank] && groupSize > 0) {
                double[] lows = new double[groupSize];
                double[] highs = new double[groupSize];
                for (int k = 0; k < groupSize; k++) {
                    int edge = groupEdges[node][k];
                    int fromId = edgeEnds[edge][0];
                    int toId = edgeEnds[edge][1];
                    // Each interval runs from the x of the edge's first end to the x of its
                    // second; packIntervals swaps the pair into order when needed.
                    lows[k] = nodeX[fromId];
                    highs[k] = nodeX[toId];
                }
                packed[rank] = packIntervals(lows, highs, groupTracks[node]);
            }
        }

        for (int r = 0; r < rankCount; r++) {
            rankHeight[r] = 0;
        }
        for (int node = 0; node < nodeCount; node++) {
            int rank = rankOf[node];
            rankHeight[rank] = Math.max(nodeHeight[node], rankHeight[rank]);
        }

        // Automatic mode: gaps depend on how loaded and how steep the segments between two ranks
        // are. baseGap is the mean drawn-node width plus separation; widths 40 and 60 with
        // separation 20 give 70.
        if (crossGap < 0 || spacingFactor < 0) {
            double sumWidth = 0;
            for (int node = 0; node < nodeCount; node++) {
                sumWidth += nodeWidth[node];
            }
            double baseGap = sumWidth / nodeCount + separation;

            int[] segPos = new int[segmentCount];
            // Runs on the original ranks, before expandRanks, and without dummy data, so every
            // segment's from node must be below realNodeCount; segPos gets each segment's track in
            // the row under its from node's rank, and self loops stay at 0.
            assignTracks(segmentCount, fromNode, toNode, null, null, segPos);

            int[][] rankSegments = new int[rankCount][];
            partitionEdges(segmentCount, fromNode, toNode, null, rankSegments);

            double[] bundle = new double[rankCount];
            double[] maxRatio = new double[rankCount];
            for (int r = 0; r < rankCount - 1; r++) {
                maxRatio[r] = 0;
                bundle[r] = 0;
                for (int s = 0; s < rankSegments[r].length; s++) {
                    int seg = rankSegments[r][s];
                    bundle[r] += segPos[seg];
                    int fromNd = fromNode[seg];
                    int toNd = toNode[seg];
                    double ratio = Math.abs(nodeX[toNd] - nodeX[fromNd]) / baseGap;
                    maxRatio[r] = Math.max(maxRatio[r], ratio);
                }
                // bundle grades the track load: a sum of track indices no larger than the segment
                // count gives 1, up to twice it gives 2, more gives 3; three segments on tracks 0,
                // 1, 2 sum to 3 and give 1. maxRatio becomes the largest span in baseGap units
                // over 5, rounded, so 12 gives 2. The last rank keeps 0 for both.
                bundle[r] = (bundle[r] <= rankSegments[r].length) ? 1.0 :
                            (bundle[r] <= 2 * rankSegments[r].length) ? 2.0 : 3.0;
                maxRatio[r] = Math.round(maxRatio[r] / 5.0);
            }

            for (int r = 0; r < rankCount; r++) {
                // Room for the leader's tracks is half a layerSpacing per track index; packed 2
                // with layerSpacing 30 gives 30.
                rankGap[r] = packed[r] * layerSpacing / 2.0;
            }

            // The top rank's top edge sits half a separation below y 0.
            rankY[0] = (rankHeight[0] + separation) / 2.0;
            for (int r = 1; r < rankCount; r++) {
                // Example: heights 40 and 40, separation 20, rankGap 30, bundle 1, maxRatio 0 give
                // gap 30 + 20 × 2 = 70, rankY 30 then 140, and rankRight[0] = 30 + (40 + 70 − 30)
                // / 2 = 70, so the 30-high band spans 70 to 100, centred in the free space 50 to
                // 120.
                double gap = rankGap[r - 1] + separation * (1 + bundle[r - 1] + maxRatio[r - 1]);
                rankY[r] = rankY[r - 1] + (rankHeight[r - 1] + rankHeight[r]) / 2.0 + gap;
                rankRight[r - 1] = rankY[r - 1] + (rankHeight[r - 1] + gap - rankGap[r - 1]) / 2.0;
            }
            // Below the last rank, track 0 lies one full separation under the rank's bottom edge.
            rankRight[rankCount - 1] = rankY[rankCount - 1] + rankHeight[rankCount - 1] / 2.0 + separation;
        } else {
            // Fixed mode: each gap is the two heights summed times spacingFactor plus crossGap,
            // and the first and last ranks mirror their own height. The track band takes the gap
            // minus one separation when the gap exceeds two separations, else half the gap, scaled
            // by packed / (packed + 1), so one track index uses half and two use two thirds.
            double gap = 2.0 * rankHeight[0] * spacingFactor + crossGap;
            rankY[0] = (rankHeight[0] + Math.min(gap / 2.0, separation)) / 2.0;

            for (int r = 1; r < rankCount; r++) {
                gap = (rankHeight[r - 1] + rankHeight[r]) * spacingFactor + crossGap;
                double shrink = packed[r - 1] / (packed[r - 1] + 1.0);
                rankY[r] = rankY[r - 1] + (rankHeight[r - 1] + rankHeight[r]) / 2.0 + gap;
                // Example: heights 40 and 40, factor 0.5 and crossGap 10 give a gap of 50; with
                // separation 20 and packed 1 the band is (50 − 20) × 0.5 = 15.
                rankGap[r - 1] = (gap > 2 * separation) ? (gap - separation) * shrink : (gap / 2) * shrink;
                rankRight[r - 1] = rankY[r - 1] + (rankHeight[r - 1] + gap - rankGap[r - 1]) / 2.0;
            }

            gap = 2.0 * rankHeight[rankCount - 1] * spacingFactor + crossGap;
            double shrink = packed[rankCount - 1] / (packed[rankCount - 1] + 1.0);
            rankGap[rankCount - 1] = (gap > 2 * separation) ? (gap - separation) * shrink : (gap / 2) * shrink;
            rankRight[rankCount - 1] = rankY[rankCount - 1] + (rankHeight[rankCount - 1] + gap - rankGap[rankCount - 1]) / 2.0;
        }

        // alignMode 1 subtracts half the spare rank height so the node's low-y edge lines up with
        // the rank's, 2 adds it so the high-y edges line up, and other values keep nodes centred;
        // rank height 60 and node height 40 move the node by 10.
        for (int node = 0; node < nodeCount; node++) {
            nodeCoords[node][1] = rankY[rankOf[node]];
            if (alignMode == 1) {
                nodeCoords[node][1] -= (rankHeight[rankOf[node]] - nodeHeight[node]) / 2;
            } else if (alignMode == 2) {
                nodeCoords[node][1] += (rankHeight[rankOf[node]] - nodeHeight[node]) / 2;
            }
        }

        for (int node = 0; node < nodeCount; node++) {
            int rank = rankOf[node];
            int groupSize = groupEdges[node].length;
            if (node == rankLeader[rank] && groupSize > 0) {
                int packedCount = packed[rank];
                // Track spacing is rankGap split over the tracks, capped at layerSpacing / 2;
                // groupTracks changes here from track index to y. Example: rankGap 40, packed 2
                // and layerSpacing 30 give 15, so tracks sit at +0, +15 and +30.
                double min = Math.min((packedCount == 0) ? (double) 0 : rankGap[rank] / packedCount, layerSpacing / 2.0);
                for (int k = 0; k < groupSize; k++) {
                    groupTracks[node][k] = rankRight[rank] + min * groupTracks[node][k];
                }
            }
        }
    }

    /**
     * Puts the intervals on tracks and returns the highest 0-based track index. Each low/high pair
     * is swapped into order in place first. The packer's numbers are taken as 1-based: spans gets
     * each one minus one and the return value is the largest one minus one. If the packer numbers
     * three intervals 1, 2, 1, spans become 0, 1, 0 and the method returns 1.
     */
    private int packIntervals(double[] lows, double[] highs, double[] spans) {
        for (int k = 0; k < spans.length; k++) {
            double tmp = lows[k];
            if (highs[k] < tmp) {
                lows[k] = highs[k];
                highs[k] = tmp;
            }
        }
        int[] result = new int[spans.length];
        new IntervalPacker().pack(spans.length, lows, highs, result);
        for (int k = 0; k < spans.length; k++) {
            spans[k] = result[k] - 1;
        }
        int max = 0;
        for (int j = 0; j < spans.length; j++) {
            max = Math.max(max, result[j]);
        }
        return max - 1;
    }

    /**
     * Must run after computeRankCoordinates: it replaces rankY with per-row positions, triples
     * rankCount, creates the vertex arrays with their start x, and widens each node's free span so
     * self-loop bends can be spread over it.
     */
    private void expandRanks() {
        // Every rank becomes three rows: a routing row above, the node row and a routing row below.
        for (int i = 0; i < realNodeCount; i++) {
            // Only indices below realNodeCount are remapped; rankOf is the caller's array, so the
            // caller sees the tripled values afterwards.
            rankOf[i] = 3 * rankOf[i] + 1;
        }

        double[] pos = new double[3 * rankCount];
        pos[0] = 0;
        pos[1] = rankY[0];
        for (int r = 1; r < rankCount; r++) {
            double top = rankY[r - 1] + rankHeight[r - 1] / 2.0;
            double bottom = rankY[r] - rankHeight[r] / 2.0;
            // Routing rows sit one step inside the gap between two ranks, the step being a quarter
            // of the gap or half a separation, whichever is smaller; previous bottom 50, current
            // top 120 and separation 20 give step 10 and rows at 60 and 110.
            double step = Math.min((bottom - top) / 4.0, separation / 2.0);
            pos[3 * r - 1] = top + step;
            pos[3 * r] = bottom - step;
            pos[3 * r + 1] = rankY[r];
        }
        // Row 0 is fixed at y 0, and the last routing row sits half a separation below the last
        // rank.
        pos[3 * rankCount - 1] = rankY[rankCount - 1] + rankHeight[rankCount - 1] / 2.0 + separation / 2.0;
        rankY = pos;
        rankCount *= 3;

        // Room for all vertices; the counter is then reset and refilled in index order, reaching
        // this same total once the anchors are added.
        vertexCount = realNodeCount + 2 * segmentCount + anchorCount;
        vertexRank = new int[vertexCount];
        coordinate = new double[vertexCount];

        for (int i = 0; i < realNodeCount; i++) {
            vertexRank[i] = rankOf[i];
            coordinate[i] = nodeX[i];
        }

        // Each segment gets two bend vertices on the routing rows.
        vertexCount = realNodeCount;
        for (int s = 0; s < segmentCount; s++) {
            int from = fromNode[s];
            int to = toNode[s];
            double x = nodeX[from];
            int r = rankOf[from];

            // A self loop puts both bends on the routing row above its node when direction is 0,
            // otherwise on the row below, both at the node's x for now.
            if (from == to) {
                if (direction == 0) {
                    vertexRank[vertexCount] = r - 1;
                    coordinate[vertexCount++] = x;
                    vertexRank[vertexCount] = r - 1;
                    coordinate[vertexCount++] = x;
                } else {
                    vertexRank[vertexCount] = r + 1;
                    coordinate[vertexCount++] = x;
                    vertexRank[vertexCount] = r + 1;
                    coordinate[vertexCount++] = x;
                }
            } else {
                // Other segments go from one rank to the next, three rows down, and their bends
                // start on the straight line between the two node centres; from x 0 at y 30 to x
                // 60 at y 140, bends on rows at y 60 and 110 start at x 16.4 and 43.6.
                double base = rankY[r];
                double slope = (nodeX[to] - x) / (rankY[r + 3] - base);
                vertexRank[vertexCount] = ++r;
                coordinate[vertexCount++] = x + slope * (rankY[r] - base);
                vertexRank[vertexCount] = ++r;
                coordinate[vertexCount++] = x + slope * (rankY[r] - base);
            }
        }

        for (int i = 0; i < anchorCount; i++) {
            // Anchors get row rankCount, past every row, which buildRankVertices leaves out.
            vertexRank[vertexCount] = rankCount;
            coordinate[vertexCount++] = 0;
        }

        buildRankVertices();

        for (int r = 0; r < rankCount; r++) {
            sorter.sortByKey(rankVertices[r].length, rankVertices[r], coordinate);
        }
        for (int r = 0; r < rankCount / 3; r++) {
            sorter.sortByKey(rankMembers[r].length, rankMembers[r], nodeX);
        }

        // A node's free span starts as its box widened by half of minGap on each side; bends on
        // the routing row beside the node then stretch it, and adjacent nodes split any overlap.
        double[] leftEdge = new double[realNodeCount];
        double[] rightEdge = new double[realNodeCount];
        int[] counts = new int[realNodeCount];
        for (int i = 0; i < realNodeCount; i++) {
            leftEdge[i] = nodeX[i] - nodeWidth[i] / 2.0 - minGap / 2.0;
            rightEdge[i] = nodeX[i] + nodeWidth[i] / 2.0 + minGap / 2.0;
            counts[i] = 0;
        }

        for (int r = 0; r < rankCount / 3; r++) {
            int slot = 0;
            // The scanned row is the one self loops use: above the rank for direction 0, below
            // otherwise. Each bend is matched to the node it touches in this rank, its toNode
            // above and its fromNode below. slot walks the rank's nodes in x order; a bend of the
            // node at slot stretches that node's span to the bend's x, while any other bend right
            // of that node's x advances slot.
            int rowIdx = (direction == 0) ? 3 * r : 3 * r + 2;
            for (int m = 0; m < rankVertices[rowIdx].length; m++) {
                int v = rankVertices[rowIdx][m];
                int node = (direction == 0) ? toNode[(v - realNodeCount) / 2] : fromNode[(v - realNodeCount) / 2];
                double at = coordinate[v];
                int other = rankMembers[r][slot];
                if (node == other) {
                    if (at < leftEdge[other]) {
                        leftEdge[other] = at;
                    } else if (at > rightEdge[other]) {
                        rightEdge[other] = at;
                    }
                } else if (at > nodeX[other]) {
                    slot++;
                }
            }

            for (int m = 0; m < rankMembers[r].length - 1; m++) {
                int a = rankMembers[r][m];
                int b = rankMembers[r][m + 1];
                // Overlapping neighbours meet at the midpoint: a right edge of 50 and b left edge
                // of 40 both become 45.
                if (leftEdge[b] < rightEdge[a]) {
                    double mid = (rightEdge[a] + leftEdge[b]) / 2.0;
                    rightEdge[a] = mid;
                    leftEdge[b] = mid;
                }
            }
        }

        // Spread the bends of self loops over the free width of their node.
        vertexCount = realNodeCount;
        for (int s = 0; s < segmentCount; s++) {
            int from = fromNode[s];
            int to = toNode[s];
            double left = leftEdge[from];
            double right = rightEdge[from];
            int r = rankOf[from];

            // counts numbers a node's loops from 1, parts is the span in separations rounded, and
            // loop k sits at left + span / parts × (k mod (parts + 1)); span 60 and separation 20
            // give loops at left + 20, 40, 60 and then left again for the fourth. Other segments
            // just skip their two bend slots.
            if (from == to) {
                counts[from]++;
                double span = right - left;
                int parts = (int) Math.round(span / separation);
                double pos3 = left + (span / parts) * (counts[from] % (parts + 1));
                coordinate[vertexCount++] = pos3;
                coordinate[vertexCount++] = pos3;
            } else {
                vertexCount += 2;
            }
        }

        // Runs while vertexCount still excludes the anchors, so its arrays have no entries for
        // anchor vertices.
        computeClusterBounds();
        vertexCount += anchorCount;
    }

    /**
     * Records, for the extra nodes and for every bend vertex, the drawn nodes where its chain
     * starts and ends; minSpacing and the routing-row constraints compare these ends. Extra nodes
     * are read as runs of consecutive indices: a run starts at its first node's first predecessor
     * and ends at its last node's first successor, and it closes wherever a node's first successor
     * is a drawn node. Lists are read by first entry, in segment order, since they are not sorted
     * yet.
     */
    private void computeClusterBounds() {
        clusterLow = new int[vertexCount];
        clusterHigh = new int[vertexCount];

        if (nodeCount < realNodeCount) {
            int cluster = incomingFrom[nodeCount][0];
            for (int node = nodeCount; node < realNodeCount; node++) {
                clusterLow[node] = cluster;
                if (outgoing[node][0] < nodeCount && node + 1 < realNodeCount) {
                    cluster = incomingFrom[node + 1][0];
                }
            }
            int cluster2 = outgoing[realNodeCount - 1][0];
            for (int n = realNodeCount - 1; nodeCount <= n; n--) {
                clusterHigh[n] = cluster2;
                if (incomingFrom[n][0] < nodeCount && nodeCount <= n - 1) {
                    cluster2 = outgoing[n - 1][0];
                }
            }
        }

        for (int v = realNodeCount; v < vertexCount; v++) {
            // Bend v belongs to segment (v − realNodeCount) / 2, so both bends of a segment get
            // the same two ends, copied from a drawn end node or from an extra node's own ends.
            int seg = (v - realNodeCount) / 2;
            int from = fromNode[seg];
            int to = toNode[seg];

            if (from < nodeCount) {
                clusterLow[v] = from;
            } else {
                clusterLow[v] = clusterLow[from];
            }

            if (to < nodeCount) {
                clusterHigh[v] = to;
            } else {
                clusterHigh[v] = clusterHigh[to];
            }
        }
    }

    /**
     * Writes the x of drawn nodes and builds each edge's points from node centres, bend vertices
     * and extra nodes. Edges are taken in index order and each one consumes the next bend pairs
     * and extra nodes, so segments and extra nodes must be numbered in that same edge order.
     * vertexCount and realNodeCount become those two cursors. Same-rank edges are skipped by the
     * main loop and drawn afterwards from groupEdges.
     */
    private void buildEdgePaths() {
        for (int i = 0; i < nodeCount; i++) {
            nodeCoords[i][0] = coordinate[i];
        }

        vertexCount = realNodeCount;
        realNodeCount = nodeCount;

        // Buffer for one edge: crossing k original ranks gives 3k + 1 points, which always fits in
        // rankCount, three rows per rank.
        TSPoint[] points = new TSPoint[rankCount];

        for (int e = 0; e < edgeCount; e++) {
            int from = edgeEnds[e][0];
            int to = edgeEnds[e][1];

            if (from == to) {
                edgePaths[e] = new TSPoint[4];
                edgePaths[e][0] = new TSPoint(coordinate[from], nodeCoords[from][1]);
                edgePaths[e][1] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);
                edgePaths[e][2] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);
                edgePaths[e][3] = new TSPoint(coordinate[from], nodeCoords[from][1]);
            } else if (rankOf[from] != rankOf[to]) {
                int count = 0;
                points[count++] = new TSPoint(coordinate[from], nodeCoords[from][1]);
                points[count++] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);
                points[count++] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);

                // Each rank in between adds the next extra node and the next segment's two bends;
                // an edge crossing three ranks takes 3 segments and 2 extra nodes, 10 points in
                // all.
                for (int r = rankOf[from] + 3; r < rankOf[to]; r += 3) {
                    points[count++] = new TSPoint(coordinate[realNodeCount], rankY[vertexRank[realNodeCount]]);
                    points[count++] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);
                    points[count++] = new TSPoint(coordinate[vertexCount], rankY[vertexRank[vertexCount++]]);
                    realNodeCount++;
                }

                points[count++] = new TSPoint(coordinate[to], nodeCoords[to][1]);

                // Edges not flagged forward get their ends swapped and their points reversed,
                // keeping ends and path in step.
                if (!forward[e]) {
                    edgeEnds[e][0] = to;
                    edgeEnds[e][1] = from;
                    for (int r = 0; r < count / 2; r++) {
                        TSPoint point = points[r];
                        points[r] = points[count - 1 - r];
                        points[count - 1 - r] = point;
                    }
                }

                // Drop bends that lie (almost) on the line through their neighbours.
                int w = 0;
                // w indexes the last kept point. Point p is kept only when points[p + 1] lies
                // farther than the cut-off from the line through points[w] and points[p], measured
                // as a cross product over the length of w to p; separation 20 gives a cut-off of
                // 0.2. mode 0 keeps every bend. A bend equal to the last kept point gives 0 / 0,
                // which is NaN, fails the test, and is dropped.
                for (int p = 1; p < count - 1; p++) {
                    double dx1 = points[p].getX() - points[w].getX();
                    double dy1 = points[p].getY() - points[w].getY();
                    double dx2 = points[p + 1].getX() - points[p].getX();
                    double dist = Math.abs(dx1 * (points[p + 1].getY() - points[p].getY()) - dx2 * dy1) / Math.sqrt(dx1 * dx1 + dy1 * dy1);
                    if (mode == 0 || dist > separation / 100.0) {
                        w++;
                        points[w] = points[p];
                    }
                }
                // The edge's last point is kept in every case.
                w++;
                points[w] = points[count - 1];
                int len = w + 1;

                edgePaths[e] = new TSPoint[len];
                for (int k = 0; k < len; k++) {
                    edgePaths[e][k] = points[k];
                }
            }
        }

        // Same-rank edges: the leader's edges run flat along their track y in four points, all
        // others become a three-point bow between the two boxes.
        for (int node = 0; node < nodeCount; node++) {
            int rank = rankOf[node] / 3;
            if (node == rankLeader[rank]) {
                for (int k = 0; k < groupEdges[node].length; k++) {
                    int edge = groupEdges[node][k];
                    int f = edgeEnds[edge][0];
                    int t = edgeEnds[edge][1];
                    // groupTracks holds absolute y values here, set at the end of
                    // computeRankCoordinates.
                    double y = groupTracks[node][k];
                    double x1 = coordinate[f];
                    double x2 = coordinate[t];
                    edgePaths[edge] = new TSPoint[4];
                    // Ends leave from the facing sides of the two boxes, column 2 taken as width:
                    // x1 30 with width 20 facing x2 100 gives xa 40.
                    double xa = (x1 < x2) ? x1 + nodeCoords[f][2] / 2.0 : x1 - nodeCoords[f][2] / 2.0;
                    double xb = (x1 < x2) ? x2 - nodeCoords[t][2] / 2.0 : x2 + nodeCoords[t][2] / 2.0;
                    edgePaths[edge][0] = new TSPoint(x1, nodeCoords[f][1]);
                    edgePaths[edge][1] = new TSPoint(xa, y);
                    edgePaths[edge][2] = new TSPoint(xb, y);
                    edgePaths[edge][3] = new TSPoint(x2, nodeCoords[t][1]);
                }
            } else {
                for (int k = 0; k < groupEdges[node].length; k++) {
                    int edge = groupEdges[node][k];
                    int f = edgeEnds[edge][0];
                    int t = edgeEnds[edge][1];
                    double x1 = coordinate[f];
                    double x2 = coordinate[t];
                    double hw1 = nodeCoords[f][2] / 2.0;
                    double hw2 = nodeCoords[t][2] / 2.0;
                    // xm is halfway across the gap between the two facing sides.
                    double xm = (x1 < x2) ? (x1 + hw1 + x2 - hw2) / 2.0 : (x1 - hw1 + x2 + hw2) / 2.0;

                    double fTop = nodeCoords[f][1] - nodeCoords[f][3] / 2.0;
                    double fBottom = nodeCoords[f][1] + nodeCoords[f][3] / 2.0;
                    double tTop = nodeCoords[t][1] - nodeCoords[t][3] / 2.0;
                    double tBottom = nodeCoords[t][1] + nodeCoords[t][3] / 2.0;
                    double low = Math.min(fTop, tTop);
                    double high = Math.max(fBottom, tBottom);
                    double mid = (nodeCoords[f][1] + nodeCoords[t][1]) / 2.0;
                    // Edges filed under the same node fan out around the midpoint of the two
                    // centres, stepping by the smaller distance to the pair's joint top or bottom
                    // over the edge count; two edges with half-range 20 step by 10, so k = 0 sits
                    // at mid − 10 and k = 1 at mid + 10.
                    double ym = mid + Math.min(mid - low, high - mid) / groupEdges[node].length * (2 * k - groupEdges[node].length + 1);

                    edgePaths[edge] = new TSPoint[3];
                    edgePaths[edge][0] = new TSPoint(coordinate[f], nodeCoords[f][1]);
                    edgePaths[edge][1] = new TSPoint(xm, ym);
                    edgePaths[edge][2] = new TSPoint(coordinate[t], nodeCoords[t][1]);
                }
            }
        }
    }

    /**
     * Computes x for every vertex. Vertices are merged into blocks that move as one, with compact
     * mapping each vertex to its block. Ordering constraints and spring arcs between blocks go to
     * QuadraticSolver twice, the second time with extra spacing on routing rows. solveCoordinates
     * then resolves the result by longest paths, and everything is shifted so the smallest x
     * equals separation.
     */
    private void optimizeCoordinates() {
        int[] segRoots = new int[vertexCount];

        assignSegmentRoots(segRoots);
        // Anchor vertices always form blocks of their own.
        for (int i = vertexCount - anchorCount; i < vertexCount; i++) {
            segRoots[i] = i;
        }

        // Roots are numbered in index order and every vertex takes its root's number; roots 0, 0,
        // 2 become blocks 0, 0, 1.
        int[] compact = new int[vertexCount];
        int groupCount = 0;
        for (int v = 0; v < vertexCount; v++) {
            if (segRoots[v] == v) {
                compact[v] = groupCount++;
            }
        }
        for (int v = 0; v < vertexCount; v++) {
            compact[v] = compact[segRoots[v]];
        }

        for (int r = 0; r < rankCount; r++) {
            sorter.sortByKey(rankVertices[r].length, rankVertices[r], coordinate);
        }

        double[] anchorX = new double[vertexCount];
        // Routing rows are reordered by the x of the node each bend leads into (rows above a rank)
        // or comes from (rows below), so bends follow the order of their nodes.
        for (int r = 0; r < rankCount; r += 3) {
            for (int p = 0; p < rankVertices[r].length; p++) {
                int v = rankVertices[r][p];
                anchorX[v] = nodeX[toNode[(v - realNodeCount) / 2]];
            }
            sorter.sortByKey(rankVertices[r].length, rankVertices[r], anchorX);
        }
        for (int r = 2; r < rankCount; r += 3) {
            for (int p = 0; p < rankVertices[r].length; p++) {
                int v = rankVertices[r][p];
                anchorX[v] = nodeX[fromNode[(v - realNodeCount) / 2]];
            }
            sorter.sortByKey(rankVertices[r].length, rankVertices[r], anchorX);
        }

        Vector fromList = new Vector(vertexCount + 4 * segmentCount);
        Vector toList = new Vector(vertexCount + 4 * segmentCount);
        Vector weightList = new Vector(vertexCount + 4 * segmentCount);
        CrossingPairFinder router = new CrossingPairFinder();

        // Constraints are held as pairs of left block, right block and minimum gap; the outer rows
        // and node rows simply chain neighbours in their current order.
        for (int r = 0; r < rankCount; r++) {
            if (r == 0 || r == rankCount - 1) {
                for (int p = 0; p < rankVertices[r].length - 1; p++) {
                    int a = rankVertices[r][p];
                    int b = rankVertices[r][p + 1];
                    fromList.addElement(new Integer(compact[a]));
                    toList.addElement(new Integer(compact[b]));
                    weightList.addElement(new Double(minSpacing(a, b)));
                }
            } else {
                if (r % 3 == 1) {
                    for (int p = 0; p < rankVertices[r].length - 1; p++) {
                        int a = rankVertices[r][p];
                        int b = rankVertices[r][p + 1];
                        fromList.addElement(new Integer(compact[a]));
                        toList.addElement(new Integer(compact[b]));
                        weightList.addElement(new Double(minSpacing(a, b)));
                    }
                } else if (r % 3 == 2) {
                    // rowA and rowB are the two routing rows between one rank and the next:
                    // ordinary segments put their first bend on rowA and their second on rowB,
                    // while self loops use rowB for direction 0 and rowA otherwise. row is the one
                    // without self loops.
                    int rowA = r;
                    int rowB = r + 1;
                    int row = (direction == 0) ? rowA : rowB;
                    double[] ax = new double[rankVertices[row].length];
                    double[] bx = new double[rankVertices[row].length];
                    for (int m = 0; m < rankVertices[row].length; m++) {
                        int node = (rankVertices[row][m] - realNodeCount) / 2;
                        ax[m] = nodeX[fromNode[node]];
                        bx[m] = nodeX[toNode[node]];
                    }

                    int[] pairFirst = new int[10 * rankVertices[row].length];
                    int[] pairSecond = new int[10 * rankVertices[row].length];
                    // The finder gets each segment's from and to x and fills index pairs into this
                    // row, which are ordered on both rows; a negative count falls back to chaining
                    // both rows in their current order.
                    int pairCount = router.findPairs(rankVertices[row].length, ax, bx, pairFirst, pairSecond);
                    if (pairCount > -1) {
                        for (int m = 0; m < pairCount; m++) {
                            int a = rankVertices[row][pairFirst[m]];
                            int b = rankVertices[row][pairSecond[m]];
                            // On rowB the listed vertex is a second bend, so one step back gives
                            // its first bend and a + 1 the second again.
                            if (row == rowB) {
                                a--;
                                b--;
                            }
                            fromList.addElement(new Integer(compact[a]));
                            toList.addElement(new Integer(compact[b]));
                            weightList.addElement(new Double(minSpacing(a, b)));
                            fromList.addElement(new Integer(compact[a + 1]));
                            toList.addElement(new Integer(compact[b + 1]));
                            weightList.addElement(new Double(minSpacing(a + 1, b + 1)));
                        }
                    } else {
                        for (int p = 0; p < rankVertices[rowA].length - 1; p++) {
                            int a = rankVertices[rowA][p];
                            int b = rankVertices[rowA][p + 1];
                            fromList.addElement(new Integer(compact[a]));
                            toList.addElement(new Integer(compact[b]));
                            weightList.addElement(new Double(minSpacing(a, b)));
                        }
                        for (int p = 0; p < rankVertices[rowB].length - 1; p++) {
                            int a = rankVertices[rowB][p];
                            int b = rankVertices[rowB][p + 1];
                            fromList.addElement(new Integer(compact[a]));
                            toList.addElement(new Integer(compact[b]));
                            weightList.addElement(new Double(minSpacing(a, b)));
                        }
                    }

                    // rowC carries the self-loop bends; the two bends of one loop sit next to each
                    // other here, so they are ordered and boxed in by their row neighbours.
                    int rowC = (direction == 0) ? rowB : rowA;
                    for (int m = 0; m < rankVertices[rowC].length - 1; m++) {
                        int a = rankVertices[rowC][m];
                        int b = rankVertices[rowC][m + 1];
                        if ((a - realNodeCount) / 2 == (b - realNodeCount) / 2) {
                            fromList.addElement(new Integer(compact[a]));
                            toList.addElement(new Integer(compact[b]));
                            weightList.addElement(new Double(minSpacing(a, b)));
                            if (0 < m) {
                                int c = rankVertices[rowC][m - 1];
                                fromList.addElement(new Integer(compact[c]));
                                toList.addElement(new Integer(compact[a]));
                                weightList.addElement(new Double(minSpacing(c, a)));
                            }
                            if (m + 2 < rankVertices[rowC].length) {
                                int c = rankVertices[rowC][m + 2];
                                fromList.addElement(new Integer(compact[b]));
                                toList.addElement(new Integer(compact[c]));
                                weightList.addElement(new Double(minSpacing(b, c)));
                            }
                        }
                    }

                    // Vertices whose chain starts and ends at the same node, such as self-loop
                    // bends, are ordered one after another: split ends just past the first such
                    // vertex, and each later one is kept right of the vertex at split before split
                    // moves past it and the loop jumps over its partner.
                    int split;
                    for (split = 0; split < rankVertices[rowC].length; split++) {
                        int a = rankVertices[rowC][split];
                        if (clusterLow[a] == clusterHigh[a]) {
                            split++;
                            break;
                        }
                    }
                    for (int q = split + 1; q < rankVertices[rowC].length - 1; q++) {
                        int b = rankVertices[rowC][q];
                        if (clusterLow[b] == clusterHigh[b]) {
                            int c = rankVertices[rowC][split];
                            fromList.addElement(new Integer(compact[c]));
                            toList.addElement(new Integer(compact[b]));
                            weightList.addElement(new Double(minSpacing(c, b)));
                            split = q + 1;
                            q += 2;
                        }
                    }
                }
            }
        }

        // Indexed by vertices below realNodeCount; only node rows fill them, and extra nodes are
        // passed over when looking for the nearest drawn node.
        leftNeighbor = new int[realNodeCount];
        rightNeighbor = new int[realNodeCount];
        for (int v = 0; v < realNodeCount; v++) {
            leftNeighbor[v] = -1;
            rightNeighbor[v] = -1;
        }

        for (int r = 1; r < rankCount; r += 3) {
            int prev = -1;
            for (int p = 0; p < rankVertices[r].length; p++) {
                int v = rankVertices[r][p];
                leftNeighbor[v] = prev;
                if (v < nodeCount) {
                    prev = v;
                }
            }
            int next = -1;
            for (int p = rankVertices[r].length - 1; p > -1; p--) {
                int v = rankVertices[r][p];
                rightNeighbor[v] = next;
                if (v < nodeCount) {
                    next = v;
                }
            }
        }

        // Each bend is kept between the drawn neighbours of the node it touches, by half that
        // neighbour's width: the first bend uses the from node's neighbours, the second the to
        // node's.
        for (int s = 0; s < segmentCount; s++) {
            for (int side = 0; side < 2; side++) {
                int from = fromNode[s];
                int v = realNodeCount + 2 * s;
                switch (side) {
                    case 1:
                        v = realNodeCount + 2 * s + 1;
                        from = toNode[s];
                        break;
                    default:
                        break;
                }
                int lo = leftNeighbor[from];
                if (lo > -1) {
                    fromList.addElement(new Integer(compact[lo]));
                    toList.addElement(new Integer(compact[v]));
                    weightList.addElement(new Double(nodeWidth[lo] / 2.0));
                }
                int ro = rightNeighbor[from];
                if (ro > -1) {
                    fromList.addElement(new Integer(compact[v]));
                    toList.addElement(new Integer(compact[ro]));
                    weightList.addElement(new Double(nodeWidth[ro] / 2.0));
                }
            }
        }

        // The arrays get room for the listed and anchor constraints plus up to vertexCount more,
        // which the routing-row pass after the first solve appends.
        int extra = 0;
        for (int a = 0; a < anchorCount; a++) {
            extra += anchors[a].getBeforeCount() + anchors[a].getAfterCount();
        }

        int size = fromList.size();
        int[] fromIdx = new int[size + extra + vertexCount];
        int[] toIdx = new int[size + extra + vertexCount];
        double[] weights = new double[size + extra + vertexCount];

        for (int k = 0; k < size; k++) {
            fromIdx[k] = (Integer) fromList.elementAt(k);
            toIdx[k] = (Integer) toList.elementAt(k);
            weights[k] = (Double) weightList.elementAt(k);
        }

        for (int a = 0; a < anchorCount; a++) {
            int anchorV = compact[vertexCount - anchorCount + a];
            int predCount = anchors[a].getBeforeCount();
            for (int b = 0; b < predCount; b++) {
                int pred = anchors[a].getBeforeNode(b);
                fromIdx[size] = compact[pred];
                toIdx[size] = anchorV;
                weights[size++] = nodeWidth[pred] / 2.0;
            }
            int succCount = anchors[a].getAfterCount();
            for (int b = 0; b < succCount; b++) {
                int succ = anchors[a].getAfterNode(b);
                int other = compact[succ];
                fromIdx[size] = anchorV;
                toIdx[size] = other;
                weights[size++] = nodeWidth[succ] / 2.0 + portOffset;
            }
        }

        // Each block starts at the mean x of its vertices.
        double[] sumX = new double[groupCount];
        int[] count = new int[groupCount];
        for (int g = 0; g < groupCount; g++) {
            sumX[g] = 0.0;
            count[g] = 0;
        }
        for (int v = 0; v < vertexCount; v++) {
            int g = compact[v];
            sumX[g] += coordinate[v];
            count[g]++;
        }
        for (int g = 0; g < groupCount; g++) {
            sumX[g] /= count[g];
        }

        double[] demand = new double[groupCount];
        double[] slack = new double[groupCount];
        int[] arcFrom = new int[3 * segmentCount];
        int[] arcTo = new int[3 * segmentCount];
        double[] arcWeight = new double[3 * segmentCount];

        for (int g = 0; g < groupCount; g++) {
            slack[g] = 0;
            demand[g] = 0;
        }

        // Three springs per segment: from node to first bend, second bend to to node, and between
        // the two bends. Each adds w to both ends' demand and −2w to its arc, matching w·(xa −
        // xb)² = w·xa² + w·xb² − 2w·xa·xb. w is rankCount when both end nodes share a block, else
        // the layout height over the spring's vertical length, so 600 over 30 gives 20; lengths
        // below separation / 100 count as that.
        int arcIdx = 0;
        for (int s = 0; s < segmentCount; s++) {
            int fromN = fromNode[s];
            int toN = toNode[s];
            for (int side = 0; side < 3; side++) {
                int a = fromN;
                int b = toN;
                switch (side) {
                    case 0:
                        b = realNodeCount + 2 * s;
                        break;
                    case 1:
                        a = realNodeCount + 2 * s + 1;
                        break;
                    default:
                        if (side == 2) {
                            a = realNodeCount + 2 * s;
                            b = realNodeCount + 2 * s + 1;
                        }
                        break;
                }
                double ya = a < nodeCount ? nodeCoords[a][1] : rankY[vertexRank[a]];
                double yb = b < nodeCount ? nodeCoords[b][1] : rankY[vertexRank[b]];
                double w;
                if (compact[fromN] == compact[toN]) {
                    w = rankCount;
                } else {
                    w = rankY[rankCount - 1] / Math.max(yb - ya, separation / 100.0);
                }
                demand[compact[a]] += w;
                demand[compact[b]] += w;
                arcFrom[arcIdx] = compact[a];
                arcTo[arcIdx] = compact[b];
                arcWeight[arcIdx++] = -2 * w;
            }
        }

        QuadraticSolver solver = new QuadraticSolver();
        solver.minimize(groupCount, sumX, arcIdx, arcFrom, arcTo, arcWeight, demand, slack,
                  size, fromIdx, toIdx, weights, separation / 100.0, separation / 100.0);

        for (int v = 0; v < vertexCount; v++) {
            coordinate[v] = sumX[compact[v]];
        }

        // After the first solve, each pair of routing rows 3k + 2 and 3k + 3 is sorted by the new
        // x and neighbours get a gap of a quarter layerSpacing, appended after size, before the
        // solver runs again.
        for (int r = 2; r < rankCount - 1; r += 3) {
            sorter.sortByKey(rankVertices[r].length, rankVertices[r], coordinate);
            for (int p = 0; p < rankVertices[r].length - 1; p++) {
                int a = rankVertices[r][p];
                int b = rankVertices[r][p + 1];
                fromIdx[size] = compact[a];
                toIdx[size] = compact[b];
                weights[size++] = layerSpacing / 4.0;
            }
            sorter.sortByKey(rankVertices[r + 1].length, rankVertices[r + 1], coordinate);
            for (int p = 0; p < rankVertices[r + 1].length - 1; p++) {
                int a = rankVertices[r + 1][p];
                int b = rankVertices[r + 1][p + 1];
                fromIdx[size] = compact[a];
                toIdx[size] = compact[b];
                weights[size++] = layerSpacing / 4.0;
            }
        }

        solver.minimize(groupCount, sumX, arcIdx, arcFrom, arcTo, arcWeight, demand, slack,
                  size, fromIdx, toIdx, weights, separation / 100.0, separation / 100.0);

        for (int v = 0; v < vertexCount; v++) {
            coordinate[v] = sumX[compact[v]];
        }

        solveCoordinates();

        // The shift makes the smallest x equal separation: a minimum of −35 with separation 20
        // moves everything by +55.
        double minX = Double.MAX_VALUE;
        for (int v = 0; v < vertexCount; v++) {
            minX = Math.min(minX, coordinate[v]);
        }
        for (int v = 0; v < vertexCount; v++) {
            coordinate[v] -= minX - separation;
        }
    }

    /**
     * Minimum centre distance between row neighbours a (left) and b. With a drawn node on either
     * side, a node contributes half its width plus half minGap and anything else half a
     * layerSpacing, so widths 40 and 60 with minGap 10 give 60. Two extra nodes need half a
     * layerSpacing when their chains share both ends, else a full one. The two bends of one
     * segment need a full layerSpacing. Other pairs compare chain ends: none shared gives
     * layerSpacing, both shared gives half.
     */
    private double minSpacing(int a, int b) {
        double space;
        if (a < nodeCount || b < nodeCount) {
            double ra;
            if (a < nodeCount) {
                ra = (nodeWidth[a] + minGap) / 2.0;
            } else {
                ra = layerSpacing / 2.0;
            }
            double rb;
            if (b < nodeCount) {
                rb = (nodeWidth[b] + minGap) / 2.0;
            } else {
                rb = layerSpacing / 2.0;
            }
            space = ra + rb;
        } else if (a < realNodeCount && b < realNodeCount) {
            if (clusterLow[a] == clusterLow[b] && clusterHigh[a] == clusterHigh[b]) {
                space = layerSpacing / 2.0;
            } else {
                space = layerSpacing;
            }
        } else if ((a - realNodeCount) / 2 == (b - realNodeCount) / 2) {
            space = layerSpacing;
        } else {
            int loA = clusterLow[a];
            int hiA = clusterHigh[a];
            int loB = clusterLow[b];
            int hiB = clusterHigh[b];
            if (loA != loB && hiA != hiB) {
                space = layerSpacing;
            } else if (loA == loB && hiA == hiB) {
                space = layerSpacing / 2.0;
            } else {
                // With one shared end, the gap depends on how many rows a sits from that shared
                // node, 3 when not measured: 3 rows give layerSpacing, 2 give half and fewer a
                // quarter; a one row below its shared start node with layerSpacing 40 gets 10.
                int da = 3;
                int db = 3;
                if (loA == loB) {
                    da = vertexRank[a] - vertexRank[loA];
                }
                if (hiA == hiB) {
                    db = vertexRank[hiA] - vertexRank[a];
                }
                int m = Math.min(da, db);
                if (m == 3) {
                    space = layerSpacing;
                } else if (m == 2) {
                    space = layerSpacing / 2.0;
                } else {
                    space = layerSpacing / 4.0;
                }
            }
        }
        return space;
    }

    /**
     * Fills roots for all non-anchor vertices: mergeSegments sets the nodes, then each segment's
     * bends follow. Bends of a self loop, or of a segment whose ends fell into different blocks,
     * stay apart. A straight segment's bends join its from node's block. Any other segment keeps
     * its two bends together in a block of their own.
     */
    private void assignSegmentRoots(int[] roots) {
        mergeSegments(roots);
        for (int s = 0; s < segmentCount; s++) {
            int from = fromNode[s];
            int to = toNode[s];
            int v = realNodeCount + 2 * s;
            int w = v + 1;
            if (from == to || roots[to] != roots[from]) {
                roots[v] = v;
                roots[w] = w;
            } else if (straight[s]) {
                roots[w] = roots[from];
                roots[v] = roots[from];
            } else {
                roots[w] = v;
                roots[v] = v;
            }
        }
    }

    /**
     * Decides which nodes share a block. Cluster paths are linked through dummies, one per rank
     * skipped between consecutive path nodes, and in mode 1 single-target segments away from all
     * paths are added as candidates; only candidates on track 0 of their row survive. A linked
     * group that is not a path head and that StrongComponentFinder puts with other groups through
     * rank-order or anchor arcs is broken into single nodes. Runs after expandRanks, so ranks here
     * are tripled.
     */
    private void mergeSegments(int[] roots) {
        int total = segmentCount;
        int extraCount = 0;
        for (int p = 0; p < pathCount; p++) {
            int[] path = pathNodes[p];
            int rankStart = rankOf[path[0]];
            // span counts original ranks crossed, giving span links and span + 1 − length dummies;
            // a two-node path from row 1 to row 10 spans 3 ranks and needs 3 links and 2 dummies.
            int span = (rankOf[path[path.length - 1]] - rankStart) / 3;
            total += span;
            extraCount += span + 1 - path.length;
        }

        int[] fromArr = new int[total];
        int[] toArr = new int[total];
        int[] idxArr = new int[total];
        int n = 0;
        double[] dummyPos = new double[extraCount];
        int[] dummyRank = new int[extraCount];
        int dummies = 0;

        for (int p = 0; p < pathCount; p++) {
            // All dummies of one path sit at the x of its first node.
            double x = nodeX[pathNodes[p][0]];
            for (int q = 0; q < pathNodes[p].length - 1; q++) {
                int a = pathNodes[p][q];
                int b = pathNodes[p][q + 1];
                int ra = rankOf[a];
                int rb = rankOf[b];
                fromArr[n] = a;
                for (int r = ra + 3; r < rb; r += 3) {
                    dummyPos[dummies] = x;
                    dummyRank[dummies] = r;
                    toArr[n] = realNodeCount + dummies;
                    idxArr[n] = -1;
                    n++;
                    fromArr[n] = realNodeCount + dummies;
                    dummies++;
                }
                toArr[n] = b;
                idxArr[n] = -1;
                n++;
            }
        }

        // After sorting, first equal to last means every entry is the same node, which the
        // candidate test uses; the sort is in place, so later readers see sorted lists.
        int cnt = n;
        for (int v = 0; v < realNodeCount; v++) {
            Arrays.sort(outgoing[v]);
            Arrays.sort(incomingFrom[v]);
        }

        if (mode == 1) {
            for (int s = 0; s < segmentCount; s++) {
                if (!straight[s]) {
                    int from = fromNode[s];
                    int to = toNode[s];
                    if (from != to) {
                        int onPath = 0;
                        for (int p = 0; p < pathCount; p++) {
                            if (onPath == 0) {
                                for (int m = 0; m < pathNodes[p].length; m++) {
                                    if (from == pathNodes[p][m] || to == pathNodes[p][m]) {
                                        onPath = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // A candidate's from node leads only to its to node, and the to node is
                        // reached only from that from node, possibly through parallel segments.
                        if (onPath == 0 && outgoing[from][0] == outgoing[from][outgoing[from].length - 1] &&
                            incomingFrom[to][0] == incomingFrom[to][incomingFrom[to].length - 1]) {
                            fromArr[n] = from;
                            toArr[n] = to;
                            idxArr[n] = s;
                            n++;
                        }
                    }
                }
            }
        }

        int[] keep = new int[n];
        // A candidate survives only when assignTracks puts it on track 0 of its row.
        assignTracks(n, fromArr, toArr, dummyPos, dummyRank, keep);

        // The first cnt entries, the path links, are always kept; surviving candidates are packed
        // right after them.
        int kept = cnt;
        for (int k = cnt; k < n; k++) {
            if (keep[k] == 0) {
                fromArr[kept] = fromArr[k];
                toArr[kept] = toArr[k];
                idxArr[kept] = idxArr[k];
                kept++;
            }
        }
        int end = kept;

        for (int k = cnt; k < end; k++) {
            int from = fromNode[idxArr[k]];
            int to = toNode[idxArr[k]];
            // Only a candidate that is the sole segment out of from and the sole segment into to
            // is marked straight.
            if (outgoing[from].length == 1 && incomingFrom[to].length == 1) {
                straight[idxArr[k]] = true;
            }
        }

        int[] groupOf = new int[realNodeCount + dummies];
        // Dummies use indices from realNodeCount on here; anchors then get fresh group numbers
        // past the found ones, indexed realNodeCount + a in nodeGroup.
        int comps = ConnectedComponents.assign(realNodeCount + dummies, end, fromArr, toArr, groupOf);

        int[] nodeGroup = new int[realNodeCount + anchorCount];
        for (int v = 0; v < realNodeCount; v++) {
            nodeGroup[v] = groupOf[v];
        }
        for (int a = realNodeCount; a < realNodeCount + anchorCount; a++) {
            nodeGroup[a] = comps++;
        }

        int groupTotal = comps;
        int[] groupSize = new int[groupTotal];
        int[][] groupMembers = new int[groupTotal][];
        for (int g = 0; g < groupTotal; g++) {
            groupSize[g] = 0;
        }
        for (int v = 0; v < realNodeCount + anchorCount; v++) {
            groupSize[nodeGroup[v]]++;
        }
        for (int g = 0; g < groupTotal; g++) {
            groupMembers[g] = new int[groupSize[g]];
        }
        for (int g = 0; g < groupTotal; g++) {
            groupSize[g] = 0;
        }
        for (int v = 0; v < realNodeCount + anchorCount; v++) {
            groupMembers[nodeGroup[v]][groupSize[nodeGroup[v]]++] = v;
        }

        for (int r = 0; r < rankCount / 3; r++) {
            sorter.sortByKey(rankMembers[r].length, rankMembers[r], nodeX);
        }

        int arcs = 0;
        for (int r = 0; r < rankCount / 3; r++) {
            arcs += Math.max(rankMembers[r].length - 1, 0);
        }
        for (int a = 0; a < anchorCount; a++) {
            NodeAdjacency adjacency = anchors[a];
            arcs += adjacency.getBeforeCount() + adjacency.getAfterCount();
        }

        int[] arcFrom = new int[arcs];
        int[] arcTo = new int[arcs];
        int arcIdx = 0;

        // Group arcs join x-neighbours in each original rank and follow each anchor's before and
        // after lists.
        for (int r = 0; r < rankCount / 3; r++) {
            for (int p = 0; p < rankMembers[r].length - 1; p++) {
                arcFrom[arcIdx] = nodeGroup[rankMembers[r][p]];
                arcTo[arcIdx++] = nodeGroup[rankMembers[r][p + 1]];
            }
        }
        for (int a = 0; a < anchorCount; a++) {
            NodeAdjacency adjacency = anchors[a];
            for (int b = 0; b < adjacency.getBeforeCount(); b++) {
                arcFrom[arcIdx] = nodeGroup[adjacency.getBeforeNode(b)];
                arcTo[arcIdx++] = nodeGroup[realNodeCount + a];
            }
            for (int b = 0; b < adjacency.getAfterCount(); b++) {
                arcFrom[arcIdx] = nodeGroup[realNodeCount + a];
                arcTo[arcIdx++] = nodeGroup[adjacency.getAfterNode(b)];
            }
        }

        // Groups that share a cycle with other groups must not be merged.
        int[] compOrder = new int[groupTotal];
        int compCount = new StrongComponentFinder().findComponents(groupTotal, arcs, arcFrom, arcTo, compOrder);
        int[] compSize = new int[compCount];
        for (int g = 0; g < compCount; g++) {
            compSize[g] = 0;
        }
        for (int g = 0; g < groupTotal; g++) {
            compSize[compOrder[g]]++;
        }

        boolean[] isRankHead = new boolean[groupTotal];
        for (int g = 0; g < groupTotal; g++) {
            isRankHead[g] = false;
        }
        for (int p = 0; p < pathCount; p++) {
            isRankHead[nodeGroup[pathNodes[p][0]]] = true;
        }

        boolean[] useRoot = new boolean[groupTotal];
        for (int g = 0; g < groupTotal; g++) {
            // A group is broken into one root per node only when it is not a path head and its
            // component holds more than one group.
            useRoot[g] = !isRankHead[g] && compSize[compOrder[g]] > 1;
        }

        for (int v = 0; v < realNodeCount; v++) {
            int g = nodeGroup[v];
            // groupMembers lists members in index order, so an unbroken group's root is its
            // lowest-index node.
            roots[v] = useRoot[g] ? v : groupMembers[g][0];
        }
    }

    /**
     * Buckets the given edges by the row of their from vertex and lets SegmentTrackAssigner number
     * tracks per row from the x of both ends, with dummy ends read from dummyPos. Self loops fall
     * in no row, so their result entries keep their old value. Works in whatever scheme rankOf and
     * rankCount hold when called: original ranks before expandRanks, tripled rows after.
     */
    private void assignTracks(int count, int[] from, int[] to,
                                 double[] dummyPos, int[] dummyRank, int[] result) {
        int[][] rankEdges = new int[rankCount][];
        partitionEdges(count, from, to, dummyRank, rankEdges);

        SegmentTrackAssigner assigner = new SegmentTrackAssigner();
        double[] sortA = new double[count];
        double[] sortB = new double[count];
        int[] sortOut = new int[count];

        for (int r = 0; r < rankCount; r++) {
            for (int e = 0; e < rankEdges[r].length; e++) {
                int a = from[rankEdges[r][e]];
                int b = to[rankEdges[r][e]];
                sortA[e] = a < realNodeCount ? nodeX[a] : dummyPos[a - realNodeCount];
                sortB[e] = b < realNodeCount ? nodeX[b] : dummyPos[b - realNodeCount];
            }
            assigner.assign(rankEdges[r].length, sortA, sortB, sortOut);
            for (int e = 0; e < rankEdges[r].length; e++) {
                result[rankEdges[r][e]] = sortOut[e];
            }
        }
    }

    /**
     * Finds rigid components with buildConstraintGraph, then moves them as wholes with
     * computeLongestPaths.
     */
    private void solveCoordinates() {
        int[] order = new int[vertexCount];
        computeLongestPaths(buildConstraintGraph(order), order);
    }

    /**
     * Links each segment to its end nodes through its bends, each cluster's consecutive nodes, and
     * the ends of each cross-rank edge to anchors found in both the from node's inAnchors and the
     * to node's outAnchors; groups from ConnectedComponents.assign fill comp and their count is
     * returned. The first pass only counts, so the arrays fit exactly, and the shared anchors come
     * from a merge over both ascending lists.
     */
    private int buildConstraintGraph(int[] comp) {
        int arcTotal = 3 * segmentCount;
        for (int c = 0; c < clusterCount; c++) {
            arcTotal += clusters[c].getNodeCount() - 1;
        }
        for (int e = 0; e < edgeCount; e++) {
            int a = edgeEnds[e][0];
            int b = edgeEnds[e][1];
            if (rankOf[a] != rankOf[b]) {
                int ia = 0;
                int ib = 0;
                while (ia < inAnchors[a].length && ib < outAnchors[b].length) {
                    int x = inAnchors[a][ia];
                    int y = outAnchors[b][ib];
                    if (x < y) {
                        ia++;
                    } else if (y < x) {
                        ib++;
                    } else {
                        arcTotal += 2;
                        ia++;
                        ib++;
                    }
                }
            }
        }

        int[] arcFrom = new int[arcTotal];
        int[] arcTo = new int[arcTotal];
        int idx = 0;

        for (int s = 0; s < segmentCount; s++) {
            int from = fromNode[s];
            int v = realNodeCount + 2 * s;
            int w = v + 1;
            int to = toNode[s];
            arcFrom[idx] = from;
            arcTo[idx++] = v;
            arcFrom[idx] = v;
            arcTo[idx++] = w;
            arcFrom[idx] = w;
            arcTo[idx++] = to;
        }

        for (int c = 0; c < clusterCount; c++) {
            NodeCluster cluster = clusters[c];
            for (int p = 0; p < cluster.getNodeCount() - 1; p++) {
                arcFrom[idx] = cluster.getNode(p);
                arcTo[idx++] = cluster.getNode(p + 1);
            }
        }

        for (int e = 0; e < edgeCount; e++) {
            int a = edgeEnds[e][0];
            int b = edgeEnds[e][1];
            if (rankOf[a] != rankOf[b]) {
                int ia = 0;
                int ib = 0;
                while (ia < inAnchors[a].length && ib < outAnchors[b].length) {
                    int x = inAnchors[a][ia];
                    int y = outAnchors[b][ib];
                    if (x < y) {
                        ia++;
                    } else if (y < x) {
                        ib++;
                    } else {
                        // Anchor x maps to its vertex at the end of the index space.
                        int v = vertexCount - anchorCount + x;
                        arcFrom[idx] = a;
                        arcTo[idx++] = v;
                        arcFrom[idx] = b;
                        arcTo[idx++] = v;
                        ia++;
                        ib++;
                    }
                }
            }
        }

        return ConnectedComponents.assign(vertexCount, idx, arcFrom, arcTo, comp);
    }

    /**
     * Moves rigid components as wholes. Separation arcs between components are collected and
     * components merged by mergeComponents; then each component's representative gets a position
     * from a forward and a backward longest-path pass, while members keep their offsets from it.
     */
    private void computeLongestPaths(int n, int[] comp) {
        int arcTotal = vertexCount + 4 * segmentCount;
        for (int a = 0; a < anchorCount; a++) {
            arcTotal += anchors[a].getBeforeCount() + anchors[a].getAfterCount();
        }

        int[] arcFrom = new int[arcTotal];
        int[] arcTo = new int[arcTotal];
        double[] arcWeight = new double[arcTotal];

        int arcs = collectConstraintArcs(n, comp, arcFrom, arcTo, arcWeight);
        int compCount = mergeComponents(n, comp, arcs, arcFrom, arcTo);

        int kept = 0;
        for (int k = 0; k < arcs; k++) {
            int f = arcFrom[k];
            int t = arcTo[k];
            if (comp[f] != comp[t]) {
                arcFrom[kept] = f;
                arcTo[kept] = t;
                arcWeight[kept++] = arcWeight[k];
            }
        }
        int keptCount = kept;

        // The representative is the component's last vertex, or its last drawn node when it has
        // one.
        int[] repOf = new int[compCount];
        for (int v = 0; v < vertexCount; v++) {
            repOf[comp[v]] = v;
        }
        for (int v = 0; v < nodeCount; v++) {
            repOf[comp[v]] = v;
        }

        // Store coordinates relative to each component's representative.
        for (int v = 0; v < vertexCount; v++) {
            int rep = repOf[comp[v]];
            if (v != rep) {
                coordinate[v] -= coordinate[rep];
            }
        }
        for (int c = 0; c < compCount; c++) {
            coordinate[repOf[c]] = 0;
        }

        // Weights move from vertices to representatives: x_rep(t) + off(t) ≥ x_rep(f) + off(f) + w
        // becomes a weight of w + off(f) − off(t).
        for (int k = 0; k < keptCount; k++) {
            int f = arcFrom[k];
            int t = arcTo[k];
            arcFrom[k] = comp[f];
            arcTo[k] = comp[t];
            arcWeight[k] += coordinate[f] - coordinate[t];
        }

        int[][] inArcs = new int[compCount][];
        int[][] outArcs = new int[compCount][];
        int[] degree = new int[compCount];

        for (int c = 0; c < compCount; c++) {
            degree[c] = 0;
        }
        for (int k = 0; k < keptCount; k++) {
            degree[arcTo[k]]++;
        }
        for (int c = 0; c < compCount; c++) {
            inArcs[c] = new int[degree[c]];
            degree[c] = 0;
        }
        for (int k = 0; k < keptCount; k++) {
            inArcs[arcTo[k]][degree[arcTo[k]]++] = k;
        }

        for (int c = 0; c < compCount; c++) {
            degree[c] = 0;
        }
        for (int k = 0; k < keptCount; k++) {
            degree[arcFrom[k]]++;
        }
        for (int c = 0; c < compCount; c++) {
            outArcs[c] = new int[degree[c]];
            degree[c] = 0;
        }
        for (int k = 0; k < keptCount; k++) {
            outArcs[arcFrom[k]][degree[arcFrom[k]]++] = k;
        }

        int[] queue = new int[compCount];
        int head = 0;
        int tail = 0;

        // Forward pass: longest paths from the sources.
        for (int c = 0; c < compCount; c++) {
            // Sources stay at 0; every other component starts at −MAX and takes the largest
            // predecessor position plus arc weight, visited in topological order.
            degree[c] = inArcs[c].length;
            if (degree[c] == 0) {
                queue[tail++] = c;
            } else {
                coordinate[repOf[c]] = -Double.MAX_VALUE;
            }
        }
        while (head < tail) {
            int c = queue[head++];
            for (int j = 0; j < outArcs[c].length; j++) {
                int arc = outArcs[c][j];
                int target = arcTo[arc];
                if (--degree[target] == 0) {
                    queue[tail++] = target;
                }
                coordinate[repOf[target]] = Math.max(coordinate[repOf[target]],
                    coordinate[repOf[c]] + arcWeight[arc]);
            }
        }

        // Backward pass: move each component as far right as its successors allow.
        head = 0;
        tail = 0;
        // Sinks keep their forward result, and every other component takes the smallest successor
        // position minus arc weight. With A to B of weight 50 and B pushed to 80 by another path,
        // A moves from 0 to 30.
        for (int c = 0; c < compCount; c++) {
            degree[c] = outArcs[c].length;
            if (degree[c] == 0) {
                queue[tail++] = c;
            } else {
                coordinate[repOf[c]] = Double.MAX_VALUE;
            }
        }
        while (head < tail) {
            int c = queue[head++];
            for (int j = 0; j < inArcs[c].length; j++) {
                int arc = inArcs[c][j];
                int source = arcFrom[arc];
                if (--degree[source] == 0) {
                    queue[tail++] = source;
                }
                coordinate[repOf[source]] = Math.min(coordinate[repOf[source]],
                    coordinate[repOf[c]] - arcWeight[arc]);
            }
        }

        // Members get their offsets back on top of their representative's new x.
        for (int v = 0; v < vertexCount; v++) {
            int rep = repOf[comp[v]];
            if (v != rep) {
                coordinate[v] += coordinate[rep];
            }
        }
    }

    /**
     * Builds separation arcs between vertices of different components: row neighbours, and for
     * each run of one component on a routing row, the drawn neighbours of the node its bend
     * touches on either side, plus anchor arcs. Weights use the same half widths as the node case
     * of minSpacing, and rows are taken in whatever order the last sort left.
     */
    private int collectConstraintArcs(int n, int[] comp, int[] arcFrom, int[] arcTo, double[] arcWeight) {
        int arcCount = 0;

        for (int r = 0; r < rankCount; r++) {
            int[] members = rankVertices[r];
            for (int p = 0; p < members.length - 1; p++) {
                int a = members[p];
                int b = members[p + 1];
                if (comp[a] != comp[b]) {
                    double wa = (a < nodeCount) ? (nodeWidth[a] + minGap) / 2.0 : layerSpacing / 2.0;
                    double wb = (b < nodeCount) ? (nodeWidth[b] + minGap) / 2.0 : layerSpacing / 2.0;
                    arcFrom[arcCount] = a;
                    arcTo[arcCount] = b;
                    arcWeight[arcCount++] = wa + wb;
                }
            }
        }

        for (int r = 0; r < rankCount; r++) {
            if (r % 3 == 1) {
                continue;
            }
            int[] members = rankVertices[r];
            int prevComp = -1;

            for (int p = 0; p < members.length; p++) {
                int v = members[p];
                int cv = comp[v];
                if (cv != prevComp) {
                    prevComp = cv;
                    // Only the first vertex of each run of equal component is checked; its node is
                    // toNode on rows above a rank and fromNode on rows below.
                    int nb = leftNeighbor[(r % 3 == 0) ? toNode[(v - realNodeCount) / 2] : fromNode[(v - realNodeCount) / 2]];
                    if (nb != -1 && comp[nb] != cv) {
                        double wa = (nodeWidth[nb] + minGap) / 2.0;
                        double wb = layerSpacing / 2.0;
                        arcFrom[arcCount] = nb;
                        arcTo[arcCount] = v;
                        arcWeight[arcCount++] = wa + wb;
                    }
                }
            }

            int nextComp = -1;
            for (int p = members.length - 1; p > -1; p--) {
                int v = members[p];
                int cv = comp[v];
                if (cv != nextComp) {
                    nextComp = cv;
                    int nb = rightNeighbor[(r % 3 == 0) ? toNode[(v - realNodeCount) / 2] : fromNode[(v - realNodeCount) / 2]];
                    if (nb != -1 && cv != comp[nb]) {
                        double wa = layerSpacing / 2.0;
                        double wb = (nodeWidth[nb] + minGap) / 2.0;
                        arcFrom[arcCount] = v;
                        arcTo[arcCount] = nb;
                        arcWeight[arcCount++] = wa + wb;
                    }
                }
            }
        }

        for (int a = 0; a < anchorCount; a++) {
            int anchorV = vertexCount - anchorCount + a;
            int anchorComp = comp[anchorV];
            int predCount = anchors[a].getBeforeCount();
            for (int b = 0; b < predCount; b++) {
                int pred = anchors[a].getBeforeNode(b);
                if (comp[pred] != anchorComp) {
                    arcFrom[arcCount] = pred;
                    arcTo[arcCount] = anchorV;
                    arcWeight[arcCount++] = nodeWidth[pred] / 2.0;
                }
            }
            int succCount = anchors[a].getAfterCount();
            for (int b = 0; b < succCount; b++) {
                int succ = anchors[a].getAfterNode(b);
                if (comp[succ] != anchorComp) {
                    arcFrom[arcCount] = anchorV;
                    arcTo[arcCount] = succ;
                    arcWeight[arcCount++] = nodeWidth[succ] / 2.0 + portOffset;
                }
            }
        }

        return arcCount;
    }

    /**
     * Maps each arc to a pair of components, lets StrongComponentFinder group the components and
     * renumbers comp by its result, so components it puts together become one rigid block at their
     * current offsets; returns the new count.
     */
    private int mergeComponents(int n, int[] comp, int arcCount, int[] arcFrom, int[] arcTo) {
        int arcs = arcCount;
        int[] fromComp = new int[arcs];
        int[] toComp = new int[arcs];
        for (int k = 0; k < arcs; k++) {
            fromComp[k] = comp[arcFrom[k]];
            toComp[k] = comp[arcTo[k]];
        }
        int[] newComp = new int[n];
        int cc = new StrongComponentFinder().findComponents(n, arcs, fromComp, toComp, newComp);
        for (int v = 0; v < vertexCount; v++) {
            comp[v] = newComp[comp[v]];
        }
        return cc;
    }

    /**
     * Copies cluster node lists into pathNodes and marks each cluster edge's segments straight:
     * span segments from groupStart, span being the rank distance before expandRanks, so a span of
     * 0 or less marks none.
     */
    private void initGroups() {
        pathCount = clusterCount;
        pathNodes = new int[pathCount][];
        for (int c = 0; c < pathCount; c++) {
            pathNodes[c] = new int[clusters[c].getNodeCount()];
            for (int p = 0; p < clusters[c].getNodeCount(); p++) {
                pathNodes[c][p] = clusters[c].getNode(p);
            }
        }

        straight = new boolean[segmentCount];
        for (int s = 0; s < segmentCount; s++) {
            straight[s] = false;
        }
        for (int c = 0; c < clusterCount; c++) {
            for (int p = 0; p < clusters[c].getEdgeCount(); p++) {
                int edge = clusters[c].getEdge(p);
                int group = groupStart[edge];
                int from = edgeEnds[edge][0];
                int to = edgeEnds[edge][1];
                int span = rankOf[to] - rankOf[from];
                for (int k = 0; k < span; k++) {
                    straight[group + k] = true;
                }
            }
        }
    }

    /**
     * Inverts the anchors' before and after lists into per-node lists by counting first and
     * filling second; anchors are visited in ascending order, which the merges in
     * buildConstraintGraph rely on.
     */
    private void buildAdjacency() {
        inAnchors = new int[nodeCount][];
        outAnchors = new int[nodeCount][];
        int[] inDeg = new int[nodeCount];
        int[] outDeg = new int[nodeCount];

        for (int v = 0; v < nodeCount; v++) {
            inDeg[v] = 0;
            outDeg[v] = 0;
        }
        for (int a = 0; a < anchorCount; a++) {
            NodeAdjacency adjacency = anchors[a];
            for (int b = 0; b < adjacency.getBeforeCount(); b++) {
                inDeg[adjacency.getBeforeNode(b)]++;
            }
            for (int b = 0; b < adjacency.getAfterCount(); b++) {
                outDeg[adjacency.getAfterNode(b)]++;
            }
        }

        for (int v = 0; v < nodeCount; v++) {
            inAnchors[v] = new int[inDeg[v]];
            outAnchors[v] = new int[outDeg[v]];
            outDeg[v] = 0;
            inDeg[v] = 0;
        }

        for (int a = 0; a < anchorCount; a++) {
            NodeAdjacency adjacency = anchors[a];
            for (int b = 0; b < adjacency.getBeforeCount(); b++) {
                int pred = adjacency.getBeforeNode(b);
                inAnchors[pred][inDeg[pred]++] = a;
            }
            for (int b = 0; b < adjacency.getAfterCount(); b++) {
                int succ = adjacency.getAfterNode(b);
                outAnchors[succ][outDeg[succ]++] = a;
            }
        }
    }

    /**
     * Per node, the to node of each of its segments that is not a self loop, in segment order and
     * with repeats for parallel segments; mergeSegments sorts these lists later.
     */
    private void buildOutgoing() {
        outgoing = new int[realNodeCount][];
        int[] counts = new int[realNodeCount];
        for (int v = 0; v < realNodeCount; v++) {
            counts[v] = 0;
        }
        for (int s = 0; s < segmentCount; s++) {
            if (fromNode[s] != toNode[s]) {
                counts[fromNode[s]]++;
            }
        }
        for (int v = 0; v < realNodeCount; v++) {
            outgoing[v] = new int[counts[v]];
        }
        for (int v = 0; v < realNodeCount; v++) {
            counts[v] = 0;
        }
        for (int s = 0; s < segmentCount; s++) {
            if (fromNode[s] != toNode[s]) {
                outgoing[fromNode[s]][counts[fromNode[s]]++] = toNode[s];
            }
        }
    }

    /**
     * Mirror of buildOutgoing: per node, the from node of each segment arriving there, self loops
     * left out.
     */
    private void buildIncoming() {
        incomingFrom = new int[realNodeCount][];
        int[] counts = new int[realNodeCount];
        for (int v = 0; v < realNodeCount; v++) {
            counts[v] = 0;
        }
        for (int s = 0; s < segmentCount; s++) {
            if (fromNode[s] != toNode[s]) {
                counts[toNode[s]]++;
            }
        }
        for (int v = 0; v < realNodeCount; v++) {
            incomingFrom[v] = new int[counts[v]];
        }
        for (int v = 0; v < realNodeCount; v++) {
            counts[v] = 0;
        }
        for (int s = 0; s < segmentCount; s++) {
            if (fromNode[s] != toNode[s]) {
                incomingFrom[toNode[s]][counts[toNode[s]]++] = fromNode[s];
            }
        }
    }

    /**
     * rankCount becomes the largest rank plus one, and rankMembers lists each rank's nodes below
     * realNodeCount in index order; an unused rank gets an empty list.
     */
    private void buildRanks() {
        int v = 0;
        rankCount = 0;
        for (; v < realNodeCount; v++) {
            rankCount = Math.max(rankCount, rankOf[v]);
        }
        rankCount++;
        rankMembers = new int[rankCount][];
        int[] counts = new int[rankCount];

        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int u = 0; u < realNodeCount; u++) {
            counts[rankOf[u]]++;
        }
        for (int r = 0; r < rankCount; r++) {
            rankMembers[r] = new int[counts[r]];
        }
        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int u = 0; u < realNodeCount; u++) {
            rankMembers[rankOf[u]][counts[rankOf[u]]++] = u;
        }
    }

    /**
     * Sorts each rank by nodeX, numbers drawn nodes left to right in posInRank, and files each
     * same-rank edge under its left end when the ends are adjacent drawn nodes, else under the
     * rank leader. With drawn nodes at positions 0, 1 and 2, an edge from 0 to 1 goes under node
     * 0, one from 0 to 2 under the node at 2.
     */
    private void buildRankIndex() {
        posInRank = new int[nodeCount];
        rankLeader = new int[rankCount];

        for (int r = 0; r < rankCount; r++) {
            sorter.sortByKey(rankMembers[r].length, rankMembers[r], nodeX);
            int pos = 0;
            for (int p = 0; p < rankMembers[r].length; p++) {
                int v = rankMembers[r][p];
                if (v < nodeCount) {
                    rankLeader[r] = v;
                    posInRank[v] = pos++;
                }
            }
        }

        groupEdges = new int[nodeCount][];
        groupTracks = new double[nodeCount][];
        int[] counts = new int[nodeCount];

        for (int v = 0; v < nodeCount; v++) {
            counts[v] = 0;
        }
        for (int e = 0; e < edgeCount; e++) {
            int a = edgeEnds[e][0];
            int b = edgeEnds[e][1];
            if (a != b && rankOf[a] == rankOf[b]) {
                if (posInRank[a] == posInRank[b] - 1) {
                    counts[a]++;
                } else if (posInRank[b] == posInRank[a] - 1) {
                    counts[b]++;
                } else {
                    counts[rankLeader[rankOf[a]]]++;
                }
            }
        }

        for (int v = 0; v < nodeCount; v++) {
            groupEdges[v] = new int[counts[v]];
            groupTracks[v] = new double[counts[v]];
        }

        for (int v = 0; v < nodeCount; v++) {
            counts[v] = 0;
        }
        for (int e = 0; e < edgeCount; e++) {
            int a = edgeEnds[e][0];
            int b = edgeEnds[e][1];
            if (a != b && rankOf[a] == rankOf[b]) {
                if (posInRank[a] == posInRank[b] - 1) {
                    groupEdges[a][counts[a]++] = e;
                } else if (posInRank[b] == posInRank[a] - 1) {
                    groupEdges[b][counts[b]++] = e;
                } else {
                    int leader = rankLeader[rankOf[a]];
                    groupEdges[leader][counts[leader]++] = e;
                }
            }
        }
    }

    /**
     * Buckets all non-anchor vertices by vertexRank in index order; the anchors at the end are
     * left out because their row lies past the last one.
     */
    private void buildRankVertices() {
        rankVertices = new int[rankCount][];
        int[] counts = new int[rankCount];

        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int v = 0; v < vertexCount - anchorCount; v++) {
            counts[vertexRank[v]]++;
        }
        for (int r = 0; r < rankCount; r++) {
            rankVertices[r] = new int[counts[r]];
        }
        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int v = 0; v < vertexCount - anchorCount; v++) {
            rankVertices[vertexRank[v]][counts[vertexRank[v]]++] = v;
        }
    }

    /**
     * Buckets edge indices by the row of their from vertex, real ones by rankOf and dummies by
     * dummyRank, skipping self loops; counting then filling keeps each bucket in index order.
     */
    private void partitionEdges(int count, int[] from, int[] to,
                                int[] dummyRank, int[][] partitions) {
        int[] counts = new int[rankCount];
        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int e = 0; e < count; e++) {
            int f = from[e];
            if (f != to[e]) {
                if (f < realNodeCount) {
                    counts[rankOf[f]]++;
                } else {
                    counts[dummyRank[f - realNodeCount]]++;
                }
            }
        }
        for (int r = 0; r < rankCount; r++) {
            partitions[r] = new int[counts[r]];
        }
        for (int r = 0; r < rankCount; r++) {
            counts[r] = 0;
        }
        for (int e = 0; e < count; e++) {
            int f = from[e];
            if (f != to[e]) {
                if (f < realNodeCount) {
                    partitions[rankOf[f]][counts[rankOf[f]]++] = e;
                } else {
                    partitions[dummyRank[f - realNodeCount]][counts[dummyRank[f - realNodeCount]]++] = e;
                }
            }
        }
    }
}
