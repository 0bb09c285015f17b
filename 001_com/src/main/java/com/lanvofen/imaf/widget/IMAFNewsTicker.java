/*
 * Widget that passes the newsticker pad type, its id and its initial properties to the shared
 * base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFNewsTicker extends IMAFWidgetComponent
{
    public IMAFNewsTicker(String id, Properties initSessionProperties)
    {
        super(LCPadType.newsticker, id, initSessionProperties);
    }
}
