/*
 * Opens the workspace template dialog when run as a command, and computes an average true range
 * one bar at a time for a study. averageTrueRange reads the current bar's high and low, the
 * previous close and its own earlier result from the calculation context. maxValid picks the
 * largest usable candidate, so invalid price differences drop out. The result depends on the bar
 * count: NaN during warm-up, then a mean to seed it, then a value smoothed from the previous one.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.dialogs.WorkspaceTemplateDialog;
import com.lanvofen.util.Command;

public class AverageTrueRangeMath implements Command {
    private MonsoonApplet applet;

    AverageTrueRangeMath(MonsoonApplet applet) {
        this.applet = applet;
    }

    /**
     * Does nothing until the workspace manager is ready.
     */
    public final void execute() {
        if (this.applet.workspaceManager.isReady()) {
            WorkspaceTemplateDialog dialog = new WorkspaceTemplateDialog(this.applet);
            dialog.setVisible(true);
        }
    }

    /**
     * Returns the largest value accepted by Price.isValid, or NaN when none is valid or vals is
     * empty.
     */
    public static double maxValid(double... vals) {
        // NaN marks that nothing has been found yet, so the first valid value replaces it instead
        // of being compared.
        double highest = Double.NaN;
        for (double val : vals) {
            if (Price.isValid(val)) {
                if (Price.isValid(highest)) {
                    highest = Math.max(highest, val);
                } else {
                    highest = val;
                }
            }
        }
        return highest;
    }

    /**
     * Average true range over days bars, computed bar by bar. The result is NaN until more than
     * days bars exist. On bar days+1 it is seeded with a simple mean of recent true ranges, and
     * after that it is smoothed. Example: days 14, prevATR 2.0, tr 3.0 gives (13*2.0+3.0)/14 =
     * 29/14, about 2.07.
     */
    public static double averageTrueRange(StudyCalculationContext ctx, int days) {
        double hi = ctx.getLast(StudyCalculator.highField);
        double lo = ctx.getLast(StudyCalculator.lowField);
        // The close is read one bar back, so the gaps to it measure the move from the previous
        // close.
        double cl = ctx.getDouble(StudyCalculator.closeField, -1);
        double tr = maxValid(Math.abs(hi - lo), Math.abs(hi - cl), Math.abs(lo - cl));
        StudyCalcResult currentCandleResult = ctx.getCalcResult(-1);
        // A missing result leaves prevATR NaN, which sends the smoothing step to its fallbacks.
        double prevATR = currentCandleResult != null ? currentCandleResult.getDouble() : Double.NaN;
        int barIndex = ctx.getCurrentBarCount();
        if (barIndex <= days) {
            tr = Double.NaN;
        } else if (barIndex == days + 1) {
            double sum = 0.0d;
            int count = 0;
            for (int i = 0; i < days; i++) {
                // Bar -i is paired with the close of bar -i-1, so each term is that bar's true
                // range against the close before it.
                double h = ctx.getDouble(StudyCalculator.highField, -i);
                double l = ctx.getDouble(StudyCalculator.lowField, -i);
                double prevC = ctx.getDouble(StudyCalculator.closeField, (-i) - 1);
                double ltr = Double.NaN;
                if (Price.isValid(h) && Price.isValid(l) && Price.isValid(l)) {
                    ltr = maxValid(Math.abs(h - l), Math.abs(h - prevC), Math.abs(l - prevC));
                }
                if (Price.isValid(ltr)) {
                    sum += ltr;
                    count++;
                }
            }
            // Bars with an invalid range are skipped, and the mean divides by the valid count
            // only.
            tr = count > 0 ? sum / count : Double.NaN;
        } else if (Price.isValid(tr) && Price.isValid(prevATR)) {
            tr = (((days - 1) * prevATR) + tr) / days;
        } else if (Price.isValid(prevATR)) {
            // When this bar's range is invalid, the previous average carries forward unchanged;
            // with neither one valid, the raw NaN is returned.
            tr = prevATR;
        }
        return tr;
    }

    public AverageTrueRangeMath() {
    }
}
