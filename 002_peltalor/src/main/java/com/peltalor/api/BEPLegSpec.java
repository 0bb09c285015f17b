/*
 * Describes one leg of a strategy by the tradable it trades.
 */
package com.peltalor.api;

public interface BEPLegSpec {

	Tradable getTradable();
}
