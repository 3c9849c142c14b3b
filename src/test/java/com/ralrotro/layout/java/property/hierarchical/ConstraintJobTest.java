/*
 * Exercises level, left-to-right group order and straight-edge order constraints held as tailor
 * properties on one graph. It covers their validity check, their text form and reading that text
 * back. Validity is recomputed by computeIfValidConstraint and then read through isValid, so each
 * change to a list is followed by a fresh computation before the assertion. Writing maps nodes and
 * edges to IDs through a TSGraphObjectTable, and reading uses the same table to turn the IDs back
 * into list entries.
 */
package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.util.TSParser;
import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The job: constraints on a graph are validated, written, and read back to the same objects.
 */
public class ConstraintJobTest {

    @Test
    public void constraintsValidateAndSurviveWriteAndRead() throws Exception {
        TSDGraph graph = new TSDGraph();
        TSNode a = graph.addNode();
        TSNode b = graph.addNode();
        TSNode c = graph.addNode();
        TSEdge ab = graph.addEdge(a, b);
        TSEdge bc = graph.addEdge(b, c);

        // The node list starts empty, with priority 2 and level 4; the expected text further down
        // shows these fields.
        TSLevelConstraint level = new TSLevelConstraint("level one",
            TSLevelConstraint.CONSTRAINT_EXACT_LEVEL, new Vector(), 2, 4);
        // a appears in both the first and the second list.
        TSGroupsLeftToRightOrderConstraint groups = new TSGroupsLeftToRightOrderConstraint("groups",
            list(a), list(a, b), 3);
        // The same edge appears twice in one list.
        TSStraightEdgesOrderConstraint straight = new TSStraightEdgesOrderConstraint("straight",
            list(ab, ab), 1);
        graph.setTailorProperty(level);
        graph.setTailorProperty(groups);
        graph.setTailorProperty(straight);
        // Constraints of different classes, and of one property name, coexist on the graph.
        assertEquals(Arrays.asList(level, groups, straight), graph.getTailorProperties());

        // Empty, or a node repeated within or across lists: invalid.
        level.computeIfValidConstraint();
        groups.computeIfValidConstraint();
        straight.computeIfValidConstraint();
        assertFalse(level.isValid());
        assertFalse(groups.isValid());
        assertFalse(straight.isValid());

        level.addToList(a);
        // Adding a twice makes a duplicate within one list, which is still invalid.
        level.addToList(a);
        level.computeIfValidConstraint();
        assertFalse(level.isValid());

        // remove drops only one of the two copies: both the written node list and the read-back
        // list hold a single a.
        level.remove(a);
        groups.setSecondList(list(b, c));
        straight.setList(list(ab, bc));
        level.computeIfValidConstraint();
        groups.computeIfValidConstraint();
        straight.computeIfValidConstraint();
        assertTrue(level.isValid());
        assertTrue(groups.isValid());
        assertTrue(straight.isValid());

        TSGraphObjectTable table = new TSGraphObjectTable();
        StringWriter writer = new StringWriter();
        level.write(table, writer);
        assertEquals(TSLevelConstraint.class.getName() + ":\n{\ntext: level one\npriority: 2\n"
            + "constraintType: 2\nlevelNumber: 4\nnodeList:\n{\nnode: " + table.getID(a) + "\n}\n}\n",
            writer.toString());
        // All three constraints go into one writer one after another, so the parser must read them
        // back in the same order.
        groups.write(table, writer);
        straight.write(table, writer);

        // The parser and the table are the same ones used for writing, so the IDs in the text
        // resolve through the table that produced them.
        TSParser parser = new TSParser(new StringReader(writer.toString()));
        TSLevelConstraint levelRead = (TSLevelConstraint) readNext(table, parser);
        TSGroupsLeftToRightOrderConstraint groupsRead = (TSGroupsLeftToRightOrderConstraint) readNext(table, parser);
        TSStraightEdgesOrderConstraint straightRead = (TSStraightEdgesOrderConstraint) readNext(table, parser);

        assertEquals("level one", levelRead.getName());
        assertEquals(2, levelRead.getPriority());
        assertEquals(TSLevelConstraint.CONSTRAINT_EXACT_LEVEL, levelRead.getConstraintType());
        assertEquals(4, levelRead.getLevel());
        // Vector equality compares elements in order, so this holds only if the read list has
        // exactly one element, equal to a.
        assertEquals(list(a), levelRead.getList());

        assertEquals("groups", groupsRead.getName());
        assertEquals(3, groupsRead.getPriority());
        assertEquals(list(a), groupsRead.getFirstList());
        assertEquals(list(b, c), groupsRead.getSecondList());

        assertEquals("straight", straightRead.getName());
        assertEquals(1, straightRead.getPriority());
        assertEquals(list(ab, bc), straightRead.getList());
    }

    /**
     * Does what the caller of read does: consumes the class name line and the opening brace,
     * lets a new instance of that class read its fields, then consumes the closing brace.
     */
    private static TSLayoutConstraintProperty readNext(TSGraphObjectTable table, TSParser parser) throws Exception {
        // Reflective creation needs an accessible no-argument constructor on each constraint
        // class.
        TSLayoutConstraintProperty constraint = (TSLayoutConstraintProperty)
            Class.forName(parser.getString()).getDeclaredConstructor().newInstance();
        parser.parseOpenBracket();
        // read is handed the parser just past the opening brace and must leave it at the closing
        // brace.
        constraint.read(table, parser);
        parser.parseCloseBracket();
        return constraint;
    }

    private static List list(Object... objects) {
        // The result is a raw Vector, so it compares element by element with the constraints' own
        // lists.
        return new Vector(Arrays.asList(objects));
    }
}
