/*
 * setIncremental records each graph's properties under the three keys in savedValues before it
 * installs the forced ones. restoreValues later reads and removes that entry. A graph forced
 * through either setIncremental overload can be restored by either restoreValues overload. The
 * manager overload collects the main display graph and its nested graphs at call time, so a graph
 * nested afterwards is not forced. Nor is such a graph restored by restoreValues(), unless it was
 * forced separately.
 */
package com.ralrotro.layout.java;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.property.TSBooleanPropertyName;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Forces a graph, or every graph of a graph manager, to be laid out globally or incrementally
 * for one run, and afterwards puts back the settings the graphs had before.
 * <p>
 * The setting is the set of incremental tailors that the layout reads on a graph: how components
 * are placed, how the hierarchical layout treats each component, and how labels are placed.
 * Each forced value is a new property object, so a property that other objects share is never
 * changed; restoring sets the earlier property object again, or removes the forced one where the
 * graph held none.
 */
public class TSIncrementalProcessor
{
    /** The incremental tailors forced for a run. */
    private static final TSBooleanPropertyName[] INCREMENTAL_KEYS = {
        TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT,
        TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT,
        TSTailorProperties.INCREMENTAL_LABELING_LAYOUT};

    private TSDGraphManager graphManager;

    /**
     * For each graph forced and not yet restored, the properties it held under the incremental
     * keys before, in key order; null where it held none.
     */
    private Map<TSDGraph, TSTailorProperty[]> savedValues = new IdentityHashMap<TSDGraph, TSTailorProperty[]>();

    /**
     * Creates a processor for the graphs of the given manager.
     */
    public TSIncrementalProcessor(TSDGraphManager graphManager)
    {
        this.graphManager = graphManager;
    }

    /**
     * Forces the incremental setting of every graph of the manager: its main display graph and
     * all graphs nested in it.
     */
    public void setIncremental(boolean incremental)
    {
        for (Iterator i = this.managerGraphs().iterator(); i.hasNext();)
        {
            this.setIncremental((TSDGraph) i.next(), incremental);
        }
    }

    /**
     * Forces the incremental setting of the given graph. Forcing a graph twice before restoring
     * it keeps the values it had before the first time.
     */
    public void setIncremental(TSDGraph graph, boolean incremental)
    {
        // Without this check, a second force would record the first forced properties as the
        // earlier ones, and restoring would leave them in place.
        if (!this.savedValues.containsKey(graph))
        {
            TSTailorProperty[] previous = new TSTailorProperty[INCREMENTAL_KEYS.length];
            for (int k = 0; k < INCREMENTAL_KEYS.length; k++)
            {
                previous[k] = graph.getTailorProperty(INCREMENTAL_KEYS[k]);
            }
            this.savedValues.put(graph, previous);
        }
        for (int k = 0; k < INCREMENTAL_KEYS.length; k++)
        {
            TSBooleanLayoutProperty forced = new TSBooleanLayoutProperty(INCREMENTAL_KEYS[k]);
            forced.setCurrentValue(incremental);
            graph.setTailorProperty(forced);
        }
    }

    /**
     * Puts back the settings of every graph forced through this processor.
     */
    public void restoreValues()
    {
        // The keys are copied first because restoreValues(graph) removes entries from savedValues,
        // and removing them during iteration over the live key set would throw a
        // ConcurrentModificationException.
        Object[] graphs = this.savedValues.keySet().toArray();
        for (int g = 0; g < graphs.length; g++)
        {
            this.restoreValues((TSDGraph) graphs[g]);
        }
    }

    /**
     * Puts back the settings the given graph had before it was forced. A graph that was not
     * forced is left as it is.
     */
    public void restoreValues(TSDGraph graph)
    {
        // remove both fetches and forgets the entry, so restoring the same graph a second time
        // stops at the null check.
        TSTailorProperty[] previous = this.savedValues.remove(graph);
        if (previous == null)
        {
            return;
        }
        for (int k = 0; k < INCREMENTAL_KEYS.length; k++)
        {
            if (previous[k] != null)
            {
                // The very object the graph held before is set again, so whatever it shared with
                // other objects is as it was.
                graph.setTailorProperty(previous[k]);
            }
            else
            {
                // The graph held no property under this key, so the forced one, looked up by the
                // key, is removed from the tailor map.
                graph.getTailorMap().removeTailorProperty(graph.getTailorProperty(INCREMENTAL_KEYS[k]));
            }
        }
    }

    /**
     * Returns the main display graph of the manager and every graph nested in it.
     */
    private List managerGraphs()
    {
        List graphs = new GraphObjectList();
        TSDGraph mainGraph = this.graphManager.getMainDisplayGraph();
        TSNestingManager.buildAllNestedGraphList(mainGraph, graphs, false);
        // The main graph goes after its nested graphs, matching the order TSRandomLayout uses.
        graphs.add(mainGraph);
        return graphs;
    }
}
