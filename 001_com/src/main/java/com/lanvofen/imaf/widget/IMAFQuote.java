/*
 * Widget whose base class builds and hosts a quotes pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFQuote extends IMAFWidgetComponent
{
    public IMAFQuote(String id, Properties initSessionProperties)
    {
        super(LCPadType.quotes, id, initSessionProperties);
    }
}
