/*
 * Price subtype that exposes its parts as ints plus a sign flag.
 */
package com.peltalor.api;

/**
 * A price shown in parts, e.g. a spread: a main value and bid and ask parts with their sizes.
 */
public interface SpecialPrice extends Price {

	boolean isNegative();

	int getMainValue();

	int getBidPrice();

	int getAskPrice();

	int getBidSize();

	int getAskSize();
}
