package com.ralrotro.layout.java;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGEdge;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSGraphTailor;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSNodeShape;
import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSNode;
import com.ralrotro.graph.TSTailorMap;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.TSLayoutServer;
import com.ralrotro.layout.TSRandomLayout;
import com.ralrotro.layout.java.labeling.LabelPositioner;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSOrderConstraint;
import com.ralrotro.layout.java.routing.RoutingCompactor;
import com.ralrotro.layout.java.util.GraphPacker;
import com.ralrotro.layout.java.util.RectangleArranger;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasDistanceConstraint;
import com.ralrotro.layout.property.TSHasLevelConstraint;
import com.ralrotro.layout.property.TSHasLevelRangeConstraint;
import com.ralrotro.layout.property.TSHasOneEdgeListConstraint;
import com.ralrotro.layout.property.TSHasOneNodeConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TSLocalLayoutProxy implements TSLayoutServer {
	/**
	 * The subgraphs created to represent the separate components of a graph.
	 */
	private TSDList subGraphs;

	/**
	 * Array of nodes saved when the original graph is split into components.
	 */
	private Object[] savedNodes;

	/**
	 * Array of edges saved when the original graph is split into components.
	 */
	private Object[] savedEdges;

	/**
	 * The bounding box of each subgraph, used when the components are
	 * arranged incrementally.
	 */
	private TSRect[] componentBounds;

	/**
	 * Whether the laid out graph still has to be compacted.
	 */
	private boolean needsCompaction;

	/**
	 * The layout style to apply when laying out the current graph.
	 */
	private String layoutStyle;

	/**
	 * Table mapping objects in the original graph to their copies transformed by the
	 * layout algorithm.
	 */
	private Hashtable copyMap;

	/**
	 * Flag indicating that constraints are being copied along with the graph.
	 */
	private boolean copyingGraph;

	/**
	 * Flag indicating if the graph components detection enabled or not.
	 */
	private boolean detectComponents;

	/**
	 * This method returns a list of all available algorithm styles supported by
	 * this server.
	 * 
	 * @return The method returns a list of the available styles separated by
	 *         commas.
	 */
	public String getAvailableStyles() {
		return "symmetric, hierarchical, all.label, route.edges," +
				" grid, random" + ".";
	}

	/**
	 * This method returns the version of the layout server used by this layout
	 * application interface.
	 * 
	 * @return String representing the version of the layout server.
	 */
	public String getServerVersion() {
		return "5.0.0.171";
	}

	/**
	 * This method returns the type of the layout server used by this layout
	 * application interface.
	 * 
	 * @return String representing the type of the layout server.
	 */
	public String getServerType() {
		return "Java";
	}

	/**
	 * Indicates whether this proxy is purely implemented in Java.
	 * 
	 * @return Always <code>true</code>
	 */
	public boolean isPureJavaLayout() {
		return true;
	}

	/**
	 * Executes a globally applied layout on the graph.
	 * 
	 * @param graph
	 *            The graph to be laid out.
	 */
	public void globalLayout(TSDGraph graph) throws Exception {
		TSIncrementalProcessor incrementalProcess = new TSIncrementalProcessor(
				(TSDGraphManager) graph.getOwnerGraphManager());
		// The incremental setting is forced only for this run. restoreValues puts back the
		// previous setting.
		incrementalProcess.setIncremental(graph, false);
		layout(graph);
		incrementalProcess.restoreValues(graph);
	}

	/**
	 * Executes a globally applied layout on the graph.
	 * 
	 * @param graphManager
	 *            The graph manager containing the graph to be laid out.
	 */
	public void globalLayout(TSDGraphManager graphManager) throws Exception {
		TSIncrementalProcessor incrementalProcess = new TSIncrementalProcessor(
				graphManager);
		// Same as the graph variant, but applied across the whole manager.
		incrementalProcess.setIncremental(false);
		layout(graphManager);
		incrementalProcess.restoreValues();
	}

	/**
	 * Executes a layout algorithm on the graph that modifies it minimally with
	 * respect to the preservation of the "mental map" object positioning.
	 * 
	 * @param graph
	 *            The graph to be laid out.
	 */
	public void incrementalLayout(TSDGraph graph) throws Exception {
		TSIncrementalProcessor incrementalProcess = new TSIncrementalProcessor(
				(TSDGraphManager) graph.getOwnerGraphManager());
		incrementalProcess.setIncremental(graph, true);
		layout(graph);
		incrementalProcess.restoreValues(graph);
	}

	/**
	 * Executes a layout algorithm on the graph that modifies it minimally with
	 * respect to the preservation of the "mental map" object positioning.
	 * 
	 * @param graphManager
	 *            The graph manager containing the graph to be laid out.
	 */
	public void incrementalLayout(TSDGraphManager graphManager) throws Exception {
		TSIncrementalProcessor incrementalProcess = new TSIncrementalProcessor(
				graphManager);
		incrementalProcess.setIncremental(true);
		layout(graphManager);
		incrementalProcess.restoreValues();
	}

	/**
	 * Lays out the contents of the graph.
	 * 
	 * @param graph
	 *            The graph to lay out.
	 */
	public void layout(TSDGraph graph) throws Exception {
		layoutStyle = graph.getLayoutStyle();
		layoutGraph(graph);
	}

	/**
	 * Lays out the nested graphs of the specified graph bottom up, then the
	 * specified graph itself.
	 * 
	 * @param graph
	 *            The graph and its children to be laid out.
	 */
	private void layoutNested(TSDGraph graph) throws Exception {
		GraphObjectList nestedGraphs = new GraphObjectList();

		TSNestingManager.buildNestedGraphList(graph, nestedGraphs, false );

		Iterator i = nestedGraphs.iterator();

		while (i.hasNext()) {
			// Children are laid out first, so the parent is laid out with the final bounds of its
			// nested graphs.
			layoutNested((TSDGraph) i.next());
		}

		layoutGraph(graph);
	}

	/**
	 * Lays out a copy of the graphs of the specified graph manager and applies
	 * the results to the original objects.
	 * 
	 * @param graphManager
	 *            The graph manager containing the graphs to be laid out.
	 */
	public void layout(TSDGraphManager graphManager) throws Exception {
		// Geometry notification is off on the original while results are written back. Afterwards
		// it is set to true, not to its earlier value.
		graphManager.setGeometryChangeNotified(false);
		// copyingGraph is true only for the copy. copyConstraint then builds new constraints bound
		// to the copied nodes and edges. Outside this window the constraints are shared by
		// reference.
		copyingGraph = true;
		TSDGraphManager copy = copyManager(graphManager);
		copy.setGeometryChangeNotified(false);
		copyingGraph = false;
		TSDGraph mainDisplayGraph = copy.getMainDisplayGraph();

		// Random layout runs once on the whole copied manager, with no component split and no
		// nested pass.
		if (mainDisplayGraph.getLayoutStyle().equalsIgnoreCase("random")) {
			new TSRandomLayout().layout(copy);
			needsCompaction = true;
		} else {
			// The main display graph's style is kept in the field for every nested graph.
			// layoutGraph uses it in place of a graph's own style only for route.edges and the
			// label styles.
			layoutStyle = mainDisplayGraph.getLayoutStyle();
			layoutNested(mainDisplayGraph);
		}

		applyManagerResults(graphManager);
		graphManager.setGeometryChangeNotified( true);
	}

	/**
	 * Lays out the contents of the graph according to the specified layout
	 * style.
	 * 
	 * @param graph
	 *            The graph to lay out.
	 * @see TSDGraph#getLayoutStyle()
	 */
	private void layoutGraph(TSDGraph graph) throws Exception {
		// Bounds updating is off during layout and returns to its earlier state at the end.
		boolean graphUpdateBoundsState = graph.isBoundsUpdatingEnabled();
		graph.setBoundsUpdatingEnabled( false );
		// Reset for each graph. Nested graphs are finished before their parent calls this, so the
		// shared field is never in use by two graphs at once.
		subGraphs = new TSDList();

		String currentLayoutStyle = graph.getLayoutStyle();

		// route.edges and the label styles from the top graph override each nested graph's own
		// style and skip the margin reset. Every other style uses the graph's own style and
		// restores its original margins.
		if (layoutStyle.equalsIgnoreCase("route.edges")
				|| layoutStyle.equalsIgnoreCase("all.label")
				|| layoutStyle.equalsIgnoreCase("edge.label")
				|| layoutStyle.equalsIgnoreCase("node.label")) {
			currentLayoutStyle = layoutStyle;
		} else {
			restoreMargins(graph);
		}

		// route.edges also needs the original margins, which the override branch above skipped.
		if (currentLayoutStyle.equalsIgnoreCase("route.edges")) {
			restoreMargins(graph);
		}

		if (currentLayoutStyle.equals("grid")
				|| currentLayoutStyle.equals("route.edges")
				|| currentLayoutStyle.equals("all.label")
				|| currentLayoutStyle.equals("edge.label")
				|| currentLayoutStyle.equals("node.label")) {
			TSConnectedLayout connectedLayout = new TSConnectedLayout();
			// The top-level style is passed here, not currentLayoutStyle.
			connectedLayout.layout(graph, layoutStyle);
			needsCompaction = connectedLayout.layoutDone;
		} else { // find the subgraphs, arrange them, and compact them
			splitIntoComponents(graph); // subgraphs is filled here

			for (Iterator iterator = subGraphs.iterator(); iterator.hasNext();) {
				TSDGraph g = (TSDGraph) iterator.next();
				TSConnectedLayout connectedLayout = null;

				if (currentLayoutStyle.equalsIgnoreCase("hierarchical")) {
					connectedLayout = new TSHierarchicalConnectedLayout();
				} else if (currentLayoutStyle.equalsIgnoreCase("symmetric")) {
					connectedLayout = new TSSymmetricConnectedLayout();
				} else if (!currentLayoutStyle.equalsIgnoreCase("circular")) {
					connectedLayout = new TSConnectedLayout();
				}

				// The circular style has no connected layout here: its components stay as they are.
				if (connectedLayout != null) {
					connectedLayout.layout(g, layoutStyle);
					// Overwritten for each subgraph, so after the loop it holds the value from the
					// last subgraph only.
					needsCompaction = connectedLayout.layoutDone;
				}
				g.updateBounds();
			}

			graph.setAllNodesVisited(false);

			// When detection is off, subGraphs holds mainGraph itself, so nothing is moved or
			// removed.
			if (detectComponents) {
				layoutComponents(graph);

				// Subgraphs are removed from the manager only after layoutComponents has moved all
				// objects back into the main graph.
				for (Iterator iterator = subGraphs.iterator(); iterator.hasNext();) {
					TSDGraph g = (TSDGraph) iterator.next();
					g.getOwnerGraphManager().remove(g);
				}
			}

			if (needsCompaction) {
				// Compaction runs on the main graph after the components are placed and merged
				// back, with a fixed spacing of 10.
				RoutingCompactor compactor = new RoutingCompactor(graph, false, true);
				compactor.setSpacing(10.0);
				compactor.run();
			}
		}

		// Labels are placed after compaction, for every style.
		new LabelPositioner().placeLabels(graph, true);
		graph.updateBounds();
		graph.setBoundsUpdatingEnabled( graphUpdateBoundsState );
	}

	private void restoreMargins(TSDGraph graph) {
		TSGraphTailor tailor = graph.getTailor();
		tailor.setTopConstantMargin(tailor
				.getOriginalTopConstantMargin());
		tailor.setBottomConstantMargin(tailor
				.getOriginalBottomConstantMargin());
		tailor.setLeftConstantMargin(tailor
				.getOriginalLeftConstantMargin());
		tailor.setRightConstantMargin(tailor
				.getOriginalRightConstantMargin());
	}

	/**
	 * Creates a copy of all objects in the specified graph manager.
	 */
	private TSDGraphManager copyManager(TSDGraphManager old) {
		copyMap = new Hashtable();
		TSDGraphManager newManager = new TSDGraphManager();
		TSDGraph oldGraph = old.getMainDisplayGraph();
		TSDGraph newGraph = copyGraph(oldGraph, newManager);
		newManager.setMainDisplayGraph(newGraph);

		return newManager;
	}

	/**
	 * Creates a copy of all objects in the specified graph and registers it
	 * with the specified graph manager. It works recursively, also copying
	 * the nested graphs of expanded nodes.
	 */
	private TSDGraph copyGraph(TSDGraph old, TSDGraphManager newManager) {
		TSDGraph newGraph = (TSDGraph) newManager
				.addGraph();
		newGraph.setGeometryChangeNotified(false);
		newGraph.updateTransform(old.getTransform());
		copyMap.put(old, newGraph);
		Iterator i = old.nodes().iterator();
		TSGraphTailor oldTailor = old.getTailor();
		TSGraphTailor newTailor = newGraph.getTailor();
		newTailor.copy(oldTailor);

		while (i.hasNext()) {
			TSDNode oldNode = (TSDNode) i.next();
			TSDNode newNode = (TSDNode) newGraph
					.addNode();
			copyTailorProperties(oldNode, newNode);
			copyMap.put(oldNode, newNode);

			if (oldNode.getNodeShape() != null) {
				TSNodeShape newShape = (TSNodeShape) oldNode.getNodeShape()
						.clone();
				newShape.setOwner( newNode );
				newNode.setShape( newShape );
			}

			TSConnector defaultConnector = oldNode.getDefaultConnector();
			newNode.setDefaultConnector((TSConnector) defaultConnector .clone());
			// The default connector is mapped too, so edges attached to it find their copy in
			// copyEdgeState.
			copyMap.put(defaultConnector, newNode.getDefaultConnector());

			for (Iterator j = oldNode.connectors().iterator(); j.hasNext();) {
				TSConnector oldConnector = (TSConnector) j.next();

				// The default connector was already cloned above and is skipped here.
				if (oldConnector != defaultConnector) {
					TSConnector newConnector = newNode.addConnector();
					copyMap.put(oldConnector, newConnector);
					newConnector.setLocalConstantXOffset(oldConnector .getLocalConstantXOffset());
					newConnector.setLocalConstantYOffset(oldConnector .getLocalConstantYOffset());
					newConnector.setProportionalXOffset(oldConnector .getProportionalXOffset());
					newConnector.setProportionalYOffset(oldConnector .getProportionalYOffset());
					newConnector.setMovable(oldConnector.isMovable());
					newConnector.setSpecified(oldConnector.isSpecified());
				}
			}

			for (Iterator j = oldNode.labels().iterator(); j.hasNext();) {
				TSNodeLabel oldLabel = (TSNodeLabel) j.next();
				TSNodeLabel newLabel = newNode.addLabel();
				copyTailorProperties(oldLabel, newLabel);
				copyMap.put(oldLabel, newLabel);
				newLabel.setLocalOffset(oldLabel.getProportionalOffsetX(),
						oldLabel.getProportionalOffsetY(), oldLabel .getLocalConstantOffsetX(), oldLabel
								.getLocalConstantOffsetY());
				newLabel.setLocalWidth(oldLabel.getLocalWidth());
				newLabel.setLocalHeight(oldLabel.getLocalHeight());
			}

			TSDGraph oldNested = (TSDGraph) oldNode
					.getChildGraph();

			// An expanded node takes its size from its copied child graph. Only collapsed or
			// childless nodes copy width, height and original size.
			if ((oldNested != null) && oldNode.isExpanded()) {
				TSDGraph newNested = copyGraph(oldNested, newManager);
				copyMap.put(oldNested, newNested);
				newNode.setChildGraph(newNested);
				TSNestingManager.expand(newNode);
			} else {
				newNode.setLocalWidth(oldNode.getLocalWidth());
				newNode.setLocalHeight(oldNode.getLocalHeight());
				newNode.setOriginalSize(oldNode.getOriginalSize());
			}

			newNode.setLocalCenterX(oldNode.getLocalCenterX());
			newNode.setLocalCenterY(oldNode.getLocalCenterY());

			// The child transform is set again after the center is moved.
			if (newNode.isExpanded()) {
				((TSDGraph)newNode.getChildGraph()).updateTransform(((TSDGraph) oldNode.getChildGraph()).getTransform());
			}
		}

		List edges = old.edges();

		for (Iterator i2 = edges.iterator(); i2.hasNext();) {
			TSDEdge oldEdge = (TSDEdge) i2.next();

			// Both endpoints must already be in copyMap. They are, because this graph's nodes were
			// copied above.
			TSDEdge newEdge = (TSDEdge) newGraph.addEdge((TSDNode) copyMap
					.get(oldEdge.getSourceNode()), (TSDNode) copyMap.get(oldEdge.getTargetNode()));
			copyMap.put(oldEdge, newEdge);
			copyEdgeState(oldEdge, newEdge);
		}

		TSGraphManager newGraphManager = newGraph.getOwnerGraphManager();
		List intergraphEdges = getIntergraphEdgesOf(old);

		// Runs after the node loop, which copied every expanded child graph, so endpoints inside
		// nested graphs already have copies.
		for (Iterator i2 = intergraphEdges.iterator(); i2.hasNext();) {
			TSDEdge oldEdge = (TSDEdge) i2.next();

			// Only viewable intergraph edges are copied. applyGraphResults uses the same filter
			// because it looks the copies up in copyMap.
			if (oldEdge.isViewable()) {
				TSDEdge newEdge = (TSDEdge) newGraphManager.addEdge((TSDNode) copyMap
						.get(oldEdge.getSourceNode()), (TSDNode) copyMap.get(oldEdge
						.getTargetNode()));
				copyMap.put(oldEdge, newEdge);
				copyEdgeState(oldEdge, newEdge);
			}
		}
		// Graph-level tailors are copied last, once every node and edge of this graph, and of its
		// expanded children, is in copyMap. mapList drops any object that has no copy yet, so
		// copying earlier would empty the constraint lists.
		copyStyleAndTailor(old, newGraph);

		newGraph.setLocalBounds(old.getLocalBounds());

		return newGraph;
	}

	/**
	 * Copies the state of an original edge to its copy.
	 */
	private void copyEdgeState(TSDEdge oldEdge, TSDEdge newEdge) {
		copyTailorProperties(oldEdge, newEdge);

		TSDGraphManager ownerGraphManager = (TSDGraphManager) ((TSDGraph) oldEdge
				.getOwnerGraph()).getOwnerGraphManager();
		newEdge.setSourceConnector((TSConnector) copyMap.get(oldEdge
				.getSourceConnector()));
		newEdge.setTargetConnector((TSConnector) copyMap.get(oldEdge
				.getTargetConnector()));

		int i = 0;
		// transfer geometric information
		int nNodes = oldEdge.numberOfPathNodes();

		// Walks the bends from source to target. The target node of the source segment is the
		// first bend, and each bend's out-edge leads to the next one. The loop runs exactly
		// numberOfPathNodes times, so it never steps onto the real target node.
		TSGNode n = (TSGNode) oldEdge.getSourceEdge()
				.getTargetNode();

		while (i < nNodes) {
			i++;
			TSConstPoint center = n.getLocalCenter();
			newEdge.addLocalPathNode(newEdge.getTargetEdge(), center);
			n = (TSGNode) n.outEdge().getTargetNode();
		}

		for (Iterator i2 = oldEdge.labels().iterator(); i2.hasNext();) {
			TSEdgeLabel oldLabel = (TSEdgeLabel) i2.next();
			TSEdgeLabel newLabel = newEdge.addLabel();
			copyTailorProperties(oldLabel, newLabel);
			copyMap.put(oldLabel, newLabel);
			newLabel.setLocalOffset(oldLabel.getLocalOffsetX(), oldLabel
					.getLocalOffsetY());
			newLabel
					.setDistanceFromSource(oldLabel.getDistanceFromSource());
			newLabel.setLocalWidth(oldLabel.getLocalWidth());
			newLabel.setLocalHeight(oldLabel.getLocalHeight());
		}
	}

	/**
	 * Applies the results computed by layout algorithms executed on the graphs
	 * of the specified graph manager, to the original objects.
	 */
	private void applyManagerResults(TSDGraphManager graphManager) {
		applyGraphResults(graphManager.getMainDisplayGraph());
	}

	/**
	 * Applies the results computed by layout algorithms executed on the
	 * specified graph, to the original objects.
	 */
	private void applyGraphResults(TSDGraph oldGraph) {
		List nodes = oldGraph.nodes();
		TSDNode oldNode;
		TSDNode newNode;

		for (Iterator i = nodes.iterator(); i.hasNext();) {
			oldNode = (TSDNode) i.next();
			newNode = (TSDNode) copyMap.get(oldNode);

			if (oldNode.isExpanded()) {
				applyGraphResults((TSDGraph) oldNode
						.getChildGraph());
			} else {
				oldNode.setLocalWidth(newNode.getLocalWidth());
				oldNode.setLocalHeight(newNode.getLocalHeight());
			}

			oldNode.setLocalCenter(newNode
					.getLocalCenter());

			// The post-layout level number goes back to the original only if the layout set it on
			// the copy.
			TSTailorProperty property = newNode.getTailorProperty(TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT);

			if (property != null) {
				oldNode.setTailorProperty(property);
			}

			Iterator connectors = oldNode.connectors().iterator();
			TSConnector oldConnector;
			TSConnector defaultConnector = oldNode.getDefaultConnector();
			TSConnector newConnector;

			while (connectors.hasNext()) {
				oldConnector = (TSConnector) connectors.next();

				// Only specified, non-default connectors get their offsets back here. Unspecified
				// ones are replaced per edge in applyEdgeResults.
				if ((oldConnector != defaultConnector)
						&& oldConnector.isSpecified()) {
					newConnector = (TSConnector) copyMap.get(oldConnector);
					oldConnector.setLocalConstantXOffset(newConnector
							.getLocalConstantXOffset());
					oldConnector.setLocalConstantYOffset(newConnector
							.getLocalConstantYOffset());
					oldConnector.setProportionalXOffset(newConnector
							.getProportionalXOffset());
					oldConnector.setProportionalYOffset(newConnector
							.getProportionalYOffset());
				}
			}

			List labels = oldNode.labels();
			TSNodeLabel oldLabel;
			TSNodeLabel newLabel;

			for (Iterator i2 = labels.iterator(); i2.hasNext();) {
				oldLabel = (TSNodeLabel) i2.next();
				newLabel = (TSNodeLabel) copyMap.get(oldLabel);
				oldLabel.setLocalOffset(newLabel.getProportionalOffsetX(),
						newLabel.getProportionalOffsetY(), newLabel
								.getLocalConstantOffsetX(), newLabel
								.getLocalConstantOffsetY());
			}
		}

		List edges = oldGraph.edges();

		for (Iterator i = edges.iterator(); i.hasNext();) {
			TSDEdge oldEdge = (TSDEdge) i.next();
			applyEdgeResults(oldEdge);
		}

		List intergraphEdges = getIntergraphEdgesOf(oldGraph);

		for (Iterator i = intergraphEdges.iterator(); i.hasNext();) {
			TSDEdge oldEdge = (TSDEdge) i.next();

			// Same viewable filter as in copyGraph. Only viewable intergraph edges have a copy in
			// copyMap.
			if (oldEdge.isViewable()) {
				applyEdgeResults(oldEdge);
			}
		}
		copyFulfilledState(oldGraph);
		TSDGraph newGraph = (TSDGraph) copyMap.get(oldGraph);
		// Tailor values changed on the copy during layout are copied back onto the original graph.
		oldGraph.getTailor().copy(newGraph.getTailor());
		oldGraph.updateBounds();
	}

	/**
	 * Applies the results computed by the layout algorithms executed on the
	 * specified edge object and its copy, to the original object.
	 */
	private void applyEdgeResults(TSDEdge oldEdge) {
		TSDEdge newEdge = (TSDEdge) copyMap.get(oldEdge);
		TSConnector oldSrcConn = oldEdge.getSourceConnector();
		TSConnector oldTgtConn = oldEdge.getTargetConnector();
		TSDNode oldSource = (TSDNode) oldEdge.getSourceNode();
		TSDNode oldTarget = (TSDNode) oldEdge.getTargetNode();
		TSConnector newSrcConn = newEdge.getSourceConnector();
		TSConnector newTgtConn = newEdge.getTargetConnector();
		TSDNode newSource = (TSDNode) newEdge.getSourceNode();
		TSDNode newTarget = (TSDNode) newEdge.getTargetNode();
		TSDGraphManager ownerGraphManager = (TSDGraphManager) ((TSDGraph) oldEdge
				.getOwnerGraph()).getOwnerGraphManager();

		// drop an unspecified source connector of the original edge
		if (!oldSrcConn.isSpecified() && (oldSrcConn != oldSource.getDefaultConnector())) {
			oldSource.discard(oldSrcConn);
			oldEdge.setSourceConnector(oldSource.getDefaultConnector());
		}

		if (!newSrcConn.isSpecified()
				&& (newSrcConn != newSource.getDefaultConnector())) {
			// add a connector on the original node at the location chosen
			// by the layout
			TSConnector connector = oldSource.addConnector();
			connector.setSpecified(false);
			connector.setMovable( true );
			oldEdge.setSourceConnector(connector);

			connector
					.setLocalConstantXOffset(newSrcConn.getLocalConstantXOffset());
			connector
					.setLocalConstantYOffset(newSrcConn.getLocalConstantYOffset());
			connector
					.setProportionalXOffset(newSrcConn.getProportionalXOffset());
			connector
					.setProportionalYOffset(newSrcConn.getProportionalYOffset());
		}

		// drop an unspecified target connector of the original edge
		if (!oldTgtConn.isSpecified() && (oldTgtConn != oldTarget.getDefaultConnector())) {
			oldTarget.discard(oldTgtConn);
			oldEdge.setTargetConnector(oldTarget.getDefaultConnector());
		}

		if (!newTgtConn.isSpecified()
				&& (newTgtConn != newTarget.getDefaultConnector())) {
			// add a connector on the original node at the location chosen
			// by the layout
			TSConnector connector = oldTarget.addConnector();
			connector.setSpecified(false);
			connector.setMovable( true );
			oldEdge.setTargetConnector(connector);
			connector
					.setLocalConstantXOffset(newTgtConn.getLocalConstantXOffset());

			connector
					.setLocalConstantYOffset(newTgtConn.getLocalConstantYOffset());
			connector
					.setProportionalXOffset(newTgtConn.getProportionalXOffset());

			connector
					.setProportionalYOffset(newTgtConn.getProportionalYOffset());
		}

		int i = 0;
		// transfer geometric information
		int nNodes = newEdge.numberOfPathNodes();
		TSGNode n = (TSGNode) newEdge.getSourceEdge()
				.getTargetNode();

		// The old bends are cleared first, so repeated layouts replace the path instead of adding
		// to it.
		oldEdge.discardAllPathNodes();

		while (i < nNodes) {
			i++;
			TSConstPoint center = n.getLocalCenter();
			oldEdge.addLocalPathNode(oldEdge.getTargetEdge(), center);
			n = (TSGNode) n.outEdge().getTargetNode();
		}

		Iterator i2 = oldEdge.labels().iterator();

		while (i2.hasNext()) {
			TSEdgeLabel oldLabel = (TSEdgeLabel) i2.next();
			TSEdgeLabel newLabel = (TSEdgeLabel) (copyMap
					.get(oldLabel));
			oldLabel.setLocalOffset(newLabel.getLocalOffsetX(), newLabel
					.getLocalOffsetY());
			oldLabel.setDistanceFromSource(newLabel
					.getDistanceFromSource());
		}
	}

	/**
	 * Splits the graph into its components and moves the nodes and edges of
	 * each component into a newly created subgraph.
	 * 
	 * @param mainGraph
	 *            The graph to split into components.
	 */
	private void splitIntoComponents(TSDGraph mainGraph) {
		// Intergraph edges lose their bends, and unspecified connectors go to the default
		// position, before the graph is taken apart.
		resetEdgeConnectors(mainGraph);
		checkDetectComponents(mainGraph);

		if (detectComponents) {
			savedNodes = mainGraph.nodes().toArray();
			savedEdges = mainGraph.edges().toArray();

			TSDList queue = new TSDList();
			TSDNode node;
			TSDEdge edge;

			mainGraph.setAllNodesVisited(false);

			// Every visited node is moved out of mainGraph below, so the first remaining node
			// always starts a new component. The loop ends when mainGraph is empty.
			while (mainGraph.numberOfNodes() > 0) {
				TSNode startNode = (TSDNode) mainGraph.nodes()
						.get(0);
				TSDGraph subgraph;

				try {
					subgraph = (TSDGraph) ((TSDGraphManager) mainGraph.getOwnerGraphManager())
							.addGraph();
				} catch (Throwable t) {
					subgraph = null;
				}

				subgraph.setBoundsUpdatingEnabled(false);
				subgraph.setGeometryChangeNotified(false);
				subGraphs.add(subgraph);
				copyStyleAndTailor(mainGraph, subgraph);
				queue.add(startNode);
				startNode.setVisited(true);

				// breadth-first traversal of the component
				while (!queue.isEmpty()) {
					node = (TSDNode) queue.get(0);
					List in = node.inEdges();

					// Each pass moves the first in-edge out of mainGraph. The loop ends once the
					// node has no in-edges left there.
					while (!in.isEmpty()) {
						edge = (TSDEdge) in.get(0);
						TSNode sourceNode = edge.getSourceNode();
						TSNode other;

						// For an in-edge the other end is the source. The else branch only applies
						// to a self-loop, where the other end is the node itself and is already
						// visited.
						if (sourceNode != node) {
							other = sourceNode;
						} else {
							other = edge.getTargetNode();
						}

						mainGraph.remove(edge);
						subgraph.insert(edge);

						if (other.isVisited() == false) {
							other.setVisited(true);
							queue.add(other);
						}
					}

					List out = node.outEdges();

					while (!out.isEmpty()) {
						edge = (TSDEdge) out.get(0);
						TSNode sourceNode = edge.getSourceNode();
						TSNode other;

						if (sourceNode != node) {
							other = sourceNode;
						} else {
							other = edge.getTargetNode();
						}

						mainGraph.remove(edge);
						subgraph.insert(edge);

						if (other.isVisited() == false) {
							other.setVisited(true);
							queue.add(other);
						}
					}

					List intergraphs = node
							.buildIncidentIntergraphEdgeList(true, false, false, true);
					Iterator it = intergraphs.iterator();

					while (it.hasNext()) {
						edge = (TSDEdge) it.next();
						TSNode other = TSNestingManager
								.getExpandedParentOf(mainGraph,
										(TSDNode) edge.getSourceNode());
						boolean incoming = false;

						if (other == node) {
							incoming = true;
							other = TSNestingManager.getExpandedParentOf(
									mainGraph, (TSDNode) edge
											.getTargetNode());
						}

						// A far end with no expanded parent in mainGraph adds no edge and joins no
						// component.
						if (other != null) {
							if (incoming) {
								if (!hasDisconnectedEdge(subgraph, node, other)) {
									subgraph.addEdge(node, other);
								}
							} else {
								if (!hasDisconnectedEdge(subgraph, other, node)) {
									subgraph.addEdge(other, node);
								}
							}

							if (other.isVisited() == false) {
								other.setVisited(true);
								queue.add(other);
							}
						}
					}

					// The node leaves mainGraph only after all its edges have been moved out. This
					// also lowers numberOfNodes for the outer loop.
					queue.remove(node);
					mainGraph.remove(node);
					subgraph.insert(node);
				}
			}

			String style = mainGraph.getLayoutStyle();

			if (style.equalsIgnoreCase("hierarchical")) {
				mergeConstrainedGraphs();
			} else if (style.equalsIgnoreCase("symmetric")) {
				mergeSymmetricGraphs();
			}

			// Taken after merging, so entries line up with the final order of subGraphs. In
			// incremental mode these saved rectangles keep each component's previous location.
			componentBounds = new TSRect[subGraphs.size()];

			int i = 0;

			for (Iterator iterator = subGraphs.iterator(); iterator.hasNext();) {
				TSDGraph g = (TSDGraph) iterator.next();
				g.updateBounds();
				componentBounds[i++] = new TSRect(g.getBounds());
			}
		} else { // just add graph to list
			subGraphs.add(mainGraph);
		}
	}

	/**
	 * Resets the connectors of the intergraph edges of the specified graph to
	 * the default connectors of their nodes.
	 * 
	 * @param graph
	 *            The graph whose intergraph edges are to be reset.
	 */
	private void resetEdgeConnectors(TSDGraph graph) {
		List intergraphEdges = getIntergraphEdgesOf(graph);

		for (Iterator i = intergraphEdges.iterator(); i.hasNext();) {
			TSDEdge edge = (TSDEdge) i.next();
			resetEdgeConnector(edge);
		}
	}

	/**
	 * Checks whether the specified graph has a disconnected edge from the
	 * specified source node to the specified target node.
	 * 
	 * @param graph
	 *            The graph whose disconnected edges are to be checked
	 * @param source
	 *            The source node of the edge.
	 * @param target
	 *            The target node of the edge.
	 * @return <code>true</code> if such an edge is found, <code>false</code>
	 *         otherwise.
	 */
	private boolean hasDisconnectedEdge(TSGraph graph, TSNode source,
			TSNode target) {
		Iterator i = graph.disconnectedEdges().iterator();

		while (i.hasNext()) {
			TSEdge e = (TSEdge) i.next();

			if ((e.getSourceNode() == source)
					&& (e.getTargetNode() == target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards the path nodes of the specified edge and moves its unspecified
	 * connectors to the position of the default connectors of its nodes.
	 * 
	 * @param edge
	 *            The edge whose source and target connectors are to be reset.
	 */
	private void resetEdgeConnector(TSDEdge edge) {
		edge.discardAllPathNodes();

		TSConnector srcConn = edge.getSourceConnector();
		TSConnector tgtConn = edge.getTargetConnector();

		if (!srcConn.isSpecified()) {
			TSConnector defaultConnector = ((TSDNode) edge
					.getSourceNode()).getDefaultConnector();
			srcConn.setProportionalXOffset(defaultConnector
					.getProportionalXOffset());
			srcConn.setProportionalYOffset(defaultConnector
					.getProportionalYOffset());
			srcConn.setLocalConstantXOffset(defaultConnector
					.getLocalConstantXOffset());
			srcConn.setLocalConstantYOffset(defaultConnector
					.getLocalConstantYOffset());
		}

		if (!tgtConn.isSpecified()) {
			TSConnector defaultConnector = ((TSDNode) edge
					.getTargetNode()).getDefaultConnector();
			tgtConn.setProportionalXOffset(defaultConnector
					.getProportionalXOffset());
			tgtConn.setProportionalYOffset(defaultConnector
					.getProportionalYOffset());
			tgtConn.setLocalConstantXOffset(defaultConnector
					.getLocalConstantXOffset());
			tgtConn.setLocalConstantYOffset(defaultConnector
					.getLocalConstantYOffset());
		}
	}

	/**
	 * Merges all subgraphs of this graph that are under the same constraints.
	 */
	private void mergeConstrainedGraphs() {
		Vector emptyGraphs = new Vector();

		for (Iterator i = subGraphs.iterator(); i.hasNext();) {
			TSDGraph g = (TSDGraph) i.next();
			TSDGraph constraintGraph = null;

			// Absorbs, one at a time, every other subgraph that g's constraints reach into, until
			// none is left. With shared constraints, each subgraph carries the full constraint set
			// of the main graph.
			do {
				constraintGraph = findConstrainedSubgraph(g);

				if (constraintGraph != null) {
					moveContents(g, constraintGraph);
					constraintGraph
							.removeAllTailorProperties();
					emptyGraphs.add(constraintGraph);
				}
			} while ((constraintGraph != null));
		}

		// Emptied graphs are removed only after the scan, because subGraphs is being iterated
		// above.
		for (Iterator i = emptyGraphs.iterator(); i.hasNext();) {
			TSDGraph g = (TSDGraph) i.next();
			subGraphs.remove(g);

			TSGraphManager gm = g.getOwnerGraphManager();
			gm.remove(g);
		}

		for (Iterator i = subGraphs.iterator(); i.hasNext();) {
			TSDGraph g = (TSDGraph) i.next();
			removeForeignConstraints(g);
		}
	}

	/**
	 * Moves the nodes and disconnected edges of the <code>secondary</code>
	 * graph to the <code>main</code> graph.
	 * 
	 * @param main
	 *            The future home of the contents of the secondary graph.
	 * @param secondary
	 *            The source of the contents that are to be transplanted into
	 *            the main graph.
	 */
	private void moveContents(TSDGraph main, TSDGraph secondary) {
		List nodes = secondary.nodes();

		while (!nodes.isEmpty()) {
			TSDNode node = (TSDNode) nodes.get(0);
			secondary.remove(node);
			main.insert(node);
		}

		// Disconnected edges are moved separately after the nodes.
		List edges = secondary.disconnectedEdges();

		while (!edges.isEmpty()) {
			TSDEdge edge = (TSDEdge) edges.get(0);
			secondary.remove(edge);
			main.insert(edge);
		}
	}

	/**
	 * Looks through the constraints of the specified graph to see if they
	 * refer to objects of other graphs. If so it returns the first such graph.
	 * If not, it returns <code>null</code>.
	 * 
	 * @param graph
	 *            The graph to check for constraints on other graphs.
	 * @return <code>TSDGraph</code> that is constrained by the specified
	 *         graph. If any.
	 */
	private TSDGraph findConstrainedSubgraph(TSDGraph graph) {
		List constraints = null;
		TSTailorMap tailorMap = graph
				.getTailorMap();

		if (tailorMap != null) {
			constraints = tailorMap.toList();
		}

		if (constraints != null) {
			TSLayoutConstraintProperty cnst;

			for (Iterator i = constraints.iterator(); i.hasNext();) {
				Object propertyCandidate = i.next();

				if (propertyCandidate instanceof TSLayoutConstraintProperty) {
					cnst = (TSLayoutConstraintProperty) propertyCandidate;
				} else {
					continue;
				}

				if (cnst instanceof TSHasOneNodeListConstraint) {
					List nodes = ((TSHasOneNodeListConstraint) cnst)
							.getList();

					// A constraint concerns this graph if at least one of its objects is here. The
					// first object owned by another graph names the graph to merge.
					if (anyOwnedBy(nodes, graph)) {

						TSDGraph subgraph = findOwnerOutside(nodes, graph);

						if (subgraph != null) {
							return subgraph;
						}
					}
				} else if (cnst instanceof TSHasTwoNodeListsConstraint) {
					TSHasTwoNodeListsConstraint constraint = (TSHasTwoNodeListsConstraint) cnst;
					List firstNodes = constraint.getFirstList();
					List secondNodes = constraint.getSecondList();

					if (anyOwnedBy(firstNodes, graph)
							|| anyOwnedBy(secondNodes, graph)) {

						TSDGraph subgraph = findOwnerOutside(firstNodes,
								graph);

						if (subgraph != null) {
							return subgraph;
						}

						subgraph = findOwnerOutside(secondNodes, graph);

						if (subgraph != null) {
							return subgraph;
						}
					}
				} else if (cnst instanceof TSHasOneEdgeListConstraint) {
					List edges = ((TSHasOneEdgeListConstraint) cnst)
							.getList();

					if (anyOwnedBy(edges, graph)) {
						TSDGraph subgraph = findOwnerOutside(edges, graph);

						if (subgraph != null) {
							return subgraph;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks through the specified graph and removes all constraints whose
	 * lists contain no object of the graph.
	 * 
	 * @param graph
	 *            The graph is to be cleared of foreign constraints.
	 */
	private void removeForeignConstraints(TSDGraph graph) {
		Vector foreignConstraints = new Vector();
		List constraints;

		if ( graph.getTailorMap() == null )
		{
			return;
		}

		constraints = graph.getTailorMap().toList();

		for ( Object cnst : constraints )
		{
			List firstNodeList = null;
			List secondNodeList = null;

			if ( cnst instanceof TSHasOneNodeListConstraint )
			{
				TSHasOneNodeListConstraint constraint =
					( TSHasOneNodeListConstraint ) cnst;
				firstNodeList = constraint.getList();
			} else if ( cnst instanceof TSHasTwoNodeListsConstraint )
			{
				TSHasTwoNodeListsConstraint constraint =
					( TSHasTwoNodeListsConstraint ) cnst;
				firstNodeList = constraint.getFirstList();
				secondNodeList = constraint.getSecondList();
			}
			else if ( cnst instanceof TSHasOneEdgeListConstraint )
			{
				TSHasOneEdgeListConstraint constraint =
						( TSHasOneEdgeListConstraint ) cnst;

				firstNodeList = constraint.getList();
			}

			if ( firstNodeList == null )
			{
				continue;
			}

			// A constraint is kept if either list has an object in this graph. Lists that are null
			// or empty never count as owned.
			if ( anyOwnedBy( firstNodeList, graph ) ||
					anyOwnedBy( secondNodeList, graph ) )
			{
				continue;
			}

			foreignConstraints.add( cnst );
		}

		TSTailorMap tailorMap = graph.getTailorMap();

		// Removal waits until the scan over the constraint list has finished.
		for ( Iterator i = foreignConstraints.iterator(); i.hasNext(); )
		{
			Object p = i.next();
			tailorMap.removeTailorProperty( ( TSTailorProperty ) p );
		}
	}

	/**
	 * Looks through the specified node list for objects that are not contained
	 * by the specified graph.
	 * 
	 * @param list
	 *            The list of elements to check for distributed ownership.
	 * @return The component owning the first object outside of
	 *         <code>graph</code>, or <code>null</code>.
	 */
	private TSDGraph findOwnerOutside(List list, TSDGraph graph) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			TSGraphObject obj = (TSGraphObject) i.next();

			// Objects without an owner are skipped and never select a graph; so are objects of a
			// graph that is not one of the components, such as a nested graph.
			if (obj.isOwned()) {
				TSGraphObject owner = obj.getOwner();

				if (owner != graph && subGraphs.contains(owner)) {
					return (TSDGraph) owner;
				}
			}
		}
		return null;
	}

	/**
	 * Checks whether any object in the specified list is owned by the
	 * specified graph.
	 * 
	 * @param list
	 *            The list of objects to check for ownership.
	 * @param graph
	 *            The graph that is the owner of the objects.
	 * @return <code>true</code> if at least one object in the list belongs to
	 *         <code>graph</code>; <code>false</code> otherwise or if the list
	 *         is <code>null</code>.
	 */
	private boolean anyOwnedBy(List list, TSDGraph graph) {
		if (list == null) {
			return false;
		}

		for (Iterator i = list.iterator(); i.hasNext();) {
			TSGraphObject gobj = (TSGraphObject) i.next();

			if (gobj.isOwned() && (gobj.getOwner() == graph)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges all subgraphs of this graph that are symmetric.
	 */
	private void mergeSymmetricGraphs() {
		Vector emptyGraphs = new Vector();
		TSDGraph symGraph = null;

		for (Iterator iterator = subGraphs.iterator(); iterator.hasNext();) {
			TSDGraph g = (TSDGraph) iterator.next();

			// Every component with at least one symmetric-constrained node is merged into the
			// first such component. The others stay separate.
			if (isSymmetric(g)) {
				if (symGraph == null) {
					symGraph = g;
				} else {
					moveContents(symGraph, g);
					emptyGraphs.add(g);
				}
			}
		}

		for (Iterator iterator = emptyGraphs.iterator(); iterator.hasNext();) {
			TSDGraph g = (TSDGraph) iterator.next();
			subGraphs.remove(g);

			TSGraphManager gm = g.getOwnerGraphManager();
			gm.remove(g);
		}
	}

	/**
	 * Indicates if the graph is to be laid out symmetrically. The decision in
	 * this method is based on the presence of symmetric tailors on the nodes.
	 * 
	 * @return <code>true</code> if the graph is considered to be symmetric.
	 */
	private boolean isSymmetric(TSDGraph g) {
		Iterator iter = g.nodes().iterator();

		while (iter.hasNext()) {
			TSDNode n = (TSDNode) iter.next();

			TSTailorProperty t = n
					.getTailorProperty(TSTailorProperties.SYMMETRIC_NODE_CONSTRAINED);

			if ((t != null)
					&& ((TSBooleanLayoutProperty) t)
							.getCurrentValueAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Positions the subgraphs of the specified main graph.
	 * 
	 * @param mainGraph
	 *            The graph whose components are to be positioned.
	 */
	private void layoutComponents(TSDGraph mainGraph) {
		// stores whether or not components' layout is incremental
		boolean isIncremental = isIncrementalComponentsLayout(mainGraph);
		double constantSpacing = getComponentsConstantSpacing(mainGraph);
		double proportionalSpacing = TSProperties.getValue(mainGraph,
				 TSTailorProperties.COMPONENTS_PROPORTIONAL_SPACING );
		double aspectRatio = TSProperties.getValue(mainGraph,
				TSTailorProperties.SPECIFIED_ASPECT_RATIO);
		boolean detectDisconnected = TSProperties
				.getValue(mainGraph,
						TSTailorProperties.DETECT_DISCONNECTED_NODES);
		double constantDisconnectedSpacing = TSProperties
				.getValue(mainGraph,
						TSTailorProperties.DISCONNECTED_NODES_CONSTANT_SPACING);
		double proportionalDisconnectedSpacing = TSProperties
				.getValue(mainGraph,
						TSTailorProperties.DISCONNECTED_NODES_PROPORTIONAL_SPACING);

		if (needsCompaction) {
			// Merging single-node graphs shrinks subGraphs and shifts its order against
			// componentBounds. It therefore runs only when the bounds are rebuilt from scratch
			// below.
			if (detectDisconnected && !isIncremental) {
				mergeSingleNodeGraphs(aspectRatio);
			}

			int i = 0;

			for (Iterator iterator = subGraphs.iterator(); iterator.hasNext();) {
				TSDGraph graph = (TSDGraph) iterator.next();
				TSConstRect b = graph.getBounds();

				if (isIncremental) {
					// Incremental: the component keeps its saved position and takes only its new
					// size.
					componentBounds[i].setSize(b.getSize());
				} else {
					componentBounds[i] = new TSRect(b);
				}
				i++;
			}

			boolean isIncrementalCompaction = isIncrementalCompaction(mainGraph);
			GraphPacker compactor = new GraphPacker();
			compactor.setIsolatedSpacing(constantDisconnectedSpacing,
					proportionalDisconnectedSpacing);
			compactor.layoutGraphs(constantSpacing,
					proportionalSpacing, subGraphs, isIncremental,
					componentBounds, aspectRatio,
					isIncrementalCompaction);
		}

		// put back all the edges and nodes into the main graph,
		// and remove these from the graphs that enclose them
		for (int i = 0; i < savedNodes.length; i++) {
			TSDNode n = (TSDNode) savedNodes[i];
			((TSDGraph) n.getOwner()).remove(n);
			mainGraph.insert(n);

			if (n.isExpanded()) {
				TSNestingManager.getNestedGraph(n).updateBounds();
			}
		}

		for (int i = 0; i < savedEdges.length; i++) {
			TSDEdge e = (TSDEdge) savedEdges[i];
			((TSDGraph) e.getOwner()).remove(e);
			mainGraph.insert(e);
		}
	}

	/**
	 * Returns the constant spacing between the bounding boxes of the subgraphs
	 * of the specified graph.
	 * 
	 * @param graph
	 *            The graph whose subgraphs constant space needs to be returned.
	 * @return The specified graph's constant spacing between its subgraphs.
	 */
	private double getComponentsConstantSpacing(TSDGraph graph) {
		return TSProperties.getValue(graph,
				TSTailorProperties.COMPONENTS_CONSTANT_SPACING);
	}

	/**
	 * Returns <code>true</code> if the specified graph's incremental
	 * compaction tailor is set.
	 * 
	 * @param graph
	 *            The graph whose incremental compaction tailor is to be
	 *            checked.
	 * @return <code>true</code> if the specified graph's incremental
	 *         compaction tailor is set.
	 */
	private boolean isIncrementalCompaction(TSDGraph graph) {
		return TSProperties.getValue(graph,
				TSTailorProperties.COMPONENTS_INCREMENTAL_COMPACTION);
	}

	/**
	 * Returns <code>true</code> if the specified graph's incremental
	 * component layout tailor is set.
	 * 
	 * @param graph
	 *            The graph whose incremental component layout tailor is to be
	 *            checked.
	 * @return <code>true</code> if the specified graph's incremental
	 *         component layout tailor is set.
	 */
	private boolean isIncrementalComponentsLayout(TSDGraph graph) {
		return TSProperties.getValue(graph,
				TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT);
	}

	/**
	 * Copies the layout style and tailor properties of the source graph onto
	 * the destination graph.
	 * 
	 * @param source
	 *            The graph to copy.
	 * @param destination
	 *            The graph to be modified.
	 */
	private void copyStyleAndTailor(TSDGraph source, TSDGraph destination) {
		destination.setLayoutStyle(source.getLayoutStyle());
		copyTailorProperties(source, destination);
	}

	/**
	 * Copies all the tailor properties of the sourceObject into the
	 * destinationObject.
	 */
	private void copyTailorProperties(TSGraphObject sourceObject,
			TSGraphObject destinationObject) {
		TSTailorMap tailorMap = sourceObject.getTailorMap();
		List tailors = null;
		TSTailorProperty tailorProperty = null;
		TSLayoutConstraintProperty lcp = null;

		if (tailorMap != null) {
			tailors = tailorMap.toList();
		}

		if (tailors != null) {
			for (Iterator i = tailors.iterator(); i.hasNext();) {
				tailorProperty = (TSTailorProperty) i.next();

				// Non-constraint tailors are shared by reference, not duplicated.
				if (!(tailorProperty instanceof TSLayoutConstraintProperty)) {
					destinationObject.setTailorProperty(tailorProperty);
					continue;
				}

				lcp = (TSLayoutConstraintProperty) tailorProperty;
				lcp = copyConstraint(lcp);

				if (lcp != null) {
					destinationObject.setTailorProperty(lcp);
				}
			}
		}
	}

	/**
	 * Copies the fulfilled flags of the copied constraints back to the
	 * constraints of the specified object, based on the copy map.
	 */
	private void copyFulfilledState(TSGraphObject sourceObject) {
		TSTailorMap tailorMap = sourceObject.getTailorMap();
		List tailors = null;
		TSTailorProperty tailorProperty = null;
		TSBaseLayoutConstraintProperty copiedConstraint = null;
		TSBaseLayoutConstraintProperty originalConstraint = null;

		if (tailorMap != null) {
			tailors = tailorMap.toList();
		}

		if (tailors != null) {
			for (Iterator i = tailors.iterator(); i.hasNext();) {
				tailorProperty = (TSTailorProperty) i.next();

				// This relies on copyConstraint having put every constraint of this object into
				// copyMap during copyManager.
				if (tailorProperty instanceof TSLayoutConstraintProperty) {
					originalConstraint = (TSLayoutConstraintProperty) tailorProperty;
					copiedConstraint = (TSLayoutConstraintProperty) copyMap
							.get(tailorProperty);
					originalConstraint.setFulfilled(copiedConstraint.isFulfilled());
				}
			}
		}
	}

	/**
	 * Copies the specified constraint so that it refers to copied nodes and
	 * node lists.
	 */
	private TSLayoutConstraintProperty copyConstraint(
			TSLayoutConstraintProperty oldConstraint) {

		// Constraints are only duplicated while copyManager runs. Everywhere else, such as when
		// subgraphs get the main graph's tailors in splitIntoComponents, the same constraint
		// objects are shared. That sharing lets findConstrainedSubgraph see constraints whose
		// lists still reach into other subgraphs.
		if (!copyingGraph) {
			return oldConstraint;
		}

		TSLayoutConstraintProperty newConstraint = null;
		boolean invalid = false;

		try {
			// create a new instance of the correct type
			newConstraint = (TSLayoutConstraintProperty) oldConstraint
					.getClass().newInstance();
		} catch (Exception ex) {
			// the copy stays null
		}
		// The copy is registered under the original constraint. copyFulfilledState later finds it
		// this way to return the fulfilled flag.
		copyMap.put(oldConstraint, newConstraint);

		// copy all known values
		if (oldConstraint instanceof TSHasDistanceConstraint) {
			((TSHasDistanceConstraint) newConstraint)
					.setDistance(((TSHasDistanceConstraint) oldConstraint)
							.getDistance());
		}

		if (oldConstraint instanceof TSHasLevelConstraint) {
			((TSHasLevelConstraint) newConstraint)
					.setLevel(((TSHasLevelConstraint) oldConstraint)
							.getLevel());
		}

		if (oldConstraint instanceof TSHasLevelRangeConstraint) {
			((TSHasLevelRangeConstraint) newConstraint)
					.setLevelRange(((TSHasLevelRangeConstraint) oldConstraint)
							.getLevelRange());
		}

		if (oldConstraint instanceof TSHasPriorityConstraint) {
			((TSHasPriorityConstraint) newConstraint)
					.setPriority(((TSHasPriorityConstraint) oldConstraint)
							.getPriority());
		}

		if (oldConstraint instanceof TSLevelConstraint) {
			((TSLevelConstraint) newConstraint)
					.setConstraintType(((TSLevelConstraint) oldConstraint)
							.getConstraintType());
		}

		if (oldConstraint instanceof TSOrderConstraint) {
			((TSOrderConstraint) newConstraint)
					.setConstraintType(((TSOrderConstraint) oldConstraint)
							.getConstraintType());
		}

		TSDNode oldNode = null;
		TSDNode newNode = null;

		if (oldConstraint instanceof TSHasOneNodeConstraint) {
			oldNode = ((TSHasOneNodeConstraint) oldConstraint).getNode();
			newNode = (TSDNode) copyMap.get(oldNode);

			if (newNode != null) {
				((TSHasOneNodeConstraint) newConstraint).setNode(newNode);
			} else {
				invalid = true;
			}
		}

		List list = null;

		if (oldConstraint instanceof TSHasOneNodeListConstraint) {
			list = ((TSHasOneNodeListConstraint) oldConstraint).getList();
			((TSHasOneNodeListConstraint) newConstraint).setList(mapList(list));
		}

		if (oldConstraint instanceof TSHasTwoNodeListsConstraint) {
			list = ((TSHasTwoNodeListsConstraint) oldConstraint)
					.getFirstList();
			((TSHasTwoNodeListsConstraint) newConstraint)
					.setFirstList(mapList(list));
			list = ((TSHasTwoNodeListsConstraint) oldConstraint)
					.getSecondList();
			((TSHasTwoNodeListsConstraint) newConstraint)
					.setSecondList(mapList(list));
		}

		if (oldConstraint instanceof TSHasOneEdgeListConstraint) {
			list = ((TSHasOneEdgeListConstraint) oldConstraint).getList();
			((TSHasOneEdgeListConstraint) newConstraint).setList(mapList(list));
		}

		// A one-node constraint whose node has no copy is returned as null. copyTailorProperties
		// then leaves it off the destination.
		if (invalid) {
			newConstraint = null;
		}
		return newConstraint;
	}

	/**
	 * Returns a new <code>List</code> containing the copies of all the objects
	 * in the specified list.
	 */
	private List mapList(List list) {
		List result = new Vector();

		for (Iterator i = list.iterator(); i.hasNext();) {
			Object o = i.next();
			Object mappedObject = copyMap.get(o);

			// A copied constraint can therefore end up with a shorter list, or an empty one.
			if (mappedObject != null) { // objects without a copy are left out
				result.add(mappedObject);
			}
		}
		return result;
	}

	/**
	 * Merges the single-node components into one graph and arranges the
	 * nodes of that graph.
	 * 
	 * @param aspectRatio
	 *            The aspect ratio used to arrange the nodes.
	 */
	private void mergeSingleNodeGraphs(double aspectRatio) {
		TSDList singleNodeGraphs = new TSDList();
		Iterator i;
		TSDGraph unifiedNodeGraph = null;

		TSDGraph g;

		// collect the single-node graphs
		for (i = subGraphs.iterator(); i.hasNext();) {
			g = (TSDGraph) i.next();

			// A single-node component has exactly one node and no edges.
			if ((g.numberOfNodes() == 1)
					&& (g.numberOfEdges() == 0)) {
				singleNodeGraphs.add(g);
			}
		}

		// With zero or one such graphs there is nothing to merge.
		if (singleNodeGraphs.size() <= 1) {
			return;
		}

		// The first single-node graph becomes the host for all the others.
		unifiedNodeGraph = (TSDGraph) singleNodeGraphs.get(0);
		singleNodeGraphs.remove(unifiedNodeGraph);

		for (i = singleNodeGraphs.iterator(); i.hasNext();) {
			g = (TSDGraph) i.next();
			subGraphs.remove(g);

			TSDNode n = (TSDNode) g.nodes().get(0);
			g.remove(n);
			unifiedNodeGraph.insert(n);

			TSGraphManager gm = g.getOwnerGraphManager();
			gm.remove(g);
		}
		arrangeDisconnectedNodes(unifiedNodeGraph, aspectRatio);
	}

	/**
	 * Assigns the position of specified graph's disconnected nodes by first
	 * combining their bounds into an array, and then applying
	 * <code>RectangleArranger.arrange()</code> on them. The
	 * graph's disconnected nodes will then be assigned the positions from this
	 * array.
	 * 
	 * @param g
	 *            The graph whose disconnected nodes are to be repositioned.
	 * @param aspectRatio
	 *            The aspect ratio used to arrange the nodes.
	 */
	private void arrangeDisconnectedNodes(TSDGraph g, double aspectRatio) {
		double constantSpacing = TSProperties
				.getValue(g,
						TSTailorProperties.DISCONNECTED_NODES_CONSTANT_SPACING);
		double proportionalSpacing = TSProperties
				.getValue(g,
						TSTailorProperties.DISCONNECTED_NODES_PROPORTIONAL_SPACING);
		int numberOfNodes = g.numberOfNodes();
		TSRect[] nodeBounds = new TSRect[numberOfNodes];
		Iterator i;
		TSDNode node;

		int j = 0;

		// create an array of rectangles corresponding to each node
		for (i = g.nodes().iterator(); i.hasNext();) {
			node = (TSDNode) i.next();
			// Array slots follow the node iteration order. The loop below relies on the same order
			// to hand back positions.
			nodeBounds[j++] = new TSRect(node.getBounds());
		}

		// rearrange the positions of these rectangles
		RectangleArranger.arrange(constantSpacing, proportionalSpacing,
				numberOfNodes, nodeBounds, aspectRatio);

		// reset the node positions
		j = 0;

		for (i = g.nodes().iterator(); i.hasNext();) {
			node = (TSDNode) i.next();
			node.setCenter(nodeBounds[j++].getCenter());
		}
	}

	/**
	 * Checks if the specified graph has hierarchical style and is to have
	 * disconnected components detection, and if so searches through the
	 * graph's tailors to determine those that prevent this option.
	 */
	private void checkDetectComponents(TSDGraph graph) {
		// Every style except hierarchical always detects components. Only a hierarchical graph can
		// turn detection off, through its tailor or its constraints.
		detectComponents = true;

		if (!graph.getLayoutStyle().equalsIgnoreCase("hierarchical")) {
			return;
		}

		detectComponents = TSProperties.getValue(graph,
				TSTailorProperties.DETECT_DISCONNECTED_COMPONENTS);

		if (!detectComponents) {
			return;
		}
		List constraints = null;
		TSTailorMap tailorMap = graph
				.getTailorMap();

		if (tailorMap != null) {
			constraints = tailorMap.toList();
		}

		if (constraints != null) {
			for (Iterator i = constraints.iterator(); i.hasNext();) {
				Object propertyCandidate = i.next();

				if (propertyCandidate instanceof TSLevelConstraint) {
					int type = ((TSLevelConstraint) propertyCandidate).getConstraintType();

					// only level constraints of types 15 and 16 allow
					// component detection
					if ((type == TSLevelConstraint.CONSTRAINT_LEVEL_RANGE) || (type == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL)) {
						continue;
					}
					detectComponents = false;
					return;
				} else if (propertyCandidate instanceof TSOrderConstraint) {
					int type = ((TSOrderConstraint) propertyCandidate).getConstraintType();

					// Which order-constraint types block detection depends on the level
					// orientation: 5 and 6 with vertical levels, 7 and 8 otherwise. Any other type
					// leaves detection on.
					if (hasVerticalLevels(graph)) {
						if ((type != TSOrderConstraint.CONSTRAINT_LEFTMOST)
								&& (type != TSOrderConstraint.CONSTRAINT_RIGHTMOST)) {
							continue;
						}
					} else {
						if ((type != TSOrderConstraint.CONSTRAINT_TOPMOST)
								&& (type != TSOrderConstraint.CONSTRAINT_BOTTOMMOST)) {
							continue;
						}
					}
					detectComponents = false;
					return;
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the specified graph's hierarchical layout
	 * is set to have vertical levels.
	 * 
	 * @param graph
	 *            The graph which is checked for vertical levels.
	 * @return <code>true</code> if the graph's hierarchical layout is set to
	 *         have vertical levels.
	 */
	private boolean hasVerticalLevels(TSDGraph graph) {
		int levelOrientation = TSProperties.getValue(graph,
				TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);

		return ((levelOrientation == 3) || (levelOrientation == 1));
	}

	/**
	 * Returns the list of intergraph edges of the specified graph.
	 * 
	 * @param graph
	 *            The parent graph whose intergraph edges are requested.
	 * @return The graph's intergraph edges.
	 */
	private List getIntergraphEdgesOf(TSDGraph graph) {
		List result = new GraphObjectList();
		TSGEdge ig = null;

		for (Iterator i = graph.getOwnerGraphManager().intergraphEdges()
				.iterator(); i.hasNext();) {
			ig = (TSDEdge) i.next();

			// Each intergraph edge is assigned to the one graph it takes its transform from.
			// Per-graph copying and applying therefore handles it once across the recursion.
			if ((ig.getTransformGraph() == graph)) {
				result.add(ig);
			}
		}
		return result;
	}
}
