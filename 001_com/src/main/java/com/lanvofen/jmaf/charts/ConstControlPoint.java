/*
 * Declares a property that holds one date-time and value pair, which can be set together or copied
 * from another point.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.property.Property;
import com.lanvofen.jmaf.util.ConstDateTime;

public interface ConstControlPoint extends Property
{
  ConstDateTime getDateTime();
  double getValue();
  void setDateTimeAndValue(ConstDateTime dateTime, double value);
  void setTo(ConstControlPoint cp);
}
