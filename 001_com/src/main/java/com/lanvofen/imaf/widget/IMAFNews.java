/*
 * Widget whose base class builds and hosts a news pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFNews extends IMAFWidgetComponent
{
    public IMAFNews(String id, Properties initSessionProperties)
    {
        super(LCPadType.news, id, initSessionProperties);
    }
}
