/*
 * Paints translucent alternating color bands between the vertical lines of a cycle, with a lower
 * z-order preference than the parent's lines. Each draw refills the shared data buffer, takes x1
 * as the center and |x2 - x1| as the cycle width, snaps a start x onto that grid and fills one
 * band per cycle up to one width past the reference time. The two colors and their on/off flags
 * are set together through setBackground or copied from a prototype.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class CycleBackgroundVisualObject extends CycleLinesVisualObject
{
    private Color	color1 = Color.red;
    private Color	color2 = Color.blue;
    private boolean	useColor1 = true;
    private boolean	useColor2 = true;

    public CycleBackgroundVisualObject(LayerObject owner, CycleVisualObjectDataSource dataSource)
    {
        super(owner, dataSource);
    }

    public CycleBackgroundVisualObject(LayerObject owner, CycleVisualObjectDataSource dataSource, CycleBackgroundVisualObject prototype)
    {
        super(owner, dataSource, prototype);
        color1 = prototype.color1;
        color2 = prototype.color2;
        useColor1 = prototype.useColor1;
        useColor2 = prototype.useColor2;
    }

    /**
     * Lower than the -1 returned by CycleLinesVisualObject.
     */
    @Override
    public final int getZOrderPreference()
    {
        return -2;
    }

    /**
     * The bands never report a hit.
     */
    @Override
    public final boolean hitTest(int x, int y, XCoordinateMapper xCoordinates,
            YCoordinateMapper yCoordinates, BarWidthSupplier2 barWidthSupplier,
            FormatDefinition format)
    {
        return false;
    }

    @Override
    public final void draw(Graphics g0, XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
            ConstDateTime firstVisibleTime, ConstDateTime referenceTime,
            BarWidthSupplier2 barWidthSupplier, FormatDefinition format, int printMode, Color color,
            Color anotherColor)
    {
        if (!useColor1 && !useColor2)
            return;

        super.data.enabled = false;
        dataSource.computeData(xCoordinates, yCoordinates, barWidthSupplier, super.data);
        int centerX = super.data.getX1();
        int lineTickWidth = Math.abs(super.data.getX2() - centerX);
        if (lineTickWidth == 0)
            return;
        int leftX = xCoordinates.dateToX(firstVisibleTime);
        int rightX = xCoordinates.dateToX(referenceTime) + lineTickWidth;
        // Moves leftX onto a grid line to the left of the visible edge, so the first band may be
        // only partly shown. Example: center 100, width 30: leftX 20 becomes 20 + 20 - 30 = 10,
        // leftX 10 becomes 10 + 0 - 30 = -20, and leftX 150 becomes 150 - (20 + 30) = 100.
        if (leftX < centerX)
            leftX += (centerX - leftX) % lineTickWidth - lineTickWidth;
        else if (leftX > centerX)
            leftX -= (leftX - centerX) % lineTickWidth + lineTickWidth;

        Graphics2D g = (Graphics2D) g0;
        // The caller's composite is put back after the loop so the 0.65 alpha blend does not carry
        // into later drawing.
        Composite savedComposite = g.getComposite();
        //set alpha blend..
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));

        // The parity of whole cycles between the center and the start picks the first color. Bands
        // an even number of cycles from the center, including the one starting at it, get color1.
        // Example: start 10, center 100, width 30 is 3 cycles (odd), so the bands read color2,
        // color1, color2, then color1 from 100.
        boolean returnFlag = (Math.abs(centerX - leftX) / lineTickWidth) % 2 == 0;

        // Print mode 5 replaces both colors with fixed colors from the print palette.
        Color realColor1 = printMode == 5 ? PrintUtils.borderLight : color1;
        Color realColor2 = printMode == 5 ? PrintUtils.borderGray3 : color2;
        for (int counter = leftX; counter < rightX; counter += lineTickWidth)
        {
            g.setColor(returnFlag ? realColor1 : realColor2);
            returnFlag = !returnFlag; //switch it

            // Tests the flag after the flip, so a band is filled only if its own color is enabled;
            // a disabled color leaves that band empty. The fill starts one pixel right of the grid
            // line and is one pixel narrower than the cycle, so the line pixel stays clear. Bands
            // with a negative start are clipped at x 0; counter -20 with width 30 fills x 0 to 9.
            if ((!returnFlag && useColor1) || (returnFlag && useColor2))
                g.fillRect(Math.max(0, counter + 1), 0,
                        counter < 0 ? lineTickWidth + counter : lineTickWidth - 1, 3000);
        }
        g.setComposite(savedComposite);
    }

    /**
     * All four values change at once; draw returns early when both flags are false.
     */
    public final void setBackground(Color color1, boolean useColor1, Color color2, boolean useColor2)
    {
        this.color1 = color1;
        this.useColor1 = useColor1;
        this.color2 = color2;
        this.useColor2 = useColor2;
    }

    // getters
    public final Color	getColor1()
    {
        return color1;
    }

    public final Color	getColor2()
    {
        return color2;
    }

    public final boolean getUseColor1()
    {
        return useColor1;
    }

    public final boolean getUseColor2()
    {
        return useColor2;
    }
}
