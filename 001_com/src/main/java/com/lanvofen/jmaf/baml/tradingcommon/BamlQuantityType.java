/*
 * Tells whether an order quantity is given in dollars or shares.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlQuantityType
{
    DOLLARS("Dollars"),
    SHARES("Shares");

    /**
     * Creates a new instance.
     */
    private BamlQuantityType(String label)
    {
    }

}
