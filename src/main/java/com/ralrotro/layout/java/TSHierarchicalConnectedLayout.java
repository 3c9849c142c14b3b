package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.layout.java.hierarchical.AlignmentConstraint;
import com.ralrotro.layout.java.hierarchical.HierarchicalLayoutEngine;
import com.ralrotro.layout.java.hierarchical.LevelGroupConstraint;
import com.ralrotro.layout.java.hierarchical.NodeAdjacency;
import com.ralrotro.layout.java.hierarchical.NodeBoundConstraint;
import com.ralrotro.layout.java.hierarchical.NodeCluster;
import com.ralrotro.layout.java.hierarchical.ProximityConstraint;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSBottomToTopOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsBottomToTopOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsLeftToRightOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSHigherNumberLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLeftToRightOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLevelRangeConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSStraightEdgesOrderConstraint;
import com.ralrotro.layout.java.routing.OrthogonalRouter;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSPoint;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class implements the hierarchical layers subgraph layout algorithm.
 */
class TSHierarchicalConnectedLayout extends TSConnectedLayout
{

    // Style properties
    private int straightenEdges;
    private int loopsDownward;
    private double constantNodeSpacing;
    private double edgeSpacing;
    private double constantLevelSpacing;
    private double proportionalLevelSpacing;
    private int levelAlignment;
    private int allowEmptyLevels;

    /**
     * Holds one level per node. It is allocated before the engine call and read in nodes() order
     * by setNodeLevelProperties.
     */
    private int[] nodeLevels;

    /**
     * True for level orientations 1 and 3. It selects which order constraints are built and how
     * their results are read.
     */
    private boolean leftToRightOrientation;
    private boolean bottomToTopOrientation; // Also for top to bottom layout
    
    // Node utility objects.
    private Object[] nodeUtilityObjects;
    // Edge utility objects.
    private Object[] edgeUtilityObjects;
    
    // Constraint containers
    private Vector fixedLevelConstraints;
    private Vector nodeLevelBounds;
    private Vector distanceConstraints;
    private Vector nodeOrderBounds;
    private Vector groupDistanceConstraints;
    private Vector orderGroups;
    private Vector orderSets;
    private Vector groupOrderPairs;
    private Vector straightEdgeConstraints;

    // These are put into arrays to be passed to the layout lib
    private LevelGroupConstraint[] fixedLevelArray;
    private NodeBoundConstraint[] nodeLevelBoundArray;
    private NodeAdjacency[] distanceArray;
    private NodeBoundConstraint[] orderBoundArray;
    private NodeAdjacency[] groupDistanceArray;
    private AlignmentConstraint[] orderGroupArray;
    private ProximityConstraint[] orderSetArray;
    private NodeAdjacency[] groupOrderPairArray;
    private NodeCluster[] straightEdgeArray;

    // These are counters used to access the results
    private int fixedLevelIndex;
    /**
     * Each counter indexes the array of the same kind above. It advances only where the matching
     * add* method added an entry.
     */
    private int nodeLevelBoundIndex;
    private int distanceIndex;
    private int orderBoundIndex;
    private int reservedCounter;
    private int orderGroupIndex;
    private int orderSetIndex;
    private int groupOrderPairIndex;
    private int straightEdgeIndex;

