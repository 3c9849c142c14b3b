/*
 * Holds only static name constants, grouped by layout. Each name is built from a group string, a
 * key that starts with the group's last part, and a default value. The layout property classes
 * seed their value from that default. Boolean, double and int names differ only in the type of the
 * default.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.layout.property.TSBooleanPropertyName;
import com.ralrotro.layout.property.TSDoublePropertyName;
import com.ralrotro.layout.property.TSIntPropertyName;

/**
 * The names of the layout tailor properties, each with the value an object has when it holds
 * no property of that name. Spacings are in drawing units; proportional spacings are fractions
 * of the object sizes.
 */
public class TSTailorProperties {

    /**
     * These group strings are passed first to every name in their section, so changing one changes
     * the group of all those names.
     */
    private static final String HIERARCHICAL = "layout.java.hierarchical";
    private static final String SYMMETRIC = "layout.java.symmetric";
    private static final String COMPONENTS = "layout.java.components";
    private static final String LABELING = "layout.java.labeling";

    // Hierarchical layout.

    public static final TSBooleanPropertyName HIERARCHICAL_STRAIGHTEN_EDGES =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.straightenEdges", true);

    public static final TSBooleanPropertyName HIERARCHICAL_LOOPS_DOWNWARD =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.loopsDownward", false);

    /**
     * The default is 20.0 drawing units, measured from object to object rather than as a fraction
     * of their sizes.
     */
    public static final TSDoublePropertyName HIERARCHICAL_CONSTANT_NODE_SPACING =
        new TSDoublePropertyName(HIERARCHICAL, "hierarchical.constantNodeSpacing", 20.0);

    /**
     * This spacing is a fraction of the object sizes, not drawing units, and it defaults to 0.0.
     */
    public static final TSDoublePropertyName HIERARCHICAL_PROPORTIONAL_NODE_SPACING =
        new TSDoublePropertyName(HIERARCHICAL, "hierarchical.proportionalNodeSpacing", 0.0);

    /**
     * The default is 10.0 drawing units, half the default constant node spacing.
     */
    public static final TSDoublePropertyName HIERARCHICAL_EDGE_SPACING =
        new TSDoublePropertyName(HIERARCHICAL, "hierarchical.edgeSpacing", 10.0);

    /**
     * The default is 40.0 drawing units, twice the default node spacing; it is not used while
     * variable level spacing is on.
     */
    public static final TSDoublePropertyName HIERARCHICAL_CONSTANT_LEVEL_SPACING =
        new TSDoublePropertyName(HIERARCHICAL, "hierarchical.constantLevelSpacing", 40.0);

    /**
     * This spacing is a fraction of the object sizes and defaults to 0.0; it is not used while
     * variable level spacing is on.
     */
    public static final TSDoublePropertyName HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING =
        new TSDoublePropertyName(HIERARCHICAL, "hierarchical.proportionalLevelSpacing", 0.0);

    /**
     * When true, the level spacing follows the contents of the levels and the two level
     * spacings are not used.
     */
    public static final TSBooleanPropertyName HIERARCHICAL_VARIABLE_LEVEL_SPACING =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.variableLevelSpacing", false);

    /**
     * How nodes line up within a level: 0, 1 or 2.
     */
    public static final TSIntPropertyName HIERARCHICAL_LEVEL_ALIGNMENT =
        new TSIntPropertyName(HIERARCHICAL, "hierarchical.levelAlignment", 0);

    public static final TSBooleanPropertyName HIERARCHICAL_ALLOW_EMPTY_LEVELS =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.allowEmptyLevels", false);

    /**
     * The direction in which the levels follow each other: +x, +y, -x or -y for 0 to 3.
     */
    public static final TSIntPropertyName HIERARCHICAL_LEVEL_ORIENTATION =
        new TSIntPropertyName(HIERARCHICAL, "hierarchical.levelOrientation", 0);

    public static final TSBooleanPropertyName HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.incrementalWithinComponentLayout", false);

    public static final TSBooleanPropertyName HIERARCHICAL_ORTHOGONAL_ROUTING =
        new TSBooleanPropertyName(HIERARCHICAL, "hierarchical.orthogonalRouting", false);

    /**
     * The level the hierarchical layout put a node on; the layout sets it on every node.
     */
    public static final TSIntPropertyName HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT =
        new TSIntPropertyName(HIERARCHICAL, "hierarchical.nodeActualLevelNumberPostLayout", 0);

