/*
 * Enumerates the states an order can report, from pending review and open through part filled and
 * executed to cancelled or rejected, plus NOT_SET.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlOrderStatusType
{
    PENDING_REVIEW ("Pending_Review"),
    CANCELLED      ("Cancelled"),
    REJECTED       ("Rejected"),
    OPEN           ("Open"),
    PART_FILLED    ("Part_Filled"),
    EXECUTED       ("Executed"),
    ACCEPTED       ("Accepted"),
    PENDING_AMEND  ("Pending_Amend"),
    NOT_SET        ("NotSet");

    /**
     * Creates a new instance.
     */
    private BamlOrderStatusType(String label)
    {
    }
}
