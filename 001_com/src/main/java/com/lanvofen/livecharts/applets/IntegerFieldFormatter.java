/*
 * Runs a command that saves the applet's page to a file, and renders a record's int field as
 * decimal text, blank when TradeIndicators reports it unbound or clear.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.Command;

public class IntegerFieldFormatter implements Command {
    private MonsoonApplet applet;

    IntegerFieldFormatter(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        this.applet.savePageToFile();
    }

    IntegerFieldFormatter() {
    }

    public static String formatIntField(ActiveRecord rec, ActiveField intField) {
        int val = rec.readIntField(intField);
        if (TradeIndicators.isUnbound(val) || TradeIndicators.isClear(val)) {
            return "";
        }
        // Negatives are blanked only for dte and tradeDays: -3 in tradeDays gives "", elsewhere
        // "-3".
        if ((intField != StandardActiveFields.dte && intField != StandardActiveFields.tradeDays) || val >= 0) {
            return String.valueOf(val);
        }
        return "";
    }
}
