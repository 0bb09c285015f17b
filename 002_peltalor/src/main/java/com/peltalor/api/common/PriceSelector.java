/*
 * Picks one price level from a Tradable for a level index pas, folding in the price at level 2
 * (matchedBidPrice) or level 3 (matchedOfferPrice) when that price has volume. Index 0 is treated
 * as 30 and index 1 as 50. Indices 30 to 49 go to selectBelowPrice and 50 to 69 go to
 * selectAbovePrice; any other index yields null. Those helpers find where the matched price falls
 * among the levels, shift later indices by one, and add volumes when prices are equal. selectPrice
 * turns a zero-volume result into null.
 */
package com.peltalor.api.common;

import com.peltalor.api.PriceSource;
import com.peltalor.api.Price;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Tradable;

public final class PriceSelector {

	public static final String COPYRIGHT = "Copyright (c) Example Vendor 2000-2006";

	private PriceSelector() {
	}

	/**
	 * Returns null when no level applies or the chosen level has zero volume.
	 */
	public static Price selectPrice(Tradable tradable, int pas, PriceSource priceSource)
			throws IllegalArgumentException {
		Price pl = PriceSelector.selectPriceOnSide(tradable, pas, priceSource);
		if (pl != null && pl.getVolume() == 0) {
			pl = null;
		}
		return pl;
	}

	private static Price selectPriceOnSide(Tradable tradable, int pas, PriceSource priceSource) {
		// The unmapped index is kept so the helpers can treat 0 like 30 and 1 like 50 as the top
		// level.
		int originalPas = pas;
		if (pas == 0) {
			pas = 30;
		} else if (pas == 1) {
			pas = 50;
		}
		if (pas >= 30 && pas < 50) {
			Price matchedBidPrice = tradable.getPriceLevel(2);
			if (matchedBidPrice != null && matchedBidPrice.getVolume() != 0) {
				return PriceSelector.selectBelowPrice(tradable, originalPas, priceSource, matchedBidPrice);
			} else {
				return tradable.getPriceLevel(pas);
			}
		} else if (pas >= 50 && pas < 70) {
			Price matchedOfferPrice = tradable.getPriceLevel(3);
			if (matchedOfferPrice != null && matchedOfferPrice.getVolume() != 0) {
				return PriceSelector.selectAbovePrice(tradable, originalPas, priceSource, matchedOfferPrice);
			} else {
				return tradable.getPriceLevel(pas);
			}
		}
		return null;
	}

	/**
	 * Scans up from 50 while levels are priced below the matched offer and have volume, capped at
	 * 105, to find mofpas. Earlier indices return their own level. At mofpas the matched price is
	 * returned, summed with that level when equal. Later indices read pas-1 when the matched price
	 * was inserted as a new level. Example: levels 50=100, 51=101, 52=103 and matched 102 give
	 * mofpas 52, so pas 52 returns 102 and pas 53 returns 103.
	 */
	private static Price selectAbovePrice(Tradable tradable, int pas, PriceSource priceSource,
			Price matchedOfferPrice) {
		boolean above = true;
		Price top = tradable.getPriceLevel(pas);
		if (pas != 1 && pas != 50) {
			int mofpas = 50;
			Price nextPrice = tradable.getPriceLevel(mofpas);
			while (nextPrice != null && nextPrice.compareTo(matchedOfferPrice) < 0 && nextPrice.getVolume() > 0 && mofpas < 105) {
				mofpas++;
				nextPrice = tradable.getPriceLevel(mofpas);
			}
			if (nextPrice != null && nextPrice.compareTo(matchedOfferPrice) == 0) {
				above = false;
			}
			if (pas < mofpas) {
				return tradable.getPriceLevel(pas);
			} else if (pas == mofpas) {
				nextPrice = tradable.getPriceLevel(mofpas);
				if (nextPrice != null && nextPrice.compareTo(matchedOfferPrice) == 0) {
					return priceSource.createPrice(tradable, matchedOfferPrice.getVolume() + top.getVolume(), matchedOfferPrice.getValue(),
							true, matchedOfferPrice.getPriceType(), matchedOfferPrice.getOrigin(), RoundingMode2.ROUND_NEAREST);
				} else {
					return matchedOfferPrice;
				}
			} else if (pas > mofpas) {
				if (above) {
					return tradable.getPriceLevel(pas - 1);
				}
				return tradable.getPriceLevel(pas);
			}
		} else {
			// At the top, the matched offer replaces an empty or higher level, is summed with an
			// equal one, and yields to a lower one.
			if (top == null || top.getVolume() == 0) {
				return matchedOfferPrice;
			} else if (top.compareTo(matchedOfferPrice) > 0) {
				return matchedOfferPrice;
			} else if (top.compareTo(matchedOfferPrice) == 0) {
				return priceSource.createPrice(tradable, matchedOfferPrice.getVolume() + top.getVolume(), matchedOfferPrice.getValue(), true,
						matchedOfferPrice.getPriceType(), matchedOfferPrice.getOrigin(), RoundingMode2.ROUND_NEAREST);
			} else {
				return top;
			}
		}
		return null;
	}

	/**
	 * Mirror of selectAbovePrice for bids: scans up from 30 while levels are priced above the
	 * matched bid, capped at 50.
	 */
	private static Price selectBelowPrice(Tradable tradable, int pas, PriceSource priceSource, Price matchedBidPrice) {
		boolean above = true;
		Price top = tradable.getPriceLevel(pas);
		if (pas != 0 && pas != 30) {
			int mbppas = 30;
			Price nextPrice = tradable.getPriceLevel(mbppas);
			while (nextPrice != null && nextPrice.compareTo(matchedBidPrice) > 0 && nextPrice.getVolume() > 0 && mbppas < 50) {
				mbppas++;
				nextPrice = tradable.getPriceLevel(mbppas);
			}
			if (nextPrice != null && nextPrice.compareTo(matchedBidPrice) == 0) {
				above = false;
			}
			if (pas < mbppas) {
				return tradable.getPriceLevel(pas);
			} else if (pas == mbppas) {
				nextPrice = tradable.getPriceLevel(mbppas);
				if (nextPrice != null && nextPrice.compareTo(matchedBidPrice) == 0) {
					return priceSource.createPrice(tradable, matchedBidPrice.getVolume() + top.getVolume(), matchedBidPrice.getValue(), true,
							matchedBidPrice.getPriceType(), matchedBidPrice.getOrigin(), RoundingMode2.ROUND_NEAREST);
				} else {
					return matchedBidPrice;
				}
			} else if (pas > mbppas) {
				if (above) {
					return tradable.getPriceLevel(pas - 1);
				}
				return tradable.getPriceLevel(pas);
			}
		} else {
			// At the top, the matched bid replaces an empty or lower level, is summed with an
			// equal one, and yields to a higher one.
			if (top == null || top.getVolume() == 0) {
				return matchedBidPrice;
			} else if (top.compareTo(matchedBidPrice) < 0) {
				return matchedBidPrice;
			} else if (top.compareTo(matchedBidPrice) == 0) {
				return priceSource.createPrice(tradable, matchedBidPrice.getVolume() + top.getVolume(), matchedBidPrice.getValue(), true,
						matchedBidPrice.getPriceType(), matchedBidPrice.getOrigin(), RoundingMode2.ROUND_NEAREST);
			} else {
				return top;
			}
		}
		return null;
	}

}
