/*
 * Accepts a row when its buyer or seller id equals the filter value exactly, with case counting.
 * When CommonUtils reports the filter value empty, every row is accepted.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.util.common.CommonUtils;

public final class TimeSalesBrokerIdFilter implements ITimeSalesFilter {

    private String filterValue;

    public final boolean accepts(TimeSalesInfo timeSalesInfo, TimeSalesProvider provider) {

        if(CommonUtils.isEmpty((Object) filterValue)) return true;

        final String buyerId = timeSalesInfo.getBuyerID();
        final String sellerId = timeSalesInfo.getSellerID();

        //noinspection SimplifiableIfStatement
        if (filterValue.equals(buyerId) || filterValue.equals(sellerId)) return true;

        return false;
    }

    public final void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
