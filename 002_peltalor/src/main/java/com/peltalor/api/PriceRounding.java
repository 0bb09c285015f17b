/*
 * Two-direction enum; unlike RoundingMode2 it has no nearest option.
 */
package com.peltalor.api;

/**
 * The direction a ladder rounds an off-tick price in.
 */
public enum PriceRounding {
	ROUND_DOWN, ROUND_UP
}
