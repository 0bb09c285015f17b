/*
 * Holds two separate jobs. As a Command, execute opens the alerts window of the AlertManager
 * singleton for the stored applet. The static formatSignedValue turns a record field into display
 * text with an explicit plus sign. It reads the field as a double, gives an empty string for
 * values that are not finite, and otherwise delegates to the format definition before adding the
 * sign.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.util.Command;

/**
 * Shows the alerts window.
 */
public class SignedValueFormatter implements Command {

    /**
     * Passed to showAlertsWindow; the no-argument constructor leaves it null.
     */
    private MonsoonApplet applet;

    SignedValueFormatter(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        AlertManager manager = AlertManager.getInstance();
        manager.showAlertsWindow(applet);
    }

    SignedValueFormatter() {
    }

    /**
     * Formats a values to be signed. Optionally abbreviated.
     * @param record ActiveRecord to read field from. Must not be null.
     * @param field field definition  to format. Must not  be null.
     * @param fmtDef format definition to format the field with.  Must not be null.
     * @param abbreviated TRUE used if the formatted value must use abbreviation like 1K
     *             instead of 1000, or FALSE if not.
     * @return String representation of the field of specified record.
     */
    public static String formatSignedValue(
        ActiveRecord record,
        ActiveField field,
        FormatDefinition fmtDef,
        boolean abbreviated)
    {
        // The value is read once and used both for the finiteness test and for the sign decision.
        double value = record.readDoubleField(field);
        String result;
        // NaN and infinite values format as an empty string.
        if (Double.isNaN(value) || Double.isNaN(value) || Double.isInfinite(value))
            result = "";
        else
        {
            // Negative values get no prefix here, so their minus sign comes from formatValue
            // itself; the true argument and the abbreviation flag are passed through unchanged.
            result = fmtDef.formatValue(value, true, abbreviated);
            // Only positive values get a leading "+", so zero stays unsigned.
            if(value > 0)
                result = "+"+result;
        }
        return result;
    }

}
