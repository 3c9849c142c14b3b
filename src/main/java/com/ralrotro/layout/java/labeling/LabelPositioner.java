/*
 * Places the labels of a drawn graph by generating candidate positions for each label, scoring
 * them and handing them to a selector. placeLabels gathers nodes, path segments and labels into
 * fields, then samples candidate boxes for each label, using a Random with a fixed seed. Node
 * label boxes go inside or around the owner node, and edge label boxes go along the owner edge's
 * path. Each candidate is charged for overlapping nodes and other graphs' labels and for crossing
 * edge segments, and it is dropped once that cost passes a threshold; survivors also pay for
 * straying from the region, location or association set in the label's properties.
 * CandidateSelector then marks the labels it resolved, and each other label is centered on its
 * first generated candidate. The steps share the candidate array and candidateCount, so they must
 * run in the order placeLabels calls them.
 */
package com.ralrotro.layout.java.labeling;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.drawing.TSSolidGeometricObject;
import com.ralrotro.graph.TSAbstractGraphObject;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.util.IntervalIndex;
import com.ralrotro.layout.java.util.Sorter;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSConstSegment;
import com.ralrotro.util.TSPoint;
import com.ralrotro.util.TSRect;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Fields hold the state of one placeLabels call and are overwritten by the next, so one instance
 * serves one call at a time.
 */
public class LabelPositioner {
    /**
     * Edge label association codes read from EDGE_LABEL_ASSOCIATION. SOURCE, MIDDLE and TARGET
     * bias the first path sample and fix the anchor point for the distance cost; NONE leaves both
     * unbiased.
     */
    private static final int ASSOCIATION_SOURCE = 0;
    private static final int ASSOCIATION_MIDDLE = 1;
    private static final int ASSOCIATION_TARGET = 2;
    private static final int ASSOCIATION_NONE = 3;
    /**
     * Edge label region codes read from EDGE_LABEL_REGION. The allowsSlot methods test them to
     * forbid corner slots on one side of a segment, and CENTER also adds a candidate centered on
     * each sampled point.
     */
    private static final int EDGE_REGION_ABOVE = 0;
    private static final int EDGE_REGION_BELOW = 1;
    private static final int EDGE_REGION_LEFT = 2;
    private static final int EDGE_REGION_RIGHT = 3;
    private static final int EDGE_REGION_CENTER = 4;
    /**
     * Node label orientation: horizontal labels are sampled inside the owner node, and labels of
     * any other value along lines just outside its sides.
     */
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ORIENTATION_HORIZONTAL = 0;
    /**
     * Node label region codes. nodeLabelRegion remaps combinations that do not fit the orientation
     * to REGION_AUTO, which sets no constraint. CENTER is 5 and AUTO is 4, so the numbers do not
     * follow the declaration order.
     */
    private static final int REGION_TOP = 0;
    private static final int REGION_BOTTOM = 1;
    private static final int REGION_LEFT = 2;
    private static final int REGION_RIGHT = 3;
    private static final int REGION_CENTER = 5;
    private static final int REGION_AUTO = 4;
    /**
     * Node label location codes read from NODE_LABEL_LOCATION; nodeLabelLocation reduces them to
     * LOCATION_ANY when they clash with the region.
     */
    private static final int LOCATION_LEFT = 4;
    private static final int LOCATION_RIGHT = 5;
    private static final int LOCATION_BOTTOM = 2;
    private static final int LOCATION_TOP = 0;
    private static final int LOCATION_CENTER = 1;
    private static final int LOCATION_ANY = 3;
    /**
     * Upper bound on samples per edge label; addPathCandidates takes the smaller of this and
     * SAMPLE_BUDGET divided by the number of edge labels.
     */
    private static final int MAX_SAMPLES = 10;
    /**
     * Width of the fraction window for an associated first sample, for example [0, 0.2) of the
     * path for a source association.
     */
    private static final double SAMPLE_SPREAD = 0.2;
    /**
     * Multiplier on the covered fraction of a candidate's area. With the threshold of 20, a
     * candidate more than 20 percent covered by one obstacle is pruned in the node sweep.
     */
    private static final double PENALTY_SCALE = 100;
    /**
     * Cost above which a candidate is dropped during the sweeps. It is also the multiplier for
     * crossing a segment that belongs to a different edge.
     */
    private static final double PENALTY_THRESHOLD = 20;
    /**
     * Multiplier for a candidate crossing a segment of its own label's edge, five times the one
     * for other edges.
     */
    private static final double EDGE_PENALTY_SCALE = 100;
    static final double UNIT_SCALE = 100.0;
    /**
     * Weight on anchor distances: a candidate 30 percent of the normalizing length away from its
     * anchor costs 1.
     */
    private static final double ANCHOR_WEIGHT = 10.0 / 3.0;
    /**
     * Largest term normalizeWeights can add, given to the candidate with the greatest weight.
     */
    private static final double ANCHOR_WEIGHT_THIRD = 0.33333333333333337;
    private static final double OVERLAP_THRESHOLD = PENALTY_THRESHOLD;
    /**
     * Total sample budget shared by all edge labels of one call.
     */
    private static final int SAMPLE_BUDGET = 2000;
    /**
     * Number of extra samples per constraint for horizontal node labels, and per side for vertical
     * ones.
     */
    private static final int MIN_SAMPLES = 2;
    /**
     * Number of unconstrained random samples inside the owner node for each horizontal node label.
     */
    private static final int MAX_CANDIDATES_PER_LABEL = 8;
    /**
     * Fraction removed from a candidate box's width and height before it is tested against a
     * segment of its own edge.
     */
    private static final double SHRINK_MARGIN = 1.0 / 30.0;

    /**
     * The graph being labeled; isIncrementalLabeling reads its INCREMENTAL_LABELING_LAYOUT
     * property.
     */
    private TSDGraph graph;
    /**
     * Nodes of the graph and, when includeNested is set, of its nested graphs; they are obstacles
     * in resolveNodeOverlaps.
     */
    private TSDNode[] nodes;
    /**
     * Path segments of every collected edge, which are the obstacles for resolveEdgeOverlaps.
     */
    private TSPEdge[] edges;
    /**
     * Labels to place. A candidate's labelIndex, originalCandidates and the selector's result
     * array are all indexed like this array.
     */
    private TSSolidGeometricObject[] labels;
    /**
     * Number of edge labels in labels; SAMPLE_BUDGET is divided by it.
     */
    private int edgeLabelCount;
    /**
     * Labels of nodes and edges that belong to other graphs, treated like nodes as fixed
     * obstacles.
     */
    private TSSolidGeometricObject[] otherObjects;
    /**
     * Candidate positions. Only the first candidateCount entries are live, since compactCandidates
     * lowers the count without shortening the array.
     */
    private LabelCandidate[] candidates;
    private int candidateCount;
    private double unusedScale;
    private int spareCount;
    /**
     * Seeded with 0 in collectCandidates, so the same graph in the same order yields the same
     * candidates on every call.
     */
    private Random random;
    /**
     * Clone of the first candidate generated for each label, indexed like labels; it is the
     * position used for labels the selector leaves unresolved.
     */
    private LabelCandidate originalCandidates[];
    /**
     * When set, nodes, edges and labels of nested graphs join the obstacle sets, and intergraph
     * edges between collected nodes are added.
     */
    private boolean includeNested;

    /**
     * Fills every per-call field from the graph before any candidate work. A null graph returns at
     * once, and a graph whose collection yields no labels to place is left unchanged.
     */
    public void placeLabels(TSDGraph graph, boolean includeNested) {
        if (graph == null) {
            return;
        }
        this.graph = graph;
        this.includeNested = includeNested;
        collectGraphObjects();
        // Candidate generation, scoring, selection and positioning run only when the root graph
        // owns at least one label.
        if (labels.length > 0) {
            collectCandidates();
            // The clone is taken before optimizePositions, so the fallback position survives even
            // if pruning later drops that candidate.
            cloneOriginalCandidates();
            optimizePositions();
            // Filled by the selector with true for each label it placed; indexed like labels.
            boolean[] isOverlapResolved = new boolean[labels.length];
            CandidateSelector selector = new CandidateSelector();
            // The selector sees only the candidates left after both sweeps, since candidateCount
            // was lowered by compaction.
            selector.select(labels.length, candidateCount, candidates, isOverlapResolved);
            applyPositions(isOverlapResolved);
        }
    }

