package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.annotation.LineVisualObjectData;
import com.lanvofen.jmaf.charts.annotation.LineVisualObjectDataSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;

/**
 * Data source for the visual object.
 */
final class LeastSquaresLinearRegression$MyLineDataSource implements LineVisualObjectDataSource
{
   private LeastSquaresLinearRegression regression;

   LeastSquaresLinearRegression$MyLineDataSource(LeastSquaresLinearRegression LeastSquaresLinearRegression)
   {
      regression = LeastSquaresLinearRegression;
   }

   /**
    * Computes the study positions.
    */
   public final void computeData(XCoordinateMapper xCoordinateMapper,
                                 YCoordinateMapper yCoordinateMapper,
                                 BarWidthSupplier2 barWidthSupplier,
                                 FormatDefinition formatDefinition,
                                 LineVisualObjectData data)
   {
      if(!regression.computed)
      {
         regression.recalculate();
      }

      if(regression.valid)
      {
         // The endpoints are placed at bar centers, the same points getValueAt() interpolates
         // between.
         data.setCoordinates(xCoordinateMapper.dateToX(regression.startTime) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(regression.startTime)) / 2,
                             yCoordinateMapper.valueToY(regression.startValue),
                             xCoordinateMapper.dateToX(regression.endTime) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(regression.endTime)) / 2,
                             yCoordinateMapper.valueToY(regression.endValue),
                             false,
                             true);
      }
      else
      {
         // An invalid result parks both endpoints at -10000 on both axes.
         data.setCoordinates(-10000,
                             -10000,
                             -10000,
                             -10000,
                             false,
                             false);
      }
   }

   public final void findMinMax(MinMaxFinder minMaxFinder,
                                DateTime startTime,
                                DateTime endTime)
   {
      if(!regression.computed)
      {
         regression.recalculate();
      }

      if(regression.valid)
      {
         // A straight line has its extremes at its ends, so only endpoints inside the inclusive
         // time range are counted.
         if(startTime.timestamp <= regression.startTime.timestamp && regression.startTime.timestamp <= endTime.timestamp)
         {
            minMaxFinder.updateMin(regression.startValue);
            minMaxFinder.updateMax(regression.startValue);
         }
         if(startTime.timestamp <= regression.endTime.timestamp && regression.endTime.timestamp <= endTime.timestamp)
         {
            minMaxFinder.updateMin(regression.endValue);
            minMaxFinder.updateMax(regression.endValue);
         }
      }
   }

   public final void findMinMaxWithValue(MinMaxFinder minMaxFinder,
                                         DateTime startTime,
                                         DateTime endTime,
                                         double value)
   {
      if(!regression.computed)
      {
         regression.recalculate();
      }
      if(regression.valid)
      {
         if(startTime.timestamp <= regression.startTime.timestamp && regression.startTime.timestamp <= endTime.timestamp)
         {
            // Percent distance from the reference value. For example, an endpoint of 105 against
            // 100 gives 5.0.
            double percentValue = 100.0 * (regression.startValue / value - 1);

            minMaxFinder.updateMin(percentValue);
            minMaxFinder.updateMax(percentValue);
         }
         if(startTime.timestamp <= regression.endTime.timestamp && regression.endTime.timestamp <= endTime.timestamp)
         {
            double percentValue = 100.0 * (regression.endValue / value - 1);

            minMaxFinder.updateMin(percentValue);
            minMaxFinder.updateMax(percentValue);
         }
      }
   }


   /**
    * Tests if study is visible in the current stretch period.
    */
   public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
   {
      // valid is read after any pending recalculation, so it reflects the current computation.
      if(!regression.computed)
      {
         regression.recalculate();
      }
      if(!regression.valid)
      {
         return false;
      }

      final StretchPeriod stretchPeriod = xCoordinateMapper.getStretchPeriod();

      // Without a stretch period the line counts as visible. Otherwise it is visible when the
      // period's last time is at or after the window start.
      return stretchPeriod == StretchPeriod.none ||
             regression.getLastTime(stretchPeriod).timestamp >= regression.startTime.timestamp;
   }
}
