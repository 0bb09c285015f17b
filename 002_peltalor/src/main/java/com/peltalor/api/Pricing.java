/*
 * Four string accessors for decision-maker location and country and the execution ids.
 */
package com.peltalor.api;

/**
 * Who decided and who executes an order, as MiFID II asks for it.
 */
public interface Pricing {

	String getDecisionMakerLocationId();

	String getDecisionMakerCountry();

	String getExecutionId();

	String getExecutingLocationId();
}
