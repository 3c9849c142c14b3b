/*
 * Decides which constraints can hold together by trying them one at a time on two directed graphs
 * and keeping each one that leaves both acyclic. Alignment and adjacency constraints add edges,
 * adjacency through a new hub node. Cluster and proximity constraints replace merged nodes by one
 * new node that takes over their edges. Each apply records what it added or replaced in the
 * last-change fields, and the matching undo reads only those, so an undo must follow its own apply
 * before any other constraint is applied. The graphs are rebuilt at the start of
 * arrangeConstraints, so every run starts from one node per original node.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.ProximityConstraint;
import com.ralrotro.layout.java.hierarchical.NodeCluster;
import com.ralrotro.layout.java.hierarchical.AlignmentConstraint;
import com.ralrotro.layout.java.hierarchical.NodeAdjacency;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps two graphs over the same nodes: one with a node per original node, and one in which merge
 * constraints fold nodes together. mergedNodeOf maps each original node to its current merged
 * node.
 */
public class ConstraintCompatibilityChecker
{
  // number of nodes
  private int nodeCount;
  // node indices per level
  protected int[][] levelNodes;
  // constraints to apply
  private List constraints;
  // maps the node numbers used by the constraints to node indices
  private int[] nodeIndex;
  // level of each node
  private int[] levelOf;
  // graph with one node per original node
  private TSGraph originalGraph;
  /**
   * Indexed by node id; each node carries its id as an Integer utility object. These entries stay
   * fixed after rebuildGraphs, unlike mergedNodeOf.
   */
  private TSNode[] originalNodes;
  // graph in which grouped nodes are merged into one
  private TSGraph mergedGraph;
  // merged node currently standing for each original node
  private TSNode[] mergedNodeOf;
  // whether a node was merged by a proximity constraint
  private boolean[] mergedByProximity;
  // number of levels
  private int levelCount;
  /**
   * Scratch flags, one per level, used only inside keepsLevelsApart.
   */
  private boolean[] levelTaken;
  // edges added by the last alignment constraint
  private List alignmentEdges;
  /**
   * The same alignment edges in the merged graph. This list can be shorter than alignmentEdges,
   * since edges inside a proximity-merged node are skipped.
   */
  private List mergedAlignmentEdges;
  // hub nodes added by the last adjacency constraint
  private TSNode originalHub;
  /**
   * Both hubs are kept so undoAdjacency can discard them; the next adjacency constraint overwrites
   * them.
   */
  private TSNode mergedHub;
  // merged nodes created by the last merge
  private List newMergedNodes;
  // nodes replaced by the last merge
  private List replacedNodes;

  /**
   * Every entry of levels must lie in [0, numNodes). A node missing from all levels gets level 0.
   */
  public ConstraintCompatibilityChecker(int numNodes, int[][] levels, List objects, int[] nodeIndex)
  {
    this.nodeCount = numNodes;
    this.levelNodes = levels;
    this.constraints = objects;
    this.nodeIndex = nodeIndex;

    this.levelCount = this.levelNodes.length;
    this.levelOf = new int[numNodes];
    // levelOf is the inverse of levels: node 5 listed in levels[2] gives levelOf[5] = 2. A node
    // listed on two levels keeps the later one.
    for (int i = 0; i < this.levelCount; i++) {
      for (int j = 0; j < this.levelNodes[i].length; j++) {
        this.levelOf[this.levelNodes[i][j]] = i;
      }
    }

    // Both graphs share one manager and stay empty until rebuildGraphs runs.
    TSGraphManager graphManager = new TSGraphManager();
    this.originalGraph = graphManager.addGraph();
    this.originalNodes = new TSNode[this.nodeCount];

    this.mergedGraph = graphManager.addGraph();
    this.mergedNodeOf = new TSNode[this.nodeCount];
    this.mergedByProximity = new boolean[this.nodeCount];

    this.alignmentEdges = new LinkedList();
    this.mergedAlignmentEdges = new LinkedList();
    this.replacedNodes = new LinkedList();
    this.newMergedNodes = new LinkedList();

    this.levelTaken = new boolean[this.levelCount];
  }

