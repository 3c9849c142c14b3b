package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSGraphObject;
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
 * constraints fold nodes together. uzd maps each original node to its current merged node.
 */
public class yqb
{
  // number of nodes
  private int mzd;
  // node indices per level
  protected int[][] nzd;
  // constraints to apply
  private List ozd;
  // maps the node numbers used by the constraints to node indices
  private int[] pzd;
  // level of each node
  private int[] qzd;
  // graph with one node per original node
  private TSGraph rzd;
  private TSNode[] szd;
  // graph in which grouped nodes are merged into one
  private TSGraph tzd;
  // merged node currently standing for each original node
  private TSNode[] uzd;
  // whether a node was merged by an ProximityConstraint constraint
  private boolean[] vzd;
  // number of levels
  private int wzd;
  private boolean[] xzd;
  // edges added by the last AlignmentConstraint constraint
  private List yzd;
  private List zzd;
  // hub nodes added by the last NodeAdjacency constraint
  private TSNode aae;
  private TSNode bae;
  // merged nodes created by the last merge
  private List cae;
  // nodes replaced by the last merge
  private List dae;

  /**
   * Every entry of levels must lie in [0, numNodes). A node missing from all levels gets level 0.
   */
  public yqb(int numNodes, int[][] levels, List objects, int[] nodeIndex)
  {
    this.mzd = numNodes;
    this.nzd = levels;
    this.ozd = objects;
    this.pzd = nodeIndex;

    this.wzd = this.nzd.length;
    this.qzd = new int[numNodes];
    for (int i = 0; i < this.wzd; i++) {
      for (int j = 0; j < this.nzd[i].length; j++) {
        this.qzd[this.nzd[i][j]] = i;
      }
    }

    TSGraphManager graphManager = new TSGraphManager();
    this.rzd = graphManager.addGraph();
    this.szd = new TSNode[this.mzd];

    this.tzd = graphManager.addGraph();
    this.uzd = new TSNode[this.mzd];
    this.vzd = new boolean[this.mzd];

    this.yzd = new LinkedList();
    this.zzd = new LinkedList();
    this.dae = new LinkedList();
    this.cae = new LinkedList();

    this.xzd = new boolean[this.wzd];
  }

  // Applies each constraint that keeps both graphs acyclic and marks it as applied.
  public void arrangeConstraints()
  {
    bzc();

    Iterator iter = this.ozd.iterator();
    while (iter.hasNext()) {
      LayoutConstraint object = (LayoutConstraint)iter.next();

      // Cleared first so a skipped or rejected constraint ends up unmarked.
      object.setSatisfied(false);

      boolean satisfiable = jzc(object);
      if (satisfiable) {
        pyc(object);

        // Constraints are tried in list order, so an earlier one wins over a later one it
        // conflicts with. A failing one is rolled back.
        if (nzc()) {
          object.setSatisfied(true);

          if ((object instanceof NodeCluster) || (object instanceof ProximityConstraint))
          {
            this.tzd.disconnectedEdges().clear();
          }
        }
        else {
          zyc(object);
        }
      }
    }
  }

  // Rebuilds both graphs with one node per original node.
  protected void bzc()
  {
    this.rzd.emptyTopology();
    this.tzd.emptyTopology();

    for (int v = 0; v < this.mzd; v++) {
      TSNode node = this.rzd.addNode();
      this.szd[v] = node;

      ((TSGraphObject)node).setUtilityObject(new Integer(v));

      TSNode mergedNode = this.tzd.addNode();
      List nodeList = new LinkedList();
      nodeList.add(new Integer(v));
      ((TSGraphObject)mergedNode).setUtilityObject(nodeList);
      this.uzd[v] = mergedNode;

      this.vzd[v] = false;
    }
  }

  private boolean jzc(LayoutConstraint object)
  {
    boolean satisfiable = true;

    if ((object instanceof NodeCluster)) {
      satisfiable = yyc((NodeCluster)object);
    }
    else if ((object instanceof ProximityConstraint)) {
      satisfiable = syc((ProximityConstraint)object);
    }

    return satisfiable;
  }

  private boolean yyc(NodeCluster object)
  {
    boolean valid = true;

    for (int i = 0; i < object.getNodeCount(); i++) {
      int nodeId = this.pzd[object.getNode(i)];
      // A node already merged by an ProximityConstraint constraint cannot join an NodeCluster merge.
      if (this.vzd[nodeId]) {
        valid = false;
        break;
      }
    }

    if ((valid) &&
      (!xyc(object))) {
      valid = false;
    }

    return valid;
  }

