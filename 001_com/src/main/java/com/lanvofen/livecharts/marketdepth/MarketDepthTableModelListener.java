/*
 * Listener callbacks for model, layout, row and refresh changes in market depth data.
 */
package com.lanvofen.livecharts.marketdepth;

public interface MarketDepthTableModelListener {
	public void onModelChanged();
	public void onLayoutChanged();
	public void onRowsChanged();
	public void onRefresh();
}
