/*
 * Draws the vertical lines of a cycle: one line at the center x and further lines every cycle
 * width across the visible time range, with the center line optionally labeled with its bar count.
 * Both draw and hitTest refill the shared data buffer from the data source, take x1 as the center
 * and |x2 - x1| as the cycle width, and snap a start x to that grid before stepping. It
 * contributes no values to scale ranges or relative strength lookups. When the owner is not null,
 * it is cast to CycleTool to read the control line state.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RelativeStrengthable;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.awt.ExtendedLine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class CycleLinesVisualObject extends VisualObjectWithStandardProperties
        implements RelativeStrengthable
{
    /**
     * hitTest reads the layer's time scale through this without a null check; draw casts it to
     * CycleTool only when it is not null.
     */
    private LayerObject owner;

    private int lineWidth = 1;

    private Color centerLineColor = Color.BLACK;

    private Color cycleLinesColor = Color.GRAY;

    protected CycleVisualObjectDataSource dataSource;

    /**
     * One buffer is reused by every draw and hit test, including those of the background subclass,
     * so its content is only valid right after computeData.
     */
    protected LineVisualObjectData data = new LineVisualObjectData();

    public CycleLinesVisualObject(LayerObject owner, CycleVisualObjectDataSource dataSource)
    {
        this.owner = owner;
        this.dataSource = dataSource;
    }

    public CycleLinesVisualObject(LayerObject owner, CycleVisualObjectDataSource dataSource, CycleLinesVisualObject prototype)
    {
        this(owner, dataSource);

        lineWidth = prototype.lineWidth;
        centerLineColor = prototype.centerLineColor;
        cycleLinesColor = prototype.cycleLinesColor;
    }

    public LayerObject getOwner()
    {
        return owner;
    }

    @Override
    public int getZOrderPreference()
    {
        return -1;
    }

    /**
     * Returns true within 3 pixels of the center line, or of any grid line from the snapped start
     * up to the reference time's x. Unlike draw, it takes the visible range from the owner's layer
     * time scale.
     */
    public boolean hitTest(int x, int y, XCoordinateMapper xCoordinates,
            YCoordinateMapper yCoordinates, BarWidthSupplier2 barWidthSupplier,
            FormatDefinition format)
    {
        data.enabled = false;
        dataSource.computeData(xCoordinates, yCoordinates, barWidthSupplier, data);
        int centralX = data.getX1();
        if (Math.abs(x - centralX) < 4)
            return true;

        int lineTickWidth = Math.abs(data.getX2() - centralX);
        if (lineTickWidth == 0)
            return false;

        int leftX = xCoordinates.dateToX(owner.getLayer().getTimeScale().getFirstVisibleTime());
        int rightX = xCoordinates.dateToX(owner.getLayer().getTimeScale().getReferenceTime());
        // Snaps leftX to the first grid line at or right of it when it lies left of the center, or
        // at or left of it when it lies right of the center. Example: center 100, width 30: leftX
        // 20 becomes 20 + 20 = 40, and leftX 150 becomes 150 - 20 = 130.
        if (leftX < centralX)
            leftX += (centralX - leftX) % lineTickWidth;
        else if (leftX > centralX)
            leftX -= (leftX - centralX) % lineTickWidth;

        for (int counter = leftX; counter < rightX; counter += lineTickWidth)
        {
            if (Math.abs(counter - x) < 4)
                return true;
        }
        return false;
    }

    /**
     * Empty, so the cycle lines never widen the vertical scale range.
     */
    public final void updateMinMax(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length)
    {}

    public void draw(Graphics g, XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
            ConstDateTime firstVisibleTime, ConstDateTime referenceTime,
            BarWidthSupplier2 barWidthSupplier, FormatDefinition format, int printMode, Color color,
            Color anotherColor)
    {
        boolean useAlternativeSparseDashedLines = false;
        boolean cycleOnly = false;

        //a zero cycle width would never advance the loop below
        data.enabled = false;
        dataSource.computeData(xCoordinates, yCoordinates, barWidthSupplier, data);
        int centerX = data.getX1();
        int lineTickWidth = Math.abs(data.getX2() - centerX);
        if (lineTickWidth == 0)
            return;

        int leftX = xCoordinates.dateToX(firstVisibleTime);
        // Adds one width so the first grid line at or just past the reference time's x is still
        // drawn.
        int rightX = xCoordinates.dateToX(referenceTime) + lineTickWidth;

        if (leftX < centerX)
            leftX += (centerX - leftX) % lineTickWidth;
        else if (leftX > centerX)
            leftX -= (leftX - centerX) % lineTickWidth;

        // Print modes 2 and 3 first draw an extra line in the caller's color beneath each cycle
        // line. Mode 3 also changes the last argument of both drawClippedLine calls.
        useAlternativeSparseDashedLines = printMode == 3
                || printMode == 2;
        cycleOnly = printMode == 3;

        // Print mode 5 swaps in printer-friendly versions of both colors.
        Color centerLineColor = printMode == 5
                ? PrintUtils.toPrinterFriendlyColor(this.centerLineColor) : this.centerLineColor;
        Color cycleColor = printMode ==
                5 ? PrintUtils.toPrinterFriendlyColor(
                        this.cycleLinesColor) : this.cycleLinesColor;

        for (int lineCounter = leftX; lineCounter < rightX; lineCounter += lineTickWidth)
        {
            if (useAlternativeSparseDashedLines)
            {
                g.setColor(color);
                ExtendedLine.drawClippedLine(g, lineCounter, 0, lineCounter, 3000, false, false,
                        cycleOnly ? 4 : 2);
            }
            // Only the grid line equal to centerX gets the center color. The snapped start lies on
            // the grid through centerX, so that line is reached whenever centerX falls inside the
            // loop range.
            if (lineCounter == centerX)
            {
                g.setColor(centerLineColor);
                // The caption shows only while the control line is in the owner's visual objects,
                // not merely when its visibility setting is on.
                if (owner != null && ((CycleTool) owner).isControlLineCurrentlyVisible())
                {
                    g.setFont(new Font("Tahoma", Font.PLAIN, 10));
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    // Integer division by the bar width at the reference time: width 30 with bar
                    // width 6 gives "5 bars", and the singular word is used only for exactly 1.
                    int numOfBars = lineTickWidth / barWidthSupplier.barWidthFor(referenceTime);
                    String caption = numOfBars + " " + (numOfBars == 1 ? languageManager.getWord("bar") : languageManager.getWord("bars"));
                    // Placed 4 pixels right of the center line and above y2 by the control line
                    // width plus 2, so the text clears the control line.
                    g.drawString(caption, centerX + 4,
                            data.getY2() - ((CycleTool) owner).getControlLineWidth() - 2);
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_OFF);
                }
            }
            else
            {
                g.setColor(cycleColor);
            }
            ExtendedLine.drawClippedLine(g, lineCounter, 0, lineCounter, 3000, false, false,
                    cycleOnly ? 2 : 1);
        }
    }

    public VerticalScaleOrnament getVerticalScaleOrnament()
    {
        return null;
    }

    // Relative Strength support
    public final DataViewLine[] getLinesAt(ConstDateTime time)
    {
        // No lines, so relative strength finds nothing here at any time.
        return null;
    }

    public final double getValueAt(ConstDateTime time)
    {
        // NaN means the cycle lines have no value at any time.
        return Double.NaN;
    }

    public final void updateMinMax(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length,
            double referenceValue)
    {}

    /**
     * Both colors are set together; draw reads them again on every call.
     */
    public final void setColors(Color centerLineColor, Color cycleLinesColor)
    {
        this.centerLineColor = centerLineColor;
        this.cycleLinesColor = cycleLinesColor;
    }

    public Color getCenterLineColor()
    {
        return centerLineColor;
    }

    public Color getCycleLinesColor()
    {
        return cycleLinesColor;
    }
}
