/*
 * Predicate over accounts and groups: true keeps the item.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

public interface BamlAccountFilter {

	boolean accept(BamlAccountBaseItem item);
	
}
