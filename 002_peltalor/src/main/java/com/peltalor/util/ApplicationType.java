/*
 * getName returns the constant's own name, e.g. "JAPI_SERVER" for JAPI_SERVER.
 */
package com.peltalor.util;

/**
 * The program the API runs in. Its name is what the session reports to the trading host.
 */
public enum ApplicationType {
	PROMARK, JAPI_SERVER, PTA, JTRADER, IQTRADER;

	public String getName() {
		return name();
	}
}
