/*
 * Models a straight line between two chart points, drawn by a LineVisualObject. For each render, a
 * nested data source converts the start and end points to pixel coordinates. It also turns the
 * line's left and right extend flags into screen directions. A nested provider reports the line's
 * value at a given date as one data-view row. Width, color and both extend flags are saved as one
 * comma-separated string. getProperties, setProperties and the property panel all read and write
 * that string in the same field order.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

/**
 * The start and end points come from TwoPointAnnotation; this class adds the drawing object and
 * the two extend flags.
 */
public final class Line extends TwoPointAnnotation {
 /**
  * The field order (width, color, extendLeft, extendRight) must match getProperties, setProperties
  * and MyPropertyPanel, which also parses with this array.
  */
 static final Class[] propertyTypes = {
  Integer.class,
  Color.class,
  Boolean.class,
  Boolean.class,
 };
 /**
  * Parses only the color field, for the per-theme default color read in loadDefaultColor.
  */
 private static final Class[] colorTypes = {
  Color.class,
 };
 LineVisualObject visualObject;
 /**
  * Field initializers run before the constructor body, so dataSource and linesProvider already
  * exist when the constructors pass them to the visual object.
  */
 private MyLineVisualObjectDataSource dataSource = new MyLineVisualObjectDataSource(this);
 private MyDataViewLinesProvider linesProvider = new MyDataViewLinesProvider(this);
 /**
  * These are the user-facing flags, in point order; computeData maps them to screen left and
  * right.
  */
 boolean extendLeft = false, extendRight = false;

 public Line()
 {
  visualObject = new LineVisualObject(this, dataSource);
  defaultProperties.applyDefaults(this);
  visualObject.setDataViewLinesProvider(linesProvider);
  addVisualObject(visualObject);
 }

 public Line(Line line)
 {
  super(line);

  // Copies the drawing state from the source line's visual object but keeps this copy's own data
  // source, so it computes from its own points.
  visualObject = new LineVisualObject(this, dataSource, line.visualObject);
  visualObject.setDataViewLinesProvider(linesProvider);
  // Assigned directly rather than through the setters, so copying fires no property-change event
  // and does no chart refresh.
  extendLeft = line.getExtendLeft();
  extendRight = line.getExtendRight();
  addVisualObject(visualObject);
 }

