/*
 * Implements a two-point cycle annotation: the start point marks a cycle's center, and the
 * distance to the end point sets the cycle width in pixels. It owns three visual objects: a
 * horizontal control line joining the points, fed through MyLineVisualObjectDataSource, plus the
 * background bands and the cycle lines, which share one CycleVisualObjectDataSource. Both points
 * are moved to the layer's vertical middle on activate, initControlPoints and vertical scale
 * changes, which is why the tool observes that scale between attach and detach. Settings travel as
 * a comma-separated string of nine fields through getProperties, setProperties and the property
 * panel.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleObserver;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

public final class CycleTool extends TwoPointAnnotation
        implements VerticalScaleObserver, AnnotationWithVerticallyCenteredControlPoints,
        SymbolContextFreeAnnotation
{
    /**
     * Added to the visual objects while the tool is active or controlLineVisible is set. Its
     * presence decides whether the cycle lines draw the bar count caption.
     */
    LineVisualObject controlLine;
    CycleLinesVisualObject cycleLines;
    CycleBackgroundVisualObject background;

    /**
     * Copied from the prototype; otherwise false.
     */
    private boolean copyFlag;

    /**
     * The stored choice, which can differ from whether controlLine is shown right now; see
     * activate and deactivate.
     */
    private boolean controlLineVisible = false;

    /**
     * Field types in string order: control line visible, control line width, then the colors of
     * the control line, center line, cycle lines and backgrounds 1 and 2, then the two background
     * flags.
     */
    static final Class[] propertyClasses = new Class[]{Boolean.class, Integer.class, 
            Color.class, Color.class, Color.class,
            Color.class, Color.class, Boolean.class, Boolean.class};

    /**
     * Theme defaults carry the same fields without the leading visibility flag and width: five
     * colors, then two flags.
     */
    private static final Class[] defaultPropertyClasses = new Class[]{Color.class,
            Color.class, Color.class, Color.class, Color.class, Boolean.class,
            Boolean.class};

    public CycleTool()
    {
        copyFlag = false;
        initVisualObjects(null);
        defaultProperties.applyDefaults(this);
    }

    /**
     * Each visual object is rebuilt from the prototype's counterpart. The control line is added
     * only if the prototype's visibility setting is on.
     */
    public CycleTool(CycleTool prototype)
    {
        super(prototype);
        this.copyFlag = prototype.copyFlag;
        initVisualObjects(prototype);
    }

    /**
     * Registers for vertical scale changes so onScaleChanged can keep the points vertically
     * centered.
     */
    @Override
    public final void attachToLayer(Layer layer)
    {
        super.attachToLayer(layer);
        layer.getVerticalScale().addObserver(this);
    }

    /**
     * Unregisters first, reading the layer before the superclass detach runs.
     */
    @Override
    public final void detachFromLayer()
    {
        getLayer().getVerticalScale().removeObserver(this);
        super.detachFromLayer();
    }

    /**
     * Visual objects are added in this order: control line (if shown), background, then cycle
     * lines. The background and the lines share lineDS, so both are drawn from the same points.
     */
    private void initVisualObjects(CycleTool prototype)
    {
        MyLineVisualObjectDataSource ds = new MyLineVisualObjectDataSource(this);

        if (prototype != null)
        {
            controlLine = new LineVisualObject(this, ds, prototype.controlLine);
        }
        else
        {
            controlLine = new LineVisualObject(this, ds);
        }

        if (prototype != null && prototype.getControlLineVisible())
        {
            addVisualObject(controlLine);
            controlLineVisible = true;
        }

        CycleVisualObjectDataSource lineDS = new CycleVisualObjectDataSource(this);

        if (prototype != null)
        {
            background = new CycleBackgroundVisualObject(this, lineDS, prototype.background);
        }
        else
        {
            background = new CycleBackgroundVisualObject(this, lineDS);
        }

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

    /**
     * Nine fields, each followed by a comma, including the last. Colors use ';' internally so they
     * do not split the comma list. The order must match propertyClasses.
     */
    public final String getProperties()
    {
        return new StringBuilder().append(getControlLineVisible()).append(',').append(controlLine.getWidth()).append(',').append(StringToColor.formatColor(controlLine.getColor(), ';')).append(',').append(StringToColor.formatColor(cycleLines.getCenterLineColor(), ';')).append(',').append(StringToColor.formatColor(cycleLines.getCycleLinesColor(), ';')).append(',').append(StringToColor.formatColor(background.getColor1(), ';')).append(',').append(StringToColor.formatColor(background.getColor2(), ';')).append(',').append(background.getUseColor1()).append(',').append(background.getUseColor2()).append(',').toString();
    }

    /**
     * An empty string changes nothing. Current values are handed to the parser as defaults, giving
     * it a fallback for each field.
     */
    public final void setProperties(String value)
    {
        if (CommonUtils.isEmpty((Object) value))
            return;

        Object[] defaultProps = {getControlLineVisible(), controlLine.getWidth(), controlLine.getColor(), cycleLines.getCenterLineColor(), cycleLines.getCycleLinesColor(), background.getColor1(), background.getColor2(), background.getUseColor1(), background.getUseColor2()};

        Object[] props = ChartObjectPropertiesParser.parse(propertyClasses, value, defaultProps);
        applyProperties((Boolean) props[0], (Integer) props[1], (Color) props[2], (Color) props[3], (Color) props[4], (Color) props[5], (Color) props[6], (Boolean) props[7], (Boolean) props[8]);
    }

    /**
     * Visibility is applied first, which calls activate and may re-center the points; the
     * remaining steps only set colors, width and background flags.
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
     * Places the end point numberOfCycles bars right of the start, using the bar width at the
     * reference time, and turns that x back into a time through stepToX; the end value is kept.
     * Example: start at x 200, bar width 6 and 5 cycles gives x 230. Zero or negative counts leave
     * the end point unchanged.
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
     * Gives the cycle width in bars, using the same computeData the visual objects use, clamped to
     * 1..1440 to match the panel spinner. A zero width yields 0 and is raised to 1. Example: width
     * 30 at bar width 6 gives 5.
     */
    final int getCycleNumber()
    {
        LineVisualObjectData data = new LineVisualObjectData();
        computeData(getLayer().getTimeScale(), getLayer().getVerticalScale(), getLayer(), data);
        int lineTickWidth = Math.abs(data.getX2() - data.getX1());
        return Math.min(1440, Math.max(1, lineTickWidth == 0 ? 0
                : lineTickWidth / getLayer().barWidthFor(getLayer().getTimeScale().getReferenceTime())));
    }

    /**
     * Reads the "CycleTool" theme string, which does not include control line visibility or width;
     * if there is no theme, nothing changes. Props 3 and 5 go to background color 1, and props 4
     * and 6 to color 2.
     */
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
        background.setBackground((Color) props[3],
                ((Boolean) props[5]).booleanValue(), (Color) props[4],
                ((Boolean) props[6]).booleanValue());
    }

    public final PropertyEditor getPropertyEditor()
    {
        return new MyPropertyPanel(this);
    }

    /**
     * Does nothing when the setting already matches, so repeated calls fire no event. activate
     * runs in both branches, so right after hiding, the line is added back and stays until
     * deactivate removes it. The event reports the opposite of the new value as the old one.
     */
    public final void setControlLineVisible(boolean visible)
    {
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
     * Shows the control line while the tool is active, whatever the stored setting, and re-centers
     * the points.
     */
    @Override
    public final void activate()
    {
        if (!containsVisualObject(controlLine))
            addVisualObject(controlLine);
        updateControlLinePosition();
    }

    /**
     * Sets both point values to the layer value at half the layer group's height and keeps their
     * times; does nothing while detached.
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

    /**
     * Removes the control line only when the stored setting is off.
     */
    @Override
    public final void deactivate()
    {
        if (containsVisualObject(controlLine) &&
                !getControlLineVisible())
            removeVisualObject(controlLine);
    }

    /**
     * Reports whether the control line is in the visual objects right now; after activation this
     * can be true even when getControlLineVisible is false.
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

    /**
     * Offsets each x by half the useful bar width at that point's time, so lines sit at bar
     * centers. Both y values come from the start point, which makes the line horizontal. The cycle
     * objects read x1 as the center and |x2 - x1| as the width.
     */
    final void computeData(XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
            BarWidthSupplier2 barWidth, LineVisualObjectData data)
    {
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

    /**
     * Empty; only range changes re-center the points.
     */
    public final void onScaleReset()
    {}

    /**
     * The points stay at the vertical middle when the scale's range changes.
     */
    public final void onScaleChanged()
    {
        updateControlLinePosition();
    }

    /**
     * Adapter that feeds the control line from the tool. Coordinates come from computeData, with
     * the format not passed on; both min/max variants call extendMinMax and ignore referenceValue;
     * visibility is always true.
     */
    static final class MyLineVisualObjectDataSource
            implements LineVisualObjectDataSource
    {
        private CycleTool tool;

        MyLineVisualObjectDataSource(CycleTool tool)
        {
            this.tool = tool;
        }

        public final void computeData(XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
                BarWidthSupplier2 barWidth, FormatDefinition format, LineVisualObjectData data)
        {
            tool.computeData(xCoordinates, yCoordinates, barWidth, data);
        }

        public final void findMinMax(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length)
        {
            tool.extendMinMax(minMax, firstVisibleTime, length);
        }

        public final void findMinMaxWithValue(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length,
                double referenceValue)
        {
            tool.extendMinMax(minMax, firstVisibleTime, length);
        }

        public final boolean isVisible(XCoordinateMapper xCoordinates)
        {
            return true;
        }
    }

    /**
     * Editing panel for the start date, cycle count, line and background colors and the control
     * line. Its changes reach the tool only through applyChanges.
     */
    static final class MyPropertyPanel extends AnnotationPropertiesPanel
    {
        private AnnotationPropertiesPanel.DateTimeComponent dateTimeComponent;
        private LCSpinner cycleNumberSpinner;
        private ColorPicker centerLineColorPicker;
        private ColorPicker cycleLinesColorPicker;
        private ColorPicker backColor1Picker;
        private LCCheckBox useBackColor1Box;
        private ColorPicker backColor2Picker;
        private LCCheckBox useBackColor2Box;
        private ColorPicker controlLineColorPicker;
        private LCSpinner controlLineWidthSpinner;
        private LCCheckBox controlLineVisibleBox;
        private CycleTool tool;

        /**
         * The spinners limit the cycle count to 1..1440 and the control line width to 1..10; the
         * date editor starts from the start point's time.
         */
        MyPropertyPanel(CycleTool tool)
        {
            super(tool.getLayer());
            this.tool = tool;

            dateTimeComponent = new AnnotationPropertiesPanel.DateTimeComponent((DateTime) tool.startPoint.getDateTime());
            cycleNumberSpinner = new LCSpinner(new SpinnerNumberModel(tool.getCycleNumber(), 1, 1440, 1));
            centerLineColorPicker = new ColorPicker(tool.cycleLines.getCenterLineColor());
            cycleLinesColorPicker = new ColorPicker(tool.cycleLines.getCycleLinesColor());
            backColor1Picker = new ColorPicker(tool.background.getColor1());
            backColor2Picker = new ColorPicker(tool.background.getColor2());

            useBackColor1Box = new LCCheckBox(UiStrings.getString("comp.chart.pd.back1") + ':', tool.background.getUseColor1());
            useBackColor2Box = new LCCheckBox(UiStrings.getString("comp.chart.pd.back2") + ':', tool.background.getUseColor2());
            controlLineColorPicker = new ColorPicker(tool.controlLine.getColor());
            controlLineWidthSpinner = new LCSpinner(
                    new SpinnerNumberModel(tool.controlLine.getWidth(), 1, 10, 1));
            controlLineVisibleBox = new LCCheckBox(UiStrings.getString("comp.chart.pd.dispcline"), tool.getControlLineVisible());

            addRow("cpoints", UiStrings.getString("comp.chart.pd.cpoints"));

            addGrid("cpoints", new Object[][]{
                        {
                            new LCLabel((dateOnly ? UiStrings.getWord("date") : UiStrings.getWord("datetime")) + ':'),
                            dateTimeComponent.getDateComponents(), dateTimeComponent.getTimeComponents()
                        }
                    }, 0, 0, 1, 1, 0);

            addRow("lines", UiStrings.getString("comp.chart.pd.lines"));
            addFlowRow("lines", new Component[]{
                        new LCLabel(UiStrings.getString("comp.chart.pd.centcol") + ':'),
                        centerLineColorPicker
                    }, 0, 0, 1, 1, 0, true);
            addFlowRow("lines", new Component[]{
                        new LCLabel(UiStrings.getString("comp.chart.pd.cyccol") + ':'),
                        cycleLinesColorPicker
                    }, 0, 1, 1, 1, 0, true);

            addRow("back", UiStrings.getWord("background"));
            addFlowRow("back", new Component[]{
                        useBackColor1Box, backColor1Picker
                    }, 0, 0, 1, 1, 0, true);
            addFlowRow("back", new Component[]{
                        useBackColor2Box, backColor2Picker
                    }, 0, 1, 1, 1, 0, true);

            addRow("value", UiStrings.getString("comp.chart.pd.cycle"));
            addFlowRow("value", new Component[]{
                        new LCLabel(UiStrings.getString("comp.chart.pd.cycnum") + ':'),
                        cycleNumberSpinner
                    }, 0, 0, 1, 1, 0, true);
            addLineRows(controlLineVisibleBox, controlLineColorPicker, controlLineWidthSpinner);
        }

        /**
         * Only the date is checked; a null value blocks applying and points the user to the date
         * field.
         */
        @Override
        public final ChartObjectPropertiesPanel.InvalideInputDetails validateInput()
        {
            if (dateTimeComponent.getValue() == null)
                return new ChartObjectPropertiesPanel.InvalideInputDetails(UiStrings.getString("comp.chart.pd.invdv"), dateTimeComponent.dateField);
            else
                return null;
        }

        /**
         * Order matters: the start date is set before setCycleNumber, so the end point is measured
         * from the new start. The start value is kept.
         */
        @Override
        public final void applyChanges()
        {
            tool.startPoint.setDateTimeAndValue(dateTimeComponent.getValue(), tool.startPoint.getValue());
            tool.setCycleNumber(
                    ((Integer) cycleNumberSpinner.getValue()).intValue());
            tool.applyProperties(controlLineVisibleBox.isSelected(),
                    (Integer) controlLineWidthSpinner.getValue(),
                    controlLineColorPicker.getColor(), centerLineColorPicker.getColor(),
                    cycleLinesColorPicker.getColor(), backColor1Picker.getColor(),
                    backColor2Picker.getColor(), useBackColor1Box.isSelected(),
                    useBackColor2Box.isSelected());
        }

        /**
         * Same field order as getProperties, but with no trailing comma.
         */
        @Override
        protected final String getPropertiesFromInput()
        {
            return new StringBuilder().append(controlLineVisibleBox.isSelected()).append(',')
                    .append((Integer) controlLineWidthSpinner.getValue()).append(',')
                    .append(StringToColor.formatColor(controlLineColorPicker.getColor(), ';')).append(',')
                    .append(StringToColor.formatColor(centerLineColorPicker.getColor(),
                            ';')).append(',')
                    .append(StringToColor.formatColor(cycleLinesColorPicker.getColor(),
                            ';')).append(',')
                    .append(StringToColor.formatColor(backColor1Picker.getColor(), ';')).append(',')
                    .append(StringToColor.formatColor(backColor2Picker.getColor(), ';')).append(',')
                    .append(useBackColor1Box.isSelected()).append(',').append(useBackColor2Box.isSelected())
                    .toString();
        }

        /**
         * The string has no cycle count, so the spinner is refreshed from the tool's current width
         * instead. The current inputs serve as the parser defaults.
         */
        @Override
        protected final void setPropertiesToInput(String value)
        {
            if (CommonUtils.isEmpty((Object) value))
                return;

            Object[] defaultProps = {controlLineVisibleBox.isSelected(), (Integer) controlLineWidthSpinner.getValue(), controlLineColorPicker.getColor(), centerLineColorPicker.getColor(), cycleLinesColorPicker.getColor(), backColor1Picker.getColor(), backColor2Picker.getColor(), useBackColor1Box.isSelected(), useBackColor2Box.isSelected()};

            Object[] props = ChartObjectPropertiesParser.parse(CycleTool.propertyClasses, value, defaultProps);

            controlLineVisibleBox.setSelected((Boolean) props[0]);
            controlLineWidthSpinner.getModel().setValue((Integer) props[1]);
            controlLineColorPicker.setColor((Color) props[2]);
            cycleNumberSpinner.getModel().setValue(tool.getCycleNumber());
            centerLineColorPicker.setColor((Color) props[3]);
            cycleLinesColorPicker.setColor((Color) props[4]);
            backColor1Picker.setColor((Color) props[5]);
            backColor2Picker.setColor((Color) props[6]);
            useBackColor1Box.setSelected((Boolean) props[7]);
            useBackColor2Box.setSelected((Boolean) props[8]);
        }
    }
}
