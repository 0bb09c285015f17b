/*
 * Implemented per session. It turns specifications into prism strategies, changes and removes
 * them, and passes template results to the listeners registered through
 * addPrismTemplateStatusListener.
 */
package com.peltalor.api.prism;

import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategy;

import java.util.List;

/**
 * Builds, changes and removes the prism strategies (synthetic spreads) of a session.
 */
public interface PrismManager {

	/** The strategy of the specification, or null when the specification is not valid. */
	PrismStrategy createTradable(PrismSpecification specification);

	PrismStrategy modifyTradable(PrismStrategy strategy, PrismSpecification newSpecification);

	void removeTradable(PrismStrategy tradable);

	/** The template groups, or null when the manager keeps none. */
	List<String> getGroups();

	void addPrismTemplateStatusListener(PrismTemplateStatusListener l);

	void notifyPrismTemplateStatus(String exchange, String group, String name, int result);
}