 public final void setExtendLeft(boolean isLeftExtended)
 {
  // An unchanged value returns early, so no event is fired and no refresh is done.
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

 public final String getProperties()
 {
  // Example: width 2 and both flags off gives "2,<color>,false,false". The color is formatted with
  // ';' as its inner separator, so commas separate only the four fields.
  return new StringBuilder().append(visualObject.getWidth()).append(',').append(StringToColor.formatColor(visualObject.getColor(), ';')).append(',').append(getExtendLeft()).append(',').append(getExtendRight()).toString();
 }

 public final void setProperties(String properties)
 {
  // An empty string leaves every property unchanged.
  if (CommonUtils.isEmpty((Object) properties)) {
   return;
  }

  // Holds the current values, in propertyTypes order, and is handed to the parser together with
  // the string; the parsed array is read back by index.
  Object[] objects = {
   visualObject.getWidth(),
   visualObject.getColor(),
   getExtendLeft() ? Boolean.TRUE : Boolean.FALSE,
   getExtendRight() ? Boolean.TRUE : Boolean.FALSE,
  };
  objects = ChartObjectPropertiesParser.parse(propertyTypes, properties, objects);
  visualObject.setWidth((Integer) objects[0]);
  visualObject.setColor((Color) objects[1]);
  // Goes through the setters, so a changed flag fires its event and refreshes the chart, while an
  // unchanged one does nothing.
  setExtendLeft((Boolean) objects[2]);
  setExtendRight((Boolean) objects[3]);
 }

 public final void loadDefaultColor()
 {
  // Only the color is themed. With no theme string for "Line", the current color stays.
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
  return new MyPropertyPanel(this);
 }

 /**
  * Supplies one data-view row with the line's name, its formatted value at the requested date, and
  * its color.
  */
 static final class MyDataViewLinesProvider implements DataViewLinesProvider
 {
  private DataViewLine[] lines;
  private Line owner;

  MyDataViewLinesProvider(Line owner)
  {
   this.owner = owner;
   // The one-element array is created once and reused, so every call returns the same array with
   // its row overwritten.
   lines = new DataViewLine[] {
    new DataViewLine(),
   };
  }

  public final DataViewLine[] getDataViewLines(ConstDateTime dateTime)
  {
   Layer layer = owner.getLayer();
   double y = owner.visualObject.getLineValueAt(dateTime);
   // The value is formatted with the layer's vertical-scale format, so it matches the axis labels.
   lines[0].setLine(Line.languageManager.getText("comp.chart.tool.line"), layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(y), layer.getBackground(), owner.visualObject.getColor());
   lines[0].setVisualObject(owner.visualObject);
   return lines;
  }
 }

 static final class MyLineVisualObjectDataSource implements LineVisualObjectDataSource
 {
  private Line owner;

  MyLineVisualObjectDataSource(Line owner)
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
   // Both dates are checked to be more than 10000 ms from the epoch, which guards against unset
   // points.
   Debug.assertTrue(owner.startPoint.getDateTime().getTotalMilliseconds() > 10000L);
   Debug.assertTrue(owner.endPoint.getDateTime().getTotalMilliseconds() > 10000L);

   // Centers the point on its bar by adding half the usable bar width. For example, dateToX 100
   // with usable width 9 gives 100 + 9/2 = 104, using integer division.
   final int startPointX = xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.startPoint.getDateTime())) / 2);
   final int startPointY = yCoordinateMapper.valueToY(owner.startPoint.getValue());
   final int endPointX = xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.endPoint.getDateTime())) / 2);
   final int endPointY = yCoordinateMapper.valueToY(owner.endPoint.getValue());

   // the line's extend flags are in screen direction, so swap them when the start point lies right of the end point
   boolean extendLeft = false, extendRight = false;
   // Example: with start at x 200, end at x 100 and extendLeft set, the start lies on the right,
   // so the line is extended to the screen's right.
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
   // The flags passed here are screen directions, not the stored flags.
   data.setCoordinates(startPointX, startPointY, endPointX, endPointY, extendLeft, extendRight);
  }

  public final void findMinMax(MinMaxFinder minMaxFinder, DateTime fromDate, DateTime tillDate)
  {
   owner.extendMinMax(minMaxFinder, fromDate, tillDate);
  }

  /**
   * The extra value is ignored; min and max come from the points alone, as in findMinMax.
   */
  public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime fromDate, DateTime tillDate, double value)
  {
   owner.extendMinMax(minMaxFinder, fromDate, tillDate);
  }

  /**
   * Always reports visible, whatever the mapper.
   */
  public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
  {
   return true;
  }

 }

 /**
  * Property editor for a line, with a color-and-width sheet and an extends sheet. Changes reach
  * the line only when applyChanges runs.
  */
 static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel
 {
   private static final LanguageManager texts = LanguageManager.getInstance();

  private ColorPicker colorPicker;
  private LCSpinner widthSpinner;
  private LCCheckBox extendLeftBox, extendRightBox;
  private Line line;

  MyPropertyPanel(Line line)
  {
   // A qualified superclass constructor call, needed because TwoPointAnnotationPropertyPanel is an
   // inner class of TwoPointAnnotation and needs the line as its enclosing instance.
   line.super();
   this.line = line;
   colorPicker = new ColorPicker(line.visualObject.getColor());
   // The spinner is limited to widths 1 to 10 in steps of 1. SpinnerNumberModel throws
   // IllegalArgumentException if the current width lies outside that range.
   widthSpinner = new LCSpinner(new SpinnerNumberModel(line.visualObject.getWidth(), 1, 10, 1));
   extendLeftBox = new LCCheckBox(texts.getText("comp.chart.pd.exleft"), line.getExtendLeft());
   extendRightBox = new LCCheckBox(texts.getText("comp.chart.pd.exright"), line.getExtendRight());
   {
    final String colorSheetId = "color";
    addRow(colorSheetId, texts.getText("comp.chart.pd.colorandwidth"));

    addFlowRow(colorSheetId, new Component[] {
     new LCLabel(texts.getCommonText("color").concat(":")),
     colorPicker,
    }, 0, 0, 1, 1, 0, true);
    addFlowRow(colorSheetId, new Component[] {
     new LCLabel(texts.getCommonText("width").concat(":")),
     widthSpinner,
    }, 0, 1, 1, 1, 0, true);
   }
   {
    final String extendsSheetId = "extends";
    addRow(extendsSheetId, texts.getText("comp.chart.pd.exs"));

    addComponentRowAligned(extendsSheetId, new Component[] {
     extendLeftBox,
    }, 0, 0, 1, 1, 0);
    addComponentRowAligned(extendsSheetId, new Component[] {
     extendRightBox,
    }, 0, 1, 1, 1, 0);
   }
  }

  @Override
  public final void applyChanges()
  {
   // The superclass applies its own changes first; then this line's width, color and flags are set
   // from the inputs.
   super.applyChanges();
   line.visualObject.setColor(colorPicker.getColor());
   line.visualObject.setWidth((Integer) widthSpinner.getValue());
   line.setExtendLeft(extendLeftBox.isSelected());
   line.setExtendRight(extendRightBox.isSelected());
  }

  @Override
  protected final String getPropertiesFromInput()
  {
   // Must produce the same field order and separators as Line.getProperties, so strings from
   // either can be parsed by the other.
   return new StringBuilder().append((Integer) widthSpinner.getValue()).append(',').append(StringToColor.formatColor(colorPicker.getColor(), ';')).append(',').append(extendLeftBox.isSelected()).append(',').append(extendRightBox.isSelected()).toString();
  }

  @Override
  protected final void setPropertiesToInput(String properties)
  {
   // An empty string leaves the inputs as they are.
   if (CommonUtils.isEmpty((Object) properties)) {
    return;
   }

   Object[] objects = {
    (Integer) widthSpinner.getValue(),
    colorPicker.getColor(),
    extendLeftBox.isSelected() ? Boolean.TRUE : Boolean.FALSE,
    extendRightBox.isSelected() ? Boolean.TRUE : Boolean.FALSE,
   };
   // Parsed with Line.propertyTypes, so the panel and the line always share one format.
   objects = ChartObjectPropertiesParser.parse(Line.propertyTypes, properties, objects);
   widthSpinner.getModel().setValue((Integer) objects[0]);
   colorPicker.setColor((Color) objects[1]);
   extendLeftBox.setSelected((Boolean) objects[2]);
   extendRightBox.setSelected((Boolean) objects[3]);
  }
 }
}
