/*
 * Contract for objects a session drops after expiry: the session reads and sets the expiry status,
 * attaches a Zombie, and calls removeExpired.
 */
package com.peltalor.api.common;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.tools.conditional.orderManager.Zombie;

/**
 * Something a session removes once it has expired (an order, fill or tradable of an expired
 * contract).
 */
public interface ExpiryDelegate {

	ExpiryStatus getExpiryStatus();

	void setExpiryStatus(ExpiryStatus expStatus);

	void setZombie(Zombie zombie);

	void removeExpired();
}
