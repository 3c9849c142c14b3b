/*
 * Turns a layered graph with layout constraints into one number per node, written into the order
 * array. After the graphs are rebuilt and every constraint is applied, each original node gets a
 * weight from its slot in its level. Collapsed merged nodes then have their member lists reordered
 * by a topological sort of a subgraph that is pulled out of the original graph and put back.
 * Merged nodes next average their members' weights, and a last topological sort of the merged
 * graph numbers the members in turn. Weights travel as user objects, and the lists of Integer
 * indexes on merged nodes travel as utility objects.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.ProximityConstraint;
import com.ralrotro.layout.java.hierarchical.NodeCluster;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Constraints are applied without any check and their flags are left untouched. The result is one
 * position per node, written into the array passed to the constructor.
 */
public class ConstraintOrderSolver extends ConstraintCompatibilityChecker
{
  // receives the computed position of each node
  private int[] order;
  // nodes moved into a temporary subgraph
  private List movedNodes;
  // edges moved into a temporary subgraph
  private List movedEdges;

  /**
   * order is filled in place and indexed by node index, so it needs at least numNodes entries.
   */
  public ConstraintOrderSolver(int numNodes, int[][] levels, List objects, int[] nodeIndex, int[] order)
  {
    super(numNodes, levels, objects, nodeIndex);

    // The caller's array is kept by reference, so numberNodes writes straight into it and the
    // caller sees the result without a return value.
    this.order = order;

    // These two lists are shared by extractSubgraph and restoreSubgraph, and each extraction
    // clears them. A subgraph must therefore be restored before the next one is extracted.
    this.movedNodes = new LinkedList();
    this.movedEdges = new LinkedList();
  }

  // Applies all constraints and derives a node order from the merged graph.
  public void arrangeConstraints()
  {
    // Rebuilding first keeps edges and merges from an earlier run from piling up.
    rebuildGraphs();

    applyAll();

    // Must run before orderNodes, because averageMergedWeights averages the weights set here.
    weighByPosition();

    // Reads the weights just set and the index lists that rebuilding and merging left on the
    // merged nodes.
    orderNodes();
  }

  // Applies every constraint without checking it.
  private void applyAll()
  {
    // Constraints are applied in list order, so a later constraint sees the merges made by earlier
    // ones.
    Iterator iter = getConstraints().iterator();
    while (iter.hasNext()) {
      LayoutConstraint object = (LayoutConstraint)iter.next();
      apply(object);
      if ((object instanceof NodeCluster) || (object instanceof ProximityConstraint))
      {
        // Nothing is ever rolled back in this pass, so this runs after every merge.
        getMergedGraph().disconnectedEdges().clear();
      }
    }
  }

  // Stores the relative position of each node within its level as its user object.
  private void weighByPosition()
  {
    for (int i = 0; i < this.levelNodes.length; i++) {
      for (int j = 0; j < this.levelNodes[i].length; j++) {
        // levelNodes holds node indexes per level, and j is the node's slot within its level.
        TSGraphObject node = getOriginalNode(this.levelNodes[i][j]);
        if (this.levelNodes[i].length > 1) {
          // Spreads a level over [0, 1]. With 5 nodes, j = 0..4 gives 0, 0.25, 0.5, 0.75 and 1.
          double weight = (double)j / (this.levelNodes[i].length - 1);
          // This replaces any earlier user object, so weights from a previous run never linger.
          node.setUserObject(new Double(weight));
        }
        else {
          // A lone node takes the middle, which also avoids dividing by zero.
          node.setUserObject(new Double(0.5D));
        }
      }
    }
  }

  /**
   * The three steps run in a fixed order: member lists are sorted, then weights are averaged, then
   * numbers are assigned.
   */
  private void orderNodes()
  {
    // Collapsed nodes are reordered first because numberNodes numbers ids in nodeList order.
    orderCollapsedNodes();

    averageMergedWeights();

    numberNodes();
  }

  // Gives each merged node the mean weight of the nodes it stands for.
  private void averageMergedWeights()
  {
    Iterator nodes = getMergedGraph().nodes().iterator();
    while (nodes.hasNext()) {
      TSGraphObject node = (TSGraphObject)nodes.next();
      List nodeList = (List)node.getUtilityObject();
      if (nodeList != null) {
        double sum = 0.0D;
        Iterator replacedNodes = nodeList.iterator();
        while (replacedNodes.hasNext()) {
          // The cast assumes weighByPosition has already given each listed node a Double.
          sum += ((Double)getOriginalNode(((Integer)replacedNodes
            .next()).intValue()).getUserObject()).doubleValue();
        }
        // A merged node standing for nodes weighted 0 and 0.5 gets 0.25. An empty list would give
        // NaN.
        double average = sum / nodeList.size();
        node.setUserObject(new Double(average));
      }
      else {
        // Nodes without a list, such as NodeAdjacency hubs, get Double.MIN_VALUE, the smallest positive
        // double.
        node.setUserObject(new Double(Double.MIN_VALUE));
      }
    }
  }

  // Numbers the original nodes following a topological order of the merged graph.
  private void numberNodes()
  {
    // The sort strips the merged graph's edges, so this step comes last.
    List sortedNodes = topologicalSort(getMergedGraph());

    // One counter serves all merged nodes. For example, sorted merged nodes A with list [3, 1], a
    // hub, and B with list [0] give order[3] = 0, order[1] = 1 and order[0] = 2.
    int j = 0;
    Iterator nodes = sortedNodes.iterator();
    while (nodes.hasNext()) {
      TSNode node = (TSNode)nodes.next();
      List nodeList = (List)node.getUtilityObject();
      if (nodeList == null) {
        // Hub nodes stand for no original node and take no number.
        continue;
      }
      // Members are numbered in list order, which orderCollapsedNode has already set to a
      // topological order for collapsed nodes.
      Iterator i = nodeList.iterator();
      while (i.hasNext()) {
        int id = ((Integer)i.next()).intValue();
        // Numbers run 0, 1, 2 and so on without gaps across merged nodes. Ids left out of the sort
        // keep their earlier value.
        this.order[id] = (j++);
      }
    }
  }

