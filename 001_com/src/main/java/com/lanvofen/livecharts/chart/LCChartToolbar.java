/*
 * A tool bar that drives one chart pad's ChartPanel. The symbol box passes a typed symbol to the
 * pad. The interval box and the context menu's interval items both go through setInterval, which
 * normalizes the text and calls setAggregation on the panel. The plot type, views and markers
 * buttons build fresh popups on each click. The updating flag is state shared by all the boxes:
 * showInterval and setSymbolDropdownValue set it while they fill the boxes from code, so the
 * boxes' own listeners ignore those changes. Reload and replace actions from the multi-button are
 * queued through CommandDispatcher, and refreshToolbar shows the chart's state again at the end of
 * construction and whenever the pad regains focus.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotFactory;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.applets.export.LCExport;
import com.lanvofen.livecharts.chart.morpheus.ChartDisplayProperties;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.chart.morpheus.PlotStyleDescription;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The chart pad's tool bar: symbol, interval (aggregation and stretch), reload, plot type, chart
 * tools, views and markers. The same choices are offered in the chart's context menu through the
 * addToolbar...Items methods.
 */
public final class LCChartToolbar extends JPanel implements LCPadListener
{
    /**
     * Shared by this class and its static nested classes, which reach it as
     * LCChartToolbar.messages for their labels and questions.
     */
    static final LanguageManager messages = LanguageManager.getInstance();

    final ChartPanel chartPanel;
    final LCChartPad chartPad;
    /**
     * One dispatcher per tool bar; ReloadButton reaches it through its outer field.
     */
    final CommandDispatcher dispatcher = new CommandDispatcher();

