package com.lanvofen.jmafkit.marketcenter;

/**
 * Receives bar data.
 */
public interface HistoricBarListener
{
    /**
     * Called with a new or changed bar.
     *
     * @param   bar       New changed data.
     */
    public void onBar( BarData bar );
}