    /**
     * Builds the candidate array label by label, node labels by orientation and edge labels along
     * their paths. All candidates of one label are added together, so the first one a label
     * produces is also its first in the array.
     */
    private void collectCandidates() {
        List candidateList = new LinkedList();
        // Reseeded on each call rather than once per instance, so repeated calls produce identical
        // samples.
        random = new Random(0L);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] instanceof TSNodeLabel) {
                collectNodeLabelCandidates(i, candidateList);
            } else {
                collectEdgeLabelCandidates(i, candidateList);
            }
        }
        candidateCount = candidateList.size();
        candidates = new LabelCandidate[candidateCount];
        candidateList.toArray(candidates);
    }

    /**
     * Horizontal labels sample inside the node; any other orientation value samples on the lines
     * outside the node's sides.
     */
    private void collectNodeLabelCandidates(int index, List candidateList) {
        TSNodeLabel label = (TSNodeLabel) labels[index];
        if (nodeLabelOrientation(label) == ORIENTATION_HORIZONTAL) {
            addNodeLabelCandidates(index, candidateList);
        } else {
            addSegmentLabelCandidates(index, candidateList);
        }
    }

    /**
     * Adds up to 14 candidates for a horizontal node label: 8 free samples, 2 for the region, 2
     * for the location, 1 for both and 1 for the current position. Points are label centers, and
     * LabelCandidate takes the lower-left corner, hence the half-size shifts.
     */
    private void addNodeLabelCandidates(int index, List candidateList) {
        TSNodeLabel label = (TSNodeLabel) labels[index];
        // Any center inside this rectangle keeps the label within the node.
        TSRect bounds = ownerBounds(label);
        // The region and location shrink the area to an edge line or a corner point, for example
        // LEFT with TOP leaves only the top-left center.
        TSRect regionArea = clipRectToRegion(label, bounds);
        // Unconstrained samples anywhere in the area of allowed centers.
        for (int i = 0; i < MAX_CANDIDATES_PER_LABEL; i++) {
            double x = bounds.getLeft() + bounds.getWidth() * random.nextDouble();
            double y = bounds.getBottom() + bounds.getHeight() * random.nextDouble();
            candidateList.add(new LabelCandidate(x - label.getWidth() / 2, y - label.getHeight() / 2, label, index));
        }
        int region = nodeLabelRegion(label);
        int location = nodeLabelLocation(label);
        // For LEFT or RIGHT the samples sit on that edge of the area at random heights; CENTER or
        // any other non-auto value keeps the area's center x.
        if (region != REGION_AUTO) {
            for (int i = 0; i < MIN_SAMPLES; i++) {
                double x = bounds.getCenterX();
                double y = bounds.getBottom() + bounds.getHeight() * random.nextDouble();
                switch (region) {
                    case REGION_LEFT:
                        x = bounds.getLeft();
                        break;
                    case REGION_RIGHT:
                        x = bounds.getRight();
                        break;
                }
                candidateList.add(new LabelCandidate(x - label.getWidth() / 2, y - label.getHeight() / 2, label, index));
            }
        }
        // Samples at random x on the top or bottom line, or on the middle line for CENTER and for
        // LEFT or RIGHT, which have no vertical meaning here.
        if (location != LOCATION_ANY) {
            for (int i = 0; i < MIN_SAMPLES; i++) {
                double x = bounds.getLeft() + bounds.getWidth() * random.nextDouble();
                double y = bounds.getCenterY();
                switch (location) {
                    case LOCATION_TOP:
                        y = bounds.getTop();
                        break;
                    case LOCATION_BOTTOM:
                        y = bounds.getBottom();
                        break;
                }
                candidateList.add(new LabelCandidate(x - label.getWidth() / 2, y - label.getHeight() / 2, label, index));
            }
        }
        // With both set, regionArea has collapsed to a line or point and its lower-left corner is
        // used; LEFT with TOP gives (left, top).
        if (region != REGION_AUTO && location != LOCATION_ANY) {
            double x = regionArea.getLeft();
            double y = regionArea.getBottom();
            candidateList.add(new LabelCandidate(x - label.getWidth() / 2, y - label.getHeight() / 2, label, index));
        }
        // In incremental mode the label's current center, pulled into regionArea, is offered as a
        // candidate.
        if (isIncrementalLabeling()) {
            TSConstPoint labelCenter = clampPointToRect(regionArea, label.getCenter());
            candidateList.add(new LabelCandidate(labelCenter.getX() - label.getWidth() / 2,
                    labelCenter.getY() - label.getHeight() / 2, label, index));
        }
    }

    /**
     * Rectangle of allowed centers for a label inside its owner node: the node shrunk by half the
     * label's width and height on each side. A 100x40 node with a 40x10 label gives a 60x30
     * rectangle.
     */
    private TSRect ownerBounds(TSNodeLabel label) {
        TSDNode node = (TSDNode) label.getOwner();
        return new TSRect(node.getLeft() + label.getWidth() / 2, node.getBottom() + label.getHeight() / 2,
                node.getRight() - label.getWidth() / 2, node.getTop() - label.getHeight() / 2);
    }

    /**
     * Copies the rectangle and collapses it by region and location. LEFT or RIGHT keep only that
     * vertical edge, CENTER sets the width to zero, TOP or BOTTOM keep only that horizontal edge,
     * and location CENTER sets the height to zero. Other codes leave that axis whole.
     */
    private TSRect clipRectToRegion(TSNodeLabel label, TSRect rect) {
        TSRect result = new TSRect(rect);
        switch (nodeLabelRegion(label)) {
            case REGION_LEFT:
                result.setRight(result.getLeft());
                break;
            case REGION_RIGHT:
                result.setLeft(result.getRight());
                break;
            case REGION_CENTER:
                result.setWidth(0);
                break;
        }
        switch (nodeLabelLocation(label)) {
            case LOCATION_TOP:
                result.setBottom(result.getTop());
                break;
            case LOCATION_CENTER:
                result.setHeight(0);
                break;
            case LOCATION_BOTTOM:
                result.setTop(result.getBottom());
                break;
        }
        return result;
    }

    /**
     * Clamps each coordinate into the rectangle separately, with y growing from bottom to top, so
     * a point beyond a corner moves onto that corner.
     */
    private TSConstPoint clampPointToRect(TSRect rect, TSConstPoint point) {
        double x = point.getX();
        double y = point.getY();
        if (x < rect.getLeft()) {
            x = rect.getLeft();
        } else if (x > rect.getRight()) {
            x = rect.getRight();
        }
        if (y < rect.getBottom()) {
            y = rect.getBottom();
        } else if (y > rect.getTop()) {
            y = rect.getTop();
        }
        return new TSConstPoint(x, y);
    }

    /**
     * Used for non-horizontal node labels. For each side line from ownerSides it adds two random
     * centers, the clamped current center in incremental mode, and one anchor for the location.
     * Sides are built with x1 <= x2 and y1 <= y2, so end 2 is the top or right end.
     */
    private void addSegmentLabelCandidates(int index, List candidateList) {
        TSNodeLabel label = (TSNodeLabel) labels[index];
        int location = nodeLabelLocation(label);
        for (Iterator sideIt = ownerSides(label).iterator(); sideIt.hasNext();) {
            TSConstSegment side = (TSConstSegment) sideIt.next();
            for (int i = 0; i < MIN_SAMPLES; i++) {
                double x = side.getX1() + (side.getX2() - side.getX1()) * random.nextDouble();
                double y = side.getY1() + (side.getY2() - side.getY1()) * random.nextDouble();
                candidateList.add(new LabelCandidate(x - label.getWidth() / 2, y - label.getHeight() / 2, label, index));
            }
            if (isIncrementalLabeling()) {
                TSConstPoint point = clampPointToSegment(side, label.getCenter());
                candidateList.add(new LabelCandidate(point.getX() - label.getWidth() / 2,
                        point.getY() - label.getHeight() / 2, label, index));
            }
            if (location != LOCATION_ANY) {
                TSConstPoint pt = null;
                // TOP and RIGHT pick end 2, BOTTOM and LEFT end 1, and CENTER the midpoint; on a
                // left side, TOP therefore means the upper end.
                switch (location) {
                    case LOCATION_TOP:
                    case LOCATION_RIGHT:
                        pt = new TSPoint(side.getX2(), side.getY2());
                        break;
                    case LOCATION_CENTER:
                        pt = new TSPoint((side.getX1() + side.getX2()) / 2, (side.getY1() + side.getY2()) / 2);
                        break;
                    case LOCATION_BOTTOM:
                    case LOCATION_LEFT:
                        pt = new TSPoint(side.getX1(), side.getY1());
                        break;
                }
                candidateList.add(new LabelCandidate(pt.getX() - label.getWidth() / 2, pt.getY() - label.getHeight() / 2, label, index));
            }
        }
    }

    /**
     * Lines on which a label center sits just outside each node side. They are offset by half the
     * label size and extend half the label size past the corners. AUTO yields all four sides,
     * while LEFT, RIGHT, BOTTOM and TOP give one each. A node spanning x 0 to 100 with a 20-wide
     * label puts the left line at x = -10.
     */
    private List ownerSides(TSNodeLabel label) {
        List sidesList = new LinkedList();
        TSDNode node = (TSDNode) label.getOwner();
        int region = nodeLabelRegion(label);
        if (region == REGION_LEFT || region == REGION_AUTO) {
            sidesList.add(new TSConstSegment(
                    node.getLeft() - label.getWidth() / 2, node.getBottom() - label.getHeight() / 2,
                    node.getLeft() - label.getWidth() / 2, node.getTop() + label.getHeight() / 2));
        }
        if (region == REGION_RIGHT || region == REGION_AUTO) {
            sidesList.add(new TSConstSegment(
                    node.getRight() + label.getWidth() / 2, node.getBottom() - label.getHeight() / 2,
                    node.getRight() + label.getWidth() / 2, node.getTop() + label.getHeight() / 2));
        }
        if (region == REGION_BOTTOM || region == REGION_AUTO) {
            sidesList.add(new TSConstSegment(
                    node.getLeft() - label.getWidth() / 2, node.getBottom() - label.getHeight() / 2,
                    node.getRight() + label.getWidth() / 2, node.getBottom() - label.getHeight() / 2));
        }
        if (region == REGION_TOP || region == REGION_AUTO) {
            sidesList.add(new TSConstSegment(
                    node.getLeft() - label.getWidth() / 2, node.getTop() + label.getHeight() / 2,
                    node.getRight() + label.getWidth() / 2, node.getTop() + label.getHeight() / 2));
        }
        return sidesList;
    }

    /**
     * Clamps x and y separately between the endpoints. The result lands on the segment only
     * because ownerSides makes each side axis-aligned with x1 <= x2 and y1 <= y2.
     */
    private TSConstPoint clampPointToSegment(TSConstSegment segment, TSConstPoint point) {
        double x = point.getX();
        double y = point.getY();
        if (x < segment.getX1()) {
            x = segment.getX1();
        } else if (x > segment.getX2()) {
            x = segment.getX2();
        }
        if (y < segment.getY1()) {
            y = segment.getY1();
        } else if (y > segment.getY2()) {
            y = segment.getY2();
        }
        return new TSConstPoint(x, y);
    }

    /**
     * Edges with positive length get sampled path candidates. A zero-length edge gets a single
     * candidate centered on its source point, since there is no path to sample.
     */
    private void collectEdgeLabelCandidates(int index, List candidateList) {
        TSEdgeLabel edgeLabel = (TSEdgeLabel) labels[index];
        TSDEdge edge = (TSDEdge) edgeLabel.getOwner();
        if (edge.length() > 0) {
            addPathCandidates(index, candidateList);
            // In incremental mode an unassociated label also gets the allowed slot position
            // closest to where it sits now.
            if (isIncrementalLabeling() && edgeLabelAssociation(edgeLabel) == ASSOCIATION_NONE) {
                candidateList.add(nearestPointCandidate(index));
            }
        } else {
            candidateList.add(new LabelCandidate(edge.getSourceX() - edgeLabel.getWidth() / 2,
                    edge.getSourceY() - edgeLabel.getHeight() / 2, edgeLabel, index));
        }
    }

    /**
     * Samples fractions of the path length and turns each into a point on the path. Around each
     * point it adds up to four corner slots permitted by the segment direction and the label's
     * region, plus a centered one for EDGE_REGION_CENTER.
     */
    private void addPathCandidates(int index, List candidateList) {
        TSEdgeLabel label = (TSEdgeLabel) labels[index];
        TSDEdge edge = (TSDEdge) label.getOwner();
        // With 300 edge labels, 2000/300 gives 6 samples each; 100 labels give 20, capped to 10;
        // more than 2000 labels give 0, raised to 1. edgeLabelCount is at least 1 here because
        // this label is itself an edge label.
        int count = SAMPLE_BUDGET / edgeLabelCount;
        if (count > MAX_SAMPLES) {
            count = MAX_SAMPLES;
        }
        if (count == 0) {
            count = 1;
        }
        int association = edgeLabelAssociation(label);
        double[] distances = new double[count];
        for (int i = 0; i < count; i++) {
            double distance = random.nextDouble();
            // Only the first sample is biased: source draws from [0, 0.2), middle from [0.4, 0.6)
            // and target from (0.8, 1.0]. The others stay uniform on [0, 1).
            if (i == 0 && association != ASSOCIATION_NONE) {
                switch (association) {
                    case ASSOCIATION_SOURCE:
                        distance = random.nextDouble() * SAMPLE_SPREAD;
                        break;
                    case ASSOCIATION_MIDDLE:
                        distance = 0.4 + random.nextDouble() * SAMPLE_SPREAD;
                        break;
                    case ASSOCIATION_TARGET:
                        distance = 1.0 - random.nextDouble() * SAMPLE_SPREAD;
                        break;
                }
            }
            // keep the sampled fractions sorted along the path
            int j = i;
            // Shifts larger fractions right, so the walk below can move through the path segments
            // in one forward pass.
            while (j > 0 && distances[j - 1] > distance) {
                distances[j] = distances[j - 1];
                j--;
            }
            distances[j] = distance;
        }
        int region = edgeLabelRegion(label);
        // accumulatedDistance is the path length up to the end of currentPath. The inner loop
        // advances segments until that end reaches the wanted distance.
        Iterator pathIt = edge.pathIterator();
        TSPEdge currentPath = (TSPEdge) pathIt.next();
        double targetDistance = edge.length();
        double accumulatedDistance = currentPath.length();
        for (int i = 0; i < count; i++) {
            double distance = targetDistance * distances[i];
            for (; accumulatedDistance < distance; accumulatedDistance += currentPath.length()) {
                currentPath = (TSPEdge) pathIt.next();
            }
            TSConstPoint sourcePoint = currentPath.getSourcePoint();
            TSConstPoint targetPoint = currentPath.getTargetPoint();
            TSConstPoint position = null;
            if (currentPath.length() > 0) {
                // Fraction along the current segment from its source. Take segments of 50 and 100
                // and a fraction of 0.6: that is a distance of 90 along a path of 150. The walk
                // stops on the second segment with an accumulated 150, so the fraction is 1 -
                // 60/100 = 0.4.
                position = currentPath.getPointOnEdge(1.0 - (accumulatedDistance - distance) / currentPath.length());
            } else {
                // A zero-length segment has no interior, so its source point is used.
                position = sourcePoint;
            }
            int direction = segmentDirection(sourcePoint, targetPoint);
            // Slots are given by lower-left corner. A puts it on the point (label above-right), B
            // moves it down by the height (below-right), C moves it left and down (below-left),
            // and D moves it left (above-left).
            if (allowsSlotA(direction, region)) {
                candidateList.add(new LabelCandidate(position.getX(), position.getY(), label, index));
            }
            if (allowsSlotB(direction, region)) {
                candidateList.add(new LabelCandidate(position.getX(), position.getY() - label.getHeight(), label, index));
            }
            if (allowsSlotC(direction, region)) {
                candidateList.add(new LabelCandidate(position.getX() - label.getWidth(), position.getY() - label.getHeight(), label, index));
            }
            if (allowsSlotD(direction, region)) {
                candidateList.add(new LabelCandidate(position.getX() - label.getWidth(), position.getY(), label, index));
            }
            if (region == EDGE_REGION_CENTER) {
                candidateList.add(new LabelCandidate(position.getX() - label.getWidth() / 2,
                        position.getY() - label.getHeight() / 2, label, index));
            }
        }
    }

    /**
     * Finds the center closest to the label's current center over every allowed slot of every
     * segment. For each slot the segment is shifted by the slot's offset from the point to the
     * label center, for example (+w/2, +h/2) for slot A. The current center is projected onto the
     * shifted segment, and the nearest result becomes a centered candidate.
     */
    private LabelCandidate nearestPointCandidate(int index) {
        TSEdgeLabel label = (TSEdgeLabel) labels[index];
        TSDEdge edge = (TSDEdge) label.getOwner();
        int region = edgeLabelRegion(label);
        double minimumDistanceSquared = Double.MAX_VALUE;
        TSConstPoint closestPoint = null;
        TSConstPoint labelCenter = label.getCenter();
        for (Iterator pathIt = edge.pathIterator(); pathIt.hasNext();) {
            TSPEdge path = (TSPEdge) pathIt.next();
            TSConstPoint edgeStart = path.getSourcePoint();
            TSConstPoint edgeEnd = path.getTargetPoint();
            int direction = segmentDirection(edgeStart, edgeEnd);
            if (allowsSlotA(direction, region)) {
                TSConstPoint p1 = new TSConstPoint(edgeStart.getX() + label.getWidth() / 2, edgeStart.getY() + label.getHeight() / 2);
                TSConstPoint p2 = new TSConstPoint(edgeEnd.getX() + label.getWidth() / 2, edgeEnd.getY() + label.getHeight() / 2);
                TSConstPoint candidatePoint = closestPointOnSegment(p1, p2, labelCenter);
                if (candidatePoint.distanceSquared(labelCenter) < minimumDistanceSquared) {
                    closestPoint = candidatePoint;
                    minimumDistanceSquared = candidatePoint.distanceSquared(labelCenter);
                }
            }
            if (allowsSlotB(direction, region)) {
                TSConstPoint p1 = new TSConstPoint(edgeStart.getX() + label.getWidth() / 2, edgeStart.getY() - label.getHeight() / 2);
                TSConstPoint p2 = new TSConstPoint(edgeEnd.getX() + label.getWidth() / 2, edgeEnd.getY() - label.getHeight() / 2);
                TSConstPoint candidatePoint = closestPointOnSegment(p1, p2, labelCenter);
                if (candidatePoint.distanceSquared(labelCenter) < minimumDistanceSquared) {
                    closestPoint = candidatePoint;
                    minimumDistanceSquared = candidatePoint.distanceSquared(labelCenter);
                }
            }
            if (allowsSlotC(direction, region)) {
                TSConstPoint p1 = new TSConstPoint(edgeStart.getX() - label.getWidth() / 2, edgeStart.getY() - label.getHeight() / 2);
                TSConstPoint p2 = new TSConstPoint(edgeEnd.getX() - label.getWidth() / 2, edgeEnd.getY() - label.getHeight() / 2);
                TSConstPoint candidatePoint = closestPointOnSegment(p1, p2, labelCenter);
                if (candidatePoint.distanceSquared(labelCenter) < minimumDistanceSquared) {
                    closestPoint = candidatePoint;
                    minimumDistanceSquared = candidatePoint.distanceSquared(labelCenter);
                }
            }
            if (allowsSlotD(direction, region)) {
                TSConstPoint p1 = new TSConstPoint(edgeStart.getX() - label.getWidth() / 2, edgeStart.getY() + label.getHeight() / 2);
                TSConstPoint p2 = new TSConstPoint(edgeEnd.getX() - label.getWidth() / 2, edgeEnd.getY() + label.getHeight() / 2);
                TSConstPoint candidatePoint = closestPointOnSegment(p1, p2, labelCenter);
                if (candidatePoint.distanceSquared(labelCenter) < minimumDistanceSquared) {
                    closestPoint = candidatePoint;
                    minimumDistanceSquared = candidatePoint.distanceSquared(labelCenter);
                }
            }
        }
        return new LabelCandidate(closestPoint.getX() - label.getWidth() / 2, closestPoint.getY() - label.getHeight() / 2, label, index);
    }

    // Projects the given point onto the segment, clamped to its ends.
    private TSConstPoint closestPointOnSegment(TSConstPoint segmentStart, TSConstPoint segmentEnd, TSConstPoint point) {
        // d is the projection length from the start, from the law of cosines: (|SP| squared - |EP|
        // squared + |SE| squared) / (2|SE|). For start (0,0), end (10,0) and point (3,4) this is
        // (25 - 65 + 100) / 20 = 3, giving (3,0).
        double d1Sq = segmentStart.distanceSquared(segmentEnd);
        double d2Sq = segmentStart.distanceSquared(point);
        double d3Sq = segmentEnd.distanceSquared(point);
        double d1 = Math.sqrt(d1Sq);
        double d = (d2Sq - d3Sq + d1Sq) / (2 * d1);
        if (d < 0) {
            return segmentStart;
        }
        if (d > d1) {
            return segmentEnd;
        }
        double x = segmentStart.getX() + (segmentEnd.getX() - segmentStart.getX()) * d / d1;
        double y = segmentStart.getY() + (segmentEnd.getY() - segmentStart.getY()) * d / d1;
        return new TSConstPoint(x, y);
    }

    /**
     * Slot A puts the label's lower-left corner on the point. It is allowed beside horizontal
     * segments unless the region is BELOW, beside vertical ones unless LEFT, and beside descending
     * diagonals unless BELOW or LEFT. It is never allowed on ascending diagonals, which continue
     * from that corner into the label.
     */
    private boolean allowsSlotA(int direction, int allowed) {
        return (direction == 0 && allowed != EDGE_REGION_BELOW)
            || (direction == 1 && allowed != EDGE_REGION_LEFT)
            || (direction == 3 && allowed != EDGE_REGION_BELOW && allowed != EDGE_REGION_LEFT);
    }

    /**
     * Slot B hangs the label below-right of the point. It is allowed on horizontal segments unless
     * ABOVE, on vertical ones unless LEFT, and on ascending diagonals unless ABOVE or LEFT. It is
     * never allowed on descending diagonals, which run into that quadrant.
     */
    private boolean allowsSlotB(int direction, int allowed) {
        return (direction == 0 && allowed != EDGE_REGION_ABOVE)
            || (direction == 1 && allowed != EDGE_REGION_LEFT)
            || (direction == 2 && allowed != EDGE_REGION_ABOVE && allowed != EDGE_REGION_LEFT);
    }

    /**
     * Slot C hangs the label below-left. It is allowed unless ABOVE on horizontal segments, unless
     * RIGHT on vertical ones, and unless ABOVE or RIGHT on descending diagonals. It is never
     * allowed on ascending diagonals.
     */
    private boolean allowsSlotC(int direction, int allowed) {
        return (direction == 0 && allowed != EDGE_REGION_ABOVE)
            || (direction == 1 && allowed != EDGE_REGION_RIGHT)
            || (direction == 3 && allowed != EDGE_REGION_ABOVE && allowed != EDGE_REGION_RIGHT);
    }

    /**
     * Slot D places the label above-left. It is allowed unless BELOW on horizontal segments,
     * unless RIGHT on vertical ones, and unless BELOW or RIGHT on ascending diagonals. It is never
     * allowed on descending diagonals.
     */
    private boolean allowsSlotD(int direction, int allowed) {
        return (direction == 0 && allowed != EDGE_REGION_BELOW)
            || (direction == 1 && allowed != EDGE_REGION_RIGHT)
            || (direction == 2 && allowed != EDGE_REGION_BELOW && allowed != EDGE_REGION_RIGHT);
    }

    /**
     * Equal x is tested first, so a zero-length segment counts as vertical. Ascending holds when x
     * and y rise together, whichever endpoint comes first.
     */
    private int segmentDirection(TSConstPoint start, TSConstPoint end) {
        int direction;
        if (start.getX() == end.getX()) {
            direction = 1; // Vertical
        } else if (start.getY() == end.getY()) {
            direction = 0; // Horizontal
        } else if ((start.getX() < end.getX() && start.getY() < end.getY()) || (end.getX() < start.getX() && end.getY() < start.getY())) {
            direction = 2; // Diagonal ascending
        } else {
            direction = 3; // Diagonal descending
        }
        return direction;
    }

    private int edgeLabelAssociation(TSEdgeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.EDGE_LABEL_ASSOCIATION);
    }

    private int edgeLabelRegion(TSEdgeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.EDGE_LABEL_REGION);
    }

    private int nodeLabelOrientation(TSNodeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_ORIENTATION);
    }

    /**
     * Maps combinations that do not fit the orientation to AUTO: CENTER for vertical labels, and
     * TOP or BOTTOM for horizontal ones. Of the defined codes, horizontal labels thus see LEFT,
     * RIGHT, CENTER or AUTO, and vertical ones TOP, BOTTOM, LEFT, RIGHT or AUTO.
     */
    private int nodeLabelRegion(TSNodeLabel label) {
        int orientation = nodeLabelOrientation(label);
        int region = TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_REGION);
        if (region == REGION_CENTER && orientation == ORIENTATION_VERTICAL) {
            region = REGION_AUTO;
        } else if ((region == REGION_TOP || region == REGION_BOTTOM) && orientation == ORIENTATION_HORIZONTAL) {
            region = REGION_AUTO;
        }
        return region;
    }

    /**
     * Turns the location into ANY when it cannot apply. That happens for a vertical label with
     * AUTO region, or when the location lies on the region's own axis, such as TOP with region
     * BOTTOM. It works on the region already remapped by nodeLabelRegion.
     */
    private int nodeLabelLocation(TSNodeLabel label) {
        int orientation = nodeLabelOrientation(label);
        int region = nodeLabelRegion(label);
        int location = TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_LOCATION);
        if (orientation == ORIENTATION_VERTICAL && region == REGION_AUTO) {
            location = LOCATION_ANY;
        } else if ((location == LOCATION_TOP || location == LOCATION_BOTTOM) &&
                (region == REGION_TOP || region == REGION_BOTTOM)) {
            location = LOCATION_ANY;
        } else if ((location == LOCATION_LEFT || location == LOCATION_RIGHT) &&
                (region == REGION_LEFT || region == REGION_RIGHT)) {
            location = LOCATION_ANY;
        }
        return location;
    }

    /**
     * Read from the graph rather than the label; it enables current-position candidates and the
     * weight term.
     */
    private boolean isIncrementalLabeling() {
        return TSProperties.getValue(graph, TSTailorProperties.INCREMENTAL_LABELING_LAYOUT);
    }

    /**
     * Resets costs, then runs the two sweeps, which charge overlaps and compact away candidates
     * over the threshold. The anchor and weight costs come afterwards, so they never cause pruning
     * and only survivors pay them.
     */
    private void optimizePositions() {
        for (int i = 0; i < candidateCount; i++) {
            candidates[i].cost = 0;
        }
        resolveNodeOverlaps();
        resolveEdgeOverlaps();
        computeAnchorCosts();
        if (isIncrementalLabeling()) {
            normalizeWeights();
        }
    }

    // Sweeps the vertical extents of nodes, other labels and candidates, charging overlaps.
    private void resolveNodeOverlaps() {
        // Obstacles are all collected nodes followed by the labels of other graphs; the labels
        // being placed are not obstacles here.
        TSSolidGeometricObject[] objects = new TSSolidGeometricObject[nodes.length + otherObjects.length];
        for (int i = 0; i < nodes.length; i++) {
            objects[i] = nodes[i];
        }
        for (int i = 0; i < otherObjects.length; i++) {
            objects[i + nodes.length] = otherObjects[i];
        }
        // Object i puts its bottom at 2i and its top at 2i+1, and candidate j follows at
        // 2(objects.length + j). An even sorted index therefore opens an interval and an odd one
        // closes it.
        double[] endpoints = new double[(objects.length + candidateCount) * 2];
        for (int i = 0; i < objects.length; i++) {
            endpoints[i * 2] = objects[i].getBottom();
            endpoints[i * 2 + 1] = objects[i].getTop();
        }
        for (int i = 0; i < candidateCount; i++) {
            endpoints[objects.length * 2 + i * 2] = candidates[i].bottom();
            endpoints[objects.length * 2 + i * 2 + 1] = candidates[i].top();
        }
        int[] sortedIndices = new int[endpoints.length];
        new Sorter().sortIndices(endpoints.length, endpoints, sortedIndices);
        double[] objectCenters = new double[objects.length];
        for (int i = 0; i < objects.length; i++) {
            objectCenters[i] = objects[i].getCenterX();
        }
        double[] candidateCenters = new double[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            candidateCenters[i] = candidates[i].centerX();
        }
        // Each index holds the x-intervals of whatever is open at the current sweep height, keyed
        // by position in its centers array.
        IntervalIndex objectIndex = new IntervalIndex(objectCenters.length, objectCenters);
        IntervalIndex candidateIndex = new IntervalIndex(candidateCenters.length, candidateCenters);
        List queryResults = new LinkedList();
        for (int i = 0; i < endpoints.length; i++) {
            // Each pair that overlaps vertically is met once, when the second of the two opens and
            // queries the other kind's index for overlap in x.
            if (sortedIndices[i] < objects.length * 2) {
                if (sortedIndices[i] % 2 == 0) {
                    TSSolidGeometricObject object = objects[sortedIndices[i] / 2];
                    candidateIndex.query(object.getLeft(), object.getRight(), queryResults);
                    for (Iterator queryIterator = queryResults.iterator(); queryIterator.hasNext();) {
                        int candidateIdx = ((Integer) queryIterator.next()).intValue();
                        LabelCandidate candidate = candidates[candidateIdx];
                        addNodeOverlapCost(candidate, object);
                        // A candidate over the threshold is taken out of the index and marked dead
                        // by nulling its label; compactCandidates drops it afterwards.
                        if (candidate.cost > OVERLAP_THRESHOLD) {
                            candidateIndex.remove(candidate.left(), candidate.right(), candidateIdx);
                            candidate.label = null;
                        }
                    }
                    objectIndex.insert(object.getLeft(), object.getRight(), sortedIndices[i] / 2);
                } else {
                    TSSolidGeometricObject object = objects[sortedIndices[i] / 2];
                    objectIndex.remove(object.getLeft(), object.getRight(), sortedIndices[i] / 2);
                }
            } else {
                if (sortedIndices[i] % 2 == 0) {
                    int candidateIdx = (sortedIndices[i] - objects.length * 2) / 2;
                    LabelCandidate candidate = candidates[candidateIdx];
                    objectIndex.query(candidate.left(), candidate.right(), queryResults);
                    for (Iterator queryIterator = queryResults.iterator(); queryIterator.hasNext();) {
                        int objectIdx = ((Integer) queryIterator.next()).intValue();
                        TSSolidGeometricObject object = objects[objectIdx];
                        addNodeOverlapCost(candidate, object);
                        // A newly opened candidate stops at the first obstacle that pushes it past
                        // the threshold and is never inserted.
                        if (candidate.cost > OVERLAP_THRESHOLD) {
                            candidate.label = null;
                            break;
                        }
                    }
                    if (candidate.label != null) {
                        candidateIndex.insert(candidate.left(), candidate.right(), candidateIdx);
                    }
                } else {
                    int candidateIdx = (sortedIndices[i] - objects.length * 2) / 2;
                    LabelCandidate candidate = candidates[candidateIdx];
                    // Dead candidates were removed or never inserted, so only live ones are
                    // removed at their top.
                    if (candidate.label != null) {
                        candidateIndex.remove(candidate.left(), candidate.right(), candidateIdx);
                    }
                }
            }
        }
        // Compaction has to happen before the edge sweep, which reads each candidate's label.
        compactCandidates();
    }

    /**
     * Charges the covered fraction of the candidate's area times 100. It skips the node that owns
     * a node label, so that label may sit inside it; edge labels have no owner node to skip. A
     * 40x10 candidate covered by 10x10 pays 100/400*100 = 25, above the threshold of 20.
     */
    private void addNodeOverlapCost(LabelCandidate candidate, TSSolidGeometricObject object) {
        TSDNode ownerNode = null;
        if (candidate.label instanceof TSNodeLabel) {
            ownerNode = (TSDNode) ((TSNodeLabel) candidate.label).getOwner();
        }
        double penalty = PENALTY_SCALE;
        if (!(object instanceof TSDNode)) {
            penalty = PENALTY_SCALE;
        }
        if (object != ownerNode) {
            candidate.cost += overlapArea(object, candidate) / candidate.area() * penalty;
        }
    }

    /**
     * Intersection area of an obstacle and the candidate box, whose lower-left corner is (originX,
     * originY) and whose size is the label's. It reads candidate.label, so it must run while the
     * label is still set; disjoint or touching boxes give 0.
     */
    private double overlapArea(TSSolidGeometricObject object, LabelCandidate candidate) {
        TSSolidGeometricObject label = candidate.label;
        double overlapLeft = Math.max(object.getLeft(), candidate.originX);
        double overlapBottom = Math.max(object.getBottom(), candidate.originY);
        double overlapRight = Math.min(object.getRight(), candidate.originX + label.getWidth());
        double overlapTop = Math.min(object.getTop(), candidate.originY + label.getHeight());
        if (overlapLeft < overlapRight && overlapBottom < overlapTop) {
            return (overlapRight - overlapLeft) * (overlapTop - overlapBottom);
        }
        return 0;
    }

    // Sweeps the vertical extents of path edges and candidates, charging crossings.
    private void resolveEdgeOverlaps() {
        // Same endpoint layout as the node sweep, with each path segment's vertical extent in
        // place of an object's.
        double[] endpoints = new double[(edges.length + candidateCount) * 2];
        for (int i = 0; i < edges.length; i++) {
            endpoints[i * 2] = edges[i].getBottom();
            endpoints[i * 2 + 1] = edges[i].getTop();
        }
        for (int i = 0; i < candidateCount; i++) {
            endpoints[edges.length * 2 + i * 2] = candidates[i].bottom();
            endpoints[edges.length * 2 + i * 2 + 1] = candidates[i].top();
        }
        int[] sortedIndices = new int[endpoints.length];
        new Sorter().sortIndices(endpoints.length, endpoints, sortedIndices);
        double[] edgeCenters = new double[edges.length];
        for (int i = 0; i < edges.length; i++) {
            edgeCenters[i] = edges[i].getBounds().getCenterX();
        }
        double[] candidateCenters = new double[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            candidateCenters[i] = candidates[i].centerX();
        }
        IntervalIndex edgeIndex = new IntervalIndex(edgeCenters.length, edgeCenters);
        IntervalIndex candidateIndex = new IntervalIndex(candidateCenters.length, candidateCenters);
        List queryResults = new LinkedList();
        for (int i = 0; i < endpoints.length; i++) {
            // When a segment opens, every open candidate overlapping it in x is charged and pruned
            // past the threshold; then the segment itself is opened.
            if (sortedIndices[i] < edges.length * 2) {
                if (sortedIndices[i] % 2 == 0) {
                    TSPEdge edge = edges[sortedIndices[i] / 2];
                    candidateIndex.query(edge.getLeft(), edge.getRight(), queryResults);
                    for (Iterator queryIterator = queryResults.iterator(); queryIterator.hasNext();) {
                        int candidateIdx = ((Integer) queryIterator.next()).intValue();
                        LabelCandidate candidate = candidates[candidateIdx];
                        addEdgeCrossingCost(candidate, edge);
                        if (candidate.cost > OVERLAP_THRESHOLD) {
                            candidateIndex.remove(candidate.left(), candidate.right(), candidateIdx);
                            candidate.label = null;
                        }
                    }
                    edgeIndex.insert(edge.getLeft(), edge.getRight(), sortedIndices[i] / 2);
                } else {
                    TSPEdge edge = edges[sortedIndices[i] / 2];
                    edgeIndex.remove(edge.getLeft(), edge.getRight(), sortedIndices[i] / 2);
                }
            } else {
                // When a candidate opens, it is charged for each open segment and stops once past
                // the threshold; otherwise it is opened.
                if (sortedIndices[i] % 2 == 0) {
                    int candidateIdx = (sortedIndices[i] - edges.length * 2) / 2;
                    LabelCandidate candidate = candidates[candidateIdx];
                    edgeIndex.query(candidate.left(), candidate.right(), queryResults);
                    for (Iterator queryIterator = queryResults.iterator(); queryIterator.hasNext();) {
                        int edgeIdx = ((Integer) queryIterator.next()).intValue();
                        TSPEdge edge = edges[edgeIdx];
                        addEdgeCrossingCost(candidate, edge);
                        if (candidate.cost > OVERLAP_THRESHOLD) {
                            candidate.label = null;
                            break;
                        }
                    }
                    if (candidate.label != null) {
                        candidateIndex.insert(candidate.left(), candidate.right(), candidateIdx);
                    }
                } else {
                    int candidateIdx = (sortedIndices[i] - edges.length * 2) / 2;
                    LabelCandidate candidate = candidates[candidateIdx];
                    if (candidate.label != null) {
                        candidateIndex.remove(candidate.left(), candidate.right(), candidateIdx);
                    }
                }
            }
        }
        // Leaves only candidates that passed both sweeps, before anchor costs are computed.
        compactCandidates();
    }

    /**
     * Measures how much of a straight segment lies inside the candidate box, as the range of its
     * parameter between the first and last side crossing. It charges that length divided by
     * candidate.span(), times 100 for the label's own edge and 20 for others. A 100-long foreign
     * segment with 0.3 of it inside and a span() of 60 adds 30/60*20 = 10.
     */
    private void addEdgeCrossingCost(LabelCandidate candidate, TSPEdge edge) {
        TSRect bounds = new TSRect(candidate.left(), candidate.bottom(), candidate.right(), candidate.top());
        // For a segment of the label's own edge, the box's width and height are first reduced by
        // 1/30.
        if (((TSAbstractGraphObject) candidate.label).getOwner() == edge.getOwner()) {
            double scaleFactor = 1.0 - SHRINK_MARGIN;
            bounds.setWidth(bounds.getWidth() * scaleFactor);
            bounds.setHeight(bounds.getHeight() * scaleFactor);
        }
        double[] crossingRatios = new double[4];
        // Ratios 0 and 1 are crossings with the left and right sides; 2 and 3 swap x and y, so the
        // same helper finds crossings with the bottom and top.
        crossingRatios[0] = segmentIntersectionRatio(bounds.getLeft(), bounds.getBottom(), bounds.getTop(),
                edge.getSourceX(), edge.getSourceY(), edge.getTargetX(), edge.getTargetY());
        crossingRatios[1] = segmentIntersectionRatio(bounds.getRight(), bounds.getBottom(), bounds.getTop(),
                edge.getSourceX(), edge.getSourceY(), edge.getTargetX(), edge.getTargetY());
        crossingRatios[2] = segmentIntersectionRatio(bounds.getBottom(), bounds.getLeft(), bounds.getRight(),
                edge.getSourceY(), edge.getSourceX(), edge.getTargetY(), edge.getTargetX());
        crossingRatios[3] = segmentIntersectionRatio(bounds.getTop(), bounds.getLeft(), bounds.getRight(),
                edge.getSourceY(), edge.getSourceX(), edge.getTargetY(), edge.getTargetX());
        double startRatio = Double.MAX_VALUE;
        double endRatio = Double.MIN_VALUE;
        // NaN marks a side the segment misses. With a single crossing, the start and end ratios
        // coincide and add nothing unless an endpoint lies inside.
        for (int i = 0; i < 4; i++) {
            if (!Double.isNaN(crossingRatios[i])) {
                if (crossingRatios[i] < startRatio) {
                    startRatio = crossingRatios[i];
                }
                if (crossingRatios[i] > endRatio) {
                    endRatio = crossingRatios[i];
                }
            }
        }
        // An endpoint strictly inside the box stretches the covered part to that end: the source
        // to ratio 0, the target to 1. With both inside and no crossings, the whole segment
        // counts.
        if (edge.getSourceX() > bounds.getLeft() && edge.getSourceX() < bounds.getRight() &&
                edge.getSourceY() > bounds.getBottom() && edge.getSourceY() < bounds.getTop()) {
            startRatio = 0.0;
        }
        if (edge.getTargetX() > bounds.getLeft() && edge.getTargetX() < bounds.getRight() &&
                edge.getTargetY() > bounds.getBottom() && edge.getTargetY() < bounds.getTop()) {
            endRatio = 1.0;
        }
        // startRatio still at MAX_VALUE means neither a crossing nor an inner source was found, so
        // nothing is charged.
        if (startRatio != Double.MAX_VALUE) {
            if (edge.getOwner() == ((TSAbstractGraphObject) candidate.label).getOwner()) {
                candidate.cost += edgeLength(edge) * (endRatio - startRatio) / candidate.span() * EDGE_PENALTY_SCALE;
            } else {
                candidate.cost += edgeLength(edge) * (endRatio - startRatio) / candidate.span() * PENALTY_THRESHOLD;
            }
        }
    }

    /**
     * Straight-line distance between a segment's endpoints.
     */
    private double edgeLength(TSPEdge edge) {
        return edge.getSourcePoint().distance(edge.getTargetPoint());
    }

    /**
     * Crosses a segment with the line at verticalLine on the first axis, limited to [lowY, highY]
     * on the second, and returns the segment parameter there: 0 at the source, 1 at the target. It
     * returns NaN when the segment is parallel to the line, lies wholly on one side of it, or
     * crosses outside the limits. With the line at 5, limits 0 to 10 and a segment (0,0) to
     * (10,4), the crossing is at 2, so it returns 0.5.
     */
    private double segmentIntersectionRatio(double verticalLine, double lowY, double highY,
            double segmentSource, double opposite1, double segmentTarget, double opposite2) {
        if (segmentSource == segmentTarget ||
                Math.min(segmentSource, segmentTarget) > verticalLine ||
                Math.max(segmentSource, segmentTarget) < verticalLine) {
            return Double.NaN;
        } else {
            double intersectionY = (verticalLine - segmentSource) *
                    (opposite2 - opposite1) / (segmentTarget - segmentSource) + opposite1;
            if (intersectionY >= lowY && intersectionY <= highY) {
                return (verticalLine - segmentSource) / (segmentTarget - segmentSource);
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Adds each candidate's weight() scaled so the largest gets the full third; weights 2 and 8
     * add about 0.083 and 0.333. The maximum starts at the smallest positive double, so when no
     * weight is positive nothing is added.
     */
    private void normalizeWeights() {
        double maxWeight = Double.MIN_VALUE;
        for (int i = 0; i < candidateCount; i++) {
            double weight = candidates[i].weight();
            if (weight > maxWeight) {
                maxWeight = weight;
            }
        }
        if (maxWeight > 0) {
            for (int i = 0; i < candidateCount; i++) {
                LabelCandidate candidate = candidates[i];
                double weight = candidate.weight();
                candidate.cost += weight / maxWeight * ANCHOR_WEIGHT_THIRD;
            }
        }
    }

    /**
     * Adds the cost of straying from the requested anchor. Node labels get a horizontal and a
     * vertical term; edge labels get one for their distance from the association point.
     */
    private void computeAnchorCosts() {
        for (int i = 0; i < candidateCount; i++) {
            LabelCandidate candidate = candidates[i];
            if (candidate.label instanceof TSNodeLabel) {
                addNodeAnchorCost(candidate);
                addNodeAnchorCostVertical(candidate);
            } else {
                TSEdgeLabel label = (TSEdgeLabel) candidate.label;
                TSDEdge edge = (TSDEdge) label.getOwner();
                TSConstPoint labelCenter = new TSConstPoint(candidate.centerX(), candidate.centerY());
                TSConstPoint anchorPoint = null;
                switch (edgeLabelAssociation(label)) {
                    case ASSOCIATION_SOURCE:
                        // Points at fractions 0, 0.5 and 1 of the whole edge stand for source,
                        // middle and target.
                        anchorPoint = edge.getPointOnEdge(0.0);
                        break;
                    case ASSOCIATION_MIDDLE:
                        anchorPoint = edge.getPointOnEdge(0.5);
                        break;
                    case ASSOCIATION_TARGET:
                        anchorPoint = edge.getPointOnEdge(1.0);
                        break;
                    default:
                        anchorPoint = labelCenter;
                }
                // Distance from the association point as a fraction of total path length, times
                // 10/3. A center 60 from the anchor on a 200-long path adds 1. With no
                // association, the anchor is the candidate's own center, which costs 0, and so
                // does the single candidate of a zero-length edge.
                if (edge.length() > 0) {
                    candidate.cost += ANCHOR_WEIGHT * labelCenter.distance(anchorPoint) / totalPathLength(edge);
                }
            }
        }
    }

    /**
     * Sums the straight lengths of the edge's path segments, the divisor for the edge anchor cost.
     */
    private double totalPathLength(TSDEdge edge) {
        double totalLength = 0;
        for (Iterator pathIt = edge.pathEdges().iterator(); pathIt.hasNext();) {
            TSPEdge path = (TSPEdge) pathIt.next();
            totalLength += edgeLength(path);
        }
        return totalLength;
    }

    /**
     * Horizontal term. For horizontal labels it measures from the requested side or center line of
     * ownerBounds and divides by that rectangle's width. With LEFT, a 60-wide rectangle and a
     * center 18 from its left, it adds 18/60*10/3 = 1, while AUTO adds nothing. For other labels
     * it applies only on TOP or BOTTOM sides, measuring along the side line, and divides by node
     * width plus label width, that line's length.
     */
    private void addNodeAnchorCost(LabelCandidate candidate) {
        TSNodeLabel label = (TSNodeLabel) candidate.label;
        int region = nodeLabelRegion(label);
        if (nodeLabelOrientation(label) == ORIENTATION_HORIZONTAL) {
            TSConstRect ownerRect = ownerBounds(label);
            double distance = 0;
            switch (region) {
                case REGION_LEFT:
                    distance = candidate.centerX() - ownerRect.getLeft();
                    break;
                case REGION_RIGHT:
                    distance = ownerRect.getRight() - candidate.centerX();
                    break;
                case REGION_CENTER:
                    distance = Math.abs(candidate.centerX() - ownerRect.getCenterX());
                    break;
            }
            candidate.cost += distance / ownerRect.getWidth() * ANCHOR_WEIGHT;
        } else {
            if (region == REGION_BOTTOM || region == REGION_TOP) {
                double distance = 0;
                TSDNode ownerNode = (TSDNode) label.getOwner();
                switch (nodeLabelLocation(label)) {
                    case LOCATION_CENTER:
                        distance = Math.abs(ownerNode.getCenterX() - candidate.centerX());
                        break;
                    case LOCATION_LEFT:
                        distance = candidate.centerX() - (ownerNode.getLeft() - label.getWidth() / 2);
                        break;
                    case LOCATION_RIGHT:
                        distance = ownerNode.getRight() + label.getWidth() / 2 - candidate.centerX();
                        break;
                }
                candidate.cost += distance / (ownerNode.getWidth() + label.getWidth()) * ANCHOR_WEIGHT;
            }
        }
    }

    /**
     * Vertical term. Horizontal labels measure from the top, middle or bottom line of ownerBounds
     * and divide by its height. Labels on a LEFT or RIGHT side measure along that side and divide
     * by node height plus label height. Location ANY, and LEFT or RIGHT on horizontal labels, give
     * distance 0.
     */
    private void addNodeAnchorCostVertical(LabelCandidate candidate) {
        TSNodeLabel label = (TSNodeLabel) candidate.label;
        int region = nodeLabelRegion(label);
        int location = nodeLabelLocation(label);
        if (nodeLabelOrientation(label) == ORIENTATION_HORIZONTAL) {
            TSConstRect ownerRect = ownerBounds(label);
            double distance = 0;
            switch (location) {
                case LOCATION_TOP:
                    distance = ownerRect.getTop() - candidate.centerY();
                    break;
                case LOCATION_CENTER:
                    distance = Math.abs(candidate.centerY() - ownerRect.getCenterY());
                    break;
                case LOCATION_BOTTOM:
                    distance = candidate.centerY() - ownerRect.getBottom();
                    break;
            }
            candidate.cost += distance / ownerRect.getHeight() * ANCHOR_WEIGHT;
        } else if (region == REGION_LEFT || region == REGION_RIGHT) {
            double distance = 0;
            TSDNode ownerNode = (TSDNode) label.getOwner();
            switch (location) {
                case LOCATION_TOP:
                    distance = ownerNode.getTop() + label.getHeight() / 2 - candidate.centerY();
                    break;
                case LOCATION_CENTER:
                    distance = Math.abs(ownerNode.getCenterY() - candidate.centerY());
                    break;
                case LOCATION_BOTTOM:
                    distance = candidate.centerY() - (ownerNode.getBottom() - label.getHeight() / 2);
                    break;
            }
            candidate.cost += distance / (ownerNode.getHeight() + label.getHeight()) * ANCHOR_WEIGHT;
        }
    }

    /**
     * Moves live candidates, those with a label, to the front in their existing order and lowers
     * candidateCount; slots past the new count are left as they were.
     */
    private void compactCandidates() {
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < candidateCount; readIndex++) {
            if (candidates[readIndex].label != null) {
                candidates[writeIndex] = candidates[readIndex];
                writeIndex++;
            }
        }
        candidateCount = writeIndex;
    }

    /**
     * Labels the selector did not resolve are centered on their first generated candidate;
     * resolved labels are not touched here.
     */
    private void applyPositions(boolean[] overlapResolved) {
        for (int i = 0; i < labels.length; i++) {
            if (!overlapResolved[i]) {
                labels[i].setCenter(originalCandidates[i].centerX(), originalCandidates[i].centerY());
            }
        }
    }

    /**
     * Fills nodes, edges, otherObjects, labels and edgeLabelCount. Nested graphs, when requested,
     * come first and the root graph last. A label is placed when its owner node's owner is the
     * root graph, or its edge's common owner graph is the root; all others become fixed obstacles.
     */
    private void collectGraphObjects() {
        List allGraphs = new LinkedList();
        if (includeNested) {
            TSNestingManager.buildAllNestedGraphList(graph, allGraphs, false);
        }
        allGraphs.add(graph);
        List allNodes = new LinkedList();
        List allEdges = new LinkedList();
        for (Iterator graphIt = allGraphs.iterator(); graphIt.hasNext();) {
            TSDGraph currentGraph = (TSDGraph) graphIt.next();
            allNodes.addAll(currentGraph.nodes());
            allEdges.addAll(currentGraph.edges());
        }
        nodes = new TSDNode[allNodes.size()];
        allNodes.toArray(nodes);
        // An intergraph edge joins only when both its end nodes were collected, as tested through
        // the visited flags. The flags are cleared before marking and again afterwards, so no
        // marks remain.
        if (includeNested) {
            graph.setAllNodesVisited(false);
            for (int i = 0; i < nodes.length; i++) {
                nodes[i].setVisited(true);
            }
            for (Iterator edgeIt = graph.getOwnerGraphManager().intergraphEdges().iterator(); edgeIt.hasNext();) {
                TSDEdge edge = (TSDEdge) edgeIt.next();
                if (edge.getSourceNode().isVisited() && edge.getTargetNode().isVisited()) {
                    allEdges.add(edge);
                }
            }
            graph.setAllNodesVisited(false);
        }
        // Each edge is split into its path segments, the units the edge sweep and crossing cost
        // work on.
        List allPathEdges = new LinkedList();
        for (Iterator edgeIt = allEdges.iterator(); edgeIt.hasNext();) {
            TSDEdge edge = (TSDEdge) edgeIt.next();
            allPathEdges.addAll(edge.pathEdges());
        }
        edges = new TSPEdge[allPathEdges.size()];
        allPathEdges.toArray(edges);
        List otherLabelsList = new LinkedList();
        List currentLabelsList = new LinkedList();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getOwner() == graph) {
                currentLabelsList.addAll(nodes[i].labels());
            } else {
                otherLabelsList.addAll(nodes[i].labels());
            }
        }
        for (Iterator edgeIt = allEdges.iterator(); edgeIt.hasNext();) {
            TSDEdge edge = (TSDEdge) edgeIt.next();
            if (graph.getOwnerGraphManager().getCommonOwnerGraph(edge) == graph) {
                currentLabelsList.addAll(edge.labels());
            } else {
                otherLabelsList.addAll(edge.labels());
            }
        }
        otherObjects = new TSSolidGeometricObject[otherLabelsList.size()];
        otherLabelsList.toArray(otherObjects);
        labels = new TSSolidGeometricObject[currentLabelsList.size()];
        currentLabelsList.toArray(labels);
        edgeLabelCount = 0;
        // Counted for the sample budget in addPathCandidates.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] instanceof TSEdgeLabel) {
                edgeLabelCount++;
            }
        }
    }

    /**
     * Keeps a clone of the first candidate each label produced, taken before the sweeps null the
     * labels of pruned candidates. For a horizontal node label this is its first random sample,
     * and for a zero-length edge it is the source-centered one. A label that produced no
     * candidates keeps null.
     */
    private void cloneOriginalCandidates() {
        originalCandidates = new LabelCandidate[labels.length];
        for (int i = 0; i < labels.length; i++) {
            originalCandidates[i] = null;
        }
        for (int i = 0; i < candidateCount; i++) {
            int labelIdx = candidates[i].labelIndex;
            if (originalCandidates[labelIdx] == null) {
                originalCandidates[labelIdx] = (LabelCandidate) candidates[i].clone();
            }
        }
    }
}
