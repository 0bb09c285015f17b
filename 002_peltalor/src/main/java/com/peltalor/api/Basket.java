/*
 * A basket tradable that can name the tradable of its first leg.
 */
package com.peltalor.api;

/**
 * A tradable standing for a basket of tradables.
 */
public interface Basket extends Tradable {

	Tradable getFirstLeg();
}
