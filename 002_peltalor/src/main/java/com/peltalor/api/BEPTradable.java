/*
 * Exposes a strategy tradable's definition, whose legs name the tradables they trade.
 */
package com.peltalor.api;

import java.util.List;

/**
 * A tradable of a BEP strategy.
 */
public interface BEPTradable extends Tradable {

	/**
	 * The strategy definition.
	 */
	interface BEPStrategy {

		List<BEPLegSpec> getLegsSpec();
	}

	BEPStrategy getBEPStrategy();
}
