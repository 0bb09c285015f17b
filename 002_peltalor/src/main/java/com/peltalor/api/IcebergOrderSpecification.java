/*
 * Builds an iceberg order specification in one of two modes, chosen by the constructor used. The
 * clip size kept by the superclass is the only size in fixed mode and the upper bound in random
 * mode. The lower bound is held here.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An order shown to the market a clip at a time: a fixed clip size, or a random size between a
 * minimum and the clip size.
 */
public class IcebergOrderSpecification extends OrderSpecification {

	private final boolean randomClipSize;
	private final int minClipSize;

	/**
	 * A fixed clip of clipSize lots.
	 */
	public IcebergOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType,
			Price price, Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference,
			int clipSize) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
		setClipSize(clipSize);
		this.randomClipSize = false;
		// Fixed mode stores the clip size as the minimum too, so getMinClipSize needs no mode
		// check; e.g. clipSize 5 gives minimum 5 and clip 5.
		this.minClipSize = clipSize;
	}

	/**
	 * Random clips from minClipSize up to maxClipSize lots.
	 */
	public IcebergOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType,
			Price price, Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference,
			int minClipSize, int maxClipSize) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
		// E.g. minimum 2 and maximum 8 store clip size 8 and minimum 2; a minimum above the
		// maximum is not checked.
		setClipSize(maxClipSize);
		this.randomClipSize = true;
		this.minClipSize = minClipSize;
	}

	public boolean isRandomClipSize() {
		return randomClipSize;
	}

	/**
	 * The smallest clip; equal to the clip size for a fixed clip.
	 */
	public int getMinClipSize() {
		return minClipSize;
	}
}
