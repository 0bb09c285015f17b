/*
 * Reports the version of the price library as a fixed constant; the class cannot be instantiated.
 */
package com.peltalor.api.common.prices;

/**
 * Facts about the price library the session reports.
 */
public class PriceLibrary {

	/** Raised whenever the canonical price texts of the library change. */
	public static final int VERSION = 1;

	private PriceLibrary() {
	}

	public static int getVersion() {
		return VERSION;
	}
}