  // Applies each constraint that keeps both graphs acyclic and marks it as applied.
  public void arrangeConstraints()
  {
    // A second call redoes the whole pass from fresh graphs rather than building on the first one.
    rebuildGraphs();

    Iterator iter = this.constraints.iterator();
    while (iter.hasNext()) {
      LayoutConstraint object = (LayoutConstraint)iter.next();

      // Cleared first so a skipped or rejected constraint ends up unmarked.
      object.setSatisfied(false);

      // Only cluster and proximity constraints can fail here; alignment and adjacency constraints
      // always go on to the cycle test.
      boolean satisfiable = isMergeable(object);
      if (satisfiable) {
        apply(object);

        // Constraints are tried in list order, so an earlier one wins over a later one it
        // conflicts with. A failing one is rolled back.
        if (bothGraphsAcyclic()) {
          object.setSatisfied(true);

          if ((object instanceof NodeCluster) || (object instanceof ProximityConstraint))
          {
            // A kept merge is never rolled back, so its replaced nodes will not be reinserted.
            this.mergedGraph.disconnectedEdges().clear();
          }
        }
        else {
          // undo reads the last-change fields that apply has just filled.
          undo(object);
        }
      }
    }
  }

  // Rebuilds both graphs with one node per original node.
  protected void rebuildGraphs()
  {
    this.originalGraph.emptyTopology();
    this.mergedGraph.emptyTopology();

    for (int v = 0; v < this.nodeCount; v++) {
      TSNode node = this.originalGraph.addNode();
      this.originalNodes[v] = node;

      // Original nodes carry an Integer id. Merged nodes carry a List of ids, which grows as nodes
      // are merged.
      node.setUtilityObject(new Integer(v));

      TSNode mergedNode = this.mergedGraph.addNode();
      List nodeList = new LinkedList();
      nodeList.add(new Integer(v));
      mergedNode.setUtilityObject(nodeList);
      this.mergedNodeOf[v] = mergedNode;

      // The proximity flags describe the merged graph, so they are reset along with it.
      this.mergedByProximity[v] = false;
    }
  }

  private boolean isMergeable(LayoutConstraint object)
  {
    // Stays true for alignment and adjacency constraints, which need no pre-check.
    boolean satisfiable = true;

    if ((object instanceof NodeCluster)) {
      satisfiable = canMergeCluster((NodeCluster)object);
    }
    else if ((object instanceof ProximityConstraint)) {
      satisfiable = canMergeProximity((ProximityConstraint)object);
    }

    return satisfiable;
  }

  private boolean canMergeCluster(NodeCluster object)
  {
    boolean valid = true;

    for (int i = 0; i < object.getNodeCount(); i++) {
      // nodeIndex turns a constraint's node number into the id that indexes every array here.
      int nodeId = this.nodeIndex[object.getNode(i)];
      // A node already merged by a proximity constraint cannot join a cluster merge.
      if (this.mergedByProximity[nodeId]) {
        valid = false;
        break;
      }
    }

    // The level check runs only when no node is proximity-merged.
    if ((valid) &&
      (!keepsLevelsApart(object))) {
      valid = false;
    }

    return valid;
  }

  // Returns false if merging the nodes would put two nodes of one level together.
  private boolean keepsLevelsApart(NodeCluster object)
  {
    boolean valid = true;

    for (int i = 0; i < this.levelCount; i++) {
      this.levelTaken[i] = false;
    }
    for (int v = 0; v < object.getNodeCount(); v++) {
      int nodeId = this.nodeIndex[object.getNode(v)];
      TSNode mergedNode = this.mergedNodeOf[nodeId];

      // Each merged node is checked once, even if several constrained nodes map to it.
      if (!mergedNode.isVisited()) {
        List nodeList = (List)mergedNode.getUtilityObject();
        Iterator iter = nodeList.iterator();
        while (iter.hasNext()) {
          // Example: a cluster over ids on levels 0, 1 and 1 marks levels 0 and 1, then finds
          // level 1 taken and fails. Every id of an existing merged node counts, so a node merged
          // earlier on level 2 blocks another level-2 node here.
          int id = ((Integer)iter.next()).intValue();
          // Two ids of one level would end up in the same merged node.
          if (this.levelTaken[this.levelOf[id]]) {
            valid = false;
            break;
          }

          this.levelTaken[this.levelOf[id]] = true;
        }

        mergedNode.setVisited(true);
      }

      if (!valid) {
        break;
      }
    }

    // Flags are reset for all constrained nodes, even after an early break, because mergeCluster
    // and mergeNodes need them false at the start.
    for (int v = 0; v < object.getNodeCount(); v++) {
      int nodeId = this.nodeIndex[object.getNode(v)];
      this.mergedNodeOf[nodeId].setVisited(false);
    }

    return valid;
  }

