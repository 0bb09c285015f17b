/*
 * Turns one expression string into a live quote-table row. refresh asks ExpressionRecordFactory
 * for a record source and, when the source is valid, keeps its record, format definition,
 * time-zone offset and name, and registers itself as a listener on each of them. Change callbacks
 * from those objects add field names to pendingFields and clear the stale flag; notifyListeners
 * later sends the collected set to the row listeners and sets stale. Status callbacks store a code
 * and tooltip text, then tell every listener the whole row changed. dispose and subscribe both
 * tear the sources down through releaseSources, and subscribe also marks the row hibernated until
 * the next refresh builds the record again.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.lang.expression.InvalidRecordDataSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAnalyticsField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.util.common.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExpressionRowDataProvider extends QuotesRowDataProvider implements ErgonomicNameListener, FormatDefinitionUpdateListener, StatusListener, TimeZoneOffsetListener, ActiveRecordListener
{
    /**
     * Supplies the session used to build the record source and the time zone used for full
     * formatting.
     */
    private LiveChartState chartState;

    /**
     * Tooltip text for the current status code; null means no text.
     */
    private String                      statusText          = null;

    /**
     * Trimmed expression text; it also serves as the row id and as the title until a name is
     * available.
     */
    private String                      expression;
    /**
     * The source and the four objects taken from it stay null until refresh succeeds, and return
     * to null after releaseSources.
     */
    private RecordDataSource            recordSource;
    private ActiveRecord                record;
    private LiveFormatDef               formatDef;
    private TimeZoneOffset              timeZoneOffset;
    private ErgonomicName               ergonomicName;
    private boolean                     hibernated          = false;
    /**
     * Fields reported changed since the last notifyListeners call; as a HashSet, a field reported
     * twice is held once.
     */
    private Set                         pendingFields       = new HashSet();
    /**
     * Set by notifyListeners and cleared by refresh and onFieldsChanged; needsRefresh reports its
     * inverse.
     */
    private boolean                     stale               = false;



    public ExpressionRowDataProvider(LiveChartState chartState, String expression)
    {
        this.chartState = chartState;
        // A null expression becomes the empty string, and surrounding spaces are dropped, so "  x
        // " is stored as "x".
        this.expression = CommonUtils.stringOrDefault(expression, "").trim();
    }

    @Override
    public final void dispose()
    {
        // Sources are unhooked and disposed before the superclass teardown, so none of them can
        // call back into this row afterwards.
        releaseSources();
        super.dispose();
    }

    @Override
    public final String getId()
    {
        return expression;
    }

    @Override
    public final Object getFieldValue(ActiveField field, QuoteTableProperties tProps)
    {
        String result = null;

        // Portfolio and analytics fields are given this row's current position or active analytics
        // model before they are read, because their values are computed from it.
        if (field instanceof StandardPortfolioActiveField)
        {
            ((StandardPortfolioActiveField)field).setPortfolioPosition(getPortfolioPosition());
        }
        else if (field instanceof StandardAnalyticsField)
        {
            ((StandardAnalyticsField)field).setAnalyticsModel(blackScholesSettings.getActiveModel());
        }

        if (record != null)
        {
            // The short form needs table properties; flashOnChange chooses comma formatting,
            // otherwise number formatting.
            if (tProps != null)
            {
                result = (tProps.flashOnChange ? ComasFormatter.formatWithCommas(record, field) : ActiveFieldFormatter.formatNumber(record, field));
            }
        }
        // fall back to the full formatting when the short form gave nothing
        if (result == null && record != null && field != null && ergonomicName != null && formatDef != null && chartState != null && timeZoneOffset != null)
        {
            // The full form runs only when every object it needs is present; when tProps is null,
            // change animation defaults to on.
            result = ActiveFieldFormatter.formatFieldFully(record, field, ergonomicName, formatDef.getFormatDefinition(), true, true, true, false, false, chartState.getTimeZone(),
                    timeZoneOffset, tProps != null ? tProps.animateChanges : true);
        }

        // The method never returns null; a missing record or an empty result gives the empty
        // string.
        if (result == null)
        {
            result = "";
        }

        return result;
    }



    @Override
    public final String getTitle(QuoteTableProperties props)
    {
        // The short name is shown only once a record exists; before that the title is the
        // expression itself.
        if (record != null && ergonomicName != null)
        {
            return ergonomicName.getShortName();
        }

        return getId();
    }



    @Override
    protected final double getNumericValue(ActiveField field)
    {
        if (record != null)
        {
            if (field instanceof StandardPortfolioActiveField)
            {
                ((StandardPortfolioActiveField)field).setPortfolioPosition(getPortfolioPosition());
            }
            else if (field instanceof StandardAnalyticsField)
            {
                ((StandardAnalyticsField)field).setAnalyticsModel(blackScholesSettings.getActiveModel());
            }

            Object o;

            // A Price yields its value, a Number its double value, a DateTime its total
            // milliseconds; a null or any other type, or no record, yields NaN.
            if ((o = record.readField(field)) != null)
            {
                if (o instanceof Price)
                {
                    return ((Price)o).getValue();
                }
                else if (o instanceof Number)
                {
                    return ((Number)o).doubleValue();
                }
                else if (o instanceof DateTime)
                {
                    return ((DateTime)o).getTotalMilliseconds();
                }
            }
        }

        return Double.NaN;
    }



    @Override
    public final int getFieldType(ActiveField field)
    {
        // Every field reports the same type code, -2.
        return -2;
    }

    /**
     * @return  -2 when the value is not valid, otherwise -1, 0 or 1 for the sign of the value
     */
    @Override
    public final int getFieldPrecision(ActiveField field)
    {
        int result = -2;
        double v;

        // For example, a value of -3.5 gives -1, 0 gives 0 and 7 gives 1; a value Price.isValid
        // rejects, such as the NaN from a missing record, leaves -2.
        if (Price.isValid(v = getNumericValue(field)))
        {
            if (v < 0)
            {
                result = -1;
            }
            else if (v > 0)
            {
                result = 1;
            }
            else 
            {
                result = 0;
            }
        }

        return result;
    }

    @Override
    protected final synchronized void notifyListeners()
    {
        // stale is set before the early return, so a call with nothing to report still marks the
        // row stale.
        stale = true;
        // Symbol changes are never passed on to listeners.
        pendingFields.remove(StandardActiveFields.symbol);

        int s;
        if ((s = pendingFields.size()) == 0)
        {
            return;
        }
        // Every listener receives the same live set, which is emptied right after the loop, so a
        // listener must read it during the call.
        for (RowDataListener l: (List<RowDataListener>)listeners)
        {
            l.onFieldsChanged(this, pendingFields);
        }
        pendingFields.clear();
    }

    @Override
    public final synchronized boolean needsRefresh()
    {
        // True after refresh or after any field change, and false again once notifyListeners has
        // run.
        if (!stale)
        {
            return true;
        }
        return false;
    }



    @Override
    public final boolean isSortable()
    {
        return true;
    }



    @Override
    public final boolean isTreatedAsSymbol()
    {
        return true;
    }

    private void releaseSources()
    {
        // Each object is unhooked before it is disposed and is then nulled, so a second call finds
        // nothing to release.
        if (formatDef != null)
        {
            formatDef.removeFormatDefinitionUpdateListener(this);
            formatDef.dispose();
            formatDef = null;
        }
        if (timeZoneOffset != null)
        {
            timeZoneOffset.removeTimeZoneOffsetListener(this);
            timeZoneOffset.dispose();
            timeZoneOffset = null;
        }
        if (ergonomicName != null)
        {
            ergonomicName.removeErgonomicNameListener(this);
            ergonomicName.dispose();
            ergonomicName = null;
        }
        if (record != null)
        {
            record.removeActiveRecordListener(this);
            record.removeStatusListener(this);
            record.dispose();
            record = null;
        }

        // The record source is disposed last, after the objects that were obtained from it.
        if (recordSource != null)
        {
            recordSource.dispose();
            recordSource = null;
        }
    }



    @Override
    public final void refresh()
    {
        // Status and the stale flag are reset on every refresh, even when the record already
        // exists.
        statusCode = 0;
        statusText = "";
        stale = false;

        // An existing record is kept, so repeated refreshes do not rebuild the sources.
        if (record == null)
        {
            recordSource = ExpressionRecordFactory.createRecordSource(chartState.getSession(), expression, true);

            // A missing or invalid source sets status 2 with the invalid-expression text and tells
            // every listener the row changed; record stays null, so the next refresh tries to
            // build it again.
            if (recordSource == null || recordSource instanceof InvalidRecordDataSource)
            {
                if (recordSource != null && recordSource instanceof InvalidRecordDataSource)
                {
                    recordSource.dispose();
                }

                statusCode = 2;
                statusText = languageManager.getText("common.tooltip.invexpr");

                for (RowDataListener l: (List<RowDataListener>)listeners)
                {
                    l.onRowChanged(this);
                }
            }
            else
            {
                // The record is hooked for both field and status events; the four objects
                // registered here are the ones releaseSources unhooks.
                record = recordSource.getRecord();
                record.addActiveRecordListener(this);
                record.addStatusListener(this);
                formatDef = recordSource.getFormatDef();
                formatDef.addFormatDefinitionUpdateListener(this);
                timeZoneOffset = recordSource.getTimeZoneOffset();
                timeZoneOffset.addTimeZoneOffsetListener(this);
                ergonomicName = recordSource.getErgonomicName();
                ergonomicName.addErgonomicNameListener(this);
            }
        }

        // The row leaves hibernation even when the expression was invalid.
        hibernated = false;
    }



    @Override
    public final void subscribe()
    {
        // Releases every source, then reports status 4 with the hibernated text through
        // onStatusChanged, passing a null source.
        releaseSources();
        hibernated = true;
        onStatusChanged(null, -1, 4);
    }



    @Override
    public final boolean isHibernated()
    {
        return hibernated;
    }



    @Override
    public final void unsubscribe()
    {
    }



    public final void onStatusSet(StatusSource statusSource, int statusCode)
    {
        // The code is passed through unchanged and the status text is left as it was.
        setStatusBasedOnSource(statusCode);
    }



    public final void onStatusCleared(StatusSource statusSource, int statusCode)
    {
        // A cleared status always sets code 2, whatever code was passed, and leaves statusText
        // unchanged.
        this.statusCode = 2;
        for (RowDataListener l: (List<RowDataListener>)listeners)
        {
            l.onRowChanged(this);
        }
    }



    public final void onStatusChanged(StatusSource statusSource, int o, int n)
    {
        // Code 2 with a source takes its description text (null when there is none), 1 gives the
        // downloading text and 4 the hibernated text; any other code, including 2 with a null
        // source, clears the text.
        if (n == 2 && statusSource != null)
        {
            OpinionInfoListener oil = statusSource.getStatusDescription();
            statusText = (oil == null ? null : oil.toString());
        }
        else if (n == 1)
        {
            statusText = languageManager.getText("common.tooltip.downloading");
        }
        else if (n == 4)
        {
            statusText = languageManager.getText("common.tooltip.hibernated");
        }
        else
        {
            statusText = null;
        }
        setStatusBasedOnSource(n);
    }

    private void setStatusBasedOnSource(int d)
    {
        // The code is stored before listeners are told, so onRowChanged handlers already see the
        // new status.
        statusCode = d;
        for (RowDataListener l: (List<RowDataListener>)listeners)
        {
            l.onRowChanged(this);
        }
    }



    public final void onErgonomicNameChanged(ErgonomicName in)
    {
        // Name, format and time-zone changes all mark last and time as pending, because the
        // displayed text of those fields depends on them.
        onFieldsChanged(record, watchedFields);
    }



    public final void onFieldsChanged(ActiveRecord record, ActiveField[] changedFields)
    {
        // Changes only accumulate here; listeners hear about them at the next notifyListeners
        // call.
        pendingFields.addAll(Arrays.asList(changedFields));
        stale = false;
    }

    /**
     * Fields re-sent when the name, format definition or time-zone offset changes.
     */
    final private static ActiveField []watchedFields = new ActiveField[]
                                                                                {
                                                                                    StandardActiveFields.last,
                                                                                    StandardActiveFields.time
                                                                                };



    public final void onFormatDefinitionUpdated(LiveFormatDef in)
    {
        onFieldsChanged(record, watchedFields);
    }



    public final void onTimeZoneOffsetChanged(TimeZoneOffset in)
    {
        onFieldsChanged(record, watchedFields);
    }



    /**
     * @return  brief description about the status code
     */
    @Override
    public final String getStatusText()
    {
        return statusText;
    }
}
