/*
 * Widget whose base class builds and hosts a hotlist pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFHotlist extends IMAFWidgetComponent
{
    public IMAFHotlist(String id, Properties initSessionProperties)
    {
        super(LCPadType.hotlist, id, initSessionProperties);
    }
}
