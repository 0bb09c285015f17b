/*
 * Gives every standard tool the same scale handlers: each vertical scale gets a VerticalScaleTool
 * and each time scale a TimeScaleTool. Both factory methods are final, so subclasses cannot
 * replace them.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.util.ArrayUtil;

public abstract class StandardToolBase extends GenericTool
{
    @Override
    protected final ArrayUtil createVerticalScaleTool( VerticalScaleControl scale )
    {
        return new VerticalScaleTool( scale );
    }

    @Override
    protected final ArrayUtil createTimeScaleTool( TimeScaleControl scale )
    {
        return new TimeScaleTool( scale );
    }
}
