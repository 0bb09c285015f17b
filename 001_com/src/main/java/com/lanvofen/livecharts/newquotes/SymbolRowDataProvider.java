/*
 * Supplies the cells, title, status text and change markers of one quote-table row for a single
 * symbol, drawing them from a live or snapshot record plus its format definition, time zone offset
 * and ergonomic name, all bundled in the inner ActiveData. A new bundle is first held as pending
 * and is swapped in as active once it is ready or a swap is forced; only the active bundle has
 * this provider attached as its listener. Record callbacks collect changed fields and clear the
 * busy flag. notifyListeners then works out per-field up, down or unchanged states from the last
 * values it stored and pushes the changed set to the row listeners. Status callbacks turn status
 * codes into tooltip text and notify those listeners through onRowChanged.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAnalyticsField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.common.CommonUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SymbolRowDataProvider extends QuotesRowDataProvider implements ErgonomicNameListener, FormatDefinitionUpdateListener, StatusListener, TimeZoneOffsetListener, ActiveRecordListener {
    /**
     * Symbol this row shows; onConverted in refresh can replace it, and every later ActiveData is
     * built from the current value.
     */
    protected String symbolId;
    /**
     * Bundle that fields, titles and flags are read from; it is the only bundle with this provider
     * attached as a listener.
     */
    private ActiveData activeData;
    /**
     * Bundle requested but not yet swapped in, because it was not ready and the swap was not
     * forced.
     */
    private ActiveData pendingData;
    /**
     * Set by subscribe and cleared by wakeUp; unsubscribe refreshes the record only while it is
     * set.
     */
    private boolean hibernated;
    protected boolean converting;
    /**
     * Numeric value of each field as of the last notifyListeners pass; notifyListeners compares
     * the next value against it.
     */
    private Map lastValues;
    /**
     * Integer change state per field (1 up, -1 down, 0 equal, -2 unknown) that getFieldType
     * returns.
     */
    private Map changeStates;
    /**
     * Fields reported changed since the last notifyListeners pass; it is a set, so a field
     * reported twice counts once.
     */
    private Set changedFields;
    /**
     * Set while notifyListeners runs and cleared by the next onFieldsChanged, so needsRefresh
     * answers false until the record reports new changes.
     */
    private boolean busy;
    /**
     * Tooltip text taken from the last status change; when null, getStatusText falls back to the
     * record's description.
     */
    private String statusText;

    public SymbolRowDataProvider(String symbol, Set highlightedFieldSet) {
        super(highlightedFieldSet);
        this.hibernated = false;
        this.converting = false;
        this.lastValues = new HashMap();
        this.changeStates = new HashMap();
        this.changedFields = new HashSet();
        this.busy = false;
        this.statusText = null;
        this.symbolId = symbol;
    }

    @Override
    public final String getId() {
        return this.symbolId;
    }

    /**
     * Returns -2 for any field that no notifyListeners pass has stored a state for.
     */
    @Override
    public final int getFieldType(ActiveField field) {
        Integer lastState = (Integer) this.changeStates.get(field);
        if (lastState == null) {
            return -2;
        } else {
            return lastState.intValue();
        }
    }

    /**
     * Returns the sign of the field's numeric value, or -2 when Price.isValid rejects it: for
     * example -3.5 gives -1, 0 gives 0 and 12 gives 1.
     */
    @Override
    public final int getFieldPrecision(ActiveField field) {
        int precision = -2;
        double value = this.getNumericValue(field);
        if (Price.isValid(value)) {
            if (value < 0.0D) {
                precision = -1;
            } else if (value > 0.0D) {
                precision = 1;
            } else {
                precision = 0;
            }
        }

        return precision;
    }

    /**
     * Tries three formatters in turn and stops at the first non-null result, returning an empty
     * string if all three give null.
     */
    @Override
    public final Object getFieldValue(ActiveField field, QuoteTableProperties properties) {
        // Status flags are handed back as the raw record object instead of being formatted.
        if (field == StandardActiveFields.statusFlags && this.activeData != null && this.activeData.isInitialized()) {
            return this.activeData.record.readField(field);
        } else {
            String displayValue = null;
            // Portfolio and analytics fields take their context from this row, so the position or
            // model is set on the field before it is read.
            if (field instanceof StandardPortfolioActiveField) {
                ((StandardPortfolioActiveField) field).setPortfolioPosition(this.getPortfolioPosition());
            } else if (field instanceof StandardAnalyticsField) {
                ((StandardAnalyticsField) field).setAnalyticsModel(this.blackScholesSettings.getActiveModel());
            }

            // With flashOnChange the comma formatter is used, otherwise the number formatter; both
            // are skipped when properties is null.
            if (this.activeData != null && this.activeData.isInitialized() && properties != null) {
                if (properties.flashOnChange) {
                    displayValue = ComasFormatter.formatWithCommas(this.activeData.record, field);
                } else {
                    displayValue = ActiveFieldFormatter.formatNumber(this.activeData.record, field);
                }
            }

            // Fallback: a full format that uses the ergonomic name, the format definition and both
            // time zones, and animates changes unless properties turns that off.
            if (displayValue == null && field != null && this.activeData != null && this.activeData.isInitialized()) {
                displayValue = ActiveFieldFormatter.formatFieldFully(this.activeData.record, field, this.activeData.ergonomicName, this.activeData.formatDefinition.getFormatDefinition(), true, true, true, false, false, LiveChartState.getInstance().getTimeZone(), this.activeData.timeZoneOffset, properties != null ? properties.animateChanges : true);
            }

            if (displayValue == null) {
                displayValue = "";
            }

            // Highlighted price fields get a "+" or "-" prefix from the record's direction field;
            // a null direction leaves the text unchanged.
            if (!CommonUtils.isEmpty((Object) displayValue) && this.isHighlighted(field)) {
                Boolean direction = (Boolean) this.activeData.record.readField(StandardActiveFields.direction);
                if (direction != null) {
                    displayValue = (direction.booleanValue() ? "+" : "-") + displayValue;
                }
            }

            return displayValue;
        }
    }

    /**
     * Builds the row title from the description and the ergonomic short name, or returns the
     * symbol id while no initialized data exists. properties must not be null once data is
     * initialized.
     */
    @Override
    public final String getTitle(QuoteTableProperties properties) {
        String title = null;
        if (this.activeData != null && this.activeData.isInitialized()) {
            // The description is used as the title only in autoFit mode, and an empty description
            // counts as none.
            if (properties.autoFit) {
                title = (String) this.activeData.record.readField(StandardActiveFields.description);
                if (title != null && title.length() <= 0) {
                    title = null;
                }
            }

            int type = this.activeData.record.readIntField(StandardActiveFields.type);
            // Records whose type is 11 or 14 skip the month expansion below.
            boolean futures = type == 11 || type == 14;
            String shortName = this.activeData.ergonomicName.getShortName();
            // Expands a trailing contract month letter and year into text such as "DEC 25"
            parseName:
            if (!futures && properties.wrapText) {
                // p starts at the last character; an empty short name falls back to the title, or
                // to "" when there is none.
                int p = shortName.length() - 1;
                if (p < 0) {
                    shortName = title == null ? "" : title;
                } else {
                    String extra = null;
                    int x = 0;
                    String monthCode;
                    // When the name does not end in a digit, only a "-suffix" form is expanded,
                    // and any name on the FX exchange keeps the title or short name.
                    if (!Character.isDigit(shortName.charAt(p))) {
                        extra = (String) this.activeData.record.readField(StandardActiveFields.exchange);
                        if (extra != null && !"".equals(extra) && "FX".equals(extra)) {
                            shortName = title == null ? shortName : title;
                            break parseName;
                        }

                        // x is the index just before the last dash; when it is greater than zero,
                        // extra keeps the dash and what follows, so "ABCZ25-X" gives x=5 and extra
                        // "-X".
                        x = shortName.lastIndexOf("-") - 1;
                        if (x <= 0) {
                            x = shortName.length() - 1;
                        } else {
                            extra = shortName.substring(x + 1);
                        }
                        p = x;

                        // Stops unless a digit sits just before the dash; x stays 0 when the name
                        // ends in a digit, and the year step below tests for that 0.
                        if (x <= 0 || !Character.isDigit(shortName.charAt(x))) {
                            shortName = title == null ? shortName : title;
                            break parseName;
                        }
                    }

                    // Walks back over the year digits so that p lands on the month letter, for
                    // example index 3 ('Z') in "ABCZ25-X".
                    while (p >= 0 && Character.isDigit(shortName.charAt(p))) {
                        --p;
                    }

                    // A name made of digits only has no month letter and keeps the title or short
                    // name.
                    if (p < 0) {
                        shortName = title == null ? shortName : title;
                        break parseName;
                    }

                    char monthLetter = shortName.charAt(p);
                    switch (monthLetter) {
                        case 'F':
                            monthCode = "JAN";
                            break;
                        case 'G':
                            monthCode = "FEB";
                            break;
                        case 'H':
                            monthCode = "MAR";
                            break;
                        case 'J':
                            monthCode = "APR";
                            break;
                        case 'K':
                            monthCode = "MAY";
                            break;
                        case 'M':
                            monthCode = "JUN";
                            break;
                        case 'N':
                            monthCode = "JUL";
                            break;
                        case 'Q':
                            monthCode = "AUG";
                            break;
                        case 'U':
                            monthCode = "SEP";
                            break;
                        case 'V':
                            monthCode = "OCT";
                            break;
                        case 'X':
                            monthCode = "NOV";
                            break;
                        case 'Z':
                            monthCode = "DEC";
                            break;
                        default:
                            shortName = title == null ? shortName : title;
                            break parseName;
                    }

                    // Without a suffix the year runs to the end of the name; otherwise it stops
                    // before the dash, so "ABCZ25-X" gives "25".
                    String year = x == 0 ? shortName.substring(p + 1) : shortName.substring(p + 1, x + 1);
                    if (year.length() == 1) {
                        // A single year digit is completed with the decade digit, rolling over when it lies before this year
                        int term = Integer.parseInt(year);
                        GregorianCalendar cal = new GregorianCalendar();
                        int calYear = cal.get(Calendar.YEAR);
                        // calDigit is the last digit of the current year and nextDecade is its
                        // tens digit; with the year ending in 7 and tens digit 2, a term of 8
                        // becomes "28" and a term of 5 becomes "35", with tens digit 9 rolling
                        // over to 0.
                        int calDigit = calYear - 10 * (calYear / 10);
                        int nextDecade = calYear / 10 - 10 * (calYear / 100);
                        year = (term >= calDigit ? nextDecade : (nextDecade == 9 ? 0 : nextDecade + 1)) + year;
                    }

                    // With no description the root is the text before the month letter, so
                    // "ABCZ25-X" gives "ABC DEC 25-X".
                    if (title == null) {
                        title = shortName.substring(0, p).trim();
                    }

                    shortName = title + " " + monthCode + " " + year + (extra != null ? extra : "");
                }
            } else {
                shortName = title == null ? shortName : title;
            }

            // Delayed quotes get the number of minutes delayed in brackets, or "[D]" when that
            // count is not positive.
            int delay = this.activeData.record.readIntField(StandardActiveFields.delay);
            if (delay > 0) {
                title = shortName;
                int minutesDelayed = this.activeData.record.readIntField(StandardActiveFields.minutesDelayed);
                shortName = minutesDelayed > 0 ? " [" + minutesDelayed + "]" : " [D]";
                shortName = title + shortName;
            }

            return shortName;
        } else {
            return this.getId();
        }
    }

    /**
     * Swaps in the pending bundle when forced, when nothing is active yet, or once the pending
     * record has left status 1. The old bundle is detached before it is disposed, so it sends no
     * more events to this row.
     */
    private void swapPendingData(boolean force) {
        if (this.pendingData != null) {
            boolean swap = force || this.activeData == null || this.pendingData.isReady();
            if (swap) {
                if (this.activeData != null) {
                    this.activeData.detachListeners(this);
                    this.activeData.dispose();
                }

                this.activeData = this.pendingData;
                this.activeData.attachListeners(this);
                this.pendingData = null;
                // Reports the new record's current status as both the old and the new code, so the
                // status text and the row listeners update right after the swap.
                this.onStatusChanged(this.activeData.record, this.activeData.record.getStatus(), this.activeData.record.getStatus());
            }

        }
    }

    /**
     * Settles any pending bundle first, so at most one pending bundle exists. A new bundle is
     * built only when the active one is missing or has the other live mode, and it becomes active
     * at once when nothing was active or it is already ready.
     */
    private void requestActiveData(boolean live, boolean reuseExistingRecord) {
        this.swapPendingData(true);
        if (this.activeData == null || this.activeData.live != live) {
            this.pendingData = new ActiveData(this.symbolId, live);
            this.swapPendingData(false);
        }

    }

    /**
     * Clears busy and hibernated. With data already present in snapshot mode it only reports
     * status 4 to 0; otherwise it requests data with live set to snapshotMode.
     */
    synchronized void wakeUp() {
        this.swapPendingData(false);
        this.busy = false;
        boolean hasData = this.activeData != null;
        if (!hasData || this.hibernated) {
            if (hasData && this.snapshotMode) {
                this.hibernated = false;
                this.onStatusChanged((StatusSource) null, 4, 0);
            } else {
                this.hibernated = false;
                this.requestActiveData(this.snapshotMode, false);
            }
        }

    }

    /**
     * Does nothing while a conversion is running. tryAutoConvert is cleared before the converter
     * runs, so conversion is tried only once. When convertSymbol returns true, wakeUp is left to
     * onConverted, which first stores the new symbol and moves the status from 1 back to 0.
     */
    @Override
    public final synchronized void refresh() {
        if (!this.converting) {
            if (this.tryAutoConvert) {
                this.tryAutoConvert = false;
                SymbolExtensionConverter converter = new SymbolExtensionConverter() {
                    @Override
                    public final void onStart() {
                        SymbolRowDataProvider.this.converting = true;
                        SymbolRowDataProvider.this.onStatusChanged((StatusSource) null, 0, 1);
                    }

                    @Override
                    public final void onConverted(String symbol) {
                        SymbolRowDataProvider.this.converting = false;
                        SymbolRowDataProvider.this.symbolId = symbol;
                        if (SymbolRowDataProvider.this.portfolioPosition != null) {
                            SymbolRowDataProvider.this.portfolioPosition.setId(symbol);
                        }

                        SymbolRowDataProvider.this.onStatusChanged((StatusSource) null, 1, 0);
                        SymbolRowDataProvider.this.wakeUp();
                    }
                };
                if (converter.convertSymbol(this.symbolId)) {
                    return;
                }
            }

            this.wakeUp();
        }
    }

    /**
     * Sets hibernated and reports status -1 to 4, requesting live data unless snapshot data
     * already exists; it does nothing when data exists and the row is already hibernated.
     */
    @Override
    public final void subscribe() {
        this.swapPendingData(false);
        boolean hasData = this.activeData != null;
        if (!hasData || !this.hibernated) {
            if (hasData && this.snapshotMode) {
                this.hibernated = true;
                this.onStatusChanged((StatusSource) null, -1, 4);
            } else {
                this.hibernated = true;
                this.requestActiveData(true, false);
                this.onStatusChanged((StatusSource) null, -1, 4);
            }
        }

    }

    @Override
    public final boolean isHibernated() {
        return this.hibernated;
    }

    /**
     * Applies only to a hibernated row outside snapshot mode; it forces the pending swap and
     * refreshes the record when the active bundle is live and ready.
     */
    @Override
    public final void unsubscribe() {
        if (this.hibernated && !this.snapshotMode) {
            this.swapPendingData(true);
            if (this.activeData != null && this.activeData.live && this.activeData.isReady()) {
                this.activeData.record.refresh();
            }

        }
    }

    @Override
    public final boolean isSortable() {
        return true;
    }

    @Override
    public final boolean isTreatedAsSymbol() {
        return true;
    }

    /**
     * Pending data is disposed without a detach because listeners are attached only when a bundle
     * is swapped in.
     */
    @Override
    public final void dispose() {
        if (this.pendingData != null) {
            this.pendingData.dispose();
            this.pendingData = null;
        }

        if (this.activeData != null) {
            this.activeData.detachListeners(this);
            this.activeData.dispose();
            this.activeData = null;
        }

        super.dispose();
    }

    /**
     * Turns a Price, Number or DateTime (as total milliseconds) into a double; every other value,
     * a null value or missing data gives NaN.
     */
    @Override
    protected final double getNumericValue(ActiveField field) {
        if (this.activeData != null) {
            if (field instanceof StandardPortfolioActiveField) {
                ((StandardPortfolioActiveField) field).setPortfolioPosition(this.getPortfolioPosition());
            } else if (field instanceof StandardAnalyticsField) {
                ((StandardAnalyticsField) field).setAnalyticsModel(this.blackScholesSettings.getActiveModel());
            }

            Object value = this.activeData.record.readField(field);
            if (value != null) {
                if (value instanceof Price) {
                    return ((Price) value).getValue();
                }

                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }

                if (value instanceof DateTime) {
                    return ((DateTime) value).getTotalMilliseconds();
                }
            }
        }

        return Double.NaN;
    }

    /**
     * The symbol field counts as changed exactly when the 52-week high or low changed, so a stale
     * symbol entry is removed otherwise.
     */
    @Override
    protected final synchronized void notifyListeners() {
        this.busy = true;
        if (!this.changedFields.contains(StandardActiveFields.fiftyTwoWeekHigh) && !this.changedFields.contains(StandardActiveFields.fiftyTwoWeekLow)) {
            this.changedFields.remove(StandardActiveFields.symbol);
        } else {
            this.changedFields.add(StandardActiveFields.symbol);
        }

        int size = this.changedFields.size();
        if (size != 0) {
            Iterator i = this.fieldSet.iterator();

            while (i.hasNext()) {
                ActiveField activeField = (ActiveField) i.next();
                if (this.changedFields.contains(activeField)) {
                    double newValue = this.getNumericValue(activeField);
                    // The state stays -2 when the field has no stored value yet or when
                    // Price.isValid rejects the old or new value; for example 10.5 after 10.25
                    // gives 1.
                    int newState = -2;
                    Double lastValue = (Double) this.lastValues.get(activeField);
                    if (lastValue != null) {
                        double lastV = lastValue.doubleValue();
                        if (Price.isValid(lastV) && Price.isValid(newValue)) {
                            if (newValue > lastV) {
                                newState = 1;
                            } else if (newValue < lastV) {
                                newState = -1;
                            } else {
                                newState = 0;
                            }
                        }
                    }

                    // The new value is stored even when it is invalid, so the next comparison is
                    // made against it.
                    this.lastValues.put(activeField, new Double(newValue));
                    this.changeStates.put(activeField, new Integer(newState));
                }
            }

            Iterator listenerIterator = this.listeners.iterator();

            while (listenerIterator.hasNext()) {
                RowDataListener listener = (RowDataListener) listenerIterator.next();
                listener.onFieldsChanged(this, this.changedFields);
            }

            // Listeners receive the shared set, which is cleared right after they return, so a
            // listener that keeps it must copy it.
            this.changedFields.clear();
        }
    }

    @Override
    public final synchronized boolean needsRefresh() {
        return !this.busy;
    }

    /**
     * Adds the reported fields to the pending set for the next notifyListeners pass and clears
     * busy, so needsRefresh answers true again.
     */
    public final void onFieldsChanged(ActiveRecord sender, ActiveField[] fields) {
        this.changedFields.addAll(Arrays.asList(fields));
        this.busy = false;
    }

    public final void onStatusSet(StatusSource sender, int status) {
        this.setStatusBasedOnSource(status);
    }

    /**
     * A cleared status always sets code 2 and tells the row listeners, without touching
     * statusText.
     */
    public final void onStatusCleared(StatusSource sender, int status) {
        this.statusCode = 2;
        Iterator listenerIterator = this.listeners.iterator();

        while (listenerIterator.hasNext()) {
            RowDataListener listener = (RowDataListener) listenerIterator.next();
            listener.onRowChanged(this);
        }

    }

    /**
     * Maps the new code to tooltip text: code 2 uses the sender's description, code 1 downloading,
     * code 4 hibernated, code 3 disconnected when a sender is given, and anything else clears the
     * text.
     */
    public final void onStatusChanged(StatusSource sender, int oldStatusCode, int newStatusCode) {
        if (newStatusCode == 2 && sender != null) {
            OpinionInfoListener description = sender.getStatusDescription();
            this.statusText = description == null ? null : description.toString();
        } else if (newStatusCode == 1) {
            this.statusText = languageManager.getString("common.tooltip.downloading");
        } else if (newStatusCode == 4) {
            this.statusText = languageManager.getString("common.tooltip.hibernated");
        } else if (newStatusCode == 3 && sender != null) {
            this.statusText = languageManager.getString("common.disconnected");
        } else {
            this.statusText = null;
        }

        this.setStatusBasedOnSource(newStatusCode);
    }

    private void setStatusBasedOnSource(int statusCode) {
        this.statusCode = statusCode;
        Iterator listenerIterator = this.listeners.iterator();

        while (listenerIterator.hasNext()) {
            RowDataListener listener = (RowDataListener) listenerIterator.next();
            listener.onRowChanged(this);
        }

    }

    /**
     * This and the two handlers below mark every standard field changed, so the next
     * notifyListeners pass redraws the whole row with the new format, time zone or name.
     */
    public final void onFormatDefinitionUpdated(LiveFormatDef sender) {
        this.onFieldsChanged(this.activeData.record, StandardActiveFields.getStandardFields());
    }

    public final void onTimeZoneOffsetChanged(TimeZoneOffset sender) {
        this.onFieldsChanged(this.activeData.record, StandardActiveFields.getStandardFields());
    }

    public final void onErgonomicNameChanged(ErgonomicName sender) {
        this.onFieldsChanged(this.activeData.record, StandardActiveFields.getStandardFields());
    }

    /**
     * True for exactly thirteen fields, last, lastLs, ask, bid and the three previous price, ask
     * and bid levels, which getFieldValue prefixes with "+" or "-".
     */
    @Override
    public final boolean isHighlighted(ActiveField field) {
        return field != StandardActiveFields.last && field != StandardActiveFields.lastLs && field != StandardActiveFields.ask && field != StandardActiveFields.bid && field != StandardActiveFields.prevPrice1 && field != StandardActiveFields.prevAsk1 && field != StandardActiveFields.prevBid1 && field != StandardActiveFields.prevPrice2 && field != StandardActiveFields.prevAsk2 && field != StandardActiveFields.prevBid2 && field != StandardActiveFields.prevPrice3 && field != StandardActiveFields.prevAsk3 && field != StandardActiveFields.prevBid3 ? false : true;
    }

    /**
     * Without a status text, shows the record description; for category 5 a non-empty second
     * description is added after an HTML line break.
     */
    @Override
    public final String getStatusText() {
        if (this.statusText == null && this.activeData != null) {
            String description = (String) this.activeData.record.readField(StandardActiveFields.description);
            String description2 = null;
            int category = this.activeData.record.readIntField(StandardActiveFields.category);
            if (category == 5) {
                description2 = (String) this.activeData.record.readField(StandardActiveFields.description2);
                if (!CommonUtils.isEmpty((Object) description2)) {
                    description = description + "<br>" + description2;
                }
            }

            return description;
        } else {
            return this.statusText;
        }
    }

    /**
     * Reads from the active record, or from the pending one when nothing is active; with neither,
     * the answer is false.
     */
    @Override
    public final boolean hasFlag(ActiveField field, ActiveFieldFlag flag) {
        ActiveRecord record = null;
        if (this.activeData != null) {
            record = this.activeData.record;
        }

        if (record == null && this.pendingData != null) {
            record = this.pendingData.record;
        }

        return record != null ? record.hasGlobalFlag(field, flag) : false;
    }

    /**
     * Uses the same record choice as hasFlag and does nothing when neither bundle exists.
     */
    @Override
    public final void setFlag(ActiveField field, ActiveFieldFlag flag) {
        ActiveRecord record = null;
        if (this.activeData != null) {
            record = this.activeData.record;
        }

        if (record == null && this.pendingData != null) {
            record = this.pendingData.record;
        }

        if (record != null) {
            record.clearGlobalFlag(field, flag);
        }

    }

    /**
     * Bundles one symbol's record with its format definition, time zone offset and ergonomic name,
     * all fetched for the same symbol and live mode from the current session's facets.
     */
    final class ActiveData implements Disposable {
        public ActiveRecord record;
        public LiveFormatDef formatDefinition;
        public TimeZoneOffset timeZoneOffset;
        public ErgonomicName ergonomicName;
        public boolean live;

        public ActiveData(String symbol, boolean live) {
            this.live = live;
            RawSymbolName rawName = new RawSymbolName(symbol);
            Session session = LiveChartState.getInstance().getSession();
            ActiveRecordSession recordSessionFacet = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);
            // The live flag picks a streaming or snapshot record; it is kept so that
            // requestActiveData can tell when a mode change needs a new bundle.
            this.record = recordSessionFacet.getActiveRecordFor(rawName, live);
            SymbolPropertiesSession propertiesSessionFacet = (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);
            this.formatDefinition = propertiesSessionFacet.getFormatDefinitionFor(rawName, live);
            this.timeZoneOffset = propertiesSessionFacet.getTimeZoneOffsetFor(rawName, live);
            this.ergonomicName = propertiesSessionFacet.getErgonomicNameFor(rawName, live);
        }

        /**
         * Disposes each part once and nulls it, so isInitialized returns false afterwards and a
         * second dispose does nothing.
         */
        public final void dispose() {
            if (this.formatDefinition != null) {
                this.formatDefinition.dispose();
                this.formatDefinition = null;
            }

            if (this.timeZoneOffset != null) {
                this.timeZoneOffset.dispose();
                this.timeZoneOffset = null;
            }

            if (this.ergonomicName != null) {
                this.ergonomicName.dispose();
                this.ergonomicName = null;
            }

            if (this.record != null) {
                this.record.dispose();
                this.record = null;
            }

        }

        /**
         * Registers the sink on all five event sources, but only when every part exists;
         * detachListeners follows the same rule.
         */
        public final void attachListeners(SymbolRowDataProvider eventSink) {
            if (this.isInitialized() && eventSink != null) {
                this.record.addActiveRecordListener(eventSink);
                this.record.addStatusListener(eventSink);
                this.formatDefinition.addFormatDefinitionUpdateListener(eventSink);
                this.timeZoneOffset.addTimeZoneOffsetListener(eventSink);
                this.ergonomicName.addErgonomicNameListener(eventSink);
            }

        }

        public final void detachListeners(SymbolRowDataProvider eventSink) {
            if (this.isInitialized() && eventSink != null) {
                this.record.removeActiveRecordListener(eventSink);
                this.record.removeStatusListener(eventSink);
                this.formatDefinition.removeFormatDefinitionUpdateListener(eventSink);
                this.timeZoneOffset.removeTimeZoneOffsetListener(eventSink);
                this.ergonomicName.removeErgonomicNameListener(eventSink);
            }

        }

        /**
         * True only while all four parts are present.
         */
        public final boolean isInitialized() {
            return this.record != null && this.formatDefinition != null && this.timeZoneOffset != null && this.ergonomicName != null;
        }

        /**
         * Ready means initialized and the record's status is not 1, the code shown as downloading.
         */
        public final boolean isReady() {
            if (!this.isInitialized()) {
                return false;
            } else {
                return this.record.getStatus() != 1;
            }
        }
    }
}
