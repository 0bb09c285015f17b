/*
 * Combines date/time, size, value, broker and block-trade filters into one; a tick matches only if
 * it passes every active sub-filter. Each setter hands its value to the sub-filter and recomputes
 * that filter's active flag. The date, time, size and value setters also refresh the cached
 * possible flag. A contradictory range then makes matches reject every tick without consulting any
 * sub-filter.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.util.common.CommonUtils;

public final class TradeTickCompositeFilter implements TradeTickFilter
{
    public boolean dateFilterActive = false;
    private TradeTickDateTimeFilter dateFilter = new TradeTickDateTimeFilter();

    private boolean sizeFilterActive = false;
    private TradeTickSizeFilter sizeFilter = new TradeTickSizeFilter();

    private boolean valueFilterActive = false;
    private TradeTickValueFilter valueFilter = new TradeTickValueFilter();

    private boolean brokerFilterActive = false;
    private TradeTickBrokerFilter brokerFilter = new TradeTickBrokerFilter();

    private boolean blockTradesActive = false;
    private TradeTickBlockTradeFilter blockTradeFilter = new TradeTickBlockTradeFilter();

    private boolean possible = true;

    public final boolean matches(TradeTick tick)
    {
        // The conditions short-circuit, so a tick rejected by an earlier sub-filter never reaches
        // the later ones.
        if (possible &&
            (!dateFilterActive || dateFilter.matches(tick)) &&
            (!sizeFilterActive || sizeFilter.matches(tick)) &&
            (!valueFilterActive || valueFilter.matches(tick)) &&
            (!brokerFilterActive || brokerFilter.matches(tick)) &&
            (!blockTradesActive || blockTradeFilter.matches(tick)))
            return true;
        else
            return false;
    }

    public final boolean isEmpty()
    {
        if (!dateFilterActive && !sizeFilterActive && !valueFilterActive &&
            !brokerFilterActive && !blockTradesActive)
            return true;
        else
            return false;
    }

    public final void setDateFilterValue(String value)
    {
        dateFilter.setDateFilterValue(value);
        // The active flag follows the parsed range rather than the text, so text that yields no
        // range leaves the date filter inactive.
        dateFilterActive = !dateFilter.isEmpty();
        updatePossible();
    }

    public final String getDateFilterValue()
    { return dateFilter.getDateFilterValue(); }

    public final void setTimeFilterValue(String value)
    {
        dateFilter.setTimeFilterValue(value);
        dateFilterActive = !dateFilter.isEmpty();
        updatePossible();
    }

    public final String getTimeFilterValue()
    { return dateFilter.getTimeFilterValue(); }

    public final void setSizeFilterValue(String value)
    {
        sizeFilter.setFilterValue(value);
        // The active flag follows the raw text, so unparseable text still counts as active, even
        // though the size filter then matches every tick.
        sizeFilterActive = !CommonUtils.isEmpty(value);
        updatePossible();
    }

    public final String getSizeFilterValue()
    { return sizeFilter.getFilterValue(); }

    public final void setValueFilterValue(String value)
    {
        valueFilter.setFilterValue(value);
        valueFilterActive = !CommonUtils.isEmpty(value);
        updatePossible();
    }

    public final String getValueFilterValue()
    { return valueFilter.getFilterValue(); }

    public final void setBrokerFilterValue(String value)
    {
        brokerFilter.setFilterValue(value);
        // No updatePossible call is needed here, because the broker filter's isPossible always
        // returns true.
        brokerFilterActive = !CommonUtils.isEmpty(value);
    }

    public final String getBrokerFilterValue()
    { return brokerFilter.getFilterValue(); }

    /**
     * The block-trade filter's isPossible always returns true, so possible needs no refresh.
     */
    public final void setBlockTrades(boolean value)
    { blockTradesActive = value; }

    public final boolean isBlockTrades()
    { return blockTradesActive; }

    public final long getStartTimeStamp()
    { return dateFilter.getStartTimeStamp(); }

    public final long getEndTimeStamp()
    { return dateFilter.getEndTimeStamp(); }

    private void updatePossible()
    {
        // Only the date, size and value filters can report an empty range.
        possible = (!dateFilterActive || dateFilter.isPossible()) &&
                       (!sizeFilterActive || sizeFilter.isPossible()) &&
                       (!valueFilterActive || valueFilter.isPossible());
    }

    public final boolean isPossible()
    { return possible; }
}
