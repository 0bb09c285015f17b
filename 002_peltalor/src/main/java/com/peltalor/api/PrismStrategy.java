package com.peltalor.api;

/**
 * A prism (synthetic spread) strategy; its code is "exchange/group/name".
 */
public interface PrismStrategy extends Strategy {

	/**
	 * The group the strategy is listed under, or null.
	 */
	String getGroup();
}
