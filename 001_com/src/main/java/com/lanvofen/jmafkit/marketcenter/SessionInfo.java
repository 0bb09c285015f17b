/*
 * Immutable holder for one parsed session record: public final fields set only by the constructor,
 * which stores the values as given without checking the ranges described above.
 */
package com.lanvofen.jmafkit.marketcenter;

/**
 * One trading session of a symbol as the server sends it (code 32): a 7-bit day mask and start
 * and end times in minutes after midnight, 0 to 1439. An empty day mask means the times are in
 * UTC and still need the symbol's zone offset.
 */
final class SessionInfo
{
    public final int days;
    public final int startMinute;
    public final int endMinute;

    public SessionInfo( int days, int startMinute, int endMinute )
    {
        this.days = days;
        this.startMinute = startMinute;
        this.endMinute = endMinute;
    }
}