    private final JComboBox symbolBox;
    private final EditableComboBox intervalBox;
    private final SmallButton plotStyleButton;
    /**
     * Holds one button per chart tool, in the order of chartPanel.getChartTools(). onToolSelected
     * relies on that order to pair button i with tool i.
     */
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
            // invokeLater queues the command on the event dispatch thread. It runs after the
            // current handler returns, and queued commands run in the order they were dispatched.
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
            // This is the text the multi-button's list displays. replaceWithObject also passes it
            // as the name under which the object is rebuilt.
            return mainObject.getProxy().getProxiableName().getString();
        }
    }

    public LCChartToolbar(ChartPanel chartPanel, LiveChartState state, LCChartPad chartPad)
    {
        // Left-aligned flow with 2-pixel horizontal and 1-pixel vertical gaps, so the controls sit
        // in one row and wrap when the panel is narrow.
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
                // For example, " ibm " becomes "IBM". A null selection becomes the empty string,
                // which the next check ignores.
                String symbol = item == null ? "" : item.toString().trim().toUpperCase();
                // Three guards apply: updating is set while setSymbolDropdownValue fills the box,
                // an empty entry does nothing, and the pad's current symbol is not set again.
                if (!updating && symbol.length() > 0 && !symbol.equals(LCChartToolbar.this.chartPad.getSymbol()))
                {
                    LCChartToolbar.this.chartPad.setSymbol(symbol);
                }
            }
        });
        add(symbolBox);

        // The pad builds the interval box and runs this command when a value is chosen in it.
        intervalBox = chartPad.createIntervalComboBox(true, new Command()
        {
            public final void execute()
            {
                Object value = intervalBox.getSelectedItem();
                // While showInterval selects the stored value, updating is true. Without this
                // check, that selection would call setInterval again.
                if (!updating && value != null)
                {
                    setInterval(value.toString());
                }
            }
        });
        add(intervalBox);

        // The button is given this tool bar so its commands can reach reload and
        // replaceWithObject.
        add(new ReloadButton(this, messages.getString("comp.chart.reload")));

        plotStyleButton = new SmallButton(messages.getString("comp.chart.plottype"));
        plotStyleButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                // The popup is built on every click, so its radio marks follow the main plot style
                // at that moment.
                LCPopupMenu popup = new LCPopupMenu();
                addPlotStyleItems(popup);
                popup.show(plotStyleButton, 0, plotStyleButton.getHeight());
            }
        });
        add(plotStyleButton);

        ChartTool[] tools = chartPanel.getChartTools();
        // A null tools array gives no tool buttons at all, rather than an error.
        for (int i = 0; tools != null && i < tools.length; i++)
        {
            final ChartTool tool = tools[i];
            final SmallButton toolButton = new SmallButton(tool.getIcon());
            toolButton.setToolTipText(tool.getName());
            toolButton.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent e)
                {
                    // The tool is applied to the panel first; the buttons are then marked to match
                    // it.
                    LCChartToolbar.this.chartPanel.setChartTool(tool);
                    onToolSelected(tool);
                }
            });
            toolButtons.add(toolButton);
            add(toolButton);
        }

        SmallButton viewsButton = new SmallButton(messages.getString("comp.chart.views"));
        viewsButton.addActionListener(new ViewsButtonListener(this, viewsButton));
        add(viewsButton);

        // The markers button exists only when metadata plots are available. Their name list is
        // fetched once here and kept by the listener for the life of the tool bar.
        if (MetadataPlotFactory.isMetadataPlotsAvailable())
        {
            SmallButton markersButton = new SmallButton(messages.getString("comp.chart.markers"));
            markersButton.addActionListener(new MarkersButtonListener(this, MetadataPlotFactory.getAvailableMetadataPlots(), markersButton));
            add(markersButton);
        }
        // This must come last, because refreshToolbar uses the interval box, the symbol box, the
        // tool buttons and plotStyleButton, all of which are created above.
        refreshToolbar();
    }

    /**
     * The intervals the interval box offers, in its order.
     */
    public final String[] getAvailableIntervals()
    {
        // The array has one entry per item in the box, each converted to text. An empty box gives
        // an empty array.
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
        // The interval is stored only after the panel has been given the aggregation. showInterval
        // then selects it in the box with the listeners muted, so the box does not call back into
        // setInterval.
        interval = normalized;
        showInterval();
    }

    /**
     * Applies an interval chosen in the jump dialog: the given aggregation over the given stretch,
     * with stretchOffset as the intraday minutes.
     */
    public final void setChartInterval(String interval, Aggregation aggregation, StretchPeriod stretch, int stretchOffset)
    {
        // Unlike setInterval, nothing is normalized here. The caller must pass an interval label
        // that matches the aggregation, stretch and offset, because the label is stored and shown
        // exactly as given.
        chartPanel.setAggregation(aggregation, stretch, stretchOffset);
        this.interval = interval;
        showInterval();
    }

    private void showInterval()
    {
        // The finally block clears the flag even if selectValue throws. Otherwise the boxes would
        // ignore every later choice made by the user.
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
            // Selecting the item fires the symbol box's action listener, which returns early
            // because updating is set.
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
        // The parent is validated so its layout gives space to the tool bar or takes it back.
        if (getParent() != null)
        {
            getParent().validate();
        }
    }

    // Marks the button of the chosen tool as selected and all others as not.
    public final void onToolSelected(ChartTool tool)
    {
        ChartTool[] tools = chartPanel.getChartTools();
        // The loop runs over the buttons and compares each tool by identity. For example, with
        // three tools where the second is the chosen one, the buttons get false, true, false.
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
        // The interval is shown from the stored field, not read back from the panel.
        showInterval();
        setSymbolDropdownValue(chartPanel.getMainObject());
        onToolSelected(chartPanel.getCurrentChartTool());
        // The plot type button's tool tip shows the id of the current main plot style.
        plotStyleButton.setToolTipText(chartPanel.getMainPlotStyle());
        repaint();
    }

    // Rebuilds every main object from its name, which reloads its data.
    final void reload()
    {
        // This is called only through ReloadCommand, so it runs after the click that caused it has
        // been handled.
        chartPanel.refreshLayers();
    }

    // Rebuilds the one main object chosen in the reload button's list.
    final void replaceWithObject(Object option)
    {
        // The option must be a ReplaceObjectOption built by getAdditionalOptions; any other object
        // fails the cast.
        ReplaceObjectOption replaceOption = (ReplaceObjectOption) option;
        chartPanel.replaceMainObject(replaceOption.mainObject, replaceOption.toString());
    }

    /**
     * Context menu: the interval choices.
     */
    public final void addToolbarTopItems(LCPopupMenu menu)
    {
        // The id "interval" ties the radio items below to this submenu.
        menu.addSubmenu("interval", messages.getString("comp.chart.interval"), (Icon) null);
        String[] intervals = getAvailableIntervals();
        for (int i = 0; i < intervals.length; i++)
        {
            final String value = intervals[i];
            // An item is marked only when its text equals the stored interval exactly.
            menu.addSubmenuRadioItem("interval", value, null, -1, value.equals(interval), new Command()
            {
                public final void execute()
                {
                    // Choosing an item takes the same path as the interval box, including
                    // normalization and the muted reselection in the box.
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
        // A null styles array leaves the submenu empty.
        PlotStyleDescription[] styles = chartPanel.getApplicablePlotStyles();
        String current = chartPanel.getMainPlotStyle();
        for (int i = 0; styles != null && i < styles.length; i++)
        {
            final PlotStyleDescription style = styles[i];
            // The radio mark compares the style's id with the panel's current main plot style
            // string.
            menu.addSubmenuRadioItem("plottype", style.toString(), null, -1, style.getId().equals(current), new Command()
            {
                public final void execute()
                {
                    // Only the panel is changed here. The tool bar's tool tip catches up on the
                    // next refreshToolbar, for example when the pad regains focus.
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
            // The loop index is copied into a final variable so each command keeps its own export
            // type.
            final int type = i;
            menu.addSubmenuItem("export", messages.getString("comp.chart.export." + exportTypes[i]), null, -1, new Command()
            {
                public final void execute()
                {
                    // Every choice creates a new LCExport for the chart pad.
                    new LCExport(chartPad).exportChart(LiveChartState.getInstance(), chartPad, type);
                }
            });
        }
        // The check mark reflects visibility when the menu is built. The command toggles against
        // the visibility at the moment it runs.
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
                    // The tool bar is refreshed so the button's tool tip shows the newly chosen
                    // style.
                    refreshToolbar();
                }
            });
        }
    }

    // When this tool bar's pad gets the focus, it shows the chart's state again.
    public final void onPadFocusGained(LCPad pad)
    {
        // Focus changes of other pads are ignored.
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

    /**
     * Multi-button whose extra options are built from the chart's main objects. Its actions run
     * through outer.dispatcher.
     */
    static final class ReloadButton extends LCMultiButton {
        /**
         * This field gives access to the tool bar's dispatcher, chart panel and reload methods.
         */
        final LCChartToolbar outer;

        ReloadButton(LCChartToolbar outer, String text) {
            super(text);
            this.outer = outer;
        }

        @Override
        public final void init() {
            // The reload is dispatched as a command rather than called here.
            outer.dispatcher.dispatch(new ReloadCommand(this));
        }

        @Override
        public final Collection getAdditionalOptions() {
            // Rebuilt on each call, so it reflects the main objects present now. No main objects gives
            // an empty list.
            ArrayList options = new ArrayList();
            // The main objects are taken from the chart space at the moment the list is opened.
            List list = outer.chartPanel.getChartSpace().getAllMainObjects();
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                MainObject m = (MainObject) i.next();
                // The outer.new syntax is needed because ReplaceObjectOption is an inner class
                // bound to the tool bar.
                options.add(outer.new ReplaceObjectOption(m));
            }

            return options;
        }

        @Override
        public final void onOptionSelected(Object option) {
            // Passes the selected option unchanged to the dispatched replace command.
            outer.dispatcher.dispatch(new ReplaceObjectCommand(this, option));
        }
    }

    /**
     * Command that reloads the toolbar's owner.
     */
    static final class ReloadCommand implements Command {
        /**
         * The command keeps the button only to reach its tool bar when it runs.
         */
        private ReloadButton owner;

        ReloadCommand(ReloadButton owner) {
            this.owner = owner;
        }

        public final void execute() {
            // This runs from the event queue, after the click that dispatched it has been handled.
            owner.outer.reload();
        }
    }

    /**
     * Command that replaces with the option chosen in the multi-button.
     */
    static final class ReplaceObjectCommand implements Command {
        private Object option;
        private ReloadButton owner;

        /**
         * The option is kept unchanged until execute, which casts it in replaceWithObject.
         */
        ReplaceObjectCommand(ReloadButton owner, Object option) {
            this.owner = owner;
            this.option = option;
        }

        public final void execute() {
            // This runs from the event queue, after the selection has been handled.
            owner.outer.replaceWithObject(option);
        }
    }

    /**
     * Builds the views popup anew on each click, so it reflects the saved views at that moment.
     * Commands keep the view and properties captured here.
     */
    static final class ViewsButtonListener implements ActionListener {
        private SmallButton button;
        final LCChartToolbar toolbar;

        ViewsButtonListener(LCChartToolbar toolbar, SmallButton button) {
            this.toolbar = toolbar;
            this.button = button;
        }

        public final void actionPerformed(ActionEvent event) {
            LCPopupMenu popup = new LCPopupMenu();
            popup.setScrollButtonsSeparate(true);
            popup.setFixItemsAtTime(2);
            popup.setVisibleItemsAtTime(20);

            // The panel is fetched from the pad on every click instead of being kept in a field.
            final ChartPanel chartPanel = toolbar.chartPad.getChartPanel();
            // This value may be null. The save-as submenu checks for that, and the commands
            // capture it as it is now.
            final LCSessionProperties currentView = chartPanel.getCurrentView();
            // Non-null when the current properties already match a saved view.
            final ChartViews.View view = ChartViews.getInstance().findView(currentView);
            final List views = ChartViews.getInstance().getViews();

            popup.addMenuItem(LCChartToolbar.messages.getCommonString("customize") + "...", null, -1, new Command() {
                public final void execute() {
                    // The dialog is given the panel and the properties captured at this click, is
                    // centred on the window that shows the panel, and has its button states set
                    // before it is shown.
                    ChartViewsDialog cvd = new ChartViewsDialog(chartPanel, currentView);
                    GuiUtil.centerComponentOn(cvd, GuiUtil.getVisibleAncestorWindow(cvd.chartPanel.getRealPanel()));
                    cvd.updateButtonStates();
                    cvd.setVisible(true);
                }
            });
            popup.addSeparator();

            InnerMenu saveAsMenu = popup.addSubmenu("saveas", LCChartToolbar.messages.getString("comp.chart.views.saveas"), (Icon) null);
            // Save-as is disabled when there is nothing to save or the current state is already a
            // saved view.
            if (currentView == null || view != null) {
                saveAsMenu.setEnabled(false);
            } else {
                saveAsMenu.setScrollButtonsSeparate(true);
                saveAsMenu.setFixItemsAtTime(1);
                saveAsMenu.setVisibleItemsAtTime(20);
                // NewViewCommand keeps the properties from this click, not whatever the chart
                // holds when the name is entered.
                popup.addSubmenuItem("saveas", LCChartToolbar.messages.getString("comp.chart.views.new"), null, -1, new NewViewCommand(this, currentView));
                // The separator is only added when there are saved views to list under it.
                if (views.size() > 0) {
                    popup.addSubmenuSeparator("saveas");
                }
                for (final Iterator itr = views.iterator(); itr.hasNext();) {
                    final ChartViews.View view1 = (ChartViews.View) itr.next();
                    // Each saved view can be overwritten with the current properties after a
                    // confirmation answered with 0.
                    popup.addSubmenuItem("saveas", view1.getName(), null, -1, new Command() {
                        public final void execute() {
                            // The question is anchored on the window that contains the chart pad.
                            // Only a Yes answer overwrites the view.
                            if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(toolbar.chartPad),
                                    LCChartToolbar.messages.format("comp.chart.views.overwrite", new Object[] { view1.getName() }), false) == JOptionPane.YES_OPTION) {
                                view1.setProperties(currentView); // overwrite
                            }
                        }
                    });
                }
            }
            popup.addSeparator();

            // The list of saved views is read once per click and used for both the save-as entries
            // and these radio items.
            for (Iterator itr = views.iterator(); itr.hasNext();) {
                final ChartViews.View view1 = (ChartViews.View) itr.next();
                // The saved view matching the current state is shown as selected. Choosing one
                // restores its properties on the chart panel.
                popup.addRadioMenuItem(view1.getName(), null, -1, view1 == view, new Command() {
                    public final void execute() {
                        // The chart is restored from the view's properties as they are when the
                        // item is chosen.
                        chartPanel.restoreCurrentView(view1.getProperties());
                    }
                });
            }

            // The popup opens just below the button.
            popup.show(button, 0, button.getHeight());
        }
    }

    /**
     * Command that opens the name prompt for saving the given properties as a new view.
     */
    static final class NewViewCommand implements Command {
        final LCSessionProperties properties;
        final ViewsButtonListener outer;

        NewViewCommand(ViewsButtonListener outer, LCSessionProperties properties) {
            this.outer = outer;
            this.properties = properties;
        }

        public final void execute() {
            // Starts with an empty name in a 20-column field.
            NewViewNameDialog dialog = new NewViewNameDialog(this, LCChartToolbar.messages.getString("comp.chart.views.new"), LCChartToolbar.messages.getString("comp.chart.views.name"), "", 20);
            // The dialog is opened relative to the chart pad.
            dialog.openDialog(outer.toolbar.chartPad);
        }
    }

    /**
     * Name prompt for saving the current properties as a chart view. The save happens inside validate.
     */
    static final class NewViewNameDialog extends InputDialog {
        private NewViewCommand owner;

        NewViewNameDialog(NewViewCommand owner, String title, String label, String initialValue, int columns) {
            // The title, label, initial text and column count are passed straight to InputDialog.
            super(title, label, initialValue, columns);
            this.owner = owner;
        }

        @Override
        protected final boolean validate(String name) {
            // An empty name is rejected with an error and nothing is saved.
            if (CommonUtils.isEmpty(name)) {
                showError(Messages2.getString("comp.chart.views.invname"));
                return false;
            } else {
                // Views are stored in the shared ChartViews instance, so a name saved here appears
                // in the next views popup.
                ChartViews views = ChartViews.getInstance();
                // An existing view with this name means the save is an overwrite, which needs
                // confirmation.
                ChartViews.View view = views.getView(name);
                // A new name adds a view from the properties captured by the owner.
                if (view == null) {
                    views.addView(name, owner.properties);
                    return true;
                } else if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(owner.outer.toolbar.chartPad),
                        Messages2.format("comp.chart.views.overwrite", new Object[] { name }), false) == JOptionPane.YES_OPTION) {
                    // Reached only when the user answers Yes to the overwrite question. Any other answer
                    // returns false and saves nothing.
                    view.setProperties(owner.properties); // overwrite
                    // Returning true accepts the name.
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Markers popup. There is one checkbox per item name that has a metadata plot, plus show-all and
     * hide-all entries.
     */
    static final class MarkersButtonListener implements ActionListener {
        /**
         * The list of names is fixed when the tool bar is built. The show-all and hide-all
         * commands read it through their outer field.
         */
        final List items;
        private SmallButton button;
        private LCChartToolbar toolbar;

        MarkersButtonListener(LCChartToolbar toolbar, List items, SmallButton button) {
            this.toolbar = toolbar;
            this.items = items;
            this.button = button;
        }

        public final void actionPerformed(ActionEvent event) {
            LCPopupMenu popup = new LCPopupMenu();
            final ChartPanel chartPanel = toolbar.chartPad.getChartPanel();
            // The display properties are fetched on each click. Every command below changes flags
            // on these objects directly.
            final ChartDisplayProperties displayProperties = chartPanel.getProperties();

            for (int i = 0; i < items.size(); i++) {
                final String name = (String) items.get(i);
                final ChartDisplayProperties.MetadataPlotDisplayProperties markerProperties = displayProperties.findMetadataPlot(name);
                // Names with no metadata plot get no menu entry.
                if (markerProperties != null) {
                    // The label key is built from the plot name, and the check state is the current
                    // highlight flag.
                    popup.addCheckboxMenuItem(LCChartToolbar.messages.getString("comp.chart.markers." + markerProperties.plotName), null, -1, markerProperties.highlighted, new Command() {
                        public final void execute() {
                            // Flips only this plot's highlight and redraws the data layers.
                            markerProperties.highlighted = !markerProperties.highlighted;
                            chartPanel.refreshRawDataLayers();
                        }
                    });
                }
            }
            popup.addSeparator();
            // The show-all and hide-all entries are always added, even when no name has a metadata
            // plot.
            popup.addMenuItem(LCChartToolbar.messages.getString("comp.chart.showallmarkers"), null, -1, new ShowAllMarkersCommand(this, displayProperties, chartPanel));
            popup.addMenuItem(LCChartToolbar.messages.getString("comp.chart.hideallmarkers"), null, -1, new HideAllMarkersCommand(this, displayProperties, chartPanel));

            // The popup opens just below the button.
            popup.show(button, 0, button.getHeight());
        }
    }

    /**
     * Highlights every named metadata plot that exists, then refreshes the layers once.
     */
    static final class ShowAllMarkersCommand implements Command {
        private ChartDisplayProperties displayProperties;
        private ChartPanel panel;
        /**
         * This field is used only to reach the list of names.
         */
        private MarkersButtonListener outer;

        ShowAllMarkersCommand(MarkersButtonListener outer, ChartDisplayProperties displayProperties, ChartPanel panel) {
            this.outer = outer;
            this.displayProperties = displayProperties;
            this.panel = panel;
        }

        public final void execute() {
            for (Iterator itr = outer.items.iterator(); itr.hasNext();) {
                String name = (String) itr.next();
                ChartDisplayProperties.MetadataPlotDisplayProperties md = displayProperties.findMetadataPlot(name);
                // Names without a metadata plot are skipped.
                if (md != null) {
                    md.highlighted = true;
                }
            }
            // A single refresh after all flags are set, not one per plot.
            panel.refreshRawDataLayers();
        }
    }

    /**
     * Clears the highlight on every named metadata plot that exists, then refreshes the layers once.
     */
    static final class HideAllMarkersCommand implements Command {
        private ChartDisplayProperties displayProperties;
        private ChartPanel panel;
        /**
         * This field is used only to reach the list of names.
         */
        private MarkersButtonListener outer;

        HideAllMarkersCommand(MarkersButtonListener outer, ChartDisplayProperties displayProperties, ChartPanel panel) {
            this.outer = outer;
            this.displayProperties = displayProperties;
            this.panel = panel;
        }

        public final void execute() {
            for (Iterator itr = outer.items.iterator(); itr.hasNext();) {
                String name = (String) itr.next();
                ChartDisplayProperties.MetadataPlotDisplayProperties md = displayProperties.findMetadataPlot(name);
                // Names without a metadata plot are skipped.
                if (md != null) {
                    md.highlighted = false;
                }
            }
            // A single refresh after all flags are cleared, not one per plot.
            panel.refreshRawDataLayers();
        }
    }
}
