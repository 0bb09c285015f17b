package com.peltalor.api.prism;

/**
 * Works a virtual order while its strategy trades (active) or not (passive).
 */
interface StateHandler {

	/** The virtual order is cancelled: the handler stops working it. */
	void cancel();
}
