/*
 * Adds leg lookup by tradable to Strategy's lookup by index.
 */
package com.peltalor.api;

/**
 * A strategy whose legs can be found by their tradable.
 */
public interface Strategy2 extends Strategy {

	StrategyLeg getLeg(Tradable tradable);
}
