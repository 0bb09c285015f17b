/*
 * Enumerates order lifecycle statuses: submitted by the user, cancelled, rejected by the market,
 * RejectedByML, or fulfilled.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlStatusType
{
    SUBMITTED_BY_USER ("SubmittedByUser"),
    CANCELLED         ("Cancelled"),
    REJECTED_BY_MARKET("RejectedByMarket"),
    REJECTED_BY_ML    ("RejectedByML"),
    FULFILLED         ("Fulfilled");
    
    /**
     * Creates a new instance.
     */
    private BamlStatusType(String label)
    {
    }
}
