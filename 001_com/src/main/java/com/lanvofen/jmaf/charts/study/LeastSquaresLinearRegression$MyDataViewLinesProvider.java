package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.annotation.DataViewLinesProvider;
import com.lanvofen.jmaf.util.ConstDateTime;

final class LeastSquaresLinearRegression$MyDataViewLinesProvider implements DataViewLinesProvider
{
   private DataViewLine[] lines;
   private LeastSquaresLinearRegression regression;

   LeastSquaresLinearRegression$MyDataViewLinesProvider(LeastSquaresLinearRegression LeastSquaresLinearRegression)
   {
      regression = LeastSquaresLinearRegression;
      // One row is reused on every call, so the returned array is overwritten by the next call.
      lines=new DataViewLine[]{new DataViewLine()};
   }

   public final DataViewLine[] getDataViewLines(ConstDateTime time)
   {
      Layer layer = regression.getLayer();
      // May trigger a recalculation and returns NaN when there is no line at this time.
      double value = regression.getValueAt(time);
      ErgonomicName ergonomicName = regression.getErgonomicName();
      lines[0].setLayerObject(regression.lineVisualObject.getOwner());
      lines[0].setLineParts(ergonomicName.getShortName(), "LIN", regression.formatValue(value), layer.getBackground(), regression.lineVisualObject.getColor());
      lines[0].setVisualObject(regression.lineVisualObject);
      // The fetched name is disposed after its short name has been copied into the row.
      ergonomicName.dispose();
      return lines;
   }
}
