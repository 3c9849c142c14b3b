/*
 * Declares the contract a layout service offers: callers can ask which styles, server type and
 * version it reports, then run a global, incremental or settings-driven layout on one graph or on
 * every graph of a manager. Every layout call may throw any exception.
 */
package com.ralrotro.layout;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;

/**
 * A layout server: lays out a graph, or all graphs of a graph manager, in the layout style set
 * on each graph.
 */
public interface TSLayoutServer {

    /**
     * Returns the layout styles this server supports, separated by commas.
     */
    String getAvailableStyles();

    String getServerVersion();

    String getServerType();

    /**
     * A plain flag query with no parameters; the implementation decides its value.
     */
    boolean isPureJavaLayout();

    /**
     * Lays out the graph from scratch, ignoring the current positions.
     */
    void globalLayout(TSDGraph graph) throws Exception;

    void globalLayout(TSDGraphManager graphManager) throws Exception;

    /**
     * Lays out the graph while keeping the positions it has as far as possible.
     */
    void incrementalLayout(TSDGraph graph) throws Exception;

    void incrementalLayout(TSDGraphManager graphManager) throws Exception;

    /**
     * Lays out the graph, globally or incrementally as its settings say.
     */
    void layout(TSDGraph graph) throws Exception;

    void layout(TSDGraphManager graphManager) throws Exception;
}
