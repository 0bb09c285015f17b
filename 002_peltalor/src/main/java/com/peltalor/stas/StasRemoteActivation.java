/*
 * Adds no fields of its own to AbstractStasOrderObject; its shared MESSAGE_HANDLER is where
 * listeners for this message type register.
 */
package com.peltalor.stas;

/**
 * Asks the host to activate an order it keeps inactive; carries the margin fields of the order.
 */
public class StasRemoteActivation extends AbstractStasOrderObject {

    public static final StasMessageHandler<StasRemoteActivation> MESSAGE_HANDLER = new StasMessageHandler<StasRemoteActivation>(StasRemoteActivation.class);
}
