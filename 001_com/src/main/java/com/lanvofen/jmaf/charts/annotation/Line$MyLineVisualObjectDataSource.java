package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.util.Debug;

final class Line$MyLineVisualObjectDataSource implements LineVisualObjectDataSource
{
 private Line owner;

 Line$MyLineVisualObjectDataSource(Line owner)
 {
  this.owner = owner;
 }

 public final void computeData(
  final XCoordinateMapper xCoordinateMapper,
  final YCoordinateMapper yCoordinateMapper,
  final BarWidthSupplier2 barWidthSupplier,
  final FormatDefinition formatDefinition,
  final LineVisualObjectData data)
 {
  // Debug checks that both points carry a timestamp above 10000 ms.
  Debug.assertTrue(owner.startPoint.getDateTime().getTotalMilliseconds() > 10000L);
  Debug.assertTrue(owner.endPoint.getDateTime().getTotalMilliseconds() > 10000L);

  // Each x is moved by half the usable bar width, so the points sit at bar centres. For example,
  // dateToX 100 with a usable width of 8 gives 104.
  final int startPointX = xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.startPoint.getDateTime())) / 2);
  final int startPointY = yCoordinateMapper.valueToY(owner.startPoint.getValue());
  final int endPointX = xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.endPoint.getDateTime())) / 2);
  final int endPointY = yCoordinateMapper.valueToY(owner.endPoint.getValue());

  // the line's extend flags are in screen direction, so swap them when the start point lies right of the end point
  boolean extendLeft = false, extendRight = false;
  // When both x values are equal, the else branches apply, so the sides swap. For example, start x
  // 200, end x 100 and extendLeft set extend the line to the screen's right.
  if (owner.extendLeft) {
   if (startPointX < endPointX) {
    extendLeft = true;
   } else {
    extendRight = true;
   }
  }
  if (owner.extendRight) {
   if (startPointX < endPointX) {
    extendRight = true;
   } else {
    extendLeft = true;
   }
  }
  data.setCoordinates(startPointX, startPointY, endPointX, endPointY, extendLeft, extendRight);
 }

 public final void findMinMax(MinMaxFinder minMaxFinder, DateTime fromDate, DateTime tillDate)
 {
  owner.extendMinMax(minMaxFinder, fromDate, tillDate);
 }

 /**
  * The value is ignored; this behaves the same as findMinMax.
  */
 public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime fromDate, DateTime tillDate, double value)
 {
  owner.extendMinMax(minMaxFinder, fromDate, tillDate);
 }

 /**
  * Reports the line as visible for every mapper.
  */
 public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
 {
  return true;
 }

}
