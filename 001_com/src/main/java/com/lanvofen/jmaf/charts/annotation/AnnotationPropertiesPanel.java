/*
 * Swing properties panel that edits an annotation's control points as a grid with price, date and
 * optional time columns. The constructor reads the number format, time zone offset, chart space
 * and aggregation from the layer, builds one element per control point and adds the grid under a
 * titled row. validateInput parses each element's fields into its value and dateValue, then
 * rejects two points that share both instant and price. applyChanges writes those parsed values
 * back to the control points, so validateInput must run first. Periodic aggregations hide the time
 * column.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class AnnotationPropertiesPanel extends ChartObjectPropertiesPanel {

    /**
     * The date pattern both formats the date text shown in each date field and parses the date and
     * time text back in getValue.
     */
    protected static final DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");
    private FormatDefinition formatDefinition;
    private TimeZoneOffset timeZoneOffset;
    private ChartSpace chartSpace;
    private Aggregation aggregation;
    protected boolean dateOnly;
    protected ControlPointPropertiesElement[] controlPointElements;
    /**
     * The next free grid row. Each addRow call takes it and advances it, so titled panels stack
     * downward.
     */
    private int row = 0;

    public AnnotationPropertiesPanel(final Layer layer, final ConstControlPoint... controlPoints) {
        formatDefinition = layer.getVerticalScale().getFormatDefinition().getFormatDefinition();
        timeZoneOffset = layer.getTimeScale().getTimeZoneOffset();
        chartSpace = layer.getChartSpace();
        aggregation = chartSpace.getChartProperties().getAggregation();
        // Decides whether the grid has 3 columns (label, price, date) or 4 (adding time).
        dateOnly = Aggregation.isPeriodic(aggregation);

        // With no control points, controlPointElements stays null, no grid is added, and both
        // validate and apply do nothing.
        if (controlPoints != null && controlPoints.length > 0) {
            controlPointElements = new ControlPointPropertiesElement[controlPoints.length];
            for (int i = 0; i < controlPointElements.length; ++i) {
                controlPointElements[i] = new ControlPointPropertiesElement(controlPoints[i]);
            }
            addControlPointRows();
        }
    }

    public final JPanel addRow(final String id, final String title) {
        // The post-increment gives rows 0, 1, 2… to successive calls.
        return super.addTitledPanel(id, title, 0, row++, 1, 1);
    }

    protected void addControlPointRows() {
        // One extra row for the header, so two control points give three rows.
        final Object[][] rows = new Object[controlPointElements.length + 1][];
        rows[0] = getLabels();

        for (int i = 0; i < controlPointElements.length; ++i) {
            rows[i + 1] = controlPointElements[i].getComponents(i + 1);
        }
        addRow("cpoints", languageManager.getString("comp.chart.pd.cpoints"));
        addGrid("cpoints", rows, 0, 0, 1, 1, 0);
    }

    private Object[] getLabels() {
        final Object[] rowLabels = new Object[dateOnly ? 3 : 4];
        // Leaves the header cell empty above the per-point "control point n" labels.
        rowLabels[0] = null;
        rowLabels[1] = new LCLabel(languageManager.getLabel("price"));
        rowLabels[2] = new LCLabel(languageManager.getLabel("date"));
        if (!dateOnly) {
            rowLabels[3] = new LCLabel(languageManager.getLabel("time"));
        }
        return rowLabels;
    }

    @Override
    public InvalideInputDetails validateInput() {
        // @todo: Check for valid layer too.

        if (controlPointElements != null) {
            InvalideInputDetails errorDetails;
            for (final ControlPointPropertiesElement controlPointProperty : controlPointElements) {
                // Stops at the first invalid element. Elements after it keep their earlier parsed
                // values.
                if ((errorDetails = controlPointProperty.validate()) != null) {
                    return errorDetails;
                }
            }

            // Check if any two control points are on top of one another.
            for (int c1 = 0; c1 < controlPointElements.length; ++c1) {
                for (int c2 = c1 + 1; c2 < controlPointElements.length; ++c2) {
                    if (controlPointElements[c1].dateValue.millis == controlPointElements[c2].dateValue.millis
                            && controlPointElements[c1].value == controlPointElements[c2].value) {
                        return new InvalideInputDetails(languageManager.getString("comp.chart.pd.invcoord"),
                                controlPointElements[c1].valueField);
                    }
                }
            }

        }
        return null;
    }

    public void applyChanges() {
        if (controlPointElements != null) {
            for (final ControlPointPropertiesElement controlPointElement : controlPointElements) {
                applyChanges(controlPointElement);
            }
        }
    }

    /**
     * Skips an element whose price is NaN or whose date is null, meaning it was never validated or
     * failed validation.
     */
    private void applyChanges(final ControlPointPropertiesElement panel) {
        if (!Double.isNaN(panel.value) && panel.dateValue != null) {
            panel.controlPoint.setDateTimeAndValue(panel.dateValue, panel.value);
        }
    }

    /**
     * Puts the visibility box, color picker and width spinner on one aligned row under its own
     * title.
     */
    protected final void addLineRows(final LCCheckBox visibleBox, final ColorPicker lineColorPicker, final LCSpinner lineWidthSpinner) {
        addRow("cline", languageManager.getString("comp.chart.pd.cline"));
        addComponentRowAligned("cline", new Component[]{
                visibleBox,
                new LCLabel("  " + languageManager.getLabel("color") + ":"),
                lineColorPicker,
                new LCLabel("  " + languageManager.getLabel("width") + ":"),
                lineWidthSpinner
        }, 0, 0, 1, 1, 0);
    }

    /**
     * One grid row for a control point. value and dateValue hold the results of the last validate
     * call and start as NaN and null.
     */
    public final class ControlPointPropertiesElement {
        ConstControlPoint controlPoint;
        protected LCTextField valueField;
        protected DateTimeComponent dateTimeComponent;
        double value = Double.NaN;
        ConstDateTime dateValue;

        protected ControlPointPropertiesElement(final ConstControlPoint controlPoint) {
            this.controlPoint = controlPoint;
            // The initial text uses the vertical scale's number format, so it parses back with the
            // same definition in validate.
            valueField = new LCTextField(formatDefinition.format(controlPoint.getValue()), 10);
            valueField.setEnabled(true);
            // This cast requires the control point's ConstDateTime to actually be a DateTime;
            // otherwise it throws ClassCastException.
            dateTimeComponent = new DateTimeComponent((DateTime) controlPoint.getDateTime());
        }

        public final Object[] getComponents(final int number) {
            // Sized like the header row. In the periodic case there are no time components, so
            // three slots are enough.
            final Object[] components = new Object[dateOnly ? 3 : 4];
            components[0] = new LCLabel(languageManager.format("comp.chart.pd.cpointstmpl", number));
            components[1] = valueField;
            components[2] = dateTimeComponent.getDateComponents();
            final Component[] timeComponents = dateTimeComponent.getTimeComponents();
            if (timeComponents != null) {
                components[3] = timeComponents;
            }
            return components;
        }

        public final InvalideInputDetails validate() {
            // The NaN default turns unparsable text into NaN, which the next check reports.
            value = formatDefinition.parseWithDefault(valueField.getText(), true, Double.NaN);
            if (Double.isNaN(value)) {
                return new InvalideInputDetails(languageManager.getString("comp.chart.pd.invpv"), valueField);
            }

            dateValue = dateTimeComponent.getValue();
            if (dateValue == null) {
                return new InvalideInputDetails(languageManager.getString("comp.chart.pd.invdv"), dateTimeComponent.dateField);
            }
            return null;
        }

    }

    public final class DateTimeComponent {
        protected LCDateTextField dateField;
        private LCSpinner hourSpinner;
        private LCSpinner minuteSpinner;
        private LCSpinner secondSpinner;


        protected DateTimeComponent(final DateTime dateTime) {
            // The control point's source time is shown in display time; getValue converts back
            // with the same offset, so an untouched field round-trips.
            DateTime displayedDateTime = chartSpace.toDisplayTime(dateTime, timeZoneOffset);

            dateField = new LCDateTextField(dateTimeFormat.formatDate(displayedDateTime), "MM/dd/yy");

            // Hour spinner runs 0–23 and minute spinner 0–59; a seconds spinner exists only for
            // tick aggregation.
            if (!Aggregation.isPeriodic(aggregation)) {
                hourSpinner = new LCSpinner(new SpinnerNumberModel(displayedDateTime.getHour(), 0, 23, 1));

                minuteSpinner = new LCSpinner(new SpinnerNumberModel(displayedDateTime.getMinute(), 0, 59, 1));

                if (aggregation == Aggregation.tick) {
                    secondSpinner = new LCSpinner(new SpinnerNumberModel(displayedDateTime.getSecond(), 0, 59, 1));
                }
            }
        }

        protected final DateTime getValue() {
            try {
                final String date = dateField.getText();

                // Default to 0's for the time fields that are not shown.
                final String time = ((hourSpinner != null) ? hourSpinner.getValue() + ":" + minuteSpinner.getValue() : "00:00")
                        + ":"
                        + ((secondSpinner != null) ? secondSpinner.getValue() : "00");

                // Any parse or conversion exception yields null, which validate reports as an
                // invalid date on the date field.
                return chartSpace.toSourceTime(DateTimeParser.parse(date, time, dateTimeFormat), timeZoneOffset);
            } catch (Exception e) {
                //todo should output stack trace
                return null;
            }
        }

        protected final Component[] getDateComponents() {
            return new Component[]{dateField, dateField.getDateButton()};
        }

        // @todo: Honor offhrs.
        protected final Component[] getTimeComponents() {
            if (hourSpinner == null) {
                return null;
            } else {
                // Five components with seconds (hour, colon, minute, colon, second), otherwise
                // three.
                final Component[] timeComponents = new Component[(secondSpinner != null) ? 5 : 3];
                timeComponents[0] = hourSpinner;
                timeComponents[1] = new LCLabel(":");
                timeComponents[2] = minuteSpinner;
                if (secondSpinner != null) {
                    timeComponents[3] = new LCLabel(":");
                    timeComponents[4] = secondSpinner;
                }
                return timeComponents;
            }
        }
    }

}
