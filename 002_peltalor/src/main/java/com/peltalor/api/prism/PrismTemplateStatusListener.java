/*
 * Registered through PrismManager.addPrismTemplateStatusListener. The outcome arrives as an int
 * result.
 */
package com.peltalor.api.prism;

/**
 * Told the outcome of a change to a prism template (create, modify, remove) on an exchange.
 */
public interface PrismTemplateStatusListener {

	void prismTemplateStatus(String exchange, String group, String name, int result);
}
