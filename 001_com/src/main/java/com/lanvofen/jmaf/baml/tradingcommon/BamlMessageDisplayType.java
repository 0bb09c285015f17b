/*
 * Lists how a message is shown to the user: none, information, warning or error.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlMessageDisplayType
{
    NONE          ("None"),
    INFORMATION   ("Information"),
    WARNING       ("Warning"),
    ERROR         ("Error");

    /**
     * Creates a new instance.
     */
    private BamlMessageDisplayType(String label)
    {
    }
}
