/*
 * Declares only the nested PriceItem: an immutable pair of volume and price, with the price held
 * as a double.
 */
package com.peltalor.api.prism;

/**
 * The prices of one leg of a prism as its algorithm reads them, one {@link PriceItem} per level.
 */
public class PrismPriceHolder {

	/**
	 * A price with the volume available at it.
	 */
	public static class PriceItem {

		public final int volume;
		public final double price;

		public PriceItem(int volume, double price) {
			this.volume = volume;
			this.price = price;
		}
	}
}
