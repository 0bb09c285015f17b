/*
 * Contract for a source of bid and ask market depth entries, with listener registration, status
 * reporting and disposal.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.Disposable;

public interface MarketDepthProvider extends StatusSource, Disposable {

	int getCount(boolean isBid);
	MarketDepthData getEntry(int row, boolean isBid);
	MarketDepthData[] getEntries(boolean isBid);
	void setTimeDisplayType(int displayType);
	void addListener(MarketDepthListener l);
	void removeListener(MarketDepthListener l);

}
