package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.VerticalScaleObserver;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

/**
 * Two-point cycle annotation. The start point fixes the center line, and the x distance to the end
 * point is one cycle width. Both points are kept at the layer's vertical middle.
 */
public final class CycleTool extends TwoPointAnnotation
        implements VerticalScaleObserver, AnnotationWithVerticallyCenteredControlPoints,
        SymbolContextFreeAnnotation
{
    LineVisualObject controlLine;
    CycleLinesVisualObject cycleLines;
    CycleBackgroundVisualObject background;

    private boolean copyFlag;

    private boolean controlLineVisible = false;

    /**
     * Field order of the property string: control line visible, control line width, control line
     * color, center line color, cycle lines color, background colors 1 and 2, use background 1 and
     * 2. getProperties, setProperties and the property panel must all follow this order.
     */
    static final Class[] propertyClasses = new Class[]{Boolean.class, Integer.class, 
            Color.class, Color.class, Color.class,
            Color.class, Color.class, Boolean.class, Boolean.class};

    /**
     * Field order of the default string: control line color, center line color, cycle lines color,
     * background colors 1 and 2, use flags 1 and 2.
     */
    private static final Class[] defaultPropertyClasses = new Class[]{Color.class,
            Color.class, Color.class, Color.class, Color.class, Boolean.class,
            Boolean.class};

    public CycleTool()
    {
        copyFlag = false;
        // The visual objects must exist before defaults are applied to them.
        initVisualObjects(null);
        defaultProperties.applyDefaults(this);
    }

    public CycleTool(CycleTool prototype)
    {
        super(prototype);
        this.copyFlag = prototype.copyFlag;
        initVisualObjects(prototype);
    }

    @Override
    public final void attachToLayer(Layer layer)
    {
        super.attachToLayer(layer);
        // Paired with removeObserver in detachFromLayer.
        layer.getVerticalScale().addObserver(this);
    }

    @Override
    public final void detachFromLayer()
    {
        // Removed before super.detachFromLayer, while getLayer() still returns the layer it was
        // added to.
        getLayer().getVerticalScale().removeObserver(this);
        super.detachFromLayer();
    }

    private void initVisualObjects(CycleTool prototype)
    {
        CycleTool$MyLineVisualObjectDataSource ds = new CycleTool$MyLineVisualObjectDataSource(this);

        if (prototype != null)
        {
            controlLine = new LineVisualObject(this, ds, prototype.controlLine);
        }
        else
        {
            controlLine = new LineVisualObject(this, ds);
        }

        // A new tool starts with the control line hidden. A copy shows it only if the prototype's
        // setting was on.
        if (prototype != null && prototype.getControlLineVisible())
        {
            addVisualObject(controlLine);
            controlLineVisible = true;
        }

        // Background and cycle lines share one data source, so both use the same center and width.
        CycleVisualObjectDataSource lineDS = new CycleVisualObjectDataSource(this);

        if (prototype != null)
        {
            background = new CycleBackgroundVisualObject(this, lineDS, prototype.background);
        }
        else
        {
            background = new CycleBackgroundVisualObject(this, lineDS);
        }

        // The background is added before the cycle lines.
        addVisualObject(background);

        if (prototype != null)
        {
            cycleLines = new CycleLinesVisualObject(this, lineDS, prototype.cycleLines);
        }
        else
        {
            cycleLines = new CycleLinesVisualObject(this, lineDS);
        }
        addVisualObject(cycleLines);
    }

    @Override
    public final Object clone()
    {
        return new CycleTool(this);
    }

    public final String getName()
    {
        return "CycleTool";
    }

    public final String getDescription()
    {
        return languageManager.getString("comp.chart.tool.cycle");
    }

    public final String getProperties()
    {
        // Colors are formatted with ';' so they cannot clash with the ',' between fields.
        return new StringBuilder().append(getControlLineVisible()).append(',').append(controlLine.getWidth()).append(',').append(StringToColor.formatColor(controlLine.getColor(), ';')).append(',').append(StringToColor.formatColor(cycleLines.getCenterLineColor(), ';')).append(',').append(StringToColor.formatColor(cycleLines.getCycleLinesColor(), ';')).append(',').append(StringToColor.formatColor(background.getColor1(), ';')).append(',').append(StringToColor.formatColor(background.getColor2(), ';')).append(',').append(background.getUseColor1()).append(',').append(background.getUseColor2()).append(',').toString();
    }

    public final void setProperties(String value)
    {
        // Null or empty input leaves all settings unchanged.
        if (CommonUtils.isEmpty((Object) value))
            return;

        // Current values serve as the parse defaults.
        Object[] defaultProps = {getControlLineVisible(), controlLine.getWidth(), controlLine.getColor(), cycleLines.getCenterLineColor(), cycleLines.getCycleLinesColor(), background.getColor1(), background.getColor2(), background.getUseColor1(), background.getUseColor2()};

        Object[] props = ChartObjectPropertiesParser.parse(propertyClasses, value, defaultProps);
        applyProperties((Boolean) props[0], (Integer) props[1], (Color) props[2], (Color) props[3], (Color) props[4], (Color) props[5], (Color) props[6], (Boolean) props[7], (Boolean) props[8]);
    }

    /**
     * The Booleans are unboxed, so none of the arguments may be null.
     */
    final void applyProperties(Boolean controlLineVisible, Integer controlLineWidth,
            Color controlLineColor, Color centerLineColor, Color cycleLinesColor, Color background1,
            Color background2, Boolean useBackground1, Boolean useBackground2)
    {
        setControlLineVisible(controlLineVisible.booleanValue());
        controlLine.setColor(controlLineColor);
        controlLine.setWidth(controlLineWidth);
        cycleLines.setColors(centerLineColor, cycleLinesColor);
        background.setBackground(background1,
                useBackground1.booleanValue(), background2, useBackground2.booleanValue());
    }

    /**
     * Places the end point numberOfCycles bar widths right of the start and keeps its value. E.g.
     * start at x 200 with 5 bars of 8 pixels puts the end at x 240. Counts of zero or less are
     * ignored.
     */
    final void setCycleNumber(int numberOfCycles)
    {
        if (numberOfCycles > 0)
        {
            int cycleLenghtX = getLayer().getTimeScale().dateToX(startPoint.getDateTime());
            cycleLenghtX += numberOfCycles * getLayer().barWidthFor(getLayer().getTimeScale().getReferenceTime());

            DateTime temp = new DateTime();
            getLayer().getTimeScale().stepToX(cycleLenghtX, temp);
            endPoint.setDateTimeAndValue(temp, endPoint.getValue());
        }
    }

    /**
     * Bars per cycle, clamped to 1..1440 to fit the panel's spinner. A zero width gives 1. E.g. 96
     * / 8 = 12.
     */
    final int getCycleNumber()
    {
        LineVisualObjectData data = new LineVisualObjectData();
        computeData(getLayer().getTimeScale(), getLayer().getVerticalScale(), getLayer(), data);
        int lineTickWidth = Math.abs(data.getX2() - data.getX1());
        return Math.min(1440, Math.max(1, lineTickWidth == 0 ? 0
                : lineTickWidth / getLayer().barWidthFor(getLayer().getTimeScale().getReferenceTime())));
    }

    public final void loadDefaults()
    {
        String value;
        if (CommonUtils.isEmpty((Object) (value = defaultProperties.getTheme("CycleTool"))))
            return;

        Object[] defaultProps = {controlLine.getColor(), cycleLines.getCenterLineColor(),
                cycleLines.getCycleLinesColor(), background.getColor1(),
                background.getColor2(), background.getUseColor1(), background.getUseColor2()};

        Object[] props = ChartObjectPropertiesParser.parse(defaultPropertyClasses, value, defaultProps);
        controlLine.setColor((Color) props[0]);
        cycleLines.setColors((Color) props[1], (Color) props[2]);
        // The props indexes follow defaultPropertyClasses: colors at 3 and 4, use flags at 5 and
        // 6.
        background.setBackground((Color) props[3],
                ((Boolean) props[5]).booleanValue(), (Color) props[4],
                ((Boolean) props[6]).booleanValue());
    }

    public final PropertyEditor getPropertyEditor()
    {
        return new CycleTool$MyPropertyPanel(this);
    }

    public final void setControlLineVisible(boolean visible)
    {
        // An unchanged value returns early, so no property change event fires.
        if (controlLineVisible == visible)
            return;

        if (visible)
        {
            if (!containsVisualObject(controlLine))
                addVisualObject(controlLine);
            controlLineVisible = true;
        }
        else
        {
            if (containsVisualObject(controlLine))
                removeVisualObject(controlLine);
            controlLineVisible = false;
        }
        activate();
        firePropertyChange("controlLineVisible", !visible,
                visible);
    }

    /**
     * The control line is always shown while the tool is active. deactivate removes it again
     * unless the setting keeps it visible.
     */
    @Override
    public final void activate()
    {
        if (!containsVisualObject(controlLine))
            addVisualObject(controlLine);
        updateControlLinePosition();
    }

    /**
     * Sets both points' values to the layer group's mid-height and keeps their dates. Without a
     * layer nothing moves.
     */
    private void updateControlLinePosition()
    {
        if (getLayer() != null)
        {
            startPoint.setDateTimeAndValue(
                    startPoint.getDateTime(), getLayer().getValueAtY(getLayer().getLayerGroup().getBounds().height / 2));
            endPoint.setDateTimeAndValue(
                    endPoint.getDateTime(), getLayer().getValueAtY(getLayer().getLayerGroup().getBounds().height / 2));
        }
    }

    @Override
    public final void deactivate()
    {
        if (containsVisualObject(controlLine) &&
                !getControlLineVisible())
            removeVisualObject(controlLine);
    }

    /**
     * Also true while the tool is active with the setting off.
     */
    public final boolean isControlLineCurrentlyVisible()
    {
        return containsVisualObject(controlLine);
    }

    public final boolean getControlLineVisible()
    {
        return controlLineVisible;
    }

    public final int getControlLineWidth()
    {
        return controlLine.getWidth();
    }

    final void computeData(XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
            BarWidthSupplier2 barWidth, LineVisualObjectData data)
    {
        // x is taken at the middle of the bar, e.g. dateToX 120 with useful width 7 gives 123.
        // Both ends use the start point's y, so the line is horizontal.
        int x1 = xCoordinates.dateToX(startPoint.getDateTime()) +
                BarWidthCalculator.getUsefulBarWidth(barWidth.barWidthFor(startPoint.getDateTime())) / 2;
        int y = yCoordinates.valueToY(startPoint.getValue());
        int x2 = xCoordinates.dateToX(endPoint.getDateTime()) +
                BarWidthCalculator.getUsefulBarWidth(barWidth.barWidthFor(endPoint.getDateTime())) / 2;
        data.setCoordinates(x1, y, x2, y, false, false);
    }

    public final void initControlPoints()
    {
        updateControlLinePosition();
    }

    public final void onScaleReset()
    {}

    /**
     * The points stay at the vertical middle when the scale's range changes.
     */
    public final void onScaleChanged()
    {
        updateControlLinePosition();
    }
}
