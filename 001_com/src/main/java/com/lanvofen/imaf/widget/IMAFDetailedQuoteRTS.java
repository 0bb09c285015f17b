/*
 * Widget that passes the detailedquoterts pad type, its id and its initial properties to the
 * shared base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFDetailedQuoteRTS extends IMAFWidgetComponent
{
    public IMAFDetailedQuoteRTS(String id, Properties initSessionProperties)
    {
        super(LCPadType.detailedquoterts, id, initSessionProperties);
    }
}
