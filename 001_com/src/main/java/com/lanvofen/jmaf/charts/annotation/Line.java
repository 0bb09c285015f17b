package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

public final class Line extends TwoPointAnnotation {
 /**
  * The field order (width, color, extendLeft, extendRight) must match getProperties, setProperties
  * and Line$MyPropertyPanel, which also parses with this array.
  */
 static final Class[] propertyTypes = {
  Integer.class,
  Color.class,
  Boolean.class,
  Boolean.class,
 };
 /**
  * Used only by loadDefaultColor, which parses the stored "Line" defaults with this single Color
  * type.
  */
 private static final Class[] colorTypes = {
  Color.class,
 };
 LineVisualObject visualObject;
 private Line$MyLineVisualObjectDataSource dataSource = new Line$MyLineVisualObjectDataSource(this);
 private Line$MyDataViewLinesProvider linesProvider = new Line$MyDataViewLinesProvider(this);
 /**
  * extendLeft extends the line past the start point and extendRight past the end point. The data
  * source turns them into screen sides.
  */
 boolean extendLeft = false, extendRight = false;

 /**
  * The visual object is created before defaults are applied, because setProperties reads and
  * writes visualObject.
  */
 public Line()
 {
  visualObject = new LineVisualObject(this, dataSource);
  defaultProperties.applyDefaults(this);
  visualObject.setDataViewLinesProvider(linesProvider);
  addVisualObject(visualObject);
 }

 /**
  * Copy constructor used by clone. It copies the source's visual object and extend flags and
  * applies no defaults.
  */
 public Line(Line line)
 {
  super(line);

  visualObject = new LineVisualObject(this, dataSource, line.visualObject);
  visualObject.setDataViewLinesProvider(linesProvider);
  extendLeft = line.getExtendLeft();
  extendRight = line.getExtendRight();
  addVisualObject(visualObject);
 }

 public final void setExtendLeft(boolean isLeftExtended)
 {
  // An unchanged value fires no event and causes no refresh.
  if (extendLeft == isLeftExtended) {
   return;
  }
  boolean oldValue = extendLeft;
  extendLeft = isLeftExtended;
  firePropertyChange("extendLeft", oldValue, extendLeft);
  refreshChart();
 }

 public final boolean getExtendLeft()
 {
  return extendLeft;
 }

 public final void setExtendRight(boolean isRightExtended)
 {
  if (extendRight == isRightExtended) {
   return;
  }
  boolean oldValue = extendRight;
  extendRight = isRightExtended;
  firePropertyChange("extendRight", oldValue, extendRight);
  refreshChart();
 }

 public final boolean getExtendRight()
 {
  return extendRight;
 }

 @Override
 public final Object clone()
 {
  return new Line(this);
 }

 public final String getName()
 {
  return "Line";
 }

 public final String getDescription()
 {
  return languageManager.getText("comp.chart.tool.line");
 }

 /**
  * Gives width, color, extendLeft and extendRight. For example, width 2 with both extends off
  * gives "2," then the color, then ",false,false". The color uses ';' so the commas stay field
  * separators.
  */
 public final String getProperties()
 {
  return new StringBuilder().append(visualObject.getWidth()).append(',').append(StringToColor.formatColor(visualObject.getColor(), ';')).append(',').append(getExtendLeft()).append(',').append(getExtendRight()).toString();
 }

 public final void setProperties(String properties)
 {
  // A null or empty string leaves every property unchanged.
  if (CommonUtils.isEmpty((Object) properties)) {
   return;
  }

  // The current values seed the array the parser returns. The booleans are boxed to match
  // propertyTypes.
  Object[] objects = {
   visualObject.getWidth(),
   visualObject.getColor(),
   getExtendLeft() ? Boolean.TRUE : Boolean.FALSE,
   getExtendRight() ? Boolean.TRUE : Boolean.FALSE,
  };
  objects = ChartObjectPropertiesParser.parse(propertyTypes, properties, objects);
  visualObject.setWidth((Integer) objects[0]);
  visualObject.setColor((Color) objects[1]);
  setExtendLeft((Boolean) objects[2]);
  setExtendRight((Boolean) objects[3]);
 }

 public final void loadDefaultColor()
 {
  String defaultColorProperties = defaultProperties.getTheme("Line");
  if (CommonUtils.isEmpty((Object) defaultColorProperties)) {
   return;
  }
  Object[] objects = {
   visualObject.getColor(),
  };
  objects = ChartObjectPropertiesParser.parse(colorTypes, defaultColorProperties, objects);
  visualObject.setColor((Color) objects[0]);
 }

 public final PropertyEditor getPropertyEditor()
 {
  return new Line$MyPropertyPanel(this);
 }
}
