package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * Every series notification only marks the regression as stale. The line is rebuilt on the next
 * draw or query, not once per event.
 */
final class LeastSquaresLinearRegression$MyTimeSeriesObserver implements TimeSeriesObserver
{
   private LeastSquaresLinearRegression regression;

   LeastSquaresLinearRegression$MyTimeSeriesObserver(LeastSquaresLinearRegression LeastSquaresLinearRegression)
   {
      regression = LeastSquaresLinearRegression;
   }

   public final void onVisibleRangeChanged(ConstDateTime startTime, ConstDateTime endTime)
   {
      regression.invalidate();
   }

   public final void onSeriesChanged(TimeSeries timeSeries,
                                     ConstDateTime changeStartTime,
                                     ConstDateTime changeEndTime)
   {
      regression.invalidate();
   }

   public final void onDataChanged()
   {
      regression.invalidate();
   }
}
