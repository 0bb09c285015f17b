/*
 * Tracks one symbol's live quote for a row of the forex table, reacting to the field and status
 * callbacks inherited from SymbolRecord. The constructor may first convert the symbol to an
 * expanded form. start and reload then subscribe, and updateFields reads the category,
 * description, low, high, ask and bid from the active record. It splits each price into a leading
 * part and its last digits, tracks whether each price moved up or down, computes the ask minus bid
 * difference and rebuilds alert HTML. Whenever updateFields reports a visible change, the record
 * asks the table's model to refresh its cell. Records whose category is not 35 are stopped once
 * initialised.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ForexSymbolRecord extends SymbolRecord implements ImageObserver {

    /**
     * Clears the validation flags and all values, so the next updateFields treats the record as
     * new and reads its category again.
     */
    private void resetState() {
        init = false;
        symbol3 = false;
        forex = false;
        this.description = null;
        this.statusDescription = null;
        resetValues();
    }

    public ForexSymbolRecord(String symbol, ForexTable table) {
        this(symbol, table, false);
    }

    public ForexSymbolRecord(String symbol, ForexTable table, boolean convertSymbol) {
        // Surrounding whitespace is trimmed. A null symbol makes the record a dummy that is never
        // started.
        super(symbol == null ? null : symbol.trim());

        useFormatDefault = false;

        super.naText = "";

        this.table = table;
        this.convertPending = convertSymbol;

        resetState();

        // A symbol that is empty or begins with "#" is never subscribed.
        if (!isDummy()) {
            if (CommonUtils.isEmpty(symbol) || symbol.startsWith("#")) {
                //This symbol doesn't exist in the global symbol directory
                //so fake an INVALID status
                status = 2;

                // With status 2 and no category to read, updateFields takes its else branch. That
                // marks the record initialised and non-forex, then stops it.
                updateFields(watchedFieldArray);
            } else
                //May convert the symbol to its expanded form before starting
                start();
        }
    }

    /**
     * Subscribes the record and processes any values already present. Records already initialised
     * as non-forex are skipped, so a later restart leaves them stopped.
     */
    private void reload() {
        if (isDummy())
            return;

        //Only reload a forex record if it IS a forex.
        if (!init || (init && forex)) {
            // The validation flags are cleared only when there is no active record.
            if (activeRecord == null)
                resetState();

            // This calls the base start directly, because this class's own start would try the
            // symbol conversion again.
            super.start();
    
            //Update fields forcing all fields to be processed.
            updateFields(watchedFieldArray);
        }
    }

    /**
     * Splits a formatted price into a leading part and its last pipDigits characters, with the
     * split moved so the decimal separator stays in the leading part. With "." as the separator:
     * "1.2345" gives "1.23" and "45", "123.4" gives "123." and "4", and "7" gives "" and "7". An
     * empty value gives two empty strings.
     */
    private static String[] splitPrice(String value) {
        String leading;
        String signif;

        if (CommonUtils.isEmpty(value)) {
            leading = EMPTY;
            signif = EMPTY;
        } else {
            int len = value.length();
            int digits = pipDigits;

            //value shorter than the pip digits?
            int pp;
            // When the value is shorter than pipDigits, the whole value becomes the significant
            // part.
            if (len < digits) {
                digits = len;
                pp = -1;
            } else
                pp = value.indexOf(decimalSeparator, len - digits);

            // If a separator lies within the last pipDigits characters, only the digits after it
            // are significant.
            if (pp != -1)
                digits = (len - pp - 1);

            leading = value.substring(0, len - digits);
            signif = value.substring(len - digits);
        }

        return new String[] {leading, signif};
    }

    /**
     * Converts the symbol at most once, because convertPending is cleared before conversion
     * starts. When convertSymbol returns false, the original symbol is loaded directly.
     */
    @Override
    public final void start() {
        if (convertPending) {
            convertPending = false;

            SymbolExtensionConverter conv = new SymbolExtensionConverter() {
                @Override
                public final void onStart() {
                    //Indicate that we're converting a symbol
                    ForexSymbolRecord.this.onStatusChanged(null, 0, 1);
                }

                @Override
                public final void onConverted(String expandedSymbol) {
                    //Just set the extended symbol name
                    ForexSymbolRecord.this.symbol = expandedSymbol;

                    //Indicate that we've converted the symbol to expanded form
                    ForexSymbolRecord.this.onStatusChanged(null, 1, 0);

                    //Start it. reload will check if symbol is dummy.
                    reload();
                }
            };

            // Both converter callbacks pass through onStatusChanged with differing statuses, so
            // each one runs updateFields and may refresh the row.
            if (conv.convertSymbol(symbol))
                //reload gets called from onConverted.
                return;
        }

        reload();
    }

    /**
     * Unsubscribes and clears all prices, directions and alerts. The init and forex flags are
     * kept, so reload can still tell a non-forex record apart.
     */
    @Override
    public final void stop() {
        super.stop();

        resetValues();
    }

    public boolean isDummy() {
        return (symbol == null);
    }

    public boolean isInit() {
        return init;
    }

    /**
     * True once a category has been read from the active record.
     */
    public boolean isSymbol() {
        return symbol3;
    }

    public boolean isForex() {
        return forex;
    }

    public String getDescription() {
        return this.description;
    }

    public String getStatusDescription() {
        return this.statusDescription;
    }

    public String getLow() {
        return this.low;
    }

    public String getHigh() {
        return this.high;
    }

    public String getAskLeading() {
        return this.askLeading;
    }

    public String getAskSignificent() {
        return this.askSignificant;
    }

    public String getBidLeading() {
        return this.bidLeading;
    }

    public String getBidSignificent() {
        return this.bidSignificant;
    }

    public String getDifference() {
        return difference;
    }

    public String getCurrency1() {
        return this.currency1;
    }

    public String getCurrency2() {
        return this.currency2;
    }

    /**
     * UP or DOWN. A price equal to the previous one keeps the previous direction.
     */
    public int getAskDirection() {
        return this.askDirection;
    }

    public int getBidDirection() {
        return bidDirection;
    }

    /**
     * Requires a non-null table, since the refresh goes through its model.
     */
    private void notifyModel() {
        this.table.getForexModel().refreshRecordCell(this);
    }

    /**
     * Returns <code>true</code> if this record should be
     * repainted.
     *
     * @param fields
     *            the fields being changed
     */
    private boolean updateFields(ActiveField[] fields) {
        // Returns true on the first validation, when a watched field changed, or whenever no
        // category is readable. Every refresh of the displayed values happens inside this method.
        boolean repaint = false;

        if (activeRecord != null && activeRecord.readField(StandardActiveFields.category) != null) {
            //The active record may not be init initially, so we have to check for that
            if (!init) {
                //35 marks a forex record
                forex = (activeRecord.readIntField(StandardActiveFields.category) == 35);
                symbol3 = true;
                if (forex) {
                    // The currencies come from the symbol text. "EURJPY" gives EUR and JPY. A
                    // space or "@" as the fourth character gives USD as the second currency. A
                    // five-character symbol with no separator leaves currency2 null.
                    if (symbol.length() > 2)
                        currency1 = symbol.substring(0, 3);
                    if (symbol.length() > 3) {
                        if (separators.contains(symbol.substring(3, 4)))
                            currency2 = defaultCurrency;
                        else if (symbol.length() > 5)
                            currency2 = symbol.substring(3, 6);
                    }
                }
                // The category check runs only once, until resetState clears init.
                init = true;
                repaint = true;
            }

            //Repaint if any watched field is among the changed ones.
            for (int i = 0, n = fields.length; i < n; i++) {
                ActiveField field = fields[i];
                if (watchedFields.contains(field))
                    repaint = true;
            }

            if (repaint) {
                description = (String) activeRecord.readField(StandardActiveFields.description);
                low = getFormattedValue(StandardActiveFields.low);
                high = getFormattedValue(StandardActiveFields.high);

                //Get and parse ask price
                double lastAsk = askValue;
                // A missing (NaN) ask keeps the previous value and its display string. The ask
                // therefore stays NaN only until the first real quote arrives.
                askValue = activeRecord.readDoubleField(StandardActiveFields.ask);
                String ask;
                if (Double.isNaN(askValue)) {
                    askValue = lastAsk;
                    ask = askLeading + askSignificant;
                } else {
                    ask = getFormattedValueWithOptions(StandardActiveFields.ask, true, true);
                    String[] askTokens = splitPrice(ask);
                    askLeading = askTokens[0];
                    askSignificant = askTokens[1];

                    // The first real quote counts as UP, because there is no earlier value to
                    // compare with.
                    if (Double.isNaN(lastAsk))
                        askDirection = UP;
                    else {
                        if (askValue > lastAsk)
                            askDirection = UP;
                        else if (askValue < lastAsk)
                            askDirection = DOWN;
                    }
                }

                //Get and parse bid price
                double lastBid = bidValue;
                bidValue = activeRecord.readDoubleField(StandardActiveFields.bid);
                String bid;
                if (Double.isNaN(bidValue)) {
                    bidValue = lastBid;
                    bid = bidLeading + bidSignificant;
                } else {
                    bid = getFormattedValue(StandardActiveFields.bid);
                    String[] bidTokens = splitPrice(bid);
                    bidLeading = bidTokens[0];
                    bidSignificant = bidTokens[1];

                    if (Double.isNaN(lastBid))
                        bidDirection = UP;
                    else {
                        if (bidValue > lastBid)
                            bidDirection = UP;
                        else if (bidValue < lastBid)
                            bidDirection = DOWN;
                    }
                }

                //The difference needs both prices
                if (Double.isNaN(askValue) || Double.isNaN(bidValue))
                    difference = EMPTY;
                else {
                    // Removes the separator and subtracts the two prices as whole numbers, so the
                    // result is in units of the last displayed digit. "1.2347" minus "1.2345"
                    // gives 12347 - 12345 = 2. The result is meaningful only when both strings
                    // have the same number of decimals.
                    long a = CommonUtils.toLong(CommonUtils.replaceAll(ask, decimalSeparator, ""), 0L);
                    long b = CommonUtils.toLong(CommonUtils.replaceAll(bid, decimalSeparator, ""), 0L);

                    difference = String.valueOf(a - b);
                }

                // Records when the values last changed. isRecentlyUpdated stays true until a
                // caller runs clearRecentlyUpdated.
                updateTime = System.currentTimeMillis();
                recentlyUpdated = true;
            }
        } else {
            // Without a category, the record is settled as non-forex only on the first pass and
            // only when the status is 2. Otherwise it waits for later callbacks.
            if (!init && status == 2) {
                init = true;

                forex = false;
                symbol3 = false;

                // Without an active record, the status description is empty.
                statusDescription = (activeRecord != null) ? activeRecord.getStatusDescription().toString() : "";
            }

            //Always repaint the row in this case
            repaint = true;
        }

        // Alert HTML is rebuilt on every call for a forex record. A record initialised as
        // non-forex is stopped instead, and stop clears its values.
        if (forex)
            loadAlerts();

        //Non-forex symbols are not watched
        if (init && !forex)
            stop();

        return repaint;
    }

    /**
     * The base class handles the change first. The row is refreshed only when one of the changed
     * fields is a watched one, or when this is the first validation.
     */
    @Override
    public void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
        super.onFieldsChanged(record, fields);

        if (updateFields(fields))
            notifyModel();
    }

    /**
     * All watched fields are passed, so any real status change reprocesses every displayed value.
     */
    @Override
    public void onStatusChanged(StatusSource source, int fromStatus, int toStatus) {
        super.onStatusChanged(source, fromStatus, toStatus);

        //Status changes (any)
        if (fromStatus != toStatus && updateFields(watchedFieldArray))
            notifyModel();
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isRecentlyUpdated() {
        return recentlyUpdated;
    }

    public void clearRecentlyUpdated() {
        recentlyUpdated = false;
    }

    /**
     * Sets each display string to empty, both prices to NaN, and both directions to UP.
     */
    private void resetValues() {
        this.currency1 = null;
        this.currency2 = null;
        this.low = EMPTY;
        this.high = EMPTY;
        this.askValue = Double.NaN;
        this.bidValue = Double.NaN;
        this.askDirection = UP;
        this.bidDirection = UP;
        this.askLeading = EMPTY;
        this.askSignificant = EMPTY;
        this.bidLeading = EMPTY;
        this.bidSignificant = EMPTY;
        this.difference = EMPTY;
        this.updateTime = -1;
        this.recentlyUpdated = false;
        this.hasAlerts = false;
        this.alertHtml = null;
    }

    public boolean hasAlerts() {
        return hasAlerts;
    }

    /**
     * hasAlerts ends up true only when AlertManager returns at least one alert for the symbol. The
     * HTML of each alert is then concatenated in collection order.
     */
    public void loadAlerts() {
        hasAlerts = true;

        //Load the alert HTML
        this.alertHtml = new StringBuffer();
        Collection alerts = AlertManager.getInstance().getAlertsForSymbol(symbol);
        if (alerts == null || alerts.isEmpty()) {
            this.hasAlerts = false;
            this.alertHtml = null;
        } else {
            for (Iterator iterator = alerts.iterator(); iterator.hasNext();) {
                BaseAlert alert = (BaseAlert) iterator.next();
                alertHtml.append(alert.getHtml());
            }
        }
    }

    /**
     * Once an error, frame or complete-image flag arrives, the cell refresh is posted to the event
     * queue. Returning false then tells the image producer that no further updates are wanted.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        boolean complete = ((infoflags & (ImageObserver.ERROR | ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0);

        if (complete)
            EventPoster.postToEventQueue(new Runnable() {
                public void run() {
                    notifyModel();
                }
            });

        // Return false once the image is complete
        return !complete;
    }

    /**
     * With alerts, this returns HTML: the description in bold when it is non-empty, followed by
     * the alert HTML. Without alerts, it returns the plain description, which may be null.
     */
    public String getToolTip() {
        String description = getDescription();

        if (hasAlerts) {
            StringBuffer buf = new StringBuffer();

            buf.append("<html><body style=\"padding:0px;background:#FFFFFF;\">");

            if (!CommonUtils.isEmpty(description))
                buf.append("<div style=\"padding:1px;\">").append("<b>").append(description).append("</b>").append("</div>");

            buf.append(alertHtml);
            buf.append("</body></html>");
            return buf.toString();
        }

        return description;
    }

    /**
     * The number of trailing characters splitPrice treats as significant.
     */
    private static int pipDigits = 2;
    /**
     * Taken from the default locale, so both the price splitting and the difference parsing follow
     * that locale's separator.
     */
    private static String decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();
    private static String EMPTY = "";
    private static Set separators = new HashSet();
    private static String defaultCurrency = "USD";
    /**
     * Only changes to these fields trigger a repaint in updateFields.
     */
    private static Set watchedFields = new HashSet();
    private static ActiveField[] watchedFieldArray;
    public static short UP = 1;
    private static short DOWN = -1;

    static {
        separators.add(" ");
        separators.add("@");

        watchedFields.add(StandardActiveFields.description);
        watchedFields.add(StandardActiveFields.low);
        watchedFields.add(StandardActiveFields.high);
        watchedFields.add(StandardActiveFields.ask);
        watchedFields.add(StandardActiveFields.bid);
        // The array order follows HashSet iteration, not the order of the add calls.
        watchedFieldArray = (ActiveField[]) watchedFields.toArray(new ActiveField[watchedFields.size()]);
    }

    /**
     * Whether this record's symbol has been validated.
     */
    private boolean init;
    /**
     * Set together with forex when the category is first read, and false for invalid symbols.
     */
    private boolean symbol3;
    private boolean forex;
    private String description;
    private String statusDescription;

    private String currency1;
    private String currency2;
    private String low;
    private String high;
    /**
     * NaN until the first real quote. resetValues sets it back to NaN.
     */
    private double askValue;
    private double bidValue;
    private int askDirection;
    private int bidDirection;
    private String askLeading;
    private String askSignificant;
    private String bidLeading;
    private String bidSignificant;
    private String difference;
    private long updateTime;
    private boolean recentlyUpdated;
    private boolean hasAlerts;
    private StringBuffer alertHtml;

    private ForexTable table;
    /**
     * True only when the constructor was asked to convert the symbol. start clears it before
     * converting.
     */
    private boolean convertPending = false;
}
