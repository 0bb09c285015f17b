package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotFactory;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.applets.export.LCExport;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.chart.morpheus.PlotStyleDescription;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The chart pad's tool bar: symbol, interval (aggregation and stretch), reload, plot type, chart
 * tools, views and markers. The same choices are offered in the chart's context menu through the
 * addToolbar...Items methods.
 */
public final class LCChartToolbar extends JPanel implements LCPadListener
{
    static final LanguageManager messages = LanguageManager.getInstance();

    final ChartPanel chartPanel;
    final LCChartPad chartPad;
    final CommandDispatcher dispatcher = new CommandDispatcher();

    private final JComboBox symbolBox;
    private final EditableComboBox intervalBox;
    private final SmallButton plotStyleButton;
    private final List toolButtons = new ArrayList();
    // The interval shown and applied last, e.g. "D", "5", "1Y/W" or "2D/15"; a new chart has 10-minute bars.
    private String interval = "10";
    // Set while the boxes are filled from code, so their listeners do not act on it.
    private boolean updating;

    /**
     * Runs commands after the current event has been handled, so a button's click handling ends
     * before the chart is reloaded.
     */
    static final class CommandDispatcher
    {
        void dispatch(final Command command)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public final void run()
                {
                    command.execute();
                }
            });
        }
    }

    /**
     * An entry of the reload button's list: one main object of the chart, shown by its name.
     */
    final class ReplaceObjectOption
    {
        final MainObject mainObject;

        ReplaceObjectOption(MainObject mainObject)
        {
            this.mainObject = mainObject;
        }

        @Override
        public final String toString()
        {
            return mainObject.getProxy().getProxiableName().getString();
        }
    }

    public LCChartToolbar(ChartPanel chartPanel, LiveChartState state, LCChartPad chartPad)
    {
        super(new FlowLayout(FlowLayout.LEFT, 2, 1));
        this.chartPanel = chartPanel;
        this.chartPad = chartPad;

        symbolBox = new JComboBox();
        symbolBox.setEditable(true);
        symbolBox.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                // A typed symbol is shown by the pad in upper case; the chart's own symbol again
                // changes nothing.
                Object item = symbolBox.getSelectedItem();
                String symbol = item == null ? "" : item.toString().trim().toUpperCase();
                if (!updating && symbol.length() > 0 && !symbol.equals(LCChartToolbar.this.chartPad.getSymbol()))
                {
                    LCChartToolbar.this.chartPad.setSymbol(symbol);
                }
            }
        });
        add(symbolBox);

        intervalBox = chartPad.createIntervalComboBox(true, new Command()
        {
            public final void execute()
            {
                Object value = intervalBox.getSelectedItem();
                if (!updating && value != null)
                {
                    setInterval(value.toString());
                }
            }
        });
        add(intervalBox);

        add(new LCChartToolbar$5(this, messages.getString("comp.chart.reload")));

        plotStyleButton = new SmallButton(messages.getString("comp.chart.plottype"));
        plotStyleButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                LCPopupMenu popup = new LCPopupMenu();
                addPlotStyleItems(popup);
                popup.show(plotStyleButton, 0, plotStyleButton.getHeight());
            }
        });
        add(plotStyleButton);

        ChartTool[] tools = chartPanel.getChartTools();
        for (int i = 0; tools != null && i < tools.length; i++)
        {
            final ChartTool tool = tools[i];
            final SmallButton toolButton = new SmallButton(tool.getIcon());
            toolButton.setToolTipText(tool.getName());
            toolButton.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent e)
                {
                    LCChartToolbar.this.chartPanel.setChartTool(tool);
                    onToolSelected(tool);
                }
            });
            toolButtons.add(toolButton);
            add(toolButton);
        }

        SmallButton viewsButton = new SmallButton(messages.getString("comp.chart.views"));
        viewsButton.addActionListener(new LCChartToolbar$12(this, viewsButton));
        add(viewsButton);

        if (MetadataPlotFactory.isMetadataPlotsAvailable())
        {
            SmallButton markersButton = new SmallButton(messages.getString("comp.chart.markers"));
            markersButton.addActionListener(new LCChartToolbar$15(this, MetadataPlotFactory.getAvailableMetadataPlots(), markersButton));
            add(markersButton);
        }
        refreshToolbar();
    }

    /**
     * The intervals the interval box offers, in its order.
     */
    public final String[] getAvailableIntervals()
    {
        String[] intervals = new String[intervalBox.getItemCount()];
        for (int i = 0; i < intervals.length; i++)
        {
            intervals[i] = intervalBox.getItemAt(i).toString();
        }
        return intervals;
    }

    public final String getInterval()
    {
        return interval;
    }

    /**
     * Applies an interval such as "TICK", "5", "D", "1Y/W" or "2D/15" to the chart: the text
     * after '/' (or the whole value) is the aggregation, with its number as the intraday minutes,
     * and the text before '/' the stretch period. Invalid values are normalized first ("2000"
     * becomes "60", an unknown pair "1Y/D").
     */
    public final void setInterval(String value)
    {
        String normalized = StretchPeriod.normalizeString(value);
        Aggregation aggregation = StretchPeriod.getAggregation(normalized);
        chartPanel.setAggregation(aggregation, StretchPeriod.parse(normalized), StretchPeriod.getNumericPart(normalized));
        interval = normalized;
        showInterval();
    }

    /**
     * Applies an interval chosen in the jump dialog: the given aggregation over the given stretch,
     * with stretchOffset as the intraday minutes.
     */
    public final void setChartInterval(String interval, Aggregation aggregation, StretchPeriod stretch, int stretchOffset)
    {
        chartPanel.setAggregation(aggregation, stretch, stretchOffset);
        this.interval = interval;
        showInterval();
    }

    private void showInterval()
    {
        updating = true;
        try
        {
            intervalBox.selectValue(interval);
        }
        finally
        {
            updating = false;
        }
    }

    public final void setSymbolDropdownValue(String symbol)
    {
        updating = true;
        try
        {
            symbolBox.setSelectedItem(symbol);
        }
        finally
        {
            updating = false;
        }
    }

    public final boolean isToolbarVisible()
    {
        return isVisible();
    }

    public final void setToolbarVisible(boolean visible)
    {
        setVisible(visible);
        if (getParent() != null)
        {
            getParent().validate();
        }
    }

    // Marks the button of the chosen tool as selected and all others as not.
    public final void onToolSelected(ChartTool tool)
    {
        ChartTool[] tools = chartPanel.getChartTools();
        for (int i = 0; i < toolButtons.size(); i++)
        {
            ((SmallButton) toolButtons.get(i)).setSelected(tools[i] == tool);
        }
    }

    /**
     * Shows the chart's current state: interval, symbol, tool and main plot style.
     */
    public final void refreshToolbar()
    {
        showInterval();
        setSymbolDropdownValue(chartPanel.getMainObject());
        onToolSelected(chartPanel.getCurrentChartTool());
        plotStyleButton.setToolTipText(chartPanel.getMainPlotStyle());
        repaint();
    }

    // Rebuilds every main object from its name, which reloads its data.
    final void reload()
    {
        chartPanel.refreshLayers();
    }

    // Rebuilds the one main object chosen in the reload button's list.
    final void replaceWithObject(Object option)
    {
        ReplaceObjectOption replaceOption = (ReplaceObjectOption) option;
        chartPanel.replaceMainObject(replaceOption.mainObject, replaceOption.toString());
    }

    /**
     * Context menu: the interval choices.
     */
    public final void addToolbarTopItems(LCPopupMenu menu)
    {
        menu.addSubmenu("interval", messages.getString("comp.chart.interval"), (Icon) null);
        String[] intervals = getAvailableIntervals();
        for (int i = 0; i < intervals.length; i++)
        {
            final String value = intervals[i];
            menu.addSubmenuRadioItem("interval", value, null, -1, value.equals(interval), new Command()
            {
                public final void execute()
                {
                    setInterval(value);
                }
            });
        }
    }

    /**
     * Context menu: the plot types of the main object.
     */
    public final void addToolbarMiddleItems(LCPopupMenu menu)
    {
        menu.addSubmenu("plottype", messages.getString("comp.chart.plottype"), (Icon) null);
        PlotStyleDescription[] styles = chartPanel.getApplicablePlotStyles();
        String current = chartPanel.getMainPlotStyle();
        for (int i = 0; styles != null && i < styles.length; i++)
        {
            final PlotStyleDescription style = styles[i];
            menu.addSubmenuRadioItem("plottype", style.toString(), null, -1, style.getId().equals(current), new Command()
            {
                public final void execute()
                {
                    chartPanel.setMainPlotStyle(style);
                }
            });
        }
    }

    /**
     * Context menu: exporting the chart and showing or hiding this tool bar.
     */
    public final void addToolbarBottomItems(LCPopupMenu menu)
    {
        // Export: 0 image, 1 text data, 2 CSV data (LCExport's types).
        menu.addSubmenu("export", messages.getString("comp.chart.export"), (Icon) null);
        String[] exportTypes = {"image", "text", "csv"};
        for (int i = 0; i < exportTypes.length; i++)
        {
            final int type = i;
            menu.addSubmenuItem("export", messages.getString("comp.chart.export." + exportTypes[i]), null, -1, new Command()
            {
                public final void execute()
                {
                    new LCExport(chartPad).exportChart(LiveChartState.getInstance(), chartPad, type);
                }
            });
        }
        menu.addCheckboxMenuItem(messages.getString("comp.chart.showtoolbar"), null, -1, isToolbarVisible(), new Command()
        {
            public final void execute()
            {
                setToolbarVisible(!isToolbarVisible());
            }
        });
    }

    // The plot type button's list: one radio entry per applicable style.
    private void addPlotStyleItems(LCPopupMenu popup)
    {
        PlotStyleDescription[] styles = chartPanel.getApplicablePlotStyles();
        String current = chartPanel.getMainPlotStyle();
        for (int i = 0; styles != null && i < styles.length; i++)
        {
            final PlotStyleDescription style = styles[i];
            popup.addRadioMenuItem(style.toString(), null, -1, style.getId().equals(current), new Command()
            {
                public final void execute()
                {
                    chartPanel.setMainPlotStyle(style);
                    refreshToolbar();
                }
            });
        }
    }

    // When this tool bar's pad gets the focus, it shows the chart's state again.
    public final void onPadFocusGained(LCPad pad)
    {
        if (pad == chartPad)
        {
            refreshToolbar();
        }
    }

    public final void onPadFocusLost(LCPad pad)
    {
        // Nothing is held for another pad.
    }

    public final void onNewPadAdded(LCPad pad)
    {
        // A new pad does not change this chart.
    }

    public final void onPadClose(LCPad pad, boolean flag)
    {
        // The chart pad removes this listener itself when it is disposed.
    }
}
