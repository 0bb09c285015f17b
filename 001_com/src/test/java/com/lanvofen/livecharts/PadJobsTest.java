package com.lanvofen.livecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.applets.BrowserPad;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs of the pads: the chart's interval box and the browser pad's page address.
 */
public class PadJobsTest
{
    @Test
    public void intervalBoxReportsChosenValuesButNotItsFilling()
    {
        final List<Object> reported = new ArrayList<Object>();
        EditableComboBox box = new EditableComboBox(8, false, true)
        {
            @Override
            protected void onSelected(Object value)
            {
                reported.add(value);
            }
        };
        box.addItem("TICK");
        box.addItem("D");
        assertTrue(reported.isEmpty());

        box.setSelectedItem("D");
        box.setSelectedItem("5");
        assertEquals("[D, 5]", reported.toString());
        // a chosen value that is not listed is added after the listed ones
        assertEquals("5", box.getItemAt(2));
    }

    @Test
    public void browserPadAddsTheSymbolToItsPageAddress()
    {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("url", "http://host/page?name=welcome");
        assertEquals("http://host/page?name=welcome&symbol={symbol}", BrowserPad.buildUrlTemplate("browser", props, true));
        assertEquals("http://host/page?name=welcome", BrowserPad.buildUrlTemplate("browser", props, false));
    }
}
