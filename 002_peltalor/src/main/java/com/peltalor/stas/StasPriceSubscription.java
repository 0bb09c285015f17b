/*
 * Message asking to start or stop prices for the contract identified through ContractMessage.
 * subscribe defaults to false, so an instance never given setSubscribe(true) asks to stop.
 */
package com.peltalor.stas;

/**
 * A client starts or stops the prices of one tradable.
 */
public class StasPriceSubscription extends ContractMessage {

    public static final StasMessageHandler<StasPriceSubscription> MESSAGE_HANDLER = new StasMessageHandler<StasPriceSubscription>(StasPriceSubscription.class);

    private boolean subscribe;

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
