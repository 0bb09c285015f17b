/*
 * Computes the screen end points of the vertical line a FibonacciRetracement draws, from its
 * anchors, its level percents and which of its level lines are currently shown. computeData scans
 * the visible levels for their lowest and highest percent and turns both into prices between the
 * two anchors. It then maps those prices, and the later anchor's time, to pixels. Both min/max
 * lookups defer to the retracement's extendMinMax.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

/**
 * Vertical line at the later anchor's x. It spans from the lowest to the highest visible level and
 * uses the same interpolation as the level lines so its ends meet them.
 */
final class MyVerticalLineVisualObjectDataSource
		implements
			LineVisualObjectDataSource {

	public void computeData(XCoordinateMapper xMapper,
			YCoordinateMapper yMapper,
			BarWidthSupplier2 barWidths,
			FormatDefinition format, LineVisualObjectData data) {
		// flag stays true until the first visible level is seen, and that level seeds both min and
		// max, so the comparisons never start from the initial 0.
		boolean flag = true;
		double maxPercent = 0.0;
		double minPercent = 0.0;
		// find the range of percents over the visible levels
		for (int i = 0; i < retracement.lineObjects.length; i++)
			if (retracement.containsVisualObject(retracement.lineObjects[i])) {
				double percent = retracement.percents[i];
				if (flag) {
					flag = false;
					minPercent = percent;
					maxPercent = percent;
				} else {
					if (percent < minPercent)
						minPercent = percent;
					if (percent > maxPercent)
						maxPercent = percent;
				}
			}

		// no visible level: place the line off screen
		if (flag) {
			data.setCoordinates(-100, -100, -100, -100,
					false, false);
			return;
		}
		double d = retracement.startPoint.getValue();
		double d1 = retracement.endPoint.getValue();
		ConstDateTime startTime = retracement.startPoint.getDateTime();
		ConstDateTime endTime = retracement.endPoint.getDateTime();
		// After the swap, d is the earlier anchor's value. Percent 0 then maps to the later
		// anchor. Example: earlier 200, later 100, levels 0..100 give a line from 100 to 200.
		if (startTime.millis > endTime.millis) {
			double d2 = d;
			d = d1;
			d1 = d2;
			ConstDateTime swap = startTime;
			startTime = endTime;
			endTime = swap;
		}
		// Interpolates from the later anchor's value d1 (percent 0) toward the earlier value d
		// (percent 100), so percents outside 0..100 reach past the anchors. Example: earlier 200,
		// later 100 and a lowest visible level of 38.2 give 100 + 100 * 38.2 / 100 = 138.2.
		double d3 = d1 + ((d - d1) * minPercent) / 100D;
		double d4 = d1 + ((d - d1) * maxPercent) / 100D;
		// The line runs from the lowest-percent price to the highest-percent price, so j may lie
		// above or below k on screen.
		int j = yMapper.valueToY(d3);
		int k = yMapper.valueToY(d4);
		// After the swap endTime is never earlier than startTime, so this picks endTime, including
		// when both times are equal.
		ConstDateTime laterTime = startTime.millis <= endTime.millis
				? endTime
				: startTime;
		int l = xMapper.dateToX(laterTime);
		// Centered with the raw bar width, like the level lines.
		l += barWidths.barWidthFor(laterTime) / 2;
		data.setCoordinates(l, j, l, k, false, false);
	}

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

	/**
	 * The owning retracement, read afresh on every computeData, so edits to its anchors or levels
	 * show on the next computation.
	 */
	private FibonacciRetracement retracement;

	MyVerticalLineVisualObjectDataSource(
			FibonacciRetracement retracement) {
		this.retracement = retracement;
	}
}
