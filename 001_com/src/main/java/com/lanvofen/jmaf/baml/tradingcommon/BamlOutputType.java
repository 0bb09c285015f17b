/*
 * Enumerates the output types a response message can carry, from unknown and success to warning,
 * block, MRR and SRR.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

public enum BamlOutputType
{
    UNKNOWN ("Unknown"),
    SUCCESS ("Success"),
    INTERNAL("Internal"),
    WARNING ("Warning"),
    MRR     ("MRR"),
    BLOCK   ("Block"),
    SRR     ("SRR");

    /**
     * Creates a new instance.
     */
    private BamlOutputType(String label)
    {
    }
    
}
