/*
 * Forwards each computeData call, with its coordinate mappers, bar width supplier and output line
 * data, unchanged to the CycleTool given at construction, so that tool supplies the line
 * coordinates.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;

public class CycleVisualObjectDataSource
{
	final CycleTool tool;

	public void computeData(XCoordinateMapper xCoordinateMapper,
	                        YCoordinateMapper yCoordinateMapper2,
	                        BarWidthSupplier2 barWidthSupplier,
	                        LineVisualObjectData newLineVisualObjectData) {
		tool.computeData(xCoordinateMapper, yCoordinateMapper2, barWidthSupplier, newLineVisualObjectData);
	}

	CycleVisualObjectDataSource(CycleTool tool) {
		this.tool = tool;
	}
}
