package com.lanvofen.jmaf.charts.study;

import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

/**
 * Listener for color changes
 */
final class LeastSquaresLinearRegression$MyPlotColorListener implements LivePropertyListener
{
   private LeastSquaresLinearRegression regression;

   LeastSquaresLinearRegression$MyPlotColorListener(LeastSquaresLinearRegression LeastSquaresLinearRegression)
   {
      regression = LeastSquaresLinearRegression;
   }

   public final void onPropertyChanged(LiveProperty liveProperty)
   {
      // Keeps the header text color in step with the line color.
      regression.updateHeaderColor();
   }
}
