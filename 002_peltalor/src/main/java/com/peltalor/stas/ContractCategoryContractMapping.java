/*
 * Adds no fields to KeyValuesMapping. Being its own class gives it a separate MESSAGE_HANDLER, so
 * receivers can tell it apart.
 */
package com.peltalor.stas;

/**
 * The contracts in a contract category.
 */
public class ContractCategoryContractMapping extends KeyValuesMapping {

    public static final StasMessageHandler<ContractCategoryContractMapping> MESSAGE_HANDLER = new StasMessageHandler<ContractCategoryContractMapping>(ContractCategoryContractMapping.class);

    public ContractCategoryContractMapping() {
    }
}
