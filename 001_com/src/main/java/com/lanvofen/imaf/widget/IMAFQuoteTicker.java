/*
 * Widget that passes the quoteticker pad type, its id and its initial properties to the shared
 * base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFQuoteTicker extends IMAFWidgetComponent
{
    public IMAFQuoteTicker(String id, Properties initSessionProperties)
    {
        super(LCPadType.quoteticker, id, initSessionProperties);
    }
}
