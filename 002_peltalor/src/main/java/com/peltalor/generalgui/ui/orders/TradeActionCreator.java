/*
 * Produces trade actions on demand; TradeAction.matchesCreator checks an existing action against
 * one of these.
 */
package com.peltalor.generalgui.ui.orders;

/**
 * Makes trade actions of one kind (e.g. the action bound to a mouse button).
 */
public interface TradeActionCreator {

	TradeAction createTradeAction();
}
