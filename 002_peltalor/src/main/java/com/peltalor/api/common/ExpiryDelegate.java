package com.peltalor.api.common;

import com.peltalor.api.ExpiryStatus;

/**
 * Something a session removes once it has expired (an order, fill or tradable of an expired
 * contract).
 */
public interface ExpiryDelegate {

	ExpiryStatus getExpiryStatus();
}
