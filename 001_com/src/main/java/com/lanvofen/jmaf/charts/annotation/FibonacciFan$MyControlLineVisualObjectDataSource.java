package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

/**
 * Supplies the control line as a straight segment from the start point to the end point.
 */
final class FibonacciFan$MyControlLineVisualObjectDataSource
	implements LineVisualObjectDataSource
{
	private FibonacciFan owner;

	FibonacciFan$MyControlLineVisualObjectDataSource(FibonacciFan fan)
	{
		owner = fan;
	}

	public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
	{
		return true;
	}

	public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper2, BarWidthSupplier2 barWidthSupplier, FormatDefinition formatDefinition, LineVisualObjectData newLineVisualObjectData)
	{
		// Offsets both x values by half the supplier's bar width, using integer division. The y
		// values map the two point values directly.
		newLineVisualObjectData.setCoordinates(xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + barWidthSupplier.barWidthFor(owner.startPoint.getDateTime()) / 2, yCoordinateMapper2.valueToY(owner.startPoint.getValue()), xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + barWidthSupplier.barWidthFor(owner.endPoint.getDateTime()) / 2, yCoordinateMapper2.valueToY(owner.endPoint.getValue()), false, false);
	}

	public final void findMinMax(MinMaxFinder minMaxFinder, DateTime leftBoundDate, DateTime rightBoundDate)
	{
		owner.extendMinMax(minMaxFinder, leftBoundDate, rightBoundDate);
	}

	/**
	 * Reports the whole annotation's extent and ignores the value argument.
	 */
	public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime rightBoundDate, DateTime leftBoundDate, double value)
	{
		owner.extendMinMax(minMaxFinder, rightBoundDate, leftBoundDate);
	}
}
