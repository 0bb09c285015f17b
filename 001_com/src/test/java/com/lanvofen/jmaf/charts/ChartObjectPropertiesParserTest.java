/*
 * Reads back the strings that charts save for studies, annotations and price levels. The list
 * parsers walk a comma-separated list of Name(parameters) entries and hand back each entry's
 * parameters as raw text, nested parentheses included. The static ChartObjectPropertiesParser
 * methods then split that text into groups and convert each value to the class asked for, falling
 * back to defaults where a value is missing or unreadable. The last test edits two fields of a
 * GannFan's saved string and checks that setProperties followed by getProperties gives the same
 * string back.
 */
package com.lanvofen.jmaf.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvofen.jmaf.charts.annotation.AnnotationPropertiesParser;
import com.lanvofen.jmaf.charts.annotation.GannFan;
import com.lanvofen.jmaf.charts.study.StudyStringParser;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.StringToColor;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

/**
 * The saved strings of studies, annotations and price levels, read back as the chart reads them.
 */
public class ChartObjectPropertiesParserTest {

    @Test
    public void studyListGivesNameAndParametersOfEachStudy() {
        // Entries are separated by a comma and a space. Commas or semicolons inside a nested
        // parenthesis stay part of the entry's parameters.
        StudyStringParser parser = new StudyStringParser("MA(Close,10,red), RSI(Default,14,(1;2;3))");
        assertTrue(parser.hasMore());
        assertEquals("MA", parser.parseStudyName());
        assertEquals("Close,10,red", parser.parseStudyParameters());
        assertTrue(parser.hasMore());
        assertEquals("RSI", parser.parseStudyName());
        assertEquals("Default,14,(1;2;3)", parser.parseStudyParameters());
        assertFalse(parser.hasMore());

        // Read without hasMore, as the chart does for a single study.
        StudyStringParser single = new StudyStringParser("VMA(Close,MA,10,EMA,10,SMA,10)");
        assertTrue(single.isValid());
        assertEquals("VMA", single.parseStudyName());
        assertEquals("Close,MA,10,EMA,10,SMA,10", single.parseStudyParameters());

        // The field value is chosen from the candidate fields given as the second argument, so
        // "close" resolves to StandardFields.close. "10" becomes an Integer and "red" a Color.
        Object[] values = StudyStringParser.parseParameters(new Class[] { TimeSeriesField.class, Integer.class, Color.class },
                new TimeSeriesField[] { StandardFields.open, StandardFields.close }, "close,10,red", null);
        assertArrayEquals(new Object[] { StandardFields.close, 10, Color.red }, values);
    }

    @Test
    public void annotationListGivesPaneAggregationAndParameters() {
        DateTime start = new DateTime(2020, 1, 2, 10, 0, 0);
        // The first point's time is written with DateTime's own formatting and the second point's
        // literally. The color is written with ';' between its parts so that it does not split at
        // the commas.
        String line = "Line(" + start.toDateTimeString() + ",1.5,01/03/2020 16:30:00,2.5,2,"
                + StringToColor.formatColor(new Color(10, 20, 30), ';') + ",true)";
        // The "[1,I:15]" prefix gives the first entry pane 1 and aggregation I:15. The second
        // entry has no prefix and gets pane 0 and a null aggregation.
        AnnotationPropertiesParser parser = new AnnotationPropertiesParser("[1,I:15]" + line + ", Text(01/02/2020 10:00:00,3,abc)");

        assertTrue(parser.nextAnnotation());
        assertEquals("Line", parser.getAnnotationName());
        assertEquals(1, parser.getPaneIndex());
        assertEquals("I:15", parser.getAggregation());
        String parameters = parser.getParameters();
        // Dropping the first five characters, "Line(", and the closing parenthesis leaves exactly
        // the parameters.
        assertEquals(line.substring(5, line.length() - 1), parameters);

        // The parameters split into the two points and the style, as TwoPointAnnotation reads them.
        String[] parts = ChartObjectPropertiesParser.splitParameters(parameters, 4);
        // splitParameters cuts after the fourth value. parts[0] holds the two time and price
        // points, and parts[1] holds the width, color and flag.
        Object[] points = ChartObjectPropertiesParser.parseParameters(
                new Class[] { ConstDateTime.class, Double.class, ConstDateTime.class, Double.class }, parts[0]);
        assertEquals(start.toDateTimeString(), ((ConstDateTime) points[0]).toDateTimeString());
        assertEquals(1.5, points[1]);
        assertEquals("01/03/2020 16:30:00", ((ConstDateTime) points[2]).toDateTimeString());
        assertEquals(2.5, points[3]);
        Object[] style = ChartObjectPropertiesParser.parse(new Class[] { Integer.class, Color.class, Boolean.class }, parts[1]);
        assertArrayEquals(new Object[] { 2, new Color(10, 20, 30), Boolean.TRUE }, style);

        // hasMore both tests for the next entry and moves to it, since the name read right after
        // it is the second entry's.
        assertTrue(parser.hasMore());
        assertEquals("Text", parser.getAnnotationName());
        assertEquals(0, parser.getPaneIndex());
        assertNull(parser.getAggregation());
        assertEquals("01/02/2020 10:00:00,3,abc", parser.getParameters());
        assertFalse(parser.hasMore());
    }

