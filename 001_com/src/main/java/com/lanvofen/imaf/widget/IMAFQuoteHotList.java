/*
 * Widget that passes the quotehotl pad type, its id and its initial properties to the shared base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFQuoteHotList extends IMAFWidgetComponent
{
    public IMAFQuoteHotList(String id, Properties initSessionProperties)
    {
        super(LCPadType.quotehotl, id, initSessionProperties);
    }
}
