/*
 * One book entry, exposing the firm and its volume.
 */
package com.peltalor.api;

/**
 * One entry of a tradable's book: a firm's volume at a price.
 */
public interface OrderBookEntry {

	String getFirm();

	int getVolume();
}
