package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.MenuElements$InnerMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Builds the views popup anew on each click, so it reflects the saved views at that moment.
 * Commands keep the view and properties captured here.
 */
final class LCChartToolbar$12 implements ActionListener {
    private SmallButton button;
    final LCChartToolbar toolbar;

    LCChartToolbar$12(LCChartToolbar toolbar, SmallButton button) {
        this.toolbar = toolbar;
        this.button = button;
    }

    public final void actionPerformed(ActionEvent event) {
        LCPopupMenu popup = new LCPopupMenu();
        popup.setScrollButtonsSeparate(true);
        popup.setFixItemsAtTime(2);
        popup.setVisibleItemsAtTime(20);

        final ChartPanel chartPanel = toolbar.chartPad.getChartPanel();
        final LCSessionProperties currentView = chartPanel.getCurrentView();
        // Non-null when the current properties already match a saved view.
        final ChartViews.View view = ChartViews.getInstance().findView(currentView);
        final List views = ChartViews.getInstance().getViews();

        popup.addMenuItem(LCChartToolbar.messages.getCommonString("customize") + "...", null, -1, new Command() {
            public final void execute() {
                ChartViewsDialog cvd = new ChartViewsDialog(chartPanel, currentView);
                GuiUtil.centerComponentOn(cvd, GuiUtil.getVisibleAncestorWindow(cvd.chartPanel.getRealPanel()));
                cvd.updateButtonStates();
                cvd.setVisible(true);
            }
        });
        popup.addSeparator();

        MenuElements$InnerMenu saveAsMenu = popup.addSubmenu("saveas", LCChartToolbar.messages.getString("comp.chart.views.saveas"), (Icon) null);
        // Save-as is disabled when there is nothing to save or the current state is already a
        // saved view.
        if (currentView == null || view != null) {
            saveAsMenu.setEnabled(false);
        } else {
            saveAsMenu.setScrollButtonsSeparate(true);
            saveAsMenu.setFixItemsAtTime(1);
            saveAsMenu.setVisibleItemsAtTime(20);
            popup.addSubmenuItem("saveas", LCChartToolbar.messages.getString("comp.chart.views.new"), null, -1, new LCChartToolbar$12$2(this, currentView));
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
                        if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(toolbar.chartPad),
                                LCChartToolbar.messages.format("comp.chart.views.overwrite", new Object[] { view1.getName() }), false) == 0) {
                            view1.setProperties(currentView); // overwrite
                        }
                    }
                });
            }
        }
        popup.addSeparator();

        for (Iterator itr = views.iterator(); itr.hasNext();) {
            final ChartViews.View view1 = (ChartViews.View) itr.next();
            // The saved view matching the current state is shown as selected. Choosing one
            // restores its properties on the chart panel.
            popup.addRadioMenuItem(view1.getName(), null, -1, view1 == view, new Command() {
                public final void execute() {
                    chartPanel.restoreCurrentView(view1.getProperties());
                }
            });
        }

        popup.show(button, 0, button.getHeight());
    }
}
