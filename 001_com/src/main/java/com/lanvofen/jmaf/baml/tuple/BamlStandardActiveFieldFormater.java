/*
 * Turns field values into display strings. formatValue picks a rendering by the value's runtime
 * type and puts negatives in parentheses. formatField adds field-specific rules on top of it:
 * date-only, time-only or full date-time output for date fields, and a "--" placeholder for blank
 * numeric fields. The formatRecord methods first fetch the value from a
 * BamlActiveRecordFieldInterface. All formats are static instances built once when the class
 * loads.
 */
package com.lanvofen.jmaf.baml.tuple;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.common.CommonUtils;

import java.text.DecimalFormat;

public final class BamlStandardActiveFieldFormater 
{
    private static final DecimalFormat  decimalFormat;
    private static final DecimalFormat  plainDecimalFormat;
    private static final DateTimeFormat dateTimeFormat;

    static
    {
        // Groups thousands and shows two to four decimals, so 1234.5 becomes 1,234.50 and
        // -1234.56789 becomes -1,234.5679.
        decimalFormat = new DecimalFormat("#,##0.00##");
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        plainDecimalFormat = new DecimalFormat("##0.00;-##0.00");
        dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
    }
    
    public static String format(Object value)  
    {
        return formatValue(value, (String) null);
    }

    /**
     * Rewrites a leading minus as parentheses with the prefix inside, so "-12.50" with prefix "$"
     * gives "($12.50)". Other strings just get the prefix in front, and a null prefix is replaced
     * by the empty default.
     */
    private static String wrapNegative(String formattedValue, String prefix)
    {
        String safePrefix = CommonUtils.stringOrDefault((Object) prefix, "");
        if (formattedValue.startsWith("-"))
        {
            return ("(" + safePrefix + formattedValue.substring(1).trim() + ")");
        }
        return (safePrefix + formattedValue);         
    }
    
    /**
     * Checks types in a fixed order: null gives an empty string, strings pass through unchanged,
     * Double and Price share the decimal format, DateTime shows only its date, Integer and Long
     * get parentheses, and anything else uses toString. Only the Double/Price branch uses the
     * prefix.
     */
    public static String formatValue(Object value, String prefix)        
    {
        if (value == null)
            return ("");
        
        if (value instanceof String)
        {
            return ((String) value);
        }

        if (value instanceof Double || value instanceof Price)
        {
            Double doubleObject = Double.valueOf(value instanceof Double ? ((Double) value).doubleValue() : ((Price) value).getValue());
            
            // Values that Price.isValid rejects render as an empty string, not as a number.
            if (Price.isValid(doubleObject.doubleValue()))
            {                
                return (wrapNegative(decimalFormat.format(doubleObject), prefix));
            }
            
            return ("");
        }

        if (value instanceof DateTime)
        {
            return (dateTimeFormat.formatDate((DateTime) value));
        }
        
        if (value instanceof Integer)
        {            
            // The MIN_VALUE of Integer, and likewise of Long below, renders as blank. Other values
            // get no prefix, so -5 becomes (5).
            return (wrapNegative(((Integer) value).intValue() != Integer.MIN_VALUE ? value.toString() : "", (String) null));
        }

        if (value instanceof Long)
        {            
            return (wrapNegative(((Long) value).longValue() != Long.MIN_VALUE ? value.toString() : "", (String) null));
        }

        return (value.toString());
    }

    /**
     * Formats a value for a defined field.  
     * @param value Value to format.
     * @param activeField definition corresponding to the value.
     * @return formatted value.
     */
    public static String formatField(Object value, ActiveField activeField)
    {
        if (value != null)
        {
            // These casts require date fields to hold DateTime values; any other type throws
            // ClassCastException.
            if ((activeField == BamlStandardActiveFields.TRADE_DATE) || (activeField == BamlStandardActiveFields.SETTLEMENT_DATE) || (activeField == BamlStandardActiveFields.AS_OF_DATE))            
            {
                return (dateTimeFormat.formatDate((DateTime) value));
            }
            
            if (activeField == BamlStandardActiveFields.AS_OF_TIME)
            {
                return (dateTimeFormat.formatTime((DateTime) value));
            }

            if (activeField == BamlStandardActiveFields.LAST_TRADE_DATE_TIME)
            {
                String formattedValue = dateTimeFormat.format((DateTime) value);
                if (CommonUtils.isEmpty((Object) formattedValue))
                {
                    return ("--");
                }
                return (formattedValue);
            }
        }
                        
        // Reached for any null value and for non-date fields. The listed fields show "--" instead
        // of blank, which is how a null LAST_TRADE_DATE_TIME ends up as "--".
        if ((activeField == BamlStandardActiveFields.ASK) ||
            (activeField == BamlStandardActiveFields.BID) ||
            (activeField == BamlStandardActiveFields.HIGH) ||
            (activeField == BamlStandardActiveFields.LOW) ||
            (activeField == BamlStandardActiveFields.QUANTITY) ||
            (activeField == BamlStandardActiveFields.PRICE) ||
            (activeField == BamlStandardActiveFields.MARKET_VALUE) ||
            (activeField == BamlStandardActiveFields.COST_BASIS) ||
            (activeField == BamlStandardActiveFields.UNIT_COST) ||
            (activeField == BamlStandardActiveFields.GAIN_LOSS) ||
            (activeField == BamlStandardActiveFields.GAIN_LOSS_PERCENT) ||
            (activeField == BamlStandardActiveFields.DAY_CHANGE)|| 
            (activeField == BamlStandardActiveFields.DAY_CHANGE_PERCENT) ||
            (activeField == BamlStandardActiveFields.ANNUAL_INCOME) || 
            (activeField == BamlStandardActiveFields.YIELD) ||
            (activeField == BamlStandardActiveFields.LAST_TRADE_DATE_TIME))
        {            
            String formattedValue = formatValue(value, (String) null);
            if (CommonUtils.isEmpty((Object) formattedValue))
            {
                return ("--");
            }
            return (formattedValue);
        }

        // Use the default
        return (formatValue(value, (String) null));

    }

    /**
     * Format the value corresponding to a passed in field for the passed in record.
     * @param barfi the record providing the value.
     * @param activeField the field to format.
     * @return A formatted value;
     */
    public static String formatRecordField(BamlActiveRecordFieldInterface barfi, ActiveField activeField)
    {
        // A null from the record gives "--" for the listed numeric fields and an empty string for
        // other fields.
        Object value = barfi.getFieldValue(activeField);

        return (formatField(value, activeField));
    }

    /**
     * Format the value corresponding to a passed in field for the passed in record, prefixed with "$ ", or a single space if there is no value.
     * @param barfi the record providing the value.
     * @param activeField the field to format.
     * @return A formatted value;
     */
    public static String formatRecordFieldWithDollar(BamlActiveRecordFieldInterface barfi, ActiveField activeField)
    {
        Object value = barfi.getFieldValue(activeField);
        
        // Skips formatField's field rules, so -12.5 shows as "$ (12.50)" and a DateTime shows only
        // its date.
        if ( ! CommonUtils.isEmpty((Object) formatValue(value, (String) null)))
        {
            return ("$ " + formatValue(value, (String) null));
        }
        return (" ");
    
    }

}