    /**
     * Performs a hierarchical layout.
     *
     * @param graph The graph to perform the hierarchical layout on.
     */
    void hierarchicalLayout(TSDGraph graph)
    {
        // Don't bother if the graph is empty
        if (graph == null || graph.numberOfNodes() <= 0)
        {
            return;
        }
        // The graph argument is not consulted. The incremental flag, orientation and spacings are
        // all read from this.layoutGraph.
        boolean incremental = this.isIncrementalWithinComponent(graph);
        int orientation = this.getLevelOrientation(graph);
        this.getConstantNodeSpacing(graph);
        double proportionalNodeSpacing = this.getProportionalNodeSpacing(graph);

        // Determine the orientation flags
        this.setLeftToRightOrientation();
        // Both flags must be set before loadLayoutSettings, which swaps alignments by
        // bottomToTopOrientation. They must also precede buildConstraints, which picks order
        // constraints by leftToRightOrientation.
        this.setBottomToTopOrientation();

        // Create arrays to get nodes and their properties

        int nodeNum = graph.numberOfNodes();
        int edgeNum = graph.numberOfEdges();
        double[] nodeXCoords = new double[nodeNum];
        double[] nodeYCoords = new double[nodeNum];
        double[] nodeWidths = new double[nodeNum];
        double[] nodeHeights = new double[nodeNum];
        int[] edgeFromNodes = new int[edgeNum];
        int[] edgeToNodes = new int[edgeNum];
        this.getArrayRepresentation(graph, nodeXCoords, nodeYCoords, nodeWidths, nodeHeights, edgeFromNodes, edgeToNodes);

        HierarchicalLayoutEngine layout = new HierarchicalLayoutEngine();
        TSPoint[][] incPoints = new TSPoint[edgeNum][];

        // Map the level orientation to the direction and node fix parameters of the engine
        int direction = 0;
        // Level orientation maps to engine parameters as follows. 0 gives direction 1 and node fix
        // 0. 1 gives direction 0 and node fix 0. 2 gives direction 1 and node fix 1. 3, or any
        // other value, keeps direction 0 and node fix 1. Direction 0 therefore occurs exactly for
        // orientations 1 and 3, the ones that set leftToRightOrientation.
        int nodeFix = 1;
        if (orientation == 1)
        {
            nodeFix = 0;
        }
        else if (orientation == 0)
        {
            direction = 1;
            nodeFix = 0;
        }
        else if (orientation == 2)
        {
            direction = 1;
        }

        // Store the node width and height.
        // Add proportional node spacing.
        double[][] nodeProperties = new double[nodeNum][];
        int i;
        for (i = 0; i < nodeNum; i++)
        {
            // The columns are x, y, width and height, one row per node, in the order of the arrays
            // filled by getArrayRepresentation.
            nodeProperties[i] = new double[4];
        }
        for (i = 0; i < nodeNum; i++)
        {
            nodeProperties[i][0] = nodeXCoords[i];
            nodeProperties[i][1] = nodeYCoords[i];
            nodeProperties[i][2] = nodeWidths[i];
            nodeProperties[i][3] = nodeHeights[i];
            if (direction == 0)
            {
                // Proportional spacing pads the node along the axis chosen by the direction: the
                // width for direction 0, the height otherwise. With width 40 and proportional
                // spacing 0.25, the engine sees 40 * (1 + 2 * 0.25) = 60, which adds a quarter of
                // the width on each side.
                nodeProperties[i][2] = nodeWidths[i] * (1 + 2 * proportionalNodeSpacing);
            }
            else
            {
                nodeProperties[i][3] = nodeHeights[i] * (1 + 2 * proportionalNodeSpacing);
            }
        }

        // Get edge representation
        int[][] edgeProperties = new int[edgeNum][];
        for (i = 0; i < edgeNum; i++)
        {
            edgeProperties[i] = new int[2];
        }
        for (i = 0; i < edgeNum; i++)
        {
            edgeProperties[i][0] = edgeFromNodes[i];
            edgeProperties[i][1] = edgeToNodes[i];
        }

        // Load tailor style properties
        this.loadLayoutSettings();

        // Process constraints
        this.buildConstraints();

        // Get memory space for the results
        this.nodeLevels = new int[nodeNum];

        // Do layout: 2 is an incremental layout, 1 a full layout
        int finalLayoutType = 1;
        if (incremental)
        {
            finalLayoutType = 2;
            // In a full layout, incPoints reaches the engine holding only nulls. In incremental
            // mode it first receives the current edge points. routeEdges reads the same array
            // afterwards.
            this.getEdgePoints(graph, incPoints);
        }
        // The constraint arrays must be built before this call, and applyConstraintResults must
        // follow it. allowEmptyLevels is passed inverted: it is 0 when the property is true and 1
        // when it is false.
        layout.runLayout(finalLayoutType, nodeFix,
                         direction, straightenEdges, loopsDownward,
                         constantNodeSpacing, edgeSpacing, constantLevelSpacing,
                         proportionalLevelSpacing, levelAlignment,
                         nodeProperties, edgeProperties, incPoints,
                         allowEmptyLevels, fixedLevelArray, nodeLevelBoundArray,
                         distanceArray, orderBoundArray, groupDistanceArray,
                         orderGroupArray, orderSetArray, straightEdgeArray, groupOrderPairArray,
                         nodeLevels);

        // Analyze results of constraint attempts.
        this.applyConstraintResults();

        // Set node levels as properties
        this.setNodeLevelProperties();

        // Get node positions from the algorithm
        for (i = 0; i < nodeNum; i++)
        {
            // After the engine call, columns 0 and 1 are read back as the new positions. The
            // padded width or height is not read.
            nodeXCoords[i] = nodeProperties[i][0];
            nodeYCoords[i] = nodeProperties[i][1];
        }
        this.setNodePositions(nodeXCoords, nodeYCoords);

        // Route edges
        if (this.isOrthogonalRouting())
        {
            // Get the orthogonal router
            OrthogonalRouter router = new OrthogonalRouter(this.layoutGraph);
            // Route
            router.route();
        }
        else
        {
            // Use the edge points
            this.routeEdges(graph, incPoints);
            // Clip edges on node boundaries
            this.clipEdges();
        }
    }

