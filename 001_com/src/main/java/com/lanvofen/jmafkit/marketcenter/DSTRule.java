/*
 * Immutable holder pairing a zone name and a year range with two DSTRuleDate values, each built
 * from five byte fields.
 */
package com.lanvofen.jmafkit.marketcenter;

final class DSTRule
{
    public final short fromYear;
    public final short toYear;
    public final String zoneName;

    public final DSTRuleDate startRule;
    public final DSTRuleDate endRule;

    /**
     * Each group of five bytes goes unchanged into one DSTRuleDate. No range check is made, so a
     * fromYear above toYear is stored as given.
     */
    public DSTRule( String zoneName, short fromYear, short toYear,
                    byte startWeek, byte startDay, byte startMonth, byte startShift, byte startTime,
                    byte endWeek, byte endDay, byte endMonth, byte endShift, byte endTime )
    {
        this.zoneName = zoneName;
        this.fromYear = fromYear;
        this.toYear = toYear;
        startRule = new DSTRuleDate( startWeek, startDay, startMonth, startShift, startTime );
        endRule = new DSTRuleDate( endWeek, endDay, endMonth, endShift, endTime );
    }
}
