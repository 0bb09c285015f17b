/*
 * Base for messages tied to one tradable, holding its exchange name, commodity name and contract
 * date as plain strings. Subclasses inherit the setters. No field is checked or combined here, and
 * the contract date stays text without being parsed.
 */
package com.peltalor.stas;

/**
 * Base of the messages about one tradable, which they name by exchange, commodity and contract
 * date.
 */
public abstract class ContractMessage extends StasMessage {

    private String exchangeName;
    private String commodityName;
    private String contractDate;

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }
}
