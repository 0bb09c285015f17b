/*
 * A read-only view of an iceberg's clip settings; getIsFixedClipSize chooses whether the fixed
 * size or the random pair applies.
 */
package com.peltalor.api;

/**
 * The clip settings of an iceberg order: a fixed clip size, or random clips between a minimum and
 * a maximum.
 */
public interface IcebergAttributes {

	boolean getIsFixedClipSize();

	int getFixedClipSize();

	int getMinimumRandomClipSize();

	int getMaximumRandomClipSize();

	/**
	 * A limit order of the exchange's own iceberg kind.
	 */
	boolean isLimitFAS();
}
