/*
 * Widget that passes the futopt pad type, its id and its initial properties to the shared base.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFFutureOption extends IMAFWidgetComponent
{
    public IMAFFutureOption(String id, Properties initSessionProperties)
    {
        super(LCPadType.futopt, id, initSessionProperties);
    }
}
