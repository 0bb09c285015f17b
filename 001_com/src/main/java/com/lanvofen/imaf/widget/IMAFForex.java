/*
 * Widget whose base class builds and hosts a forex pad for the given id and initial properties.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.livecharts.applets.LCPadType;

import java.util.Properties;

public class IMAFForex extends IMAFWidgetComponent
{
    public IMAFForex(String id, Properties initSessionProperties)
    {
        super(LCPadType.forex, id, initSessionProperties);
    }
}
