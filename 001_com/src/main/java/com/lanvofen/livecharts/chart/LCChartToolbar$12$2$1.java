package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

/**
 * Name prompt for saving the current properties as a chart view. The save happens inside validate.
 */
final class LCChartToolbar$12$2$1 extends InputDialog {
    private LCChartToolbar$12$2 owner;

    LCChartToolbar$12$2$1(LCChartToolbar$12$2 owner, String title, String label, String initialValue, int columns) {
        super(title, label, initialValue, columns);
        this.owner = owner;
    }

    @Override
    protected final boolean validate(String name) {
        // An empty name is rejected with an error and nothing is saved.
        if (CommonUtils.isEmpty((Object) name)) {
            showError(Messages2.getString("comp.chart.views.invname"));
            return false;
        } else {
            ChartViews views = ChartViews.getInstance();
            ChartViews.View view = views.getView(name);
            // A new name adds a view from the properties captured by the owner.
            if (view == null) {
                views.addView(name, owner.properties);
                return true;
            } else if (GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(owner.outer.toolbar.chartPad),
                    Messages2.format("comp.chart.views.overwrite", new Object[] { name }), false) == 0) {
                // Reached only when the user answers 0 to the overwrite question. Any other answer
                // returns false and saves nothing.
                view.setProperties(owner.properties); // overwrite
                return true;
            } else {
                return false;
            }
        }
    }
}
