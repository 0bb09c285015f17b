/*
 * Checks that DateCellRenderer reads dates typed as 01-01-80, 19800101, 01/01/80 and dd MMM yy
 * into the model form, such as 19800101. Two-digit years fall between 1980 and 2079, so 80 gives
 * 1980 and 79 gives 2079. A date shown in the view format must read back to the same day, and a
 * date that does not exist renders as the invalid token.
 */
package org.raltatix.renderers;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.raltatix.core.ColumnRenderer;

public class DateCellRendererTest {

    @Test
    public void fourFormatsReadAndTwoDigitYearsStartIn1980() {
        DateCellRenderer renderer = new DateCellRenderer();
        // Month 0 is January in GregorianCalendar, so this is 1 January 1980.
        Date newYear1980 = new GregorianCalendar(1980, 0, 1).getTime();
        assertEquals("19800101", model("01-01-80"));
        assertEquals("19800101", model("19800101"));
        assertEquals("19800101", model("01/01/80"));
        // The month name comes from the default locale.
        assertEquals("19800101", model(new SimpleDateFormat("dd MMM yy").format(newYear1980)));
        assertEquals("20791231", model("31/12/79"));
        // The editor shows the view format, which must read back to the same day.
        assertEquals("19800101", model(DateCellRenderer.viewFormat_.format(newYear1980)));
        assertEquals(DateCellRenderer.viewFormat_.format(newYear1980), renderer.render("01/01/80").getText());
    }

    @Test
    public void aDateThatDoesNotExistRendersAsInvalid() {
        assertEquals(ColumnRenderer.INVALID_TOKEN, new DateCellRenderer().render("31/02/85").getText());
    }

    /**
     * Parses the typed text with getDateFromView and formats the result with the model format.
     */
    private static String model(String view) {
        return DateCellRenderer.modelFormat_.format(DateCellRenderer.getDateFromView(view));
    }
}