    // Symmetric layout.

    public static final TSBooleanPropertyName SYMMETRIC_NODE_CONSTRAINED =
        new TSBooleanPropertyName(SYMMETRIC, "symmetric.nodeConstrained", false);

    // Components and disconnected nodes.

    public static final TSBooleanPropertyName DETECT_DISCONNECTED_COMPONENTS =
        new TSBooleanPropertyName(COMPONENTS, "components.detectDisconnectedComponents", true);

    /**
     * The default is 40.0 drawing units, the same as the default constant level spacing.
     */
    public static final TSDoublePropertyName COMPONENTS_CONSTANT_SPACING =
        new TSDoublePropertyName(COMPONENTS, "components.constantSpacing", 40.0);

    /**
     * This spacing is a fraction of the object sizes, not drawing units, and it defaults to 0.0.
     */
    public static final TSDoublePropertyName COMPONENTS_PROPORTIONAL_SPACING =
        new TSDoublePropertyName(COMPONENTS, "components.proportionalSpacing", 0.0);

    /**
     * The height to width ratio that the packed components aim at.
     */
    public static final TSDoublePropertyName SPECIFIED_ASPECT_RATIO =
        new TSDoublePropertyName(COMPONENTS, "components.specifiedAspectRatio", 1.0);

    public static final TSBooleanPropertyName COMPONENTS_INCREMENTAL_COMPACTION =
        new TSBooleanPropertyName(COMPONENTS, "components.incrementalCompaction", false);

    public static final TSBooleanPropertyName INCREMENTAL_COMPONENTS_LAYOUT =
        new TSBooleanPropertyName(COMPONENTS, "components.incrementalLayout", false);

    /**
     * This is on by default, like the detection of disconnected components above.
     */
    public static final TSBooleanPropertyName DETECT_DISCONNECTED_NODES =
        new TSBooleanPropertyName(COMPONENTS, "components.detectDisconnectedNodes", true);

    /**
     * The default is 20.0 drawing units, half the default spacing between components.
     */
    public static final TSDoublePropertyName DISCONNECTED_NODES_CONSTANT_SPACING =
        new TSDoublePropertyName(COMPONENTS, "components.disconnectedNodesConstantSpacing", 20.0);

    /**
     * This spacing is a fraction of the object sizes and defaults to 0.0, like the other
     * proportional spacings.
     */
    public static final TSDoublePropertyName DISCONNECTED_NODES_PROPORTIONAL_SPACING =
        new TSDoublePropertyName(COMPONENTS, "components.disconnectedNodesProportionalSpacing", 0.0);

    // Labeling.

    /**
     * Where an edge label sits along its edge: 0 source, 1 middle, 2 target, 3 none.
     */
    public static final TSIntPropertyName EDGE_LABEL_ASSOCIATION =
        new TSIntPropertyName(LABELING, "labeling.edgeLabelAssociation", 1);

    /**
     * The side of its edge an edge label sits on: 0 above, 1 below, 2 left, 3 right, 4 center.
     */
    public static final TSIntPropertyName EDGE_LABEL_REGION =
        new TSIntPropertyName(LABELING, "labeling.edgeLabelRegion", 0);

    /**
     * 0 horizontal, 1 vertical.
     */
    public static final TSIntPropertyName NODE_LABEL_ORIENTATION =
        new TSIntPropertyName(LABELING, "labeling.nodeLabelOrientation", 0);

    /**
     * Where a node label sits on its node: 0 top, 1 bottom, 2 left, 3 right, 4 auto, 5 center.
     */
    public static final TSIntPropertyName NODE_LABEL_REGION =
        new TSIntPropertyName(LABELING, "labeling.nodeLabelRegion", 5);

    /**
     * Where a node label sits within its region: 0 top, 1 center, 2 bottom, 3 any, 4 left,
     * 5 right.
     */
    public static final TSIntPropertyName NODE_LABEL_LOCATION =
        new TSIntPropertyName(LABELING, "labeling.nodeLabelLocation", 1);

    public static final TSBooleanPropertyName INCREMENTAL_LABELING_LAYOUT =
        new TSBooleanPropertyName(LABELING, "labeling.incrementalLayout", false);
}
