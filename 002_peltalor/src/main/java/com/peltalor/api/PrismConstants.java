/*
 * Non-instantiable holder for prism constants: the rounding that turns a fractional lot count into
 * whole lots, and the leg id prefix.
 */
package com.peltalor.api;

/**
 * Constants of the prism strategies.
 */
public final class PrismConstants {

	/**
	 * How a leg's lots are rounded when the volume ratio gives a fraction.
	 */
	public enum VolumeRounding {
		ROUND_UP, ROUND_DOWN, ROUND_NEAREST;

		/** The whole number of lots this rounding gives for a computed volume. */
		public int round(double lots) {
			switch (this) {
			case ROUND_UP:
				return (int) Math.ceil(lots);
			case ROUND_DOWN:
				return (int) Math.floor(lots);
			default:
				// ROUND_NEAREST uses Math.round, so 2.5 gives 3 and -2.5 gives -2.
				return (int) Math.round(lots);
			}
		}
	}

	/** Put between a prism order's id and the leg number in the ids of its leg orders. */
	private static final String LEG_PREFIX = "Leg";

	private PrismConstants() {
	}

	public static String getLegPrefix() {
		return LEG_PREFIX;
	}
}
