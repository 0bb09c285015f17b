/*
 * Callback through which price messages reach a subscriber, which may refuse one by throwing.
 */
package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.PriceMessage;

/**
 * Receives the price messages of the tradables it subscribed to.
 */
public interface MessageSubscriber {

	void receive(PriceMessage message) throws MessageHandlingException;
}
