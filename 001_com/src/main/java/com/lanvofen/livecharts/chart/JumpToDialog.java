/*
 * Lets the user pick an aggregation and a from/to date-time range, then applies them to a chart
 * pad. The constructor keeps only valid aggregation choices, preselects the chart's current one,
 * and prefills both range ends from the chart's first visible and reference times, shifted into
 * the display time zone for intraday charts. Choosing D, W or M disables the hour and minute
 * spinners through the combo box listener. onConfirm parses the fields, removes the same zone
 * offset, orders the range and passes it to the chart pad, and shows an error dialog on failure
 * instead of closing.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public final class JumpToDialog extends CommonDialog {
    /**
     * Shared by the constructor, which formats the prefilled dates with it, and by onConfirm,
     * which parses the typed date and time with it.
     */
    private static final DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");

    private LCChartPad chartPad;

    private LCComboBox aggregationBox;
    private LCDateTextField fromDateField;
    private LCSpinner fromHourSpinner;
    private LCSpinner fromMinuteSpinner;
    private LCDateTextField toDateField;
    private LCSpinner toHourSpinner;
    private LCSpinner toMinuteSpinner;

    /**
     * Enables the four time spinners only for a numeric (intraday) aggregation; matches requires
     * the whole string to match, so the pattern accepts exactly D, W or M.
     */
    private void updateSpinnerState() {
        String selValue = (String) aggregationBox.getSelectedItem();
        boolean state = !selValue.matches("^D|W|M$");
        fromHourSpinner.setEnabled(state);
        fromMinuteSpinner.setEnabled(state);
        toHourSpinner.setEnabled(state);
        toMinuteSpinner.setEnabled(state);
    }

    @Override
    protected final void onConfirm() {
        try {
            String selValue = aggregationBox.getSelectedItem().toString();
            // Daily, weekly and monthly ranges ignore the spinners: both ends are parsed at 00:00
            // and no zone offset is applied.
            boolean periodic = selValue.matches("^D|W|M$");

            Aggregation agg = Aggregation.parse(selValue);
            DateTime fromDate = DateTimeParser.parse(fromDateField.getText(), periodic ? "00:00" : fromHourSpinner.getValue() + ":" + fromMinuteSpinner.getValue(), dateTimeFormat);
            DateTime toDate = DateTimeParser.parse(toDateField.getText(), periodic ? "00:00" : toHourSpinner.getValue() + ":" + toMinuteSpinner.getValue(), dateTimeFormat);

            int modeZone = LiveChartState.getInstance().getTimeZone();
            TimeZoneOffset chartTimeOffset = chartPad.getChartPanel().getTimeScale().getTimeZoneOffset();
            int tzOffsetMillis = 0;
            // Intraday input is shown in the zone chosen in the live chart state, so that offset
            // is removed here to get back to chart time; the constructor added the same offset
            // when prefilling.
            if (!periodic) {
                // 0: computer time zone, 1: exchange time zone, otherwise no offset
                switch (modeZone) {
                    case 0: tzOffsetMillis = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET); break;
                    case 1: tzOffsetMillis = 60 * 1000 * chartTimeOffset.getOffsetFromUTCInMinutes(); break;
                    default: tzOffsetMillis = 0; break;
                }
            }

            // For example, in exchange mode with an offset of -300 minutes, tzOffsetMillis is
            // -18,000,000, so a typed 09:30 becomes 14:30 before it is handed on.
            fromDate.setTo(fromDate.getTotalMilliseconds() - tzOffsetMillis);
            toDate.setTo(toDate.getTotalMilliseconds() - tzOffsetMillis);

            // A reversed range is swapped rather than rejected, so entering the later date first
            // still gives from before to.
            if (fromDate.millis > toDate.millis) {
                DateTime tmp = fromDate;
                fromDate = toDate;
                toDate = tmp;
            }
            StretchPeriod stretch = StretchPeriod.custom(fromDate, toDate);
            // The combo box holds only D, W, M or all-digit strings, so a non-periodic choice
            // parses to the intraday bar size, e.g. "5" gives 5; periodic choices always use 10.
            int bars = periodic ? 10 : Integer.parseInt(selValue);

            chartPad.setChartInterval(selValue, agg, stretch, bars);
            setVisible(false);
        } catch (Exception e) {
            GuiUtil.showErrorDialog(this, e.getMessage());
        }
    }

    public JumpToDialog(LCChartPad chartPad, String[] aggValues) {
        super(Messages2.getString("comp.chart.jumpto"));
        this.chartPad = chartPad;
        LiveChartState settings = LiveChartState.getInstance();
        GridPanel gridPanel = new GridPanel();
        gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        gridPanel.addTitledPanel("common", "", 0, 0, 2, 1);

        aggregationBox = new LCComboBox();
        // The listener touches all four spinners, so they are created below before any item is
        // added or selected.
        aggregationBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                updateSpinnerState();
            }
        });

        fromDateField = new LCDateTextField("", "MM/dd/yy");
        fromHourSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, 23, 1));
        fromMinuteSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, 59, 1));

        toDateField = new LCDateTextField("", "MM/dd/yy");
        toHourSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, 23, 1));
        toMinuteSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, 59, 1));

        LCLabel aggLbl = new LCLabel(Messages2.getString("comp.chart.jumpto.aggregation"));
        LCLabel fromLbl = new LCLabel(Messages2.getString("comp.chart.jumpto.frommmddyy"));
        LCLabel toLbl = new LCLabel(Messages2.getString("comp.chart.jumpto.tommddyy"));

        alignLabels(new LCLabel[]{aggLbl, fromLbl, toLbl });

        // Only D, W, M and all-digit entries are offered; anything else in aggValues is dropped.
        for (String aggValue : aggValues) {
            if (aggValue.matches("^D|W|M$") || aggValue.matches("^\\d+$")) {
                aggregationBox.addItem(aggValue);
            }
        }

        Aggregation currentAggregation = chartPad.getChartPanel().getChartProperties().getAggregation();
        if (currentAggregation == Aggregation.daily) {
            aggregationBox.setSelectedItem("D");
        } else if (currentAggregation == Aggregation.monthly) {
            aggregationBox.setSelectedItem("M");
        } else if (currentAggregation == Aggregation.weekly) {
            aggregationBox.setSelectedItem("W");
        } else if (currentAggregation == Aggregation.intraday) {
            // An intraday size missing from the list is appended and selected, so the current
            // setting is always shown; value is set to null to signal that a match was found.
            String value = Integer.toString(chartPad.getChartPanel().getChartProperties().getIntradayAggregation());
            for (int i = 0; i < aggregationBox.getItemCount(); i++) {
                String curValue = aggregationBox.getItemAt(i).toString();
                if (curValue.equals(value)) {
                    aggregationBox.setSelectedIndex(i);
                    value = null;
                    break;
                }
            }

            if (value != null) {
                aggregationBox.addItem(value);
                aggregationBox.setSelectedItem(value);
            }
        } else {
            // Any other aggregation falls back to daily.
            aggregationBox.setSelectedItem("D");
        }

        // The range starts at the first visible time and ends at the scale's reference time; new
        // DateTime objects are built so the zone shift below leaves the time scale's own values
        // untouched.
        DateTime fromDate = new DateTime(chartPad.getChartPanel().getTimeScale().getFirstVisibleTime().getTotalMilliseconds());
        DateTime toDate = new DateTime(chartPad.getChartPanel().getTimeScale().getReferenceTime().getTotalMilliseconds());

        // Only intraday charts get the zone offset added here, the inverse of the subtraction in
        // onConfirm.
        if (currentAggregation == Aggregation.intraday) {
            int modeZone = settings.getTimeZone();
            TimeZoneOffset chartTimeOffset = chartPad.getChartPanel().getTimeScale().getTimeZoneOffset();
            int tzOffsetMillis = 0;
            // 0: computer time zone, 1: exchange time zone, otherwise no offset
            switch (modeZone) {
                case 0: tzOffsetMillis = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET); break;
                case 1: tzOffsetMillis = 60 * 1000 * chartTimeOffset.getOffsetFromUTCInMinutes(); break;
                default: tzOffsetMillis = 0; break;
            }

            fromDate.setTo(fromDate.getTotalMilliseconds() + tzOffsetMillis);
            toDate.setTo(toDate.getTotalMilliseconds() + tzOffsetMillis);
        }

        fromDateField.setText(dateTimeFormat.formatDate(fromDate));
        fromHourSpinner.setValue(fromDate.getHour());
        fromMinuteSpinner.setValue(fromDate.getMinute());

        toDateField.setText(dateTimeFormat.formatDate(toDate));
        toHourSpinner.setValue(toDate.getHour());
        toMinuteSpinner.setValue(toDate.getMinute());

        gridPanel.addComponentRowAligned("common", new Component[] {
                aggLbl,
                aggregationBox
        }, 0, 0, 1, 1, 0);

        gridPanel.addComponentRowAligned("common", new Component[] {
                fromLbl,
                fromDateField,
                fromDateField.getDateButton(),
                new LCLabel(","),
                fromHourSpinner,
                new LCLabel(":"),
                fromMinuteSpinner
        }, 0, 1, 1, 1, 0);

        gridPanel.addComponentRowAligned("common", new Component[] {
                toLbl,
                toDateField,
                toDateField.getDateButton(),
                new LCLabel(","),
                toHourSpinner,
                new LCLabel(":"),
                toMinuteSpinner
        }, 0, 2, 1, 1, 0);

        JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonsPanel.add(createOkButton());
        buttonsPanel.add(createCancelButton());

        Container cPane = getContentPane();
        cPane.setLayout(new BorderLayout());
        cPane.add(gridPanel, BorderLayout.CENTER);
        cPane.add(buttonsPanel, BorderLayout.SOUTH);

        // Applied once more after building so the spinners match the final selection.
        updateSpinnerState();

        pack();
    }

    /**
     * Centers the dialog over the chart pad and shows it; dispose runs after setVisible returns,
     * and onConfirm hides the dialog on success.
     */
    public final void runModal() {
        GuiUtil.centerComponentOn(this, chartPad);
        setVisible(true);
        dispose();
    }
}
