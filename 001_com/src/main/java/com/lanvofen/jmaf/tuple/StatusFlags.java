/*
 * Holds per-record state for a row of seven status indicators and joins their values into one
 * semicolon-separated string. Indicator properties sit in a static array shared by every instance,
 * so setIndicatorProperties changes them for all. An instance keeps a key, a record, a listener
 * and a field-values provider. The protected helpers route provided fields through that provider
 * under the key, and dispose drops all three references. In this class the update, value, tooltip
 * and paint methods do nothing and report no change, so toString yields only six semicolons.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.FastVector;

import java.awt.Graphics;

/**
 * Base widget for a particular domain type's status flags.
 *
 */
public class StatusFlags
    implements Disposable
{
    /**
     * Seven entries, indexed 0 to 6. That index is the indicatorIndex taken by the accessors below
     * and must stay below getNumberOfIndicators, or the array access throws.
     */
    private static IndicatorProperties[] m_indicatorProperties = new IndicatorProperties[] { new IndicatorProperties("comp.statflgs.djn", false, ""),
                                                                                             new IndicatorProperties("comp.statflgs.cn", false, ""),
                                                                                             new IndicatorProperties("comp.statflgs.ca", true, ""),
                                                                                             new IndicatorProperties("comp.statflgs.nfsc", true, ""),
                                                                                             new IndicatorProperties("comp.statflgs.cc", true, ""),
                                                                                             new IndicatorProperties("comp.statflgs.cr", true, ""),
                                                                                             new IndicatorProperties("comp.statflgs.cann", true, ""), };

    protected static                            ActiveField[]       activeFields             = new ActiveField[9];
    /**
     * Stays null until toString first calls initIndicatorValues.
     */
    protected                                   String[]            indicatorValues        = null;
    protected                                   ActiveRecord        record;
    protected                                   ActiveRecordListener recordListener;
    protected                                   WithAdditionalRecordFieldValuesProviderSupport fieldValuesProvider;
    /**
     * Key under which provided fields are fetched and unsubscribed; onKeyChanged leaves it
     * unchanged.
     */
    protected                                   String              key                      = null;

    public static int getNumberOfIndicators()
    {
        // Fixed count matching the m_indicatorProperties array and the seven values joined by
        // toString.
        return 7;
    }

    public static void setIndicatorProperties(int indicatorIndex,
                                              IndicatorProperties properties)
    {
        // Replaces the shared entry, so every StatusFlags instance sees the new properties at
        // once.
        m_indicatorProperties[indicatorIndex] = properties;
    }

    public static IndicatorProperties getIndicatorProperties(int indicatorIndex)
    {
        return m_indicatorProperties[indicatorIndex];
    }

    public String getIndicatorAction(int indicatorIndex)
    {
        // Reads the action from the shared static properties, so it is the same for all instances.
        return getIndicatorProperties(indicatorIndex).getAction();
    }

    public StatusFlags(String key,
                       ActiveRecord record,
                       ActiveRecordListener recordListener,
                       WithAdditionalRecordFieldValuesProviderSupport fieldValuesProvider)
    {
        this.key = key;
        this.record = record;
        this.recordListener = recordListener;
        this.fieldValuesProvider = fieldValuesProvider;
    }

    public void onKeyChanged(String newKey)
    {
        // nothing to do
    }

    public void dispose()
    {
        // After this, fieldValuesProvider is null, so notifyProvider does nothing and
        // getProvidedValue returns null.
        record = null;
        recordListener = null;
        fieldValuesProvider = null;
    }

    protected final void notifyProvider(ActiveField field)
    {
        // Only fields of the provided type that the provider reports as provided are unsubscribed;
        // any other field is ignored.
        if (fieldValuesProvider != null
            && field instanceof StandardAdditionalyProvidedActiveField)
        {
            if (fieldValuesProvider.isProvided(field))
            {
                fieldValuesProvider.findProviderFor(field).unsubscribeField(key, field);
            }
        }
    }

    protected final Object getProvidedValue(ActiveField field,
                                            boolean subscribe)
    {
        if (fieldValuesProvider != null
            && field instanceof StandardAdditionalyProvidedActiveField)
        {
            if (fieldValuesProvider.isProvided(field))
            {
                // The subscribe flag is passed on with recordListener to the provider found for
                // the field, and the value it returns is handed back unchanged.
                return fieldValuesProvider.findProviderFor(field).getField(key,
                                                                           field,
                                                                           recordListener,
                                                                           subscribe,
                                                                           true);
            }
        }
        // Reached when there is no provider, the field is not of the provided type, or no provider
        // covers it.
        return null;
    }

    protected void initIndicatorValues()
    {
        // One empty string per indicator, seven in all.
        indicatorValues = new String[] { "",
                                           "",
                                           "",
                                           "",
                                           "",
                                           "",
                                           "", };
    }

    public boolean updateFromFields(final ActiveField[] changedFields)
    {
        // Returns false, so callers see no change whatever fields they pass.
        return false;
    }

    public boolean updateFromVector(FastVector changedFields)
    {
        return false;
    }

    public String getIndicatorValue(int indicatorIndex)
    {
        return "";
    }

    public String getIndicatorTooltip(int indicatorIndex)
    {
        return "";
    }

    @Override
    public final String toString()
    {
        // Creates indicatorValues before any getIndicatorValue call, so overrides that read the
        // array always find it non-null.
        if (indicatorValues == null)
        {
            initIndicatorValues();
        }

        // Joins indicators 0 to 6 with ';'. With the empty base values the result is ";;;;;;".
        return getIndicatorValue(0) + ";"
               + getIndicatorValue(1) + ";"
               + getIndicatorValue(2) + ";"
               + getIndicatorValue(3) + ";"
               + getIndicatorValue(4) + ";"
               + getIndicatorValue(5) + ";"
               + getIndicatorValue(6);
    }

    public void paintIndicators(Graphics g,
                                StatusFlagsRenderer renderer,
                                int imageWidth,
                                int statusFlagWidth,
                                int imageHeight)
    {
        // nothing to do
    }
}
