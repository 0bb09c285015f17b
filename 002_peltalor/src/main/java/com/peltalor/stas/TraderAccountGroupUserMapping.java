/*
 * A KeyValuesMapping subtype with only a private constructor and its own handler, the same shape
 * as the trader-account mapping.
 */
package com.peltalor.stas;

/**
 * The users of a trader account group.
 */
public class TraderAccountGroupUserMapping extends KeyValuesMapping {

    public static final StasMessageHandler<TraderAccountGroupUserMapping> MESSAGE_HANDLER = new StasMessageHandler<TraderAccountGroupUserMapping>(TraderAccountGroupUserMapping.class);

    private TraderAccountGroupUserMapping() {
    }
}
