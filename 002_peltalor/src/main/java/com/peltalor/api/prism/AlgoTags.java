/*
 * Holds only shared AlgoTag constants. Every tag is built with a null second argument.
 */
package com.peltalor.api.prism;

import com.peltalor.api.AlgoTag;

/**
 * The algo tags a shadow leg puts on each child order it places, so that the child can be traced
 * back to its prism: the virtual strategy, whether it is a principal order, the shadow leg, the
 * child's place among the leg's sub-orders and the prism leg number. None carries an order field.
 */
final class AlgoTags {

	static final AlgoTag VIRTUAL_STRATEGY_ID_TAG = new AlgoTag("VirtualStrategyId", null);
	static final AlgoTag IS_PRINCIPAL_TAG = new AlgoTag("IsPrincipal", null);
	static final AlgoTag SHADOW_LEG_ID_TAG = new AlgoTag("ShadowLegId", null);
	static final AlgoTag SUB_ORDER_ID_TAG = new AlgoTag("SubOrderId", null);
	static final AlgoTag PRISM_LEG_NO_TAG = new AlgoTag("PrismLegNo", null);

	/**
	 * The private constructor keeps the class from being instantiated, so the tags are reached
	 * only through the static fields.
	 */
	private AlgoTags() {
	}
}
