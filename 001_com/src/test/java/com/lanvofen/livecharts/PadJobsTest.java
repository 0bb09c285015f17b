package com.lanvofen.livecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.applets.BrowserPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LiveChartsFactory;
import com.lanvofen.livecharts.jtemplate.JTemplatePad;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Jobs of the pads: the chart's interval box, the browser pad's page address and the template
 * pad's symbol.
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

    @Test
    public void templatePadKeepsTheSymbolItIsGiven()
    {
        LCSessionProperties info = new LCSessionProperties();
        info.setProperty("type", "jtemplate");
        info.setBoolean("hassymbol", true);
        final LCPadInfo padInfo = new LCPadInfo(info);
        final LiveChartsFactory factory = new LiveChartsFactory();
        // a page that can unlink its pads and knows the template pad type
        LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
                : "getSymbolAutocompleteManager".equals(method.getName()) ? factory.getSymbolAutocompleteManager()
                : "getPadInfo".equals(method.getName()) ? padInfo
                : "getPadInfos".equals(method.getName()) ? Collections.singletonMap("jtemplate", padInfo)
                : "canUnlink".equals(method.getName()) ? Boolean.TRUE
                : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("type", "jtemplate");
        JTemplatePad pad = new JTemplatePad(state, props);
        pad.setSymbol("IBM");
        assertEquals("IBM", pad.getSymbol());
        // an empty symbol leaves the pad's symbol as it was
        pad.setSymbol("");
        assertEquals("IBM", pad.getSymbol());
    }
}