  private void orderCollapsedNodes()
  {
    List nodes = getMergedGraph().nodes();
    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      TSNode node = (TSNode)iter.next();
      // isCollapsed is inherited. Nodes that are not collapsed keep their member lists as merging
      // left them.
      if (isCollapsed(node))
        orderCollapsedNode(node);
    }
  }

  // Orders the nodes that a collapsed merged node stands for topologically.
  private void orderCollapsedNode(TSNode node)
  {
    // The member nodes leave the original graph here and stay out until restoreSubgraph runs.
    TSGraph subgraph = extractSubgraph(node);

    List sortedNodes = topologicalSort(subgraph);

    // Must follow the sort, since restoreSubgraph also puts back the edges the sort removed.
    restoreSubgraph(subgraph);

    List nodeList = (List)node.getUtilityObject();
    // The list is refilled only with sorted nodes, so a member caught on a cycle drops out of it
    // and later gets no number.
    nodeList.clear();
    Iterator iter = sortedNodes.iterator();
    while (iter.hasNext()) {
      TSNode n = (TSNode)iter.next();

      // Nodes of the rebuilt graph carry their index as an Integer, set in rebuildGraphs.
      int id = ((Integer)n.getUtilityObject()).intValue();
      nodeList.add(new Integer(id));
    }
  }

  // Topological sort; removes the edges of the given graph as it goes.
  private List topologicalSort(TSGraph graph)
  {
    List sortedNodes = new LinkedList();

    // Ready nodes come out by NodeWeightComparator, and the capacity is the node count because
    // each node is added at most once.
    StablePriorityQueue queue = new StablePriorityQueue(graph.numberOfNodes(), new NodeWeightComparator());
    List nodes = graph.nodes();

    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      TSNode node = (TSNode)iter.next();
      // Only sources seed the queue. A graph where every node has an in-edge yields an empty list.
      if (node.inDegree() == 0) {
        queue.add(node);
      }
    }

    while (!queue.isEmpty()) {
      TSNode node = (TSNode)queue.removeFirst();

      sortedNodes.add(node);

      while (node.outDegree() > 0) {
        TSEdge outEdge = node.outEdge();
        TSNode targetNode = outEdge.getTargetNode();
        // Removing each out-edge ends this loop and lowers the target's in-degree. Nodes on a
        // cycle never reach zero and are left out of the result.
        graph.remove(outEdge);

        if (targetNode.inDegree() == 0) {
          queue.add(targetNode);
        }
      }
    }

    return sortedNodes;
  }

  // Moves the nodes a merged node stands for, with their edges, into a new graph.
  private TSGraph extractSubgraph(TSNode mergedNode)
  {
    TSGraph subgraph = new TSGraph();

    // Clearing the lists means only the latest extraction can be restored.
    this.movedNodes.clear();
    this.movedEdges.clear();

    List nodeList = (List)mergedNode.getUtilityObject();

    List edges = new LinkedList();
    Iterator iter = nodeList.iterator();
    while (iter.hasNext()) {
      int id = ((Integer)iter.next()).intValue();
      TSNode node = getOriginalNode(id);

      // The edges are copied first because removing them changes the node's own edge lists.
      edges.clear();
      // Out-edges come first. An edge between two members is moved while its first endpoint is
      // handled, and edges leading to nodes outside the list move as well.
      edges.addAll(node.outEdges());
      Iterator iter1 = edges.iterator();
      while (iter1.hasNext()) {
        TSEdge edge = (TSEdge)iter1.next();
        getOriginalGraph().remove(edge);
        subgraph.insert(edge);

        this.movedEdges.add(edge);
      }

      edges.clear();
      edges.addAll(node.inEdges());
      iter1 = edges.iterator();
      while (iter1.hasNext()) {
        TSEdge edge = (TSEdge)iter1.next();
        getOriginalGraph().remove(edge);
        subgraph.insert(edge);

        this.movedEdges.add(edge);
      }

      // The node is moved only after its edges, so it leaves the original graph with no edges
      // still attached to it there.
      getOriginalGraph().remove(node);
      subgraph.insert(node);

      // Recorded so restoreSubgraph can move everything back afterwards.
      this.movedNodes.add(node);
    }

    return subgraph;
  }

  // Moves the extracted nodes and edges back into their graph.
  private void restoreSubgraph(TSGraph subgraph)
  {
    // Nodes go back in the order they were extracted.
    int last = this.movedNodes.size() - 1;
    for (int i = 0; i <= last; i++) {
      TSNode node = (TSNode)this.movedNodes.get(i);
      subgraph.remove(node);
      // Nodes go back first so the reinserted edges find their endpoints.
      getOriginalGraph().insert(node);
    }

    last = this.movedEdges.size() - 1;
    for (int i = 0; i <= last; i++) {
      TSEdge edge = (TSEdge)this.movedEdges.get(i);

      // Edges removed by the sort are no longer owned, so they go straight back.
      if (edge.isOwned())
        subgraph.remove(edge);
      // Every recorded edge goes back, whether or not the sort removed it, so the original graph
      // regains all the edges extractSubgraph took.
      getOriginalGraph().insert(edge);
    }
  }
}
