/*
 * Enumerates the SafePass status values: none or cleared.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlSafePassStatus
{
    NONE("None"),
    CLEARED("Cleared");

    /**
     * Creates a new instance.
     */
    private BamlSafePassStatus(String label)
    {
    }

}
