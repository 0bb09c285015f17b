/*
 * Static helpers that round a price to a multiple of an increment under a RoundingMode2.
 * divideAndRound divides with BigDecimal to 10 decimal places, picks a whole number of increments,
 * and multiplies back. The other two methods split prices given as an integer part plus a fraction
 * over a denominator before delegating to it.
 */
package com.peltalor.api.common;

import com.peltalor.api.RoundingMode2;

import java.math.BigDecimal;

public class PriceRounder {

	/**
	 * Below 1,000,000, ceil and floor use these tolerances so division noise does not move the
	 * result. For example, ceiling 3.0000000001 gives (long)(3.9999999001), which is 3.
	 */
	public static final double EPSILON = 1E-7;

	public static final double ALMOST_ONE = 0.9999999;

	/**
	 * ROUND_UP ceils and ROUND_DOWN floors; any other mode rounds half away from zero. Example:
	 * 10.3 over 0.25 is 41.2, which gives 41 and 10.25 to nearest, or 42 and 10.5 rounding up.
	 */
	public static double divideAndRound(double numerator, double denominator, RoundingMode2 mode) {
		BigDecimal numb = new BigDecimal(numerator);
		BigDecimal denomb = new BigDecimal(denominator);
		numb = numb.divide(denomb, 10, BigDecimal.ROUND_HALF_EVEN);
		double number = numb.doubleValue();
		long intputativeResult;
		if (mode == RoundingMode2.ROUND_UP) {
			intputativeResult = ceilToTick(number);
		} else if (mode == RoundingMode2.ROUND_DOWN) {
			intputativeResult = floorToTick(number);
		} else if (number > 0.0) {
			intputativeResult = (long) (number + 0.5);
		} else {
			intputativeResult = (long) (number - 0.5);
		}
		// The product is taken in double and then scaled to 10 places to trim representation
		// noise.
		numb = new BigDecimal(intputativeResult * denominator);
		numb = numb.setScale(10, BigDecimal.ROUND_HALF_EVEN);

		return numb.doubleValue();
	}

	/**
	 * The price is price plus factor/denominator. With increment below 1, only the fraction is
	 * rounded. Example: price 5, factor 3, denominator 8, increment 0.5, places 1 gives
	 * divideAndRound(3, 5) = 5, then 5 + 5/8 = 5.625.
	 */
	public static double roundWithIncrement(int price, double factor, double denominator, double increment, int places,
			RoundingMode2 mode) {
		if (increment < 1) {
			return price + divideAndRound(factor, increment * Math.pow(10.0, places), mode) / denominator;
		} else {
			double p = price + factor / denominator;
			return divideAndRound(p, increment, mode);
		}
	}

	/**
	 * Above an increment of 1, the whole price is rounded. Otherwise both parts are truncated
	 * toward zero: 5.625 over 8 splits into 5 and 5.
	 */
	public static double roundFractionalPrice(double price, int denominator, double increment, int places,
			RoundingMode2 mode) {
		if (increment > 1.0) {
			return divideAndRound(price, increment, mode);
		} else {
			int intpart = (int) price;
			int intdecpart = (int) ((price - intpart) * denominator);
			return roundWithIncrement(intpart, intdecpart, denominator, increment, places, mode);
		}
	}

	/**
	 * Above 1,000,000 a wider 0.001 tolerance replaces EPSILON and ALMOST_ONE.
	 */
	private static long ceilToTick(double number) {
		long intputativeResult;
		if (number > 1000000.0) {
			if (number >= 0) {
				intputativeResult = (long) (number + 0.999);
			} else {
				intputativeResult = (long) (number - 0.001);
			}
		} else {
			if (number >= 0) {
				intputativeResult = (long) (number + ALMOST_ONE);
			} else {
				intputativeResult = (long) (number - EPSILON);
			}
		}
		return intputativeResult;
	}

	private static long floorToTick(double number) {
		long intputativeResult;
		if (number > 1000000.0) {
			if (number >= 0) {
				intputativeResult = (long) (number + 0.001);
			} else {
				intputativeResult = (long) (number - 0.999);
			}
		} else {
			if (number >= 0) {
				intputativeResult = (long) (number + EPSILON);
			} else {
				intputativeResult = (long) (number - ALMOST_ONE);
			}
		}
		return intputativeResult;
	}

}
