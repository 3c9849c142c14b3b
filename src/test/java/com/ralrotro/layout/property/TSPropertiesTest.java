/*
 * Checks that TSProperties.getValue reads a tailor property from a graph. It returns the key's
 * default while the graph has none set, and the set value once a property object for that key is
 * attached with setTailorProperty. Each property is built from its key, given a current value,
 * then attached.
 */
package com.ralrotro.layout.property;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TSPropertiesTest {

    /**
     * A graph without a property reads the key's default; once the property is set, its value.
     */
    @Test
    public void getValueFallsBackToTheDefaultAndReadsASetValue() {
        TSDGraph graph = new TSDGraph();

        // On a new graph the defaults are detection on, orientation 0 and level spacing 40.
        assertTrue(TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES));
        assertEquals(0, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION));
        // A delta of 0.0 demands exact equality, so the default must be exactly 40.0.
        assertEquals(40.0, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING), 0.0);

        TSBooleanLayoutProperty detect = new TSBooleanLayoutProperty(TSTailorProperties.DETECT_DISCONNECTED_NODES);
        detect.setCurrentValue(false);
        // The property takes effect only once it is attached to the graph; setting its current
        // value alone is not enough for getValue.
        graph.setTailorProperty(detect);
        TSIntLayoutProperty orientation = new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        orientation.setCurrentValue(3);
        graph.setTailorProperty(orientation);
        TSDoubleLayoutProperty spacing = new TSDoubleLayoutProperty(TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING);
        spacing.setCurrentValue(0.3);
        graph.setTailorProperty(spacing);

        // Each read returns the value just set: false, 3 and 0.3.
        assertFalse(TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES));
        assertEquals(3, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION));
        assertEquals(0.3, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING), 0.0);
        // Other keys keep their defaults.
        assertTrue(TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_COMPONENTS));
    }
}
