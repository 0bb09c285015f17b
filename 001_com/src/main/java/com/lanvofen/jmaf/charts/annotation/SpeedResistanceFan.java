/*
 * Draws a speed resistance fan: three lines that all start at the start point and end at the end
 * point's x position. They reach all, two thirds and one third of the vertical distance to the end
 * point. Each line is a LineVisualObject backed by two inner objects: a data source that
 * recomputes pixel coordinates from the shared start and end points, and a provider that reports
 * the line's value and color to the data view. Properties are serialized as a width followed by
 * three colors, and MyPropertyPanel edits them with an optional one-color mode.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SpeedResistanceFan extends TwoPointAnnotation {
    private static final LanguageManager uiStrings = LanguageManager.getInstance();

    static final Class[] propertyTypes = new Class[]{
            Integer.class,   // width
            Color.class,
            Color.class,
            Color.class,
    };

    /**
     * Theme defaults carry only the three colors, so loading a theme never changes the width.
     */
    private static final Class[] colorTypes = new Class[]{
            Color.class,
            Color.class,
            Color.class,
    };


    /**
     * Indexed 0..2; index i picks the slope factor in MyFanLineVisualObjectDataSource and the
     * label number in MyDataViewLinesProvider. Every constructor fills it through
     * createLineObjects.
     */
    LineVisualObject[] lines = new LineVisualObject[3];

    /**
     * The single-element array is reused and overwritten on each getDataViewLines call, so a
     * caller holding an earlier result sees it change.
     */
    final class MyDataViewLinesProvider implements DataViewLinesProvider {
        private DataViewLine[] lines;
        private int index;

        public MyDataViewLinesProvider(int index) {
            lines = new DataViewLine[] {new DataViewLine()};
            this.index = index;
        }

        /**
         * Builds a label such as "<fan>.<line> 2" for index 1, and formats the line's value at d
         * with the vertical scale's format definition.
         */
        public DataViewLine[] getDataViewLines(ConstDateTime d) {
            Layer l = getLayer();
            double value = SpeedResistanceFan.this.lines[index].getLineValueAt(d);
            lines[0].setLine(uiStrings.getString("comp.chart.tool.speedresfan")
                             + "." + uiStrings.getString("comp.chart.tool.line") + " " + (index + 1),
                             l.getVerticalScale().getFormatDefinition().getFormatDefinition().format(value),
                             l.getBackground(),
                             SpeedResistanceFan.this.lines[index].getColor());
            lines[0].setVisualObject(SpeedResistanceFan.this.lines[index]);
            return lines;
        }
    }

    final class MyFanLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private int index;

        public MyFanLineVisualObjectDataSource(int index) {
            this.index = index;
        }

        public void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper,
                                BarWidthSupplier2 barWidthSupplier2, FormatDefinition formatDefinition, LineVisualObjectData dataTo) {
            // Adding half the useful bar width moves each x from the bar's left edge to its
            // center, for both the start and end points.
            int x1 = xCoordinateMapper.dateToX(startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier2.barWidthFor(startPoint.getDateTime())) / 2;
            int y1 = yCoordinateMapper.valueToY(startPoint.getValue());
            int x2 = xCoordinateMapper.dateToX(endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier2.barWidthFor(endPoint.getDateTime())) / 2;
            int y2 = yCoordinateMapper.valueToY(endPoint.getValue());
            // Each fan line ends at 3/3, 2/3 or 1/3 of the vertical distance to the end point.
            y2 = y1 + (y2 - y1) * (3 - index) / 3;
            // Worked example for index 1 with y1 = 100 and y2 = 40: 100 + (-60 * 2) / 3 = 60. Java
            // integer division truncates toward zero. x2 is not scaled, so all three lines span
            // the same horizontal range.
            dataTo.setCoordinates(x1, y1, x2, y2,
                                  false, true);
        }

        /**
         * Both min/max hooks delegate to extendMinMax; the value argument of findMinMaxWithValue
         * is ignored.
         */
        public void findMinMax(MinMaxFinder minMaxFinder, DateTime from, DateTime to) {
            extendMinMax(minMaxFinder, from, to);
        }

        public void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime from, DateTime to, double value) {
            extendMinMax(minMaxFinder, from, to);
        }

        /**
         * The fan lines report themselves visible for any mapping.
         */
        public boolean isVisible(XCoordinateMapper xCoordinateMapper) {
            return true;
        }
    }

    /**
     * The lines are built before defaults are applied so that they exist when the defaults set
     * their colors and width.
     */
    public SpeedResistanceFan() {
        createLineObjects(null);
        defaultProperties.applyDefaults(this);
    }

    /**
     * With copyFrom null each line is created fresh. Otherwise line i copies copyFrom.lines[i],
     * but it gets a new data source and provider bound to this fan, so it follows this fan's
     * points, not the source's.
     */
    private void createLineObjects(SpeedResistanceFan copyFrom) {
        for (int i = 0; i < 3; i++) {
            final MyFanLineVisualObjectDataSource ds = new MyFanLineVisualObjectDataSource(i);
            if (copyFrom != null)
                lines[i] = new LineVisualObject(this, ds, copyFrom.lines[i]);
            else
                lines[i] = new LineVisualObject(this, ds);
            lines[i].setDataViewLinesProvider(new MyDataViewLinesProvider(i));
            addVisualObject(lines[i]);
        }
    }

    public SpeedResistanceFan(SpeedResistanceFan speedResistanceFan) {
        // The superclass copies the two-point state first; the lines are then rebuilt against this
        // instance.
        super(speedResistanceFan);
        createLineObjects(speedResistanceFan);
    }

    @Override
    public Object clone() {
        return new SpeedResistanceFan(this);
    }

    /**
     * Also used as the theme key in loadDefaultProperties.
     */
    public String getName() {
        return "SpeedResistanceFan";
    }

    public String getDescription() {
        return uiStrings.getString("comp.chart.tool.speedresfan");
    }

    public String getProperties() {
        final StringBuilder b = new StringBuilder();
        b.append(lines[0].getWidth());
        b.append(',');
        b.append(StringToColor.formatColor(lines[0].getColor(), ';'));
        b.append(',');
        b.append(StringToColor.formatColor(lines[1].getColor(), ';'));
        b.append(',');
        b.append(StringToColor.formatColor(lines[2].getColor(), ';'));
        return b.toString();
    }

    /**
     * Empty input leaves everything unchanged. parseWithDefaults falls back to the current width
     * and colors for fields it does not get, and the parsed width is applied to all three lines.
     */
    public void setProperties(String properties) {
        if (CommonUtils.isEmpty((Object) properties)) return;
        final Object[] o = ChartObjectPropertiesParser.parseWithDefaults(propertyTypes, properties,
                                new Object[] {
                                        lines[0].getWidth(),
                                        lines[0].getColor(),
                                        lines[1].getColor(),
                                        lines[2].getColor(),
                                });
        final int width = (Integer) o[0];
        for (int i = 0; i < 3; i++) {
            lines[i].setWidth(width);
            lines[i].setColor((Color) o[i + 1]);
        }
    }

    /**
     * Reads the theme entry under getName(); if it is empty, the current colors stay.
     */
    public void loadDefaultProperties() {
        final String properties = defaultProperties.getTheme(getName());
        if (CommonUtils.isEmpty((Object) properties)) return;
        final Object[] o = ChartObjectPropertiesParser.parseWithDefaults(colorTypes, properties, new Object[] {lines[0].getColor(),
                                                                             lines[1].getColor(),
                                                                             lines[2].getColor()});
        for (int i = 0; i < 3; i++) {
            lines[i].setColor((Color) o[i]);
        }
    }

    public PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel(this);
    }

    /**
     * Edits width and the three colors. In one-color mode only the first picker is enabled, and
     * its color is used for all lines.
     */
    static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
        private static final LanguageManager uiStrings = LanguageManager.getInstance();

        private SpeedResistanceFan fan;
    
        private LCSpinner widthSpinner;
        ColorPicker[] colorPickers;
        LCCheckBox oneColorBox;

        MyPropertyPanel(final SpeedResistanceFan fan) {
            // Qualified superclass constructor call: the inner TwoPointAnnotationPropertyPanel is
            // created with fan as its enclosing instance.
            fan.super();

            this.fan = fan;
        
            // The model is bounded to 1..10 with step 1. SpinnerNumberModel throws
            // IllegalArgumentException if the current width lies outside that range.
            widthSpinner = new LCSpinner(new SpinnerNumberModel(fan.lines[0].getWidth(), 1, 10, 1));
            colorPickers = new ColorPicker[3];
            Color firstColor = null;
            boolean same = true;
            for (int i = 0; i < 3; i++) {
                colorPickers[i] = new ColorPicker(fan.lines[i].getColor());
                if (firstColor == null)
                    firstColor = fan.lines[i].getColor();
                else
                    same = same && firstColor.equals(fan.lines[i].getColor());
            }
            // With one color for all lines only the first picker is editable.
            colorPickers[1].setEnabled(!same);
            colorPickers[2].setEnabled(!same);
            oneColorBox = new LCCheckBox(uiStrings.getString("comp.chart.pd.onecolor"), same);
            oneColorBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean oneColor = oneColorBox.isSelected();
                    colorPickers[1].setEnabled(!oneColor);
                    colorPickers[2].setEnabled(!oneColor);
                }
            });

            // Grid of 5 rows by 3 columns: a color header, one row per line (label, picker,
            // checkbox only on row 1), and a width row.
            final Object[][] components = new Object[5][3];
            components[0][0] = null;
            components[0][1] = new LCLabel(uiStrings.getLabel("color"));
            components[0][2] = null;
            for (int i = 0; i < 3; i++) {
                components[i + 1][0] = new LCLabel(uiStrings.format("comp.chart.pd.linetmpl", Integer.valueOf(i + 1)));
                components[i + 1][1] = colorPickers[i];
                components[i + 1][2] = i == 0 ? oneColorBox : null;
            }
            components[4][0] = new LCLabel(uiStrings.getLabel("width").concat(":"));
            components[4][1] = widthSpinner;
            components[4][2] = null;

            addRow("lines", uiStrings.getString("comp.chart.pd.lines"));
            addGrid("lines", components, 0, 0, 1, 1, 0);
        }

        /**
         * In one-color mode the first picker's color overwrites all lines, whatever the disabled
         * pickers still show.
         */
        @Override
        public void applyChanges() {
            super.applyChanges();

            final int width = (Integer) widthSpinner.getValue();
            final Color firstColor = colorPickers[0].getColor();
            final boolean oneColor = oneColorBox.isSelected();
            for (int i = 0; i < 3; i++) {
                fan.lines[i].setColor(oneColor ? firstColor : colorPickers[i].getColor());
                fan.lines[i].setWidth(width);
            }
        }

        @Override
        protected String getPropertiesFromInput() {
            final StringBuilder b = new StringBuilder();
            b.append((Integer) widthSpinner.getValue());
            b.append(',');
            if (oneColorBox.isSelected()) {
                final String color = StringToColor.formatColor(colorPickers[0].getColor(), ';');
                b.append(color);
                b.append(',');
                b.append(color);
                b.append(',');
                b.append(color);
            } else {
                b.append(StringToColor.formatColor(colorPickers[0].getColor(), ';'));
                b.append(',');
                b.append(StringToColor.formatColor(colorPickers[1].getColor(), ';'));
                b.append(',');
                b.append(StringToColor.formatColor(colorPickers[2].getColor(), ';'));
            }
            return b.toString();
        }

        @Override
        protected void setPropertiesToInput(String properties) {
            if (CommonUtils.isEmpty((Object) properties)) return;
            final Object[] o = ChartObjectPropertiesParser.parse(SpeedResistanceFan.propertyTypes, properties);
            widthSpinner.getModel().setValue((Integer) o[0]);
            for (int i = 0; i < 3; i++) {
                colorPickers[i].setColor((Color) o[i + 1]);
            }
            boolean same = true;
            Color firstColor = colorPickers[0].getColor();
            for (int i = 1; i < 3; i++) {
                same = same && firstColor.equals(colorPickers[i].getColor());
            }
            oneColorBox.setSelected(same);
            colorPickers[1].setEnabled(!same);
            colorPickers[2].setEnabled(!same);
        }
    }
}
