/*
 * Widget that passes the marketdepth pad type, its id and its initial properties to the shared
 * base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFMarketDepth extends IMAFWidgetComponent
{
    public IMAFMarketDepth(String id, Properties initSessionProperties)
    {
        super(LCPadType.marketdepth, id, initSessionProperties);
    }
}
