/*
 * Parses range text into scaled long bounds and matches ticks whose extracted value lies within
 * them. Subclasses supply the value and may change scale. Integer.MIN_VALUE marks a side as
 * unbounded, and with both sides unbounded every non-null tick matches.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.util.Price;

public abstract class TradeTickValueFilterBase implements TradeTickFilter
{
    /**
     * Order matters. '>=' and '<=' are checked before '>' and '<', so '>=5' is not read as '>'
     * followed by '=5'. '-' comes last, so '>-5' means greater than -5.
     */
    private static final String[] operators = new String[] {">=", ">", "<=", "<", "=", "-"};

    private long minValue = Integer.MIN_VALUE;
    private long maxValue = Integer.MIN_VALUE;
    protected double scale = 1.0;
    private String filterValue;

    public final boolean matches(TradeTick tick)
    {
        if (tick == null)
            return false;

        if (minValue == Integer.MIN_VALUE && maxValue == Integer.MIN_VALUE)
            return true;

        long value = extractValue(tick);

        // Both bounds are inclusive.
        if (minValue != Integer.MIN_VALUE && value < minValue)
            return false;
        if (maxValue != Integer.MIN_VALUE && value > maxValue)
            return false;
        return true;
    }

    protected abstract long extractValue(TradeTick tick);

    public void setFilterValue(String value)
    {
        this.filterValue = value;
        double newMinValue = Double.NaN;
        double newMaxValue = Double.NaN;
        try
        {
            if (value == null || "".equals(value.trim()))
                return;

            boolean operatorFound = false;

            index:
            for (int i = 0; i < operators.length; i++)
            {
                String operator;
                int index = value.indexOf((operator = operators[i]));
                if (index >= 0)
                {
                    operatorFound = true;
                    switch (i)
                    {
                        case 0:
                        case 1: //for ">" and ">=" aim for exact minimum
                            // A strict '>' becomes an inclusive minimum one scaled unit higher.
                            // For example, '>100' gives 101 with scale 1, and 100.01, stored as
                            // 10001, with scale 100.
                            newMinValue = Double.parseDouble(value.substring(index + operator.length()).trim()) + (i == 1 ? (1.0/scale) : 0);
                            break index;
                        case 2:
                        case 3: //for "<" and "<=" aim for exact maximum
                            // A strict '<' likewise lowers the maximum by one scaled unit, so
                            // '<100' with scale 1 gives 99.
                            newMaxValue = Double.parseDouble(value.substring(index + operator.length()).trim()) - (i == 3 ? (1.0/scale) : 0);
                            break index;
                        case 4: // for "=" aim for exact min and exact max
                            newMinValue = newMaxValue = Double.parseDouble(value.substring(index + operator.length()).trim());
                            break index;
                        // "-" range
                        case 5:
                            // 'a-b' sets both bounds, and an empty side stays open, so '-5' means
                            // at most 5 and '10-' means at least 10.
                            if (index > 0)
                                newMinValue = Double.parseDouble(value.substring(0, index).trim());
                            if (index < value.length() - 1)
                                newMaxValue = Double.parseDouble(value.substring(index + operator.length()).trim());
                            break index;
                    }
                }
            }

            // A bare number such as '50' means exactly that value.
            if (!operatorFound)
                newMinValue = newMaxValue = Double.parseDouble(value.trim());
        }
        catch (Exception ex)
        {
            // silently ignore bad values
            newMinValue = Double.NaN;
            newMaxValue = Double.NaN;
        }
        finally
        {
            // This block also runs after the early return for blank text, so the bounds are always
            // rebuilt. Values that Price.isValid accepts are scaled and truncated to long; the
            // rest become the Integer.MIN_VALUE sentinel.
            minValue = Price.isValid(newMinValue) ? (long)(newMinValue * scale) : Integer.MIN_VALUE;
            maxValue = Price.isValid(newMaxValue) ? (long)(newMaxValue * scale) : Integer.MIN_VALUE;
        }
    }

    public String getFilterValue()
    { return filterValue; }

    public boolean isPossible()
    {
        if (minValue != Integer.MIN_VALUE && maxValue != Integer.MIN_VALUE && minValue > maxValue)
            return false;
        else
            return true;
    }
}
