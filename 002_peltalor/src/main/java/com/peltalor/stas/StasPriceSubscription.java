package com.peltalor.stas;

/**
 * A client starts or stops the prices of one tradable.
 */
public class StasPriceSubscription extends StasMessage {

    public static final StasMessageHandler<StasPriceSubscription> MESSAGE_HANDLER = new StasMessageHandler<StasPriceSubscription>(StasPriceSubscription.class);

    private String exchangeName;
    private String commodityName;
    private String contractDate;
    private boolean subscribe;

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

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
