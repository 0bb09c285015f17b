package com.peltalor.api.common;

import com.peltalor.api.Price;
import com.peltalor.api.Tradable;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Recent prices, newest at index 0, capped at NUMBER_OF_PRICES entries by trimming the oldest.
 */
public class PriceHistoryModel extends DefaultListModel {

    public static final int NUMBER_OF_PRICES = 100;

	protected Tradable tradable;

	private boolean cleared = false;

	public PriceHistoryModel(Tradable tradable) {
		this.tradable = tradable;
	}

	public void onStart() {
	}

	public void reset() {
		cleared = false;
		clear();
	}	
	
	public void addPrice(final Price price) {
		// Null and zero-volume prices are never recorded. A price equal in value and volume to the
		// newest entry is skipped.
		if (price == null || price.getVolume() == 0) return; 
		if (getSize() > 0) {
			Price last = (Price) get(0);
			if (last != null) {
				if (last.equals(price) && last.getVolume() == price.getVolume()) {
					return;
				}
			}
		}
		// The insertion runs on the Swing event thread. It stores what copy() returns, not the
		// caller's instance.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Price twPrice = price.copy();
				add(0, twPrice); 
				fireIntervalAdded(twPrice, 0, 1);
				int size = getSize();
				while (size > NUMBER_OF_PRICES) {
					Price p = (Price) remove(size - 1);
					fireIntervalRemoved(p, size - 1, 1);
					size = getSize();
				}
			}						
		});
	}

	public boolean isCleared() {
		return cleared;
	}

}
