/*
 * Visual object that draws and hit-tests an arc whose geometry comes from a data source. Before
 * each hitTest or draw it clears the shared geometry holder, asks the source to fill it for the
 * current mappers, and then reads bounds and angles from it. The drawStatus argument selects extra
 * behavior: 4 draws in XOR mode, 2 and 3 add outline arcs in lineColor, 3 also doubles the main
 * arc, and 5 uses a printer-friendly color.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Geometry;

import java.awt.Color;
import java.awt.Graphics;

public final class ArcVisualObject extends VisualObjectWithStandardProperties {
    private LayerObject owner;
    private ArcVisualObjectDataSource dataSource;
    private ArcVisualObjectData data = new ArcVisualObjectData();

    /**
     * Construct an arc; color defaults to Color.black.
     */
    public ArcVisualObject(final LayerObject owner, final ArcVisualObjectDataSource dataSource) {
        this.owner = owner;
        this.dataSource = dataSource;
    }

    /**
     * Construct an arc with the given color.
     */
    public ArcVisualObject(final LayerObject owner, final ArcVisualObjectDataSource dataSource, final Color color) {
        this.owner = owner;
        this.dataSource = dataSource;
        setColor(color);
    }

    /**
     * Construct an arc; color is set equal to another object's color.
     */
    public ArcVisualObject(final LayerObject owner, final ArcVisualObjectDataSource dataSource, final ArcVisualObject otherObject) {
        // Copies only the other object's primary color; the second and outline colors keep their
        // defaults.
        this(owner, dataSource, otherObject.getColor());
    }

    public final LayerObject getOwner() {
        return owner;
    }

    public final boolean hitTest(final int x, final int y, final XCoordinateMapper xMapper, final YCoordinateMapper yMapper, final BarWidthSupplier2 barWidthProvider, final FormatDefinition formatDef) {
        // Clearing valid first means that, with asserts enabled, the getters fail if the source
        // did not call setGeometry.
        data.valid = false;
        dataSource.computeGeometry(xMapper, yMapper, barWidthProvider, data);
        return Geometry.isNearArc(x, y, data.getX(), data.getY(), data.getWidth(), data.getHeight(), data.getStartAngle(), data.getArcAngle(), 4);
    }

    public final void updateMinMax(final MinMaxFinder minMax, final DateTime startDate, final DateTime endDate) {
        dataSource.collectMinMax(minMax, startDate, endDate);
    }

    public final void draw(final Graphics graphics, final XCoordinateMapper xMapper, final YCoordinateMapper yMapper,
                           final ConstDateTime startDate, final ConstDateTime endDate, final BarWidthSupplier2 barWidthProvider,
                           final FormatDefinition formatDef, final int drawStatus,
                           final Color lineColor, final Color otherColor) {
        data.valid = false;
        dataSource.computeGeometry(xMapper, yMapper, barWidthProvider, data);
        int pointX = data.getX();
        int pointY = data.getY();
        int width = data.getWidth();
        int height = data.getHeight();
        int startAngle = data.getStartAngle();
        int arcAngle = data.getArcAngle();

        // XOR against otherColor is undone by setPaintMode at the end of the method.
        if (drawStatus == 4) {
            graphics.setXORMode(otherColor);
        }

        final boolean isDormant = drawStatus == 3 || drawStatus == 2;
        final boolean isThick = drawStatus == 3;
        // Draws one arc 1 px inside and one outside the main arc. For width 100 the inner arc is
        // 98 wide and the outer arc is 102 wide, or 104 when thick.
        if (isDormant) {
            // Outline the arc in the given line color.
            graphics.setColor(lineColor);
            graphics.drawArc(pointX + 1, pointY + 1, width - 2, height - 2, startAngle, arcAngle);
            if (isThick) {
                graphics.drawArc(pointX - 2, pointY - 2, width + 4, height + 4, startAngle, arcAngle);
            } else {
                graphics.drawArc(pointX - 1, pointY - 1, width + 2, height + 2, startAngle, arcAngle);
            }
        }
        // Status 5 draws with a printer-friendly version of the primary color instead of the color
        // itself.
        graphics.setColor((drawStatus == 5) ? PrintUtils.toPrinterFriendlyColor(getColor()) : getColor());

        graphics.drawArc(pointX, pointY, width, height, startAngle, arcAngle);
        if (isThick) {
            // A second arc 1 px further out doubles the stroke for status 3.
            graphics.drawArc(pointX - 1, pointY - 1, width + 2, height + 2, startAngle, arcAngle);
        }

        //puts back into paint mode if currently using xor
        if (drawStatus == 4) {
            graphics.setPaintMode();
        }
    }

    /**
     * Arcs contribute no data lines; returns an empty array, not null.
     */
    public final DataViewLine[] getLinesAt(final ConstDateTime dateTime) {
        return new DataViewLine[0];
    }

    public final VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    @Override
    public final int getZOrderPreference() {
        return 1;
    }

}
