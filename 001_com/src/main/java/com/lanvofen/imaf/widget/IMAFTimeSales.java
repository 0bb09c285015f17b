/*
 * Widget whose base class builds and hosts a timesales pad for the given id and initial
 * properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFTimeSales extends IMAFWidgetComponent
{
    public IMAFTimeSales(String id, Properties initSessionProperties)
    {
        super(LCPadType.timesales, id, initSessionProperties);
    }
}
