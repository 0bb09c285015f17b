/*
 * Trader account identity and display names, trading permission, margin per lot and position per
 * tradable, and a notice of position changes.
 */
package com.peltalor.api;

public interface TraderAccount {

	String getName();

	String getAccountId();

	String getAccountName();

	String getAccountType();

	String getTraderName();

	String getFullDisplayName();

	String getShortDisplayName();

	boolean canTrade();

	boolean requiresAccountReference();

	Double getMarginPerLot(Tradable tradable);

	Position getPosition(Tradable tradable);

	/**
	 * Tells the account that one of its positions changed.
	 */
	void positionsChanged();
}
