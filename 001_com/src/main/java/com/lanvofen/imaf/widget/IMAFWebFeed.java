/*
 * Widget whose base class builds and hosts a webfeed pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFWebFeed extends IMAFWidgetComponent
{
    public IMAFWebFeed(String id, Properties initSessionProperties)
    {
        super(LCPadType.webfeed, id, initSessionProperties);
    }
}