  // Returns false if merging the nodes would put two nodes of one level together.
  private boolean xyc(NodeCluster object)
  {
    boolean valid = true;

    for (int i = 0; i < this.wzd; i++) {
      this.xzd[i] = false;
    }
    for (int v = 0; v < object.getNodeCount(); v++) {
      int nodeId = this.pzd[object.getNode(v)];
      TSNode mergedNode = this.uzd[nodeId];

      // Each merged node is checked once, even if several constrained nodes map to it.
      if (!mergedNode.isVisited()) {
        List nodeList = (List)((TSGraphObject)mergedNode).getUtilityObject();
        Iterator iter = nodeList.iterator();
        while (iter.hasNext()) {
          int id = ((Integer)iter.next()).intValue();
          // Two ids of one level would end up in the same merged node.
          if (this.xzd[this.qzd[id]]) {
            valid = false;
            break;
          }

          this.xzd[this.qzd[id]] = true;
        }

        mergedNode.setVisited(true);
      }

      if (!valid) {
        break;
      }
    }

    // Flags are reset for all constrained nodes, even after an early break, because lzc and azc
    // need them false at the start.
    for (int v = 0; v < object.getNodeCount(); v++) {
      int nodeId = this.pzd[object.getNode(v)];
      this.uzd[nodeId].setVisited(false);
    }

    return valid;
  }

  // Returns false if a node sharing a level with another constrained node is already merged.
  private boolean syc(ProximityConstraint object)
  {
    boolean consistent = true;

    List nodes = new LinkedList();
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int nodeId = this.pzd[node];

      nodes.add(new Integer(nodeId));
    }

    Collection groups = mzc(nodes);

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
        List nodesAtMergedNode = (List)((TSGraphObject)this.uzd[nodeId]).getUtilityObject();

