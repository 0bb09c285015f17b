/*
 * Widget whose base class builds and hosts a chart pad for the given id and initial session
 * properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFChart extends IMAFWidgetComponent
{
    public IMAFChart(String id, Properties initSessionProperties)
    {
        super(LCPadType.chart, id, initSessionProperties);
    }
}