    @Test
    public void priceLevelListGivesTheFullStringOfEachLevel() {
        PriceLevelPropertiesParser parser = new PriceLevelPropertiesParser("PriceLevel(12.5,(10;20;30),solid,a%20b), PriceLevel(3,red,dash,)");
        assertTrue(parser.nextPriceLevel());
        String first = parser.getResult();
        // The "%20" comes back as written; the parser does not decode it.
        assertEquals("12.5,(10;20;30),solid,a%20b", first);
        Object[] values = ChartObjectPropertiesParser.parse(new Class[] { Double.class, Color.class, String.class, String.class }, first);
        assertArrayEquals(new Object[] { 12.5, new Color(10, 20, 30), "solid", "a%20b" }, values);
        assertTrue(parser.hasMore());
        // An empty last value is kept as a trailing comma.
        assertEquals("3,red,dash,", parser.getResult());
        assertFalse(parser.hasMore());
    }

    @Test
    public void missingOrUnreadableValuesTakeTheirDefaults() {
        Font font = new Font("SansSerif", Font.BOLD, 14);
        // "x" cannot be read as an Integer and the third value is empty, so both take their
        // defaults, 7 and FALSE. The font is read from its semicolon form, and the missing fifth
        // value takes 1.0.
        Object[] values = ChartObjectPropertiesParser.parseWithDefaults(
                new Class[] { Color.class, Integer.class, Boolean.class, Font.class, Double.class },
                "blue,x,,SansSerif;BOLD;14", new Object[] { Color.black, 7, Boolean.FALSE, null, 1.0 });
        assertArrayEquals(new Object[] { Color.blue, 7, Boolean.FALSE, font, 1.0 }, values);
        assertNull(ChartObjectPropertiesParser.parseValues(new Class[] { Double.class }, null));
        // The 2 counts top-level values only, so the comma inside the parenthesis does not split
        // the first part.
        assertArrayEquals(new String[] { "a,(1,2)", "b,c" }, ChartObjectPropertiesParser.splitValues("a,(1,2),b,c", 2));
    }

    @Test
    public void malformedListsAreRejected() {
        assertFalse(new StudyStringParser("MA(Close,10").isValid());
        try {
            // The annotation parser checks the pane prefix in its constructor and throws there,
            // before any entry is read.
            new AnnotationPropertiesParser("[0,D Line(a)");
            fail("unclosed pane prefix accepted");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void gannFanReadsBackTheStringItSaved() {
        // Splitting the default string and replacing two fields gives a saved form with
        // non-default values. The round trip must reproduce it field for field.
        String[] fields = new GannFan().getProperties().split(",");
        fields[9] = "80.0";   // angle of the first line
        fields[18] = "3";     // width of the first line
        String saved = String.join(",", fields);
        GannFan fan = new GannFan();
        fan.setProperties(saved);
        assertEquals(saved, fan.getProperties());
    }
}
