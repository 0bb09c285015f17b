package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * One DataViewLine array is reused and its single entry is overwritten on each call, so a caller
 * must not keep the result across calls.
 */
final class Line$MyDataViewLinesProvider implements DataViewLinesProvider
{
 private DataViewLine[] lines;
 private Line owner;

 Line$MyDataViewLinesProvider(Line owner)
 {
  this.owner = owner;
  lines = new DataViewLine[] {
   new DataViewLine(),
  };
 }

 public final DataViewLine[] getDataViewLines(ConstDateTime dateTime)
 {
  Layer layer = owner.getLayer();
  double y = owner.visualObject.getLineValueAt(dateTime);
  lines[0].setLine(Line.languageManager.getText("comp.chart.tool.line"), layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(y), layer.getBackground(), owner.visualObject.getColor());
  lines[0].setVisualObject(owner.visualObject);
  return lines;
 }
}