    /**
     * Load the style properties that you have set in your Tailor class.
     */
    private void loadLayoutSettings()
    {
        // Straighten edges.
        this.straightenEdges = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_STRAIGHTEN_EDGES) ? 1 : 0;
        // Loops downward.
        this.loopsDownward = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_LOOPS_DOWNWARD) ? 1 : 0;
        // Constant node spacing.
        this.constantNodeSpacing = 2 * TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING);
        // Edge spacing.
        this.edgeSpacing = 2 * TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_EDGE_SPACING);
        // Constant level spacing.
        this.constantLevelSpacing = 2 * TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING);
        // Doubling happens before the clamp. A property of 0.3 becomes 0.6 and is raised to 1,
        // while a property of 5 is passed as 10. The node and edge spacings are doubled but not
        // clamped.
        if (this.constantLevelSpacing < 1)
        {
           this.constantLevelSpacing = 1; 
        }
        // Proportional level spacing.
        this.proportionalLevelSpacing = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING);
        // Variable level spacing.
        if (TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_VARIABLE_LEVEL_SPACING))
        {
            // The engine is told to use variable level spacing by a value of -1 in both fields.
            // This runs after the clamp, so the minimum of 1 does not apply here.
            this.constantLevelSpacing = -1.0;
            this.proportionalLevelSpacing = -1.0;
        }
        // Level alignment.
        this.levelAlignment = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_LEVEL_ALIGNMENT);
        // Swap alignments 1 and 2 if our direction is not bottom to top.
        if (!this.bottomToTopOrientation)
        {
            // Alignment values 1 and 2 trade places whenever bottomToTopOrientation is false, that
            // is, for any orientation other than 0 and 3. Other alignment values pass through
            // unchanged.
            if (this.levelAlignment == 1)
            {
                this.levelAlignment = 2;
            }
            else if (this.levelAlignment == 2)
            {
                this.levelAlignment = 1;
            }
        }
        // Allow empty levels.
        this.allowEmptyLevels = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_ALLOW_EMPTY_LEVELS) ? 0 : 1;
    }

    /**
     * Extract the constraints from the Tailor map if it exists.
     */
    private void buildConstraints()
    {
        // For Tailor map only
        List tailorList = null;
        Iterator tailorIterator;
        Object tailorProp;
        TSLayoutConstraintProperty layoutConstraint;

        // Number the nodes and edges
        this.assignNodeIndices();
        // From here until the restore calls at the end of this method, node and edge utility
        // objects hold their Integer index. Every add* method casts getUtilityObject() to Integer,
        // so none of them may run outside that window.
        this.assignEdgeIndices();

        // Constraint containers
        this.fixedLevelConstraints = new Vector();
        this.nodeLevelBounds = new Vector();
        this.distanceConstraints = new Vector();
        this.nodeOrderBounds = new Vector();
        this.groupDistanceConstraints = new Vector();
        this.orderGroups = new Vector();
        this.orderSets = new Vector();
        this.groupOrderPairs = new Vector();
        this.straightEdgeConstraints = new Vector();

        // Add the constraints from the Tailor map
        if (layoutGraph.getTailorMap() != null)
        {
            // Without a tailor map, tailorList stays null and no constraint is built. Every array
            // below is then empty, not null.
            tailorList = layoutGraph.getTailorMap().toList();
        }
        if (tailorList != null)
        {
            tailorIterator = tailorList.iterator();
            while (tailorIterator.hasNext())
            {
                tailorProp = tailorIterator.next();
                if (tailorProp instanceof TSLayoutConstraintProperty)
                {
                    // The order of these tests decides which container a constraint lands in, and
                    // applyConstraintResults repeats it to read the results back. Change both
                    // chains together.
                    layoutConstraint = (TSLayoutConstraintProperty) tailorProp;
                    if (layoutConstraint instanceof TSLevelRangeConstraint
                        || layoutConstraint instanceof TSSameLevelConstraint)
                    {
                        this.addLevelGroupConstraint(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSHigherNumberLevelConstraint)
                    {
                        this.addHigherLevelConstraint((TSHigherNumberLevelConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSLeftToRightOrderConstraint
                        || layoutConstraint instanceof TSBottomToTopOrderConstraint)
                    {
                        this.addOrderGroupConstraint(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSStraightEdgesOrderConstraint)
                    {
                        this.addStraightEdgesConstraint((TSStraightEdgesOrderConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSGroupsLeftToRightOrderConstraint
                        || layoutConstraint instanceof TSGroupsBottomToTopOrderConstraint)
                    {
                        this.addGroupsOrderConstraint(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSLevelConstraint)
                    {
                        this.addLevelConstraint((TSLevelConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSOrderConstraint)
                    {
                        this.addOrderConstraint((TSOrderConstraint) layoutConstraint);
                    }
                }
            }
        }

        // Create arrays with the appropriate constraints
        this.fixedLevelArray = new LevelGroupConstraint[this.fixedLevelConstraints.size()];
        // Each array keeps its container's order, which is the order applyConstraintResults relies
        // on as it advances its counters.
        this.fixedLevelConstraints.toArray(this.fixedLevelArray);

        this.nodeLevelBoundArray = new NodeBoundConstraint[this.nodeLevelBounds.size()];
        this.nodeLevelBounds.toArray(this.nodeLevelBoundArray);

        this.distanceArray = new NodeAdjacency[this.distanceConstraints.size()];
        this.distanceConstraints.toArray(this.distanceArray);

        this.orderBoundArray = new NodeBoundConstraint[this.nodeOrderBounds.size()];
        this.nodeOrderBounds.toArray(this.orderBoundArray);

        this.groupDistanceArray = new NodeAdjacency[this.groupDistanceConstraints.size()];
        this.groupDistanceConstraints.toArray(this.groupDistanceArray);

        this.orderGroupArray = new AlignmentConstraint[this.orderGroups.size()];
        this.orderGroups.toArray(this.orderGroupArray);

        this.orderSetArray = new ProximityConstraint[this.orderSets.size()];
        this.orderSets.toArray(this.orderSetArray);

        this.groupOrderPairArray = new NodeAdjacency[this.groupOrderPairs.size()];
        this.groupOrderPairs.toArray(this.groupOrderPairArray);

        this.straightEdgeArray = new NodeCluster[this.straightEdgeConstraints.size()];
        this.straightEdgeConstraints.toArray(this.straightEdgeArray);

        // Clean up Tailor model - restore node utility objects to the original data.
        this.restoreNodeUtilityObjects();
        // Clean up Tailor model - restore edge utility objects to the original data.
        this.restoreEdgeUtilityObjects();
    }

    /**
     * Assigns indices to the nodes so that they can be referenced by number.
     */
    private void assignNodeIndices()
    {
        // For numbering nodes
        int index = 0;

        // Save the utility object of each node and replace it with the node's index.
        this.nodeUtilityObjects = new Object[this.layoutGraph.numberOfNodes()];
        Iterator nodeIter = this.layoutGraph.nodes().iterator();
        while (nodeIter.hasNext())
        {
            TSDNode node = (TSDNode) nodeIter.next();
            this.nodeUtilityObjects[index] = node.getUtilityObject();
            // The first node of nodes() gets 0, the next 1, and so on. The original object is kept
            // at the same index so restoreNodeUtilityObjects can put it back.
            node.setUtilityObject(new Integer(index++));
        }
    }

    /**
     * Assigns indices to the edges so that they can be referenced by number.
     */
    private void assignEdgeIndices()
    {
        // For numbering edges
        int index = 0;

        // Save the utility object of each edge and replace it with the edge's index.
        this.edgeUtilityObjects = new Object[this.layoutGraph.numberOfEdges()];
        Iterator edgeIter = this.layoutGraph.edges().iterator();
        while (edgeIter.hasNext())
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            this.edgeUtilityObjects[index] = edge.getUtilityObject();
            edge.setUtilityObject(new Integer(index++));
        }
    }

    /**
     * Removes the node index set on the node during preprocessing.
     */
    private void restoreNodeUtilityObjects()
    {
        // Traverse the nodes and restore the original utility objects
        int i = 0;
        Iterator nodeIter = this.layoutGraph.nodes().iterator();
        while (nodeIter.hasNext())
        {
            TSDNode node = (TSDNode) nodeIter.next();
            // This relies on nodes() yielding the same nodes in the same order as in
            // assignNodeIndices. Adding or removing nodes in between would hand utility objects to
            // the wrong nodes.
            node.setUtilityObject(this.nodeUtilityObjects[i++]);
        }
    }

    /**
     * Removes the edge index set on the edge during preprocessing.
     */
    private void restoreEdgeUtilityObjects()
    {
        // Traverse the edges and restore the original utility objects
        int i = 0;
        Iterator edgeIter = this.layoutGraph.edges().iterator();
        while (edgeIter.hasNext())
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            // This relies on edges() yielding the same edges in the same order as in
            // assignEdgeIndices.
            edge.setUtilityObject(this.edgeUtilityObjects[i++]);
        }
    }

    /**
     * Adds level range constraints (TSLevelRangeConstraint) and same level constraints (TSSameLevelConstraint)
     * to the appropriate constraint container as a level group constraint, which takes the
     * node indices instead of the node objects.
     *
     * @param constraint A high level constraint.
     */
    private void addLevelGroupConstraint(TSLayoutConstraintProperty constraint)
    {
        // Get non-style specific parameters
        int priority = 0;
        // A TSSameLevelConstraint keeps level 1 here. Only a level range constraint supplies its
        // own level.
        int level = 1;
        List nodeList = null;
        if (constraint instanceof TSLevelRangeConstraint)
        {
            TSLevelRangeConstraint levelRangeConstraint = (TSLevelRangeConstraint) constraint;
            priority = levelRangeConstraint.getPriority();
            level = levelRangeConstraint.getLevelRange();
            nodeList = levelRangeConstraint.getList();
        }
        else if (constraint instanceof TSSameLevelConstraint)
        {
            TSSameLevelConstraint sameLevelConstraint = (TSSameLevelConstraint) constraint;
            priority = sameLevelConstraint.getPriority();
            nodeList = sameLevelConstraint.getList();
        }

        // Add fixed level constraint only if the list exists
        if (nodeList != null)
        {
            // Make fixed level constraint
            LevelGroupConstraint fixedLevel = new LevelGroupConstraint(priority);
            fixedLevel.setLevel(level);
            // Add nodes
            Iterator nodeIter = nodeList.iterator();
            while (nodeIter.hasNext())
            {
                TSDNode node = (TSDNode) nodeIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    // Nodes not owned directly by this graph are dropped. The constraint is still
                    // added even when it ends up with no nodes, so it keeps its slot for the
                    // result pass.
                    fixedLevel.addNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add the level constraint to the container
            this.fixedLevelConstraints.addElement(fixedLevel);
        }
    }

    /**
     * Adds level constraints (TSLevelConstraint) to the appropriate constraint container.
     *
     * @param constraint A high level constraint.
     */
    private void addLevelConstraint(TSLevelConstraint constraint)
    {
        // Get non-style specific parameters
        int priority = constraint.getPriority();
        int type = constraint.getConstraintType();
        int level = constraint.getLevel();
        // Type 16 always fixes the listed nodes at level 1, whatever getLevel returns.
        if (type == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL)
        {
            level = 1;
        }

        // Place constraints appropriately: types 15 and 16 fix the level,
        // type 4 keeps the nodes apart from all others at distance zero,
        // types 0 to 3 bound the level of each node.
        if (type == TSLevelConstraint.CONSTRAINT_LEVEL_RANGE
            || type == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL)
        {
            // Make fixed level constraint
            LevelGroupConstraint fixedLevel = new LevelGroupConstraint(priority);
            fixedLevel.setLevel(level);
            // Add the objects to the constraint
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    fixedLevel.addNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add the level constraint to the container
            this.fixedLevelConstraints.addElement(fixedLevel);
        }
        else if (type == TSLevelConstraint.CONSTRAINT_HIGHEST_LEVEL)
        {
            // Make distance constraint with distance zero
            NodeAdjacency adjacency = new NodeAdjacency(priority);
            // For type 4, the second group holds the listed owned nodes and the first group holds
            // every other node of this graph, at distance zero, so no other node lies below them.
            adjacency.setDistance(0);
            // Add all nodes in the drawing to this constraint
            boolean[] nodePresent = new boolean[this.layoutGraph.numberOfNodes()];
            int j;
            for (j = 0; j < this.layoutGraph.numberOfNodes(); j++)
            {
                // Initialize
                nodePresent[j] = false;
            }
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    int keepIndex = ((Integer) node.getUtilityObject()).intValue();
                    adjacency.addSecondGroupNode(keepIndex);
                    // nodePresent is indexed by the utility index, which runs from 0 to
                    // numberOfNodes - 1.
                    nodePresent[keepIndex] = true;
                }
            }
            // Now add the rest of nodes not in the list
            Iterator iter = this.layoutGraph.nodes().iterator();
            while (iter.hasNext())
            {
                TSDNode node = (TSDNode) iter.next();
                int index = ((Integer) node.getUtilityObject()).intValue();
                if (!nodePresent[index])
                {
                    adjacency.addFirstGroupNode(index);
                }
            }
            // Add the level constraint to the container
            this.distanceConstraints.addElement(adjacency);
        }
        else // Minimum, maximum, exact or lowest level
        {
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Default to the entire range
                int min = 0;
                // By default the range spans every possible level: with 5 nodes, that is 0 to 4.
                int max = this.layoutGraph.numberOfNodes() - 1;
                // Type 0 allows level to n - 1, type 1 allows 0 to level, and type 2 allows
                // exactly level.
                if (type == TSLevelConstraint.CONSTRAINT_MIN_LEVEL)
                {
                    min = level;
                }
                else if (type == TSLevelConstraint.CONSTRAINT_MAX_LEVEL)
                {
                    max = level;
                }
                else if (type == TSLevelConstraint.CONSTRAINT_EXACT_LEVEL)
                {
                    min = level;
                    max = level;
                }
                else if (type == TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL)
                {
                    // Type 3 pins the node to level 0.
                    max = min;
                    // This is for default level setting - does not use the level
                }
                else
                {
                    // Any other type nulls the node, so the ownership test below skips it and no
                    // bound is added. applyLevelConstraintResult then consumes no entry for it.
                    node = null;
                }
                // Add this constraint to the node if it is under this graph
                if (node != null && node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    NodeBoundConstraint boundConstraint = new NodeBoundConstraint(constraint.getPriority());
                    boundConstraint.setNode(((Integer) node.getUtilityObject()).intValue());
                    boundConstraint.setMinimum(min);
                    boundConstraint.setMaximum(max);
                    // Add the level constraint to the container
                    this.nodeLevelBounds.addElement(boundConstraint);
                }
            }
        }
    }

    /**
     * Adds a higher level constraint (TSHigherNumberLevelConstraint).
     *
     * @param constraint A high level constraint.
     */
    private void addHigherLevelConstraint(TSHigherNumberLevelConstraint constraint)
    {
        // Make distance constraint
        NodeAdjacency adjacency = new NodeAdjacency(constraint.getPriority());
        // The first list fills the first group and the second list the second. The distance is
        // passed as given.
        adjacency.setDistance(constraint.getDistance());
        // Add nodes from the first list
        Iterator nodeIter = constraint.getFirstList().iterator();
        while (nodeIter.hasNext())
        {
            TSDNode node = (TSDNode) nodeIter.next();
            if (node.isOwned() && node.getOwner() == this.layoutGraph)
            {
                adjacency.addFirstGroupNode(((Integer) node.getUtilityObject()).intValue());
            }
        }
        // Add nodes from the second list
        nodeIter = constraint.getSecondList().iterator();
        while (nodeIter.hasNext())
        {
            TSDNode node = (TSDNode) nodeIter.next();
            if (node.isOwned() && node.getOwner() == this.layoutGraph)
            {
                adjacency.addSecondGroupNode(((Integer) node.getUtilityObject()).intValue());
            }
        }
        // Add the higher level constraint to the container
        this.distanceConstraints.addElement(adjacency);
    }

    /**
     * Adds order constraints (TSOrderConstraint) to the appropriate constraint container.
     * They are translated into low level constraints that take the node indices
     * instead of the node objects.
     *
     * @param constraint A high level constraint.
     */
    private void addOrderConstraint(TSOrderConstraint constraint)
    {
        // Get non-style specific parameters
        int priority = constraint.getPriority();
        int type = constraint.getConstraintType();

        // Type 9 becomes one proximity set per constraint. The set is added even if none of its
        // nodes is owned by this graph.
        if (type == TSOrderConstraint.CONSTRAINT_CONSECUTIVE) // Application of a set
        {
            // Make the order set constraint
            ProximityConstraint orderSet = new ProximityConstraint(priority);
            // Add nodes to this set
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    orderSet.addNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add the order constraint to the container
            this.orderSets.addElement(orderSet);
        }
        else
        {
            // Bound each node to the first or the last position
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Default to the entire range
                int min = 0;
                // Positions run from 0 to numberOfNodes - 1. With 6 nodes, a bound to the first
                // position is 0..0 and a bound to the last is 5..5.
                int max = this.layoutGraph.numberOfNodes() - 1;
                // Type 5 under leftToRightOrientation, or type 8 otherwise, pins the node to the
                // first position.
                if (this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_LEFTMOST
                    || !this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_BOTTOMMOST)
                {
                    max = min;
                }
                else if (this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_RIGHTMOST
                    || !this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_TOPMOST)
                {
                    min = max;
                }
                else
                {
                    // No bound is added here, and applyOrderResult reports such a constraint
                    // unfulfilled if it lists an owned node.
                    node = null;
                    // The constraint type does not apply to this orientation - nothing to do
                }
                // Add this constraint to the node if it is under this graph
                if (node != null && node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    NodeBoundConstraint orderBoundConstraint = new NodeBoundConstraint(constraint.getPriority());
                    orderBoundConstraint.setNode(((Integer) node.getUtilityObject()).intValue());
                    orderBoundConstraint.setMinimum(min);
                    orderBoundConstraint.setMaximum(max);
                    // Add the order bound constraint to the container
                    this.nodeOrderBounds.addElement(orderBoundConstraint);
                }
            }
        }
    }

    /**
     * Adds order group constraints (TSLeftToRightOrderConstraint,
     * TSBottomToTopOrderConstraint) to the appropriate constraint container.
     * The constraint added depends on the orientation of the layout.
     *
     * @param constraint A high level constraint.
     */
    private void addOrderGroupConstraint(TSLayoutConstraintProperty constraint)
    {
        // Get non-style specific parameters
        int priority = 0;
        List nodeList = null;
        // Only the kind matching the orientation becomes an alignment constraint. The other kind
        // leaves nodeList null and is not added.
        if (constraint instanceof TSLeftToRightOrderConstraint && this.leftToRightOrientation)
        {
            TSLeftToRightOrderConstraint leftToRightConstraint = (TSLeftToRightOrderConstraint) constraint;

            priority = leftToRightConstraint.getPriority();
            nodeList = leftToRightConstraint.getList();
        }
        else if (constraint instanceof TSBottomToTopOrderConstraint && !this.leftToRightOrientation)
        {
            TSBottomToTopOrderConstraint bottomToTopConstraint = (TSBottomToTopOrderConstraint) constraint;
            priority = bottomToTopConstraint.getPriority();
            nodeList = bottomToTopConstraint.getList();
        }

        // Add fixed group order constraint only if the list exists
        if (nodeList != null)
        {
            // Make the order group constraint
            AlignmentConstraint groupOrder = new AlignmentConstraint(priority);
            // Add nodes
            Iterator nodeIter = nodeList.iterator();
            while (nodeIter.hasNext())
            {
                TSDNode node = (TSDNode) nodeIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    groupOrder.addNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add the order group constraint to the container
            this.orderGroups.addElement(groupOrder);
        }
    }

    /**
     * Adds straight group constraints (TSStraightEdgesOrderConstraint) to the appropriate constraint container.
     *
     * @param constraint A high level constraint.
     */
    private void addStraightEdgesConstraint(TSStraightEdgesOrderConstraint constraint)
    {
        // Make straight edge constraint
        NodeCluster straightEdgeConstraint = new NodeCluster(constraint.getPriority());
        // Add the edges
        Iterator edgeIter = constraint.getList().iterator();
        while (edgeIter.hasNext())
        {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            // Only works if the edge is directly under this graph
            if (edge.isOwned() && edge.getOwner() == this.layoutGraph)
            {
                // Edges are referenced by their edge index. The cluster is added even when it is
                // empty, because applyStraightEdgesResult consumes one entry per constraint.
                straightEdgeConstraint.addEdge(((Integer) edge.getUtilityObject()).intValue());
            }
        }
        // Add the group constraint to the container
        this.straightEdgeConstraints.addElement(straightEdgeConstraint);
    }

    /**
     * Adds groups order constraints (TSGroupsLeftToRightOrderConstraint,
     * TSGroupsBottomToTopOrderConstraint) to the appropriate constraint container.
     * The constraint added depends on the orientation of the layout.
     *
     * @param constraint A high level constraint.
     */
    private void addGroupsOrderConstraint(TSLayoutConstraintProperty constraint)
    {
        // Get non-style specific parameters
        int priority = 0;
        List firstList = null;
        List secondList = null;
        if (constraint instanceof TSGroupsLeftToRightOrderConstraint && this.leftToRightOrientation)
        {
            TSGroupsLeftToRightOrderConstraint groupsLeftToRightConstraint = (TSGroupsLeftToRightOrderConstraint) constraint;
            priority = groupsLeftToRightConstraint.getPriority();
            firstList = groupsLeftToRightConstraint.getFirstList();
            secondList = groupsLeftToRightConstraint.getSecondList();
        }
        else if (constraint instanceof TSGroupsBottomToTopOrderConstraint && !this.leftToRightOrientation)
        {
            TSGroupsBottomToTopOrderConstraint bottomToTopConstraint = (TSGroupsBottomToTopOrderConstraint) constraint;
            priority = bottomToTopConstraint.getPriority();
            firstList = bottomToTopConstraint.getFirstList();
            secondList = bottomToTopConstraint.getSecondList();
        }

        // Add group order pair constraint only if both lists exist
        if (firstList != null && secondList != null)
        {
            // Make the group order pair constraint
            NodeAdjacency pairOrder = new NodeAdjacency(priority);
            // Add nodes from the first list
            Iterator nodeIter = firstList.iterator();
            while (nodeIter.hasNext())
            {
                TSDNode node = (TSDNode) nodeIter.next();
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    // The first list goes into the first group, which the engine places left
                    // of (below) the second.
                    pairOrder.addFirstGroupNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add nodes from the second list
            nodeIter = secondList.iterator();
            while (nodeIter.hasNext())
            {
                TSDNode node = (TSDNode) nodeIter.next();
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    pairOrder.addSecondGroupNode(((Integer) node.getUtilityObject()).intValue());
                }
            }
            // Add the order group pair constraint to the container
            this.groupOrderPairs.addElement(pairOrder);
        }
    }

    /**
     * Determine which orientation is left to right based on the layout orientation.
     */
    private void setLeftToRightOrientation()
    {
        // Left to right ordering applies to level orientations 3 and 1
        int layoutOrientation = this.getLevelOrientation(this.layoutGraph);
        // The value is read from this.layoutGraph. Orientations 1 and 3 count as left to right.
        this.leftToRightOrientation = (layoutOrientation == 3 || layoutOrientation == 1);
    }

    /**
     * Determine which orientation is bottom to top for hierarchical Tailor constraints.
     */
    private void setBottomToTopOrientation()
    {
        // Bottom to top applies to level orientations 3 and 0
        int layoutOrientation = this.getLevelOrientation(this.layoutGraph);
        // The value is read from this.layoutGraph. Orientations 0 and 3 count as bottom to top.
        this.bottomToTopOrientation = (layoutOrientation == 3 || layoutOrientation == 0);
    }

    /**
     * Get the orientation of level drawings from the TSDGraph.
     *
     * @param graph Graph to process.
     * @return TSDGraph level orientation.
     */
    private int getLevelOrientation(TSDGraph graph)
    {
        // Return the appropriate orientation
        return TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
    }

    /**
     * Get the desired minimum separation between nodes.  This is not a
     * proportion of the node size.
     *
     * @param graph Graph to process.
     * @return TSDGraph constant node spacing.
     */
    private double getConstantNodeSpacing(TSDGraph graph)
    {
        // Return the appropriate principle
        double value = TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING);
        // Values below 1 are raised to 1, so 0.5 becomes 1. This is the undoubled property.
        // loadLayoutSettings reads the same property separately and doubles it.
        if (value < 1)
        {
            value = 1;
        }
        return value;
    }

    /**
     * Get the desired proportional amount added for desired separation between nodes.
     *
     * @param graph Graph to process.
     * @return TSDGraph proportional node spacing.
     */
    private double getProportionalNodeSpacing(TSDGraph graph)
    {
        // Return the appropriate principle
        return TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_PROPORTIONAL_NODE_SPACING);
    }

    /**
     * Returns true if the layout is incremental.
     *
     * @param graph Graph to process.
     * @return boolean is incremental within subgraph.
     */
    private boolean isIncrementalWithinComponent(TSDGraph graph)
    {
        // Return the appropriate principle
        return TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT);
    }

    /**
     * Returns true if the layout is using orthogonal edge routing.
     *
     * @return boolean is orthogonal routing.
     */
    private boolean isOrthogonalRouting()
    {
        // Return the appropriate routing type
        return TSProperties.getValue(this.layoutGraph, TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING);
    }

    /**
     * Tailor feedback.
     */
    private void applyConstraintResults()
    {
        // Reset counter indices for different types
        this.fixedLevelIndex = 0;
        // Resetting the counters makes each run start reading every array from its first entry.
        this.nodeLevelBoundIndex = 0;
        this.distanceIndex = 0;
        this.orderBoundIndex = 0;
        this.reservedCounter = 0;
        this.orderGroupIndex = 0;
        this.orderSetIndex = 0;
        this.groupOrderPairIndex = 0;
        this.straightEdgeIndex = 0;

        // Apply fulfilled status.
        // Iterate through the Tailor properties to find the list.
        List tailorList = null;
        Iterator tailorIterator;
        Object tailorProp;
        TSLayoutConstraintProperty layoutConstraint;
        // Results are read back in the order of this list, while buildConstraints walked
        // getTailorMap().toList(). Each counter below pairs a tailor constraint with the array
        // entry built for it, so both lists must hold the same constraints in the same order. A
        // constraint seen here but not there shifts every later result onto the wrong constraint,
        // or runs past the end of an array.
        tailorList = this.layoutGraph.getTailorProperties();
        if (tailorList != null)
        {
            tailorIterator = tailorList.iterator();
            while (tailorIterator.hasNext())
            {
                tailorProp = tailorIterator.next();
                if (tailorProp instanceof TSLayoutConstraintProperty)
                {
                    // This instanceof chain must match the one in buildConstraints, branch for
                    // branch and in the same order. A constraint that passes several tests is
                    // handled only by the first one, so reordering only one of the chains puts the
                    // counters out of step.
                    layoutConstraint = (TSLayoutConstraintProperty) tailorProp;

                    // Find where feedback needs to be sent
                    if (layoutConstraint instanceof TSLevelRangeConstraint
                        || layoutConstraint instanceof TSSameLevelConstraint)
                    {
                        this.applyLevelGroupResult(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSHigherNumberLevelConstraint)
                    {
                        this.applyHigherLevelResult((TSHigherNumberLevelConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSLeftToRightOrderConstraint
                        || layoutConstraint instanceof TSBottomToTopOrderConstraint)
                    {
                        this.applyOrderGroupResult(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSStraightEdgesOrderConstraint)
                    {
                        this.applyStraightEdgesResult((TSStraightEdgesOrderConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSGroupsLeftToRightOrderConstraint
                        || layoutConstraint instanceof TSGroupsBottomToTopOrderConstraint)
                    {
                        this.applyGroupsOrderResult(layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSLevelConstraint)
                    {
                        this.applyLevelConstraintResult((TSLevelConstraint) layoutConstraint);
                    }
                    else if (layoutConstraint instanceof TSOrderConstraint)
                    {
                        this.applyOrderResult((TSOrderConstraint) layoutConstraint);
                    }
                }
            }
        }
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSLevelRangeConstraint,
     * TSSameLevelConstraint.
     *
     */
    private void applyLevelGroupResult(TSLayoutConstraintProperty constraint)
    {
        // Find where feedback needs to be sent
        if (!(constraint instanceof TSLevelRangeConstraint)
            && !(constraint instanceof TSSameLevelConstraint)
            || ((TSHasOneNodeListConstraint) constraint).getList() == null)
        {
            constraint.setFulfilled(false);
        }
        else
        {
            // A null list consumes no entry, because addLevelGroupConstraint added nothing for it.
            boolean fulfilled = this.fixedLevelArray[this.fixedLevelIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSLevelConstraint.
     *
     */
    private void applyLevelConstraintResult(TSLevelConstraint constraint)
    {
        // Find where feedback needs to be sent
        int type = constraint.getConstraintType();
        if (type == TSLevelConstraint.CONSTRAINT_LEVEL_RANGE
            || type == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL)
        {
            // Types 15 and 16 each added exactly one fixed level entry.
            boolean fulfilled = this.fixedLevelArray[this.fixedLevelIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
        else if (type == TSLevelConstraint.CONSTRAINT_HIGHEST_LEVEL)
        {
            // Type 4 added exactly one distance entry. It shares distanceIndex with
            // TSHigherNumberLevelConstraint, so the two kinds must interleave here exactly as they
            // did when built.
            boolean fulfilled = this.distanceArray[this.distanceIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
        else
        {
            boolean fulfilled = true;
            // Process with low level constraints
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    if (type == TSLevelConstraint.CONSTRAINT_MIN_LEVEL
                        || type == TSLevelConstraint.CONSTRAINT_MAX_LEVEL
                        || type == TSLevelConstraint.CONSTRAINT_EXACT_LEVEL
                        || type == TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL)
                    {
                        // For types 0 to 3, addLevelConstraint added one bound per owned listed
                        // node, so the counter advances once per such node, in list order. A node
                        // listed twice took two entries and is checked twice.
                        fulfilled &= this.nodeLevelBoundArray[this.nodeLevelBoundIndex++].isSatisfied();
                    }
                }
            }
            constraint.setFulfilled(fulfilled);
        }
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSHigherNumberLevelConstraint.
     *
     */
    private void applyHigherLevelResult(TSHigherNumberLevelConstraint constraint)
    {
        // Find where feedback needs to be sent
        boolean fulfilled = this.distanceArray[this.distanceIndex++].isSatisfied();
        constraint.setFulfilled(fulfilled);
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSOrderConstraint.
     *
     */
    private void applyOrderResult(TSOrderConstraint constraint)
    {
        // Find where feedback needs to be sent
        int type = constraint.getConstraintType();
        if (type != TSOrderConstraint.CONSTRAINT_CONSECUTIVE)
        {
            boolean fulfilled = true;
            // Process with low level constraints
            Iterator listIter = constraint.getList().iterator();
            while (listIter.hasNext())
            {
                TSDNode node = (TSDNode) listIter.next();
                // Only works if the node is directly under this graph
                if (node.isOwned() && node.getOwner() == this.layoutGraph)
                {
                    if (this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_LEFTMOST
                        || !this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_BOTTOMMOST
                        || this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_RIGHTMOST
                        || !this.leftToRightOrientation && type == TSOrderConstraint.CONSTRAINT_TOPMOST)
                    {
                        // addOrderConstraint added one order bound per owned listed node, in list
                        // order, and this consumes them in the same order.
                        fulfilled &= this.orderBoundArray[this.orderBoundIndex++].isSatisfied();
                    }
                    else // Set failure response
                    {
                        // For an order type that does not fit the current orientation,
                        // addOrderConstraint added no bound. So no entry is consumed here, and
                        // each owned node marks the constraint unfulfilled. If no listed node is
                        // owned by this graph, the constraint stays fulfilled.
                        fulfilled = false;
                    }
                }
            }
            constraint.setFulfilled(fulfilled);
        }
        else
        {
            // Type 9 always added exactly one proximity set, so one entry is consumed per
            // constraint.
            boolean fulfilled = this.orderSetArray[this.orderSetIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSLeftToRightOrderConstraint,
     * TSBottomToTopOrderConstraint.
     *
     */
    private void applyOrderGroupResult(TSLayoutConstraintProperty constraint)
    {
        // Find where feedback needs to be sent
        if (!(constraint instanceof TSLeftToRightOrderConstraint && this.leftToRightOrientation)
            && !(constraint instanceof TSBottomToTopOrderConstraint && !this.leftToRightOrientation)
            || ((TSHasOneNodeListConstraint) constraint).getList() == null)
        {
            constraint.setFulfilled(false);
        }
        else
        {
            // A constraint for the other orientation, or one with no list, was never added. It is
            // reported unfulfilled without consuming an entry.
            boolean fulfilled = this.orderGroupArray[this.orderGroupIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSStraightEdgesOrderConstraint.
     *
     */
    private void applyStraightEdgesResult(TSStraightEdgesOrderConstraint constraint)
    {
        // Find where feedback needs to be sent
        boolean fulfilled = this.straightEdgeArray[this.straightEdgeIndex++].isSatisfied();
        constraint.setFulfilled(fulfilled);
    }

    /**
     * Tailor feedback.  Set the constraint status.
     * @param constraint One of the following types: TSGroupsLeftToRightOrderConstraint,
     * TSGroupsBottomToTopOrderConstraint.
     *
     */
    private void applyGroupsOrderResult(TSLayoutConstraintProperty constraint)
    {

        // Find where feedback needs to be sent
        if (!(constraint instanceof TSGroupsLeftToRightOrderConstraint && this.leftToRightOrientation)
            && !(constraint instanceof TSGroupsBottomToTopOrderConstraint && !this.leftToRightOrientation)
            || ((TSHasTwoNodeListsConstraint) constraint).getFirstList() == null
            || ((TSHasTwoNodeListsConstraint) constraint).getSecondList() == null)
        {
            constraint.setFulfilled(false);
        }
        else
        {
            // A constraint for the other orientation, or one missing either list, was never added.
            // It is reported unfulfilled without consuming an entry.
            boolean fulfilled = this.groupOrderPairArray[this.groupOrderPairIndex++].isSatisfied();
            constraint.setFulfilled(fulfilled);
        }
    }

    /**
     * Mutates the property map of the nodes in the graph being laid out to include the actual
     * level number for each node the graph.
     */
    private void setNodeLevelProperties()
    {
        TSBaseIntLayoutProperty levelNumberProperty;   // A property that will hold the actual level number for each node
        Iterator<TSDNode> nodeIterator;     // An iterator for all of the nodes in the graph being laid out
        int nodeIndex = 0;                  // An index that is used to retrieve the actual level number of the node

        // Create an iterator for all the nodes in the graph.
        nodeIterator = this.layoutGraph.nodes().iterator();

        // Assign all of the node level number post-layout tailor properties.
        while (nodeIterator.hasNext())
        {
            TSDNode nextNode = nodeIterator.next();
            
            // A fresh property is created for each node to carry that node's level.
            levelNumberProperty = new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT);
            // nodeLevels is indexed like the node arrays passed to the engine. Reading it in
            // nodes() order pairs each node with its own level only while nodes() iterates in that
            // same order.
            levelNumberProperty.setCurrentValue(this.nodeLevels[nodeIndex++]);
            
            nextNode.setTailorProperty(levelNumberProperty);
        }
    }
}