        // A node that is already part of a larger merged node cannot be merged again per level.
        if (nodesAtMergedNode.size() > 1) {
          consistent = false;
          break;
        }
      }
    }

    return consistent;
  }

  protected void pyc(LayoutConstraint object)
  {
    if ((object instanceof AlignmentConstraint))
      vyc((AlignmentConstraint)object);
    else if ((object instanceof NodeAdjacency))
      uyc((NodeAdjacency)object);
    else if ((object instanceof NodeCluster))
      lzc((NodeCluster)object);
    else
      gzc((ProximityConstraint)object);
  }

  // Chains the constrained nodes of each level with edges in both graphs.
  private void vyc(AlignmentConstraint object)
  {
    this.yzd.clear();
    this.zzd.clear();

    List nodes = new LinkedList();
    for (int i = 0; i < object.getAlignedCount(); i++) {
      int node = object.getAlignedNode(i);
      int nodeId = this.pzd[node];

      nodes.add(new Integer(nodeId));
    }

    Collection groups = mzc(nodes);

    Iterator groupsIter = groups.iterator();
    while (groupsIter.hasNext()) {
      List nodeList = (List)groupsIter.next();
      if (nodeList.size() < 2) {
        continue;
      }

      // Nodes are chained in constraint order. Ids 4, 7 and 9 on one level give edges 4->7 and
      // 7->9.
      Iterator j = nodeList.iterator();
      int firstId = ((Integer)j.next()).intValue();
      while (j.hasNext()) {
        int secondId = ((Integer)j.next()).intValue();

        TSNode first = this.szd[firstId];
        TSNode second = this.szd[secondId];
        TSEdge edge = this.rzd.addEdge(first, second);
        this.yzd.add(edge);

        first = this.uzd[firstId];
        second = this.uzd[secondId];
        // Inside one collapsed node the edge would be a self-loop, so none is added. Self-loops
        // are still added for NodeCluster merges.
        if (!hzc(first, second)) {
          edge = this.tzd.addEdge(first, second);
          this.zzd.add(edge);
        }

        firstId = secondId;
      }
    }
  }

  // Adds a hub node with edges from the first node set and to the second one.
  private void uyc(NodeAdjacency object)
  {
    // A hub needs only getBeforeCount + getAfterCount edges per graph. For example, 3 sources and 4 targets give 7
    // edges instead of 12.
    this.aae = this.rzd.addNode();
    this.bae = this.tzd.addNode();
    for (int i = 0; i < object.getBeforeCount(); i++) {
      int node = object.getBeforeNode(i);
      int id = this.pzd[node];

      TSNode nodePrim = this.szd[id];
      this.rzd.addEdge(nodePrim, this.aae);

      TSNode nodeMerged = this.uzd[id];
      this.tzd.addEdge(nodeMerged, this.bae);
    }

    for (int i = 0; i < object.getAfterCount(); i++) {
      int node = object.getAfterNode(i);
      int id = this.pzd[node];

      TSNode nodePrim = this.szd[id];
      this.rzd.addEdge(this.aae, nodePrim);

      TSNode nodeMerged = this.uzd[id];
      this.tzd.addEdge(this.bae, nodeMerged);
    }
  }

  // Merges all constrained nodes into one node.
  private void lzc(NodeCluster object)
  {
    this.dae.clear();
    this.cae.clear();

    for (int i = 0; i < object.getNodeCount(); i++) {
      int node = object.getNode(i);
      int nodeId = this.pzd[node];
      TSNode mergedNode = this.uzd[nodeId];

      // Several constrained nodes can share one merged node, which is replaced only once.
      if (mergedNode.isVisited()) {
        continue;
      }

      this.dae.add(mergedNode);
      // The visited flag tells azc which neighbours are being merged too.
      mergedNode.setVisited(true);
    }

    azc(this.dae);
  }

  // Merges the constrained nodes of each level into one node per level.
  private void gzc(ProximityConstraint object)
  {
    this.dae.clear();
    this.cae.clear();

    List nodes = new LinkedList();
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int nodeId = this.pzd[node];

      nodes.add(new Integer(nodeId));
    }

    Collection groups = mzc(nodes);

    Iterator groupsIter = groups.iterator();
    while (groupsIter.hasNext()) {
      List nodeList = (List)groupsIter.next();
      if (nodeList.size() <= 1)
      {
        continue;
      }

      List groupNodes = new LinkedList();
      Iterator j = nodeList.iterator();
      while (j.hasNext()) {
        int nodeId = ((Integer)j.next()).intValue();
        TSNode mergedNode = this.uzd[nodeId];

        if (mergedNode.isVisited()) {
          continue;
        }

        groupNodes.add(mergedNode);
        mergedNode.setVisited(true);
        // Marks the node as collapsed; ryc reads this flag.
        this.vzd[nodeId] = true;
      }

      azc(groupNodes);

      // All replaced nodes are gathered so oyc can restore them.
      this.dae.addAll(groupNodes);
    }

    // drop the self loops left on the new merged nodes
    LinkedList selfLoops = null;
    Iterator iter = this.cae.iterator();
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
        this.tzd.discard(selfLoop);
      }
    }
  }

  // Replaces the given merged nodes by a single new node carrying all their edges.
  private void azc(List nodeList)
  {
    List idList = new LinkedList();

    TSNode mergedNode = this.tzd.addNode();
    this.cae.add(mergedNode);

    Iterator j = nodeList.iterator();
    while (j.hasNext()) {
      TSNode subMergedNode = (TSNode)j.next();
      List nodesForNode = (List)((TSGraphObject)subMergedNode).getUtilityObject();
      idList.addAll(nodesForNode);

      List edges = subMergedNode.inEdges();
      Iterator k = edges.iterator();
      while (k.hasNext()) {
        TSEdge edge = (TSEdge)k.next();
        TSNode src = edge.getSourceNode();
        // Edges between replaced nodes become self-loops on the new node. Such an edge is copied
        // from both of its ends.
        if (src.isVisited()) {
          src = mergedNode;
        }
        // Old edges are not moved; they leave along with their node.
        this.tzd.addEdge(src, mergedNode);
      }

      edges = subMergedNode.outEdges();
      k = edges.iterator();
      while (k.hasNext()) {
        TSEdge edge = (TSEdge)k.next();
        TSNode tgt = edge.getTargetNode();
        if (tgt.isVisited()) {
          tgt = mergedNode;
        }
        this.tzd.addEdge(mergedNode, tgt);
      }
    }

    j = idList.iterator();
    while (j.hasNext()) {
      int id = ((Integer)j.next()).intValue();
      this.uzd[id] = mergedNode;
    }
    ((TSGraphObject)mergedNode).setUtilityObject(idList);

    // The nodes are removed rather than discarded so oyc can reinsert them. Their id lists stay
    // unchanged, which lets the old mapping be restored.
    j = nodeList.iterator();
    while (j.hasNext()) {
      TSNode node = (TSNode)j.next();
      this.tzd.remove(node);
    }
  }

  // Groups node indices by their level.
  private Collection mzc(List nodes)
  {
    Map map = new HashMap();

    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      int nodeId = ((Integer)iter.next()).intValue();

      // Ids keep their input order within a level. The order of the levels follows the HashMap and
      // is unspecified.
      List nodeList = (List)map.get(new Integer(this.qzd[nodeId]));
      if (nodeList == null) {
        nodeList = new LinkedList();
        map.put(new Integer(this.qzd[nodeId]), nodeList);
      }
      nodeList.add(new Integer(nodeId));
    }

    return map.values();
  }

  protected boolean nzc()
  {
    // The merged graph is checked only if the first check passes.
    return (dzc(this.rzd)) &&
      (dzc(this.tzd));
  }

  private boolean dzc(TSGraph graph)
  {
    DepthFirstTraversal gd = new DepthFirstTraversal(graph);

    BackEdgeObserver dfs = new BackEdgeObserver(gd);
    gd.traverse();

    return dfs.isAcyclic();
  }

  // Undoes the changes made by applying the given constraint.
  private void zyc(LayoutConstraint object)
  {
    if ((object instanceof AlignmentConstraint))
      czc();
    else if ((object instanceof NodeAdjacency))
      wyc();
    else if ((object instanceof NodeCluster))
      nyc();
    else
      kzc((ProximityConstraint)object);
  }

  private void czc()
  {
    Iterator iter = this.yzd.iterator();
    while (iter.hasNext()) {
      TSEdge orderEdge = (TSEdge)iter.next();
      this.rzd.discard(orderEdge);
    }

    iter = this.zzd.iterator();
    while (iter.hasNext()) {
      TSEdge mergedEdge = (TSEdge)iter.next();
      this.tzd.discard(mergedEdge);
    }
  }

  private void wyc() {
    // Only the hubs of the last NodeAdjacency are held, so only the latest one can be undone.
    this.rzd.discard(this.aae);
    this.tzd.discard(this.bae);
  }

  private void nyc() {
    oyc();
  }

  private void kzc(ProximityConstraint object)
  {
    oyc();

    // Resets the nodes that gzc merged, which stand alone again. A node that gzc skipped, alone on
    // its level, may stand in the merged node of an earlier constraint and keeps its flag.
    for (int i = 0; i < object.getMemberCount(); i++) {
      int node = object.getMember(i);
      int id = this.pzd[node];
      if (((List)((TSGraphObject)this.uzd[id]).getUtilityObject()).size() == 1) {
        this.vzd[id] = false;
      }
    }
  }

  // Discards the new merged nodes and puts the replaced ones back.
  private void oyc()
  {
    // New merged nodes go first. Then the replaced nodes return and uzd points back at them.
    Iterator iter = this.cae.iterator();
    while (iter.hasNext()) {
      TSNode mergedNode = (TSNode)iter.next();
      this.tzd.discard(mergedNode);
    }

    iter = this.dae.iterator();
    while (iter.hasNext()) {
      TSNode node = (TSNode)iter.next();
      // Clears the flag set by lzc or gzc.
      node.setVisited(false);

      List nodeList = (List)((TSGraphObject)node).getUtilityObject();

      this.tzd.insert(node);

      Iterator j = nodeList.iterator();
      while (j.hasNext()) {
        int id = ((Integer)j.next()).intValue();
        this.uzd[id] = node;
      }
    }
  }

  private boolean hzc(TSNode first, TSNode second)
  {
    boolean selfLoop = false;

    if ((first == second) && (ryc(first)))
    {
      selfLoop = true;
    }

    return selfLoop;
  }

  // Whether the merged node stands for nodes merged by an ProximityConstraint constraint.
  protected boolean ryc(TSNode node)
  {
    boolean collapse = false;

    List nodeList = (List)((TSGraphObject)node).getUtilityObject();
    if (nodeList != null) {
      if (nodeList.size() > 0) {
        // Decided by the first id alone. A null list, as on hub nodes, or an empty list gives
        // false.
        Integer id = (Integer)nodeList.get(0);
        if (this.vzd[id.intValue()]) {
          collapse = true;
        }
      }
    }

    return collapse;
  }

  protected List tyc()
  {
    return this.ozd;
  }

  protected TSNode izc(int id)
  {
    return this.szd[id];
  }

  protected TSNode ozc(int id)
  {
    return this.uzd[id];
  }

  protected TSGraph qyc()
  {
    return this.rzd;
  }

  protected TSGraph ezc()
  {
    return this.tzd;
  }
}
