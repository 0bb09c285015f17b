/*
 * Adds nothing to KeyValuesMapping. Its own class and MESSAGE_HANDLER let receivers subscribe to
 * this mapping alone, apart from others.
 */
package com.peltalor.stas;

/**
 * The trader accounts allowed to trade a contract category.
 */
public class ContractCategoryTraderAccountMapping extends KeyValuesMapping {

    public static final StasMessageHandler<ContractCategoryTraderAccountMapping> MESSAGE_HANDLER = new StasMessageHandler<ContractCategoryTraderAccountMapping>(ContractCategoryTraderAccountMapping.class);

    public ContractCategoryTraderAccountMapping() {
    }
}
