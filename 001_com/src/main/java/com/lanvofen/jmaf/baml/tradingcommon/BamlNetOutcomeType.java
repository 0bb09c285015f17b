/*
 * Enumerates outcome values for a trading request: not set, success, failure, the user-input case,
 * MRR, SafePass required and SRR, each declared with a text label.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlNetOutcomeType
{
    NOT_SET                  ("NotSet"),
    SUCCESS                  ("Success"),
    FAILURE                  ("Failure"),
    REQUIRES_USER_INPUT      ("RequiresUserInput"),
    MRR                      ("MRR"),
    SAFE_PASS_REQUIRED       ("SafePassRequired"),
    SRR                      ("SRR");

    /**
     * Creates a new instance.
     * @param label the label.
     */
    private BamlNetOutcomeType(String label)
    {
    }
}
