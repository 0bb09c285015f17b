/*
 * Turns fired price and news alerts into comma-separated log lines, and reads those lines back
 * into entries. Each entry keeps its data in a name-keyed map together with the alert class. The
 * map is filled either from a live alert by the BaseAlert constructor or from a log line by parse.
 * toLogLine rebuilds a line through the same formatters that parse reads, so an entry can be
 * written and read again. equals compares the class and the map contents, hashCode follows the log
 * line, and getDisplayValue formats fields, prices and times for display.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AlertLogEntry
{
    private static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Groups thousands and keeps up to eight decimals, so 1234.5 shows as "1,234.5".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("#,###.########");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss MM/dd/yy");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    // Entry internals:
    private Map values = new HashMap();
    /**
     * Holds PriceAlert.class or NewsAlert.class, or null when the entry was built empty or from
     * another alert type.
     */
    private Class alertClass = null;
    private boolean transientFlag = false;

    /**
     * Writes seven comma-separated fields: marker, symbol, field name, above, below, fired, fire
     * time. NaN becomes an empty field, which parse reads back as NaN. A null field is written as an empty field.
     */
    public static String formatQuoteLine(String symbol, ActiveField field, double above, double below, double fired, long firetime) {
        return new StringBuffer("<<quote>>").append(",")
                .append(symbol).append(",")
                .append(field == null ? "" : field.getName()).append(",")
                .append(Double.isNaN(above) ? "" : Double.valueOf(above)).append(",")
                .append(Double.isNaN(below) ? "" : Double.valueOf(below)).append(",")
                .append(Double.isNaN(fired) ? "" : Double.valueOf(fired)).append(",")
                .append(firetime).append("\n").toString();
    }
    /**
     * Commas inside keyword, symbols and headline are swapped for a placeholder that parse turns
     * back into commas, and line breaks in the headline become spaces, so the record stays on one
     * line with a fixed field order. The two-character break is replaced before the single
     * characters so that it yields one space, not two.
     */
    public static String formatNewsLine(String service, String category, String keyword, String symbols, String headline, long newsId, long firetime) {
        return new StringBuffer("<<news>>").append(",")
                .append(CommonUtils.stringOrDefault(service, "")).append(",")
                .append(CommonUtils.stringOrDefault(category, "")).append(",")
                .append(CommonUtils.stringOrDefault(keyword, "").replaceAll(",", "@__COMMA__@")).append(",")
                .append(CommonUtils.stringOrDefault(symbols, "").replaceAll(",", "@__COMMA__@")).append(",")
                .append(CommonUtils.stringOrDefault(headline, "").replaceAll(",", "@__COMMA__@").replaceAll("\n\r", " ").replaceAll("\n", " ").replaceAll("\r", " ")).append(",")
                .append(newsId).append(",")
                .append(firetime).append("\n").toString();
    }

    /**
     * Returns null for a line that matches no known layout.
     */
    public static AlertLogEntry parse(String logLine) {
        String[] split = CommonUtils.splitWithDelimiters(logLine, ",", true, true);
        String alertType = split.length > 0 ? split[0] : "";
        // A marked quote line must have exactly seven parts; any other count falls through to the
        // later checks.
        if ("<<quote>>".equals(alertType) && split.length == 7) {
            return parseQuoteFields(split, 1);
        }else if ("<<news>>".equals(alertType)) {
            String[] parts = split;
            AlertLogEntry e = new AlertLogEntry();
            e.alertClass = NewsAlert.class;
            // News parts are read in order while they last, so a short line fills only its leading
            // keys and leaves the rest absent.
            int i = 1;
            int count = parts.length;
            if (i < count) e.values.put("service", parts[i++]);
            if (i < count) e.values.put("category", parts[i++]);
            if (i < count) e.values.put("keyword", parts[i++].replaceAll("@__COMMA__@", ","));
            if (i < count) e.values.put("symbols", parts[i++].replaceAll("@__COMMA__@", ","));
            if (i < count) e.values.put("headline", parts[i++].replaceAll("@__COMMA__@", ","));
            // An unreadable id becomes -1.
            if (i < count) e.values.put("newsid", CommonUtils.toLong(parts[i++], -1L));
            if (i < count) {
                long ft = CommonUtils.toLong(parts[i], -1L);
                // A negative or unreadable time is stored as null, which matches the -1 that
                // getTimeMillis writes for a missing time.
                e.values.put("firetime", ft < 0L ? null : new Date(ft));
            }
            return e;
        }else if (split.length == 6) {
            // legacy quote line without a type marker
            return parseQuoteFields(split, 0);
        }
        return null;
    }
    /**
     * Reads six consecutive parts starting at index: the symbol, a field name resolved to an
     * ActiveField, three doubles where empty or unreadable text gives NaN, and the fire time.
     */
    private static AlertLogEntry parseQuoteFields(String[] split, int index) {
        AlertLogEntry e = new AlertLogEntry();
        e.alertClass = PriceAlert.class;
        e.values.put("symbol", split[index++]);
        e.values.put("field", StandardActiveFields.findField(split[index++]));
        e.values.put("above", CommonUtils.toDouble(split[index++], Double.NaN));
        e.values.put("below", CommonUtils.toDouble(split[index++], Double.NaN));
        e.values.put("fired", CommonUtils.toDouble(split[index++], Double.NaN));
        long ft = CommonUtils.toLong(split[index], -1L);
        e.values.put("firetime", ft < 0L ? null : new Date(ft));
        return e;
    }

    public boolean isTransient(){return false;}

    /**
     * Two entries match only when they have the same alert class, the same key set and equal
     * values for every key, with null matching null.
     */
    public boolean equals(Object a) {
        if (!(a instanceof AlertLogEntry))return false;
        AlertLogEntry e = (AlertLogEntry)a;
        if (e.alertClass != alertClass)return false;
        if (!e.values.keySet().equals(values.keySet()))return false;
        Iterator it = values.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            Object other = e.values.get(key);
            if (other == null ? values.get(key) != null : !other.equals(values.get(key)))return false;
        }
        return true;
    }
    /**
     * Uses the log line, so equal entries, which hold equal values, give the same hash.
     */
    public int hashCode() {
        return toLogLine().hashCode();
    }

    public AlertLogEntry(){
    }
    /**
     * Copies the alert's getters into the map; an alert that is neither a price nor a news alert
     * leaves the entry empty and without a class.
     */
    public AlertLogEntry(BaseAlert a){
        if (a instanceof PriceAlert) {
            alertClass = PriceAlert.class;
            PriceAlert p = (PriceAlert)a;
            values.put("symbol", p.getSymbol());
            values.put("field", p.getField());
            values.put("above", p.getComparationValueAbove());
            values.put("below", p.getComparationValueBelow());
            values.put("fired", p.getTriggerValue());
            values.put("firetime", p.getTriggerDateTime());
        }else if (a instanceof NewsAlert) {
            alertClass = NewsAlert.class;
            NewsAlert n = (NewsAlert)a;
            values.put("service", n.getServiceDesc());
            values.put("category", n.getCategoryDesc());
            values.put("keyword", n.getKeyword());
            values.put("symbols", n.getSymbols());
            values.put("headline", n.getTriggeredHeadline());
            values.put("newsid", n.getTriggeredNewsId());
            values.put("firetime", n.getTriggerDateTime());
        }
    }

    /**
     * A missing key gives an empty string.
     */
    public String getDisplayValue(String name) {
        Object value = values.get(name);
        if (value instanceof ActiveField)return ((ActiveField)value).getDisplayName();
        else if (value instanceof Double) {
            double d = ((Double)value).doubleValue();
            return Double.isNaN(d) ? "" : priceFormat.format(d);
        }else if (value instanceof Date) {
            // a time exactly at the start of its day is shown as a date only
            ConstDateTime dt = DateTime.fromDate((Date)value);
            // This second copy of the same instant is cut to its day, so the millis stay equal
            // only when nothing was cut; a time of 14:05 therefore shows as HH:mm:ss MM/dd/yy.
            DateTime today = DateTime.fromDate((Date)value);
            today.truncateToDay();
            return ((DateTime)dt).millis == today.millis ? dateFormat.format((Date)value) : timeFormat.format((Date)value);
        }
        // Other values, such as symbol strings or the Long news id, go through stringOrDefault,
        // with null shown as empty.
        return CommonUtils.stringOrDefault(value, "");
    }
    public double getDoubleValue(String name) {
        return CommonUtils.toDouble(values.get(name), Double.NaN);
    }
    /**
     * A Date gives its epoch millis; any other value is converted as a number, and a missing key
     * gives -1. toLogLine also reads newsid through this method.
     */
    public long getTimeMillis(String name) {
        Object value = values.get(name);
        return value instanceof Date ? ((Date)value).getTime() : CommonUtils.toLong(value, -1L);
    }

    /**
     * Only price entries have text. A stored description wins; otherwise the localized trigger
     * message is filled with the field, symbol, fired value and fire time in display form.
     */
    public String getDescription() {
        if (alertClass == PriceAlert.class) {
            return values.containsKey("description") ? getDisplayValue("description") :
                    languageManager.format3("comp.alert.trigmsg", new Object[] { getDisplayValue("field"), getDisplayValue("symbol"), getDisplayValue("fired"), getDisplayValue("firetime")});
        }else return "";
    }
    /**
     * Returns null for an entry that has no known class.
     */
    public String toLogLine() {
        if (alertClass == PriceAlert.class) {
            Object field = values.get("field");
            // A field value that is not an ActiveField is written as an empty name.
            return formatQuoteLine(getDisplayValue("symbol"), field instanceof ActiveField ? (ActiveField)field : null,
                    getDoubleValue("above"), getDoubleValue("below"), getDoubleValue("fired"), getTimeMillis("firetime"));
        }else if (alertClass == NewsAlert.class) {
            return formatNewsLine(getDisplayValue("service"), getDisplayValue("category"), getDisplayValue("keyword"),
                    getDisplayValue("symbols"), getDisplayValue("headline"), getTimeMillis("newsid"), getTimeMillis("firetime"));
        }
        return null;
    }

    public Class getAlertClass(){return alertClass;}
}
