/*
 * Widget that passes the detailedquote pad type, its id and its initial properties to the shared
 * base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFDetailedQuote extends IMAFWidgetComponent
{
    public IMAFDetailedQuote(String id, Properties initSessionProperties)
    {
        super(LCPadType.detailedquote, id, initSessionProperties);
    }
}
