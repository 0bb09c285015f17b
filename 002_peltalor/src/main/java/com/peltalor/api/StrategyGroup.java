/*
 * Order node that also reports the strategy its legs belong to.
 */
package com.peltalor.api;

/**
 * The group of the leg orders of a strategy order.
 */
public interface StrategyGroup extends OrderNode {

	Strategy getStrategy();
}
