/*
 * Abstract base for a display entry over alert log data. It holds a name, description, format
 * string, precision, width, alignment, enabled flag and a comparator of log entries. Subclasses
 * turn an AlertLogEntry into value text and tooltip text.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.livecharts.newquotes.alerts.AlertLogEntry;
import com.lanvofen.livecharts.newquotes.alerts.AlertLogTable;
import com.lanvofen.util.common.CommonUtils;

public abstract class ParenthesizedRecordFunctionDataSource {
	public String name;
	public String description;
	public String format;
	public boolean enabled;
	public int precision;
	public int width;
	public int alignment;
	public AlertLogTable.LogEntryComparator comparator;

	ParenthesizedRecordFunctionDataSource() {}

    public ParenthesizedRecordFunctionDataSource(AlertLogTable table, String name, String description,
    		String format, int precision, int width, AlertLogTable.LogEntryComparator comparator) {
    	this.enabled = false;
    	this.precision = 2;
    	this.name = name;
    	this.description = description;
    	this.format = format;
    	this.precision = precision;
    	this.width = width;

    	this.comparator = comparator;
    }

    public abstract String formatValue(AlertLogEntry alert);
    public abstract String formatTooltip(AlertLogEntry alert);

    /**
     * Swaps every double quote for a single quote in the string CommonUtils.stringOrDefault gives
     * for the value, with "" as its default.
     */
    protected static String escapeQuotes(String value) {
    	return CommonUtils.stringOrDefault((Object) value, "").replace('"', '\'');
    }
}
