/*
 * Runs a command that counts an export action in the applet's audit manager and then exports the
 * workspace to a file. Static helpers turn a record's double field into display text, blank for
 * NaN or infinite values, and pass other values to the given FormatDefinition.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Command;

public class GenericFieldFormatter implements Command {
    private MonsoonApplet applet;

    GenericFieldFormatter(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        this.applet.auditManager.incrementCounter("action.workspace.export");
        this.applet.exportToFile();
    }

    GenericFieldFormatter() {
    }

    /**
     * Integer.MIN_VALUE is a sentinel telling the other overload to read the condition code from
     * the record.
     */
    public static String formatField(ActiveRecord rec, ActiveField field, FormatDefinition formatDef, boolean compress) {
        return formatField(rec, field, formatDef, Integer.MIN_VALUE, compress);
    }

    public static String formatField(ActiveRecord rec, ActiveField field, FormatDefinition formatDef, int condCode, boolean compress) {
        double val;
        // when the condition flag 1024 is set, the last price is read from the previous price field instead
        while (true) {
            val = rec.readDoubleField(field);
            if (field != StandardActiveFields.last) {
                break;
            }
            if (condCode == Integer.MIN_VALUE) {
                condCode = rec.readIntField(StandardActiveFields.condCode);
            }
            if ((condCode & 1024) == 0) {
                break;
            }
            field = StandardActiveFields.prevPrice;
        }
        if (Double.isNaN(val) || Double.isNaN(val) || Double.isInfinite(val)) {
            return "";
        }
        return formatDef.formatValue(val, true, compress);
    }
}
