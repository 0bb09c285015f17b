/*
 * Declares a key-to-values mapping message whose only constructor is private, so code outside the
 * class cannot create one with new.
 */
package com.peltalor.stas;

/**
 * The trader accounts in a trader account group.
 */
public class TraderAccountGroupTraderAccountMapping extends KeyValuesMapping {

    public static final StasMessageHandler<TraderAccountGroupTraderAccountMapping> MESSAGE_HANDLER = new StasMessageHandler<TraderAccountGroupTraderAccountMapping>(TraderAccountGroupTraderAccountMapping.class);

    private TraderAccountGroupTraderAccountMapping() {
    }
}
