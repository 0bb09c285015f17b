/*
 * Supplies a fresh StasDemoPriceFeed on every getPriceFeed call and reports no server, user,
 * password or port setting names, since all four return null; toString gives the label DEMO.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.OrderQueue;

import org.apache.log4j.Logger;

public class SDemoPriceFeedFactory extends PriceFeedFactory {

    private static Logger logger = Logger.getLogger(SDemoPriceFeedFactory.class);

    @Override
    public OrderQueue getPriceFeed() {
        // The new feed still needs setConnection before its status or subscriptions can be used.
        return new StasDemoPriceFeed();
    }

    @Override
    public String getServerAddressName() {
        return null;
    }

    @Override
    public String getUserNameName() {
        return null;
    }

    @Override
    public String getPasswordName() {
        return null;
    }

    @Override
    public String getPortNumberName() {
        return null;
    }

    @Override
    public String toString() {
        return "DEMO";
    }

}
