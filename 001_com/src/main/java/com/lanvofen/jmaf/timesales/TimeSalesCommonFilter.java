/*
 * Combines price, size, value and broker-id filters, plus an optional tick-type filter, into one
 * accept test; a row passes only if every filter in use accepts it. Each setter stores the raw
 * text for its getter and forwards it to the inner filter, which does the matching.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.util.FormatDefinition;

public final class TimeSalesCommonFilter extends TimeSalesFilterBase {


    private TimeSalesPriceFilter priceFilter = new TimeSalesPriceFilter();
    private String priceFilterValue = null;

    private TimeSalesSizeFilter sizeFilter = new TimeSalesSizeFilter();
    private String sizeFilterValue = null;

    private TimeSalesValueFilter valueFilter = new TimeSalesValueFilter();
    private String valueFilterValue = null;

    private TimeSalesBrokerIdFilter brokerIdFilter = new TimeSalesBrokerIdFilter();
    private String brokerIdFilterValue = null;
    
    /**
     * Null means no tick-type restriction.
     */
    private ITimeSalesFilter tickTypeFilter = null;

    /**
     * The four value filters short-circuit in order, so later ones are skipped once one rejects.
     * The tick-type filter is still called in that case, because &= does not short-circuit, but it
     * cannot turn the result back to true.
     */
    @Override
    public final boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {
        
        //noinspection UnnecessaryLocalVariable
        boolean passed =
            priceFilter.accepts(tsi, provider) &&
            sizeFilter.accepts(tsi, provider) &&
            valueFilter.accepts(tsi, provider) &&
            brokerIdFilter.accepts(tsi, provider);

        if(tickTypeFilter != null) {
            passed &= tickTypeFilter.accepts(tsi, provider);
        }

        return passed;
            
    }


    // Getters and Setters

    public final void setPriceFilterValue(String priceFilterValue) {
        this.priceFilterValue = priceFilterValue;
        priceFilter.setFilterValue(priceFilterValue);

    }

    public final String getPriceFilterValue() {
        return priceFilterValue;
    }

    public final void setSizeFilterValue(String sizeFilterValue) {
        this.sizeFilterValue = sizeFilterValue;
        sizeFilter.setFilterValue(sizeFilterValue);
    }

    public final String getValueFilterValue() {
        return valueFilterValue;
    }

    public final void setValueFilterValue(String valueFilterValue) {
        this.valueFilterValue = valueFilterValue;
        valueFilter.setFilterValue(valueFilterValue);
    }

    public final String getBrokerIdFilterValue() {
        return brokerIdFilterValue;
    }

    public final void setBrokerIdFilterValue(String brokerIdFilterValue) {
        this.brokerIdFilterValue = brokerIdFilterValue;
        brokerIdFilter.setFilterValue(brokerIdFilterValue);
    }

    public final String getSizeFilterValue() {
        return sizeFilterValue;
    }

    public final void setTickTypeFilter(ITimeSalesFilter tickTypeFilter) {
        this.tickTypeFilter = tickTypeFilter;
    }

    /**
     * Only the price filter takes the format definition, which it uses to round prices before
     * comparing them.
     */
    public final void setFormatDefinition(FormatDefinition fd) {
        priceFilter.setFormatDefinition(fd);
    }

}
