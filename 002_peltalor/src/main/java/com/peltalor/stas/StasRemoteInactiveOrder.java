/*
 * Extends StasOrder with a remoteInactive flag, which has a setter but no getter, and with its own
 * handler where listeners for this type register.
 */
package com.peltalor.stas;

/**
 * A new order that the host keeps inactive until it is activated.
 */
public class StasRemoteInactiveOrder extends StasOrder {

    public static final StasMessageHandler<StasRemoteInactiveOrder> MESSAGE_HANDLER = new StasMessageHandler<StasRemoteInactiveOrder>(StasRemoteInactiveOrder.class);

    private boolean remoteInactive;

    public void setRemoteInactive(boolean remoteInactive) {
        this.remoteInactive = remoteInactive;
    }
}
