/*
 * Handles the mouse on a chart's time scale. A left-button drag changes the bar width, a double
 * click calls moveReferenceToLast, and an Alt click undoes a zoom. The tool listens to chart
 * properties to choose the cursor, showing a resize cursor only when no stretch period is set.
 * refresh removes every listener the constructor added.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartPropertiesListener;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.util.ArrayUtil;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final class TimeScaleTool extends ArrayUtil implements ChartPropertiesListener, MouseListener,
                                                       MouseMotionListener
{
    private TimeScaleControl timeScale;
    private ChartProperties  chartProperties;
    private boolean          dragging = false;
    private int              dragStartX;
    private int              startBarWidth;

    public TimeScaleTool(TimeScaleControl timeScale)
    {
        super(timeScale.getRealPanel());

        this.timeScale = timeScale;
        this.timeScale.addMouseListener(this);
        this.timeScale.addMouseMotionListener(this);
        chartProperties = this.timeScale.getChartSpace().getChartProperties();
        // Called once directly so the cursor is right before any property change arrives.
        onPropertiesChanged(chartProperties);
        chartProperties.addListener(this);
    }

    public void onPropertiesChanged(ChartProperties properties)
    {
        if (properties.getStretchPeriod() == StretchPeriod.none)
        {
            timeScale.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        }
        else
        {
            timeScale.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void onPropertiesReset(ChartProperties properties)
    {
    }

    public TimeScaleControl getTimeScale()
    {
        return timeScale;
    }

    @Override
    public void refresh()
    {
        chartProperties.removeListener(this);
        timeScale.removeMouseListener(this);
        timeScale.removeMouseMotionListener(this);
    }

    public void mousePressed(MouseEvent evt)
    {
        // Only a press with the left button and no other modifier starts a drag.
        if (evt.getModifiers() != MouseEvent.BUTTON1_MASK)
        {
            return;
        }

        dragging = true;
        dragStartX = evt.getX();
        // Each drag event scales from this starting width, not from the current one, so a long
        // drag does not compound.
        startBarWidth = timeScale.getAverageBarWidth();
    }

    public void mouseDragged(MouseEvent evt)
    {
        if (!dragging)
        {
            return;
        }

        final int width;

        // Skips the division below, whose divisor would be zero for a press at the right edge.
        if ((width = timeScale.getSize().width) == dragStartX)
        {
            return;
        }

        // The right edge is the pivot, and the width scales by the ratio of distances from it;
        // width 400, start x 300, bar width 6, pointer at 350 gives 6*50/100 = 3.
        final int newBarWidth =
            startBarWidth * (width - evt.getX())
            / (width - dragStartX);
        timeScale.setBarWidth(newBarWidth);
    }

    public void mouseReleased(MouseEvent evt)
    {
        dragging = false;
    }

    public void mouseClicked(MouseEvent evt)
    {
        // Here button 1 only has to be among the modifiers, unlike in mousePressed.
        if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
        {
            return;
        }
        if (evt.getClickCount() == 2)
        {
            timeScale.moveReferenceToLast();
        }
        if (evt.getClickCount() == 1 && evt.isAltDown())
        {
            timeScale.undoZoom(true);
        }
    }

    public void mouseMoved(MouseEvent evt)
    {
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }
}
