/*
 * Widget whose base class builds and hosts an options pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFOption extends IMAFWidgetComponent
{
    public IMAFOption(String id, Properties initSessionProperties)
    {
        super(LCPadType.options, id, initSessionProperties);
    }
}
