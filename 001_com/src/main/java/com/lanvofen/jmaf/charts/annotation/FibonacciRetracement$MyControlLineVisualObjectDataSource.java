package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;

/**
 * Draws the straight segment joining the two anchors. The anchors are not reordered, since a
 * segment has no direction.
 */
final class FibonacciRetracement$MyControlLineVisualObjectDataSource implements
		LineVisualObjectDataSource {

	public void computeData(XCoordinateMapper xMapper,
			YCoordinateMapper yMapper,
			BarWidthSupplier2 barWidths,
			FormatDefinition format, LineVisualObjectData data) {
		// Centers on the bar using getUsefulBarWidth, whereas the level lines and vertical line
		// use the raw bar width.
		int i = xMapper.dateToX(retracement.startPoint.getDateTime())
				+ (BarWidthCalculator.getUsefulBarWidth(barWidths
						.barWidthFor(retracement.startPoint.getDateTime())) / 2);
		int j = yMapper.valueToY(retracement.startPoint.getValue());
		int k = xMapper.dateToX(retracement.endPoint.getDateTime())
				+ (BarWidthCalculator.getUsefulBarWidth(barWidths
						.barWidthFor(retracement.endPoint.getDateTime())) / 2);
		int l = yMapper.valueToY(retracement.endPoint.getValue());
		data.setCoordinates(i, j, k, l, false, false);
	}

	/**
	 * Both min/max hooks defer to the annotation's range.
	 */
	public void findMinMax(MinMaxFinder finder, DateTime from,
			DateTime to) {
		retracement.extendMinMax(finder, from, to);
	}

	public void findMinMaxWithValue(MinMaxFinder finder,
			DateTime from, DateTime to, double d) {
		retracement.extendMinMax(finder, from, to);
	}

	public boolean isVisible(XCoordinateMapper xMapper) {
		return true;
	}

	private FibonacciRetracement retracement;

	FibonacciRetracement$MyControlLineVisualObjectDataSource(FibonacciRetracement retracement) {
		this.retracement = retracement;
	}
}