  // Returns false if a node sharing a level with another constrained node is already merged.
  private boolean canMergeProximity(ProximityConstraint object)
  {
    boolean consistent = true;

    List nodes = new LinkedList();
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int nodeId = this.nodeIndex[node];

      nodes.add(new Integer(nodeId));
    }

    // Only nodes that share a level are merged together, so the check is made level by level.
    Collection groups = groupByLevel(nodes);

    Iterator iter = groups.iterator();
    while ((iter.hasNext()) && (consistent)) {
      List nodeList = (List)iter.next();
      // A level with only one constrained node merges nothing.
      if (nodeList.size() <= 1) {
        continue;
      }
      Iterator j = nodeList.iterator();
      while (j.hasNext()) {
        int nodeId = ((Integer)j.next()).intValue();
        // Example: if 3 and 8 share level 1 and 3 was earlier folded into a merged node holding
        // two ids, the size is 2 and the constraint is refused.
        List nodesAtMergedNode = (List)this.mergedNodeOf[nodeId].getUtilityObject();

        // A node that is already part of a larger merged node cannot be merged again per level.
        if (nodesAtMergedNode.size() > 1) {
          consistent = false;
          break;
        }
      }
    }

    return consistent;
  }

  protected void apply(LayoutConstraint object)
  {
    // Anything that is not an alignment, adjacency or cluster constraint is cast to
    // ProximityConstraint, so the list may hold only these four kinds.
    if ((object instanceof AlignmentConstraint))
      applyAlignment((AlignmentConstraint)object);
    else if ((object instanceof NodeAdjacency))
      applyAdjacency((NodeAdjacency)object);
    else if ((object instanceof NodeCluster))
      mergeCluster((NodeCluster)object);
    else
      mergeProximity((ProximityConstraint)object);
  }

  // Chains the constrained nodes of each level with edges in both graphs.
  private void applyAlignment(AlignmentConstraint object)
  {
    // Cleared so that undoAlignment discards only the edges of this constraint.
    this.alignmentEdges.clear();
    this.mergedAlignmentEdges.clear();

    List nodes = new LinkedList();
    for (int i = 0; i < object.getAlignedCount(); i++) {
      int node = object.getAlignedNode(i);
      int nodeId = this.nodeIndex[node];

      nodes.add(new Integer(nodeId));
    }

    Collection groups = groupByLevel(nodes);

    Iterator groupsIter = groups.iterator();
    while (groupsIter.hasNext()) {
      List nodeList = (List)groupsIter.next();
      // A level with a single aligned node needs no order edge.
      if (nodeList.size() < 2) {
        continue;
      }

      // Nodes are chained in constraint order. Ids 4, 7 and 9 on one level give edges 4->7 and
      // 7->9.
      Iterator j = nodeList.iterator();
      int firstId = ((Integer)j.next()).intValue();
      while (j.hasNext()) {
        int secondId = ((Integer)j.next()).intValue();

        TSNode first = this.originalNodes[firstId];
        TSNode second = this.originalNodes[secondId];
        // A cycle here means two constraints ask for opposite orders on one level. For example, an
        // earlier edge 9->4 plus 4->7->9 from this one gives 9->4->7->9.
        TSEdge edge = this.originalGraph.addEdge(first, second);
        this.alignmentEdges.add(edge);

        first = this.mergedNodeOf[firstId];
        second = this.mergedNodeOf[secondId];
        // Inside one collapsed node the edge would be a self-loop, so none is added. Self-loops
        // are still added for NodeCluster merges.
        if (!isCollapsedSelfLoop(first, second)) {
          edge = this.mergedGraph.addEdge(first, second);
          this.mergedAlignmentEdges.add(edge);
        }

        firstId = secondId;
      }
    }
  }

  // Adds a hub node with edges from the first node set and to the second one.
  private void applyAdjacency(NodeAdjacency object)
  {
    // A hub needs only getBeforeCount + getAfterCount edges per graph. For example, 3 sources and
    // 4 targets give 7 edges instead of 12.
    this.originalHub = this.originalGraph.addNode();
    this.mergedHub = this.mergedGraph.addNode();
    // A node in both groups gives v->hub->v, a cycle, so such a constraint is always refused. With
    // one group empty, the hub has edges on one side only and cannot close a cycle.
    for (int i = 0; i < object.getBeforeCount(); i++) {
      int node = object.getBeforeNode(i);
      int id = this.nodeIndex[node];

      TSNode nodePrim = this.originalNodes[id];
      this.originalGraph.addEdge(nodePrim, this.originalHub);

      // The edge goes to the current merged node, so a member folded into a merged node links that
      // whole node to the hub.
      TSNode nodeMerged = this.mergedNodeOf[id];
      this.mergedGraph.addEdge(nodeMerged, this.mergedHub);
    }

    for (int i = 0; i < object.getAfterCount(); i++) {
      int node = object.getAfterNode(i);
      int id = this.nodeIndex[node];

      TSNode nodePrim = this.originalNodes[id];
      this.originalGraph.addEdge(this.originalHub, nodePrim);

      TSNode nodeMerged = this.mergedNodeOf[id];
      this.mergedGraph.addEdge(this.mergedHub, nodeMerged);
    }
  }

  // Merges all constrained nodes into one node.
  private void mergeCluster(NodeCluster object)
  {
    // Cleared so that undoCluster restores only this merge.
    this.replacedNodes.clear();
    this.newMergedNodes.clear();

    for (int i = 0; i < object.getNodeCount(); i++) {
      int node = object.getNode(i);
      int nodeId = this.nodeIndex[node];
      TSNode mergedNode = this.mergedNodeOf[nodeId];

      // Several constrained nodes can share one merged node, which is replaced only once.
      if (mergedNode.isVisited()) {
        continue;
      }

      this.replacedNodes.add(mergedNode);
      // The visited flag tells mergeNodes which neighbours are being merged too.
      mergedNode.setVisited(true);
    }

    mergeNodes(this.replacedNodes);
  }

  // Merges the constrained nodes of each level into one node per level.
  private void mergeProximity(ProximityConstraint object)
  {
    this.replacedNodes.clear();
    this.newMergedNodes.clear();

    List nodes = new LinkedList();
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int nodeId = this.nodeIndex[node];

      nodes.add(new Integer(nodeId));
    }

    // Members on different levels are never merged with each other; each level with two or more
    // members gets its own new node.
    Collection groups = groupByLevel(nodes);

    Iterator groupsIter = groups.iterator();
    while (groupsIter.hasNext()) {
      List nodeList = (List)groupsIter.next();
      if (nodeList.size() <= 1)
      {
        continue;
      }

      // A fresh list per level, so each mergeNodes call replaces only the nodes of one level.
      List groupNodes = new LinkedList();
      Iterator j = nodeList.iterator();
      while (j.hasNext()) {
        int nodeId = ((Integer)j.next()).intValue();
        TSNode mergedNode = this.mergedNodeOf[nodeId];

        if (mergedNode.isVisited()) {
          continue;
        }

        groupNodes.add(mergedNode);
        mergedNode.setVisited(true);
        // Marks the node as collapsed; isCollapsed reads this flag.
        this.mergedByProximity[nodeId] = true;
      }

      mergeNodes(groupNodes);

      // All replaced nodes are gathered so restoreReplacedNodes can restore them.
      this.replacedNodes.addAll(groupNodes);
    }

    // drop the self loops left on the new merged nodes
    LinkedList selfLoops = null;
    // newMergedNodes was cleared at the start, so only nodes made by this merge are scanned, and
    // self-loops left by cluster merges stay.
    Iterator iter = this.newMergedNodes.iterator();
    while (iter.hasNext()) {
      TSNode node = (TSNode)iter.next();
      List edgeList = node.outEdges();
      Iterator iter1 = edgeList.iterator();
      while (iter1.hasNext()) {
        TSEdge edge = (TSEdge)iter1.next();
        if (edge.getTargetNode() == node) {
          if (selfLoops == null) {
            selfLoops = new LinkedList();
          }
          selfLoops.add(edge);
        }
      }
    }

    // Discarded in a second pass, because discarding inside the loop would change the edge list
    // being iterated.
    if (selfLoops != null) {
      iter = selfLoops.iterator();
      while (iter.hasNext()) {
        TSEdge selfLoop = (TSEdge)iter.next();
        this.mergedGraph.discard(selfLoop);
      }
    }
  }

  // Replaces the given merged nodes by a single new node carrying all their edges.
  private void mergeNodes(List nodeList)
  {
    // Ids of all replaced nodes, in list order, become the id list of the new node.
    List idList = new LinkedList();

    // Listed so that restoreReplacedNodes can discard it on undo.
    TSNode mergedNode = this.mergedGraph.addNode();
    this.newMergedNodes.add(mergedNode);

    Iterator j = nodeList.iterator();
    while (j.hasNext()) {
      TSNode subMergedNode = (TSNode)j.next();
      List nodesForNode = (List)subMergedNode.getUtilityObject();
      idList.addAll(nodesForNode);

      // Edges are read while all replaced nodes are still in the graph, so a neighbour being
      // merged too is seen as visited and redirected.
      List edges = subMergedNode.inEdges();
      Iterator k = edges.iterator();
      while (k.hasNext()) {
        TSEdge edge = (TSEdge)k.next();
        TSNode src = edge.getSourceNode();
        // Edges between replaced nodes become self-loops on the new node. Such an edge is copied
        // from both of its ends.
        if (src.isVisited()) {
          // Example: replaced A and B with edges X->A and A->B give X->N, then N->N from A's
          // out-edges and N->N again from B's in-edges.
          src = mergedNode;
        }
        // Old edges are not moved; they leave along with their node.
        this.mergedGraph.addEdge(src, mergedNode);
      }

      edges = subMergedNode.outEdges();
      k = edges.iterator();
      while (k.hasNext()) {
        TSEdge edge = (TSEdge)k.next();
        TSNode tgt = edge.getTargetNode();
        if (tgt.isVisited()) {
          tgt = mergedNode;
        }
        this.mergedGraph.addEdge(mergedNode, tgt);
      }
    }

    // From here on, later constraints reach these ids only through the new node.
    j = idList.iterator();
    while (j.hasNext()) {
      int id = ((Integer)j.next()).intValue();
      this.mergedNodeOf[id] = mergedNode;
    }
    mergedNode.setUtilityObject(idList);

    // The nodes are removed rather than discarded so restoreReplacedNodes can reinsert them. Their
    // id lists stay unchanged, which lets the old mapping be restored.
    j = nodeList.iterator();
    while (j.hasNext()) {
      TSNode node = (TSNode)j.next();
      this.mergedGraph.remove(node);
    }
  }

  // Groups node indices by their level.
  private Collection groupByLevel(List nodes)
  {
    // Keys are boxed level numbers; the values are lists of ids.
    Map map = new HashMap();

    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      int nodeId = ((Integer)iter.next()).intValue();

      // Ids keep their input order within a level. The order of the levels follows the HashMap and
      // is unspecified.
      List nodeList = (List)map.get(new Integer(this.levelOf[nodeId]));
      if (nodeList == null) {
        nodeList = new LinkedList();
        map.put(new Integer(this.levelOf[nodeId]), nodeList);
      }
      nodeList.add(new Integer(nodeId));
    }

    // One list per level that holds at least one of the given nodes; an empty input gives an empty
    // collection.
    return map.values();
  }

  /**
   * The merged graph can have a cycle the original lacks. For example, clusters {x, w} and {y, z}
   * that span levels 0 and 1, with x aligned before y and z before w, give N1->N2->N1 only in the
   * merged graph.
   */
  protected boolean bothGraphsAcyclic()
  {
    // The merged graph is checked only if the first check passes.
    return (isAcyclic(this.originalGraph)) &&
      (isAcyclic(this.mergedGraph));
  }

  private boolean isAcyclic(TSGraph graph)
  {
    // A new traversal and observer on each call, because the observer's flag is never cleared.
    DepthFirstTraversal traversal = new DepthFirstTraversal(graph);

    BackEdgeObserver observer = new BackEdgeObserver(traversal);
    traversal.traverse();

    return observer.isAcyclic();
  }

  // Undoes the changes made by applying the given constraint.
  private void undo(LayoutConstraint object)
  {
    if ((object instanceof AlignmentConstraint))
      undoAlignment();
    else if ((object instanceof NodeAdjacency))
      undoAdjacency();
    else if ((object instanceof NodeCluster))
      undoCluster();
    else
      undoProximity((ProximityConstraint)object);
  }

  private void undoAlignment()
  {
    // Only the recorded edges go, so alignment edges from earlier constraints stay, even between
    // the same nodes.
    Iterator iter = this.alignmentEdges.iterator();
    while (iter.hasNext()) {
      TSEdge orderEdge = (TSEdge)iter.next();
      this.originalGraph.discard(orderEdge);
    }

    iter = this.mergedAlignmentEdges.iterator();
    while (iter.hasNext()) {
      TSEdge mergedEdge = (TSEdge)iter.next();
      this.mergedGraph.discard(mergedEdge);
    }
  }

  private void undoAdjacency() {
    // Only the hubs of the last NodeAdjacency are held, so only the latest one can be undone.
    this.originalGraph.discard(this.originalHub);
    this.mergedGraph.discard(this.mergedHub);
  }

  private void undoCluster() {
    restoreReplacedNodes();
  }

  /**
   * Undoes mergeProximity, putting back the nodes it replaced and clearing their flags.
   */
  private void undoProximity(ProximityConstraint object)
  {
    restoreReplacedNodes();

    // Resets the nodes that mergeProximity merged, which stand alone again. A node that
    // mergeProximity skipped, alone on its level, may stand in the merged node of an earlier
    // constraint and keeps its flag.
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int id = this.nodeIndex[node];
      if (((List)this.mergedNodeOf[id].getUtilityObject()).size() == 1) {
        this.mergedByProximity[id] = false;
      }
    }
  }

  // Discards the new merged nodes and puts the replaced ones back.
  private void restoreReplacedNodes()
  {
    // New merged nodes go first. Then the replaced nodes return and mergedNodeOf points back at
    // them.
    Iterator iter = this.newMergedNodes.iterator();
    // Discarding the new nodes first leaves no node that still claims the ids when the old nodes
    // are reinserted.
    while (iter.hasNext()) {
      TSNode mergedNode = (TSNode)iter.next();
      this.mergedGraph.discard(mergedNode);
    }

    iter = this.replacedNodes.iterator();
    while (iter.hasNext()) {
      TSNode node = (TSNode)iter.next();
      // Clears the flag set by mergeCluster or mergeProximity.
      node.setVisited(false);

      List nodeList = (List)node.getUtilityObject();

      this.mergedGraph.insert(node);

      Iterator j = nodeList.iterator();
      while (j.hasNext()) {
        // Example: after A{1} and B{2} were merged into N{1,2}, discarding N and reinserting A and
        // B sets mergedNodeOf[1] = A and mergedNodeOf[2] = B.
        int id = ((Integer)j.next()).intValue();
        this.mergedNodeOf[id] = node;
      }
    }
  }

  private boolean isCollapsedSelfLoop(TSNode first, TSNode second)
  {
    // True only when both ends are one proximity-merged node. Ends that are one cluster-merged
    // node still get the edge as a self-loop.
    boolean selfLoop = false;

    if ((first == second) && (isCollapsed(first)))
    {
      selfLoop = true;
    }

    return selfLoop;
  }

  // Whether the merged node stands for nodes merged by a proximity constraint.
  protected boolean isCollapsed(TSNode node)
  {
    boolean collapse = false;

    // The first id is enough because canMergeCluster keeps proximity-flagged nodes out of cluster
    // merges.
    List nodeList = (List)node.getUtilityObject();
    if (nodeList != null) {
      if (nodeList.size() > 0) {
        // Decided by the first id alone. A null list, as on hub nodes, or an empty list gives
        // false.
        Integer id = (Integer)nodeList.get(0);
        if (this.mergedByProximity[id.intValue()]) {
          collapse = true;
        }
      }
    }

    return collapse;
  }

  protected List getConstraints()
  {
    return this.constraints;
  }

  protected TSNode getOriginalNode(int id)
  {
    // Fixed after rebuildGraphs and never replaced by merges.
    return this.originalNodes[id];
  }

  protected TSNode getMergedNode(int id)
  {
    // Changes as merges are kept or undone, so callers should read it again after each constraint
    // rather than caching it.
    return this.mergedNodeOf[id];
  }

  protected TSGraph getOriginalGraph()
  {
    return this.originalGraph;
  }

  protected TSGraph getMergedGraph()
  {
    return this.mergedGraph;
  }
}
