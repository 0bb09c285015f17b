/*
 * A mutable control point: both setters change the date-time and value together and then call
 * notifyListeners, so property listeners see each update. The name is fixed at construction and is
 * not changed by setTo.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.property.CommonPropertyImplementation;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

public final class ControlPointImpl
extends CommonPropertyImplementation
implements ConstControlPoint
{

private DateTime dateTime;
private double value;
private String name;

public ControlPointImpl(String arg_name, ConstDateTime arg_dateTime, double arg_value)
{
  dateTime = new DateTime(arg_dateTime);
  value = arg_value;
  name = arg_name;
}

/**
 * @param arg_name allowed to be null
 */
public ControlPointImpl(String arg_name)
{
  dateTime = new DateTime();
  // NaN marks the value as not yet set.
  value = Double.NaN;
  name = arg_name;
}

public ControlPointImpl(ConstControlPoint arg_cp)
{
  dateTime = new DateTime(arg_cp.getDateTime());
  value = arg_cp.getValue();
  name = arg_cp.getName();
}

public final void setDateTimeAndValue(ConstDateTime arg_dateTime, double arg_value)
{
  dateTime.setTo(arg_dateTime);
  value = arg_value;
  notifyListeners();
}

public final void setTo(ConstControlPoint arg_cp)
{
  dateTime.setTo(arg_cp.getDateTime());
  value = arg_cp.getValue();
  notifyListeners();
}

public final ConstDateTime getDateTime()
{
  // Returns the internal DateTime object, so later setter calls change what an earlier caller
  // holds.
  return dateTime;
}

public final double getValue()
{
  return value;
}

public final String getName()
{
  return name;
}

}
