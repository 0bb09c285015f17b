/*
 * Base for chart annotations defined by a start and an end control point, each a date-time and
 * value pair. The constructors create both points, collect them into the controlPoints array and
 * register one listener on them that invalidates the layer and calls updateTimeRange whenever
 * either point changes. Visual objects registered through addVisualObject are kept in a vector and
 * mirrored into the layer while one is attached; attachToLayer adds them all and detachFromLayer
 * deactivates first and then detaches them. getParameters writes the points as four
 * comma-separated fields, and deserialize reads them back together with a properties part.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.ControlPointImpl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.property.PropertyListener;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.UltimateMouseListener;
import com.lanvofen.util.beans.OurPropertyChangeSupport;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Cursor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This is a base class for annotations that have two control points -
 * starting and ending point.
 */
public abstract class TwoPointAnnotation extends OurPropertyChangeSupport
      implements Annotation
{
   /**
    * The field declaration further down has no initializer, so the singleton assigned here stays
    * shared by every subclass.
    */
   static
   {
      //noinspection ConstantConditions
      defaultProperties = ChartObjectDefaultProperties.getInstance();
   }

   /**
    * Order of the four point fields that deserialize expects: start date, start value, end date,
    * end value; it must match what getParameters writes, and its length is the count passed to
    * splitParameters.
    */
   private static Class[] propertyTypes =
            new Class[]{ ConstDateTime.class, Double.class,
                         ConstDateTime.class, Double.class};


   /**
    * Adds every visual object already registered; objects registered later reach the layer
    * directly through addVisualObject, because layer is then non-null.
    */
   public void attachToLayer(Layer layer)
   {
      if (Debug.parametersChecked)
         Debug.requireTrue(layer != null);

      this.layer = layer;

      int len = this.visualObjects.size();
      for (int i = 0; i < len; i++)
      {
         VisualObject visualObject = ((VisualObject) visualObjects.get(i));
         this.layer.addVisualObject(visualObject);
      }
   }


   /**
    * Objects stay in the vector after detaching, so a later attachToLayer puts the same set back;
    * clearing layer stops add and remove from touching the old layer.
    */
   public void detachFromLayer()
   {
      deactivate();

      int len = visualObjects.size();
      if (layer != null)
      {
         for (int i = 0; i < len; i++)
         {

            layer.detachVisualObject(((VisualObject) visualObjects.get(i)));

         }
      }
      layer = null;
   }


   public final Layer getLayer()
   {
      return layer;
   }

   public void activate() {}


   public void deactivate() {}

   public void dispose() {}


   /**
    * Returns a fresh array, so setVisible and isVisible iterate a snapshot rather than the vector
    * itself.
    */
   public VisualObject[] getVisualObjects()
   {
      VisualObject[] result = new VisualObject[visualObjects.size()];
      visualObjects.copyInto(result);
      return result;
   }


   /**
    * Final entry point; subclasses change the behaviour by overriding updateMinMax instead.
    */
   public final void extendMinMax(MinMaxFinder minMaxFinder,
                            DateTime layerStart, DateTime layerEnd)
   {
      updateMinMax(minMaxFinder, layerStart, layerEnd);
   }


   /**
    * The control points widening the range; annotations with more points override this.
    */
   public void updateMinMax(MinMaxFinder minMaxFinder,
                            DateTime layerStart, DateTime layerEnd)
   {
      // A point counts only when its time lies inside the inclusive window, e.g. with a window of
      // 100..200 ms a point at 200 counts and one at 201 does not; both min and max are fed the
      // same value.
      if (layerStart.millis <= startPoint.getDateTime().millis
              && startPoint.getDateTime().millis <= layerEnd.millis)
      {

         minMaxFinder.updateMax(startPoint.getValue());
         minMaxFinder.updateMin(startPoint.getValue());
      }

      if (layerStart.millis <= endPoint.getDateTime().millis
              && endPoint.getDateTime().millis <= layerEnd.millis)
      {

         minMaxFinder.updateMax(endPoint.getValue());
         minMaxFinder.updateMin(endPoint.getValue());
      }
   }


   public VerticalScaleOrnament getVerticalScaleOrnamentImplementation()
   {
      return null;
   }


   /**
    * Returns in-place editing cursor for this object.
    *
    * @return In-place editing cursor for this object.
    */
   public final Cursor getInPlaceEditingCursor()
   {
      return null;
   }


   /**
    * Returns in-place mouse listener for this object.
    *
    * @return In-place mouse listener for this object.
    */
   public UltimateMouseListener getInPlaceMouseListener()
   {
      return null;
   }


   /**
    * Returns the array built in initControlPoints itself, not a copy.
    */
   public ConstControlPoint[] getControlPoints()
   {
      return controlPoints;
   }


   public boolean isSnapEnabled()
   {
      return true;
   }


   public final String toString()
   {
      // Produces Name(params); toFullString adds the properties after a further comma.
      return getName() + '(' + getParameters() + ')';
   }


   public final String toFullString()
   {
      return getName() + '(' + getParameters() +
              ',' + getProperties() + ')';
   }


   public final void loadFromString(String str)
   {
      deserialize(str);
   }


   /**
    * Reads the string loadFromString gets; annotations with more points override this.
    */
   public void deserialize(String str)
   {
      // Null or empty input leaves both points and the properties unchanged.
      if (CommonUtils.isEmpty((Object) str))
         return;

      // values[0] carries the four point fields and values[1] the properties that are applied
      // last.
      String[] values = ChartObjectPropertiesParser.splitParameters(str, propertyTypes.length);
      Object[] controlPointsValues = null;
      // Either points are both set or, if parsing fails or any of the four fields is missing,
      // neither is changed and a ParseException is thrown.
      if ((controlPointsValues = ChartObjectPropertiesParser.parseParameters(propertyTypes, values[0])) == null
              || controlPointsValues[0] == null || controlPointsValues[1] == null
              || controlPointsValues[2] == null || controlPointsValues[3] == null)
      {
         throw new ParseException("Could not deserialize " + getName()
                 + " annotation from string \"" + str + "\"");
      }
      startPoint.setDateTimeAndValue((ConstDateTime) controlPointsValues[0], ((Double) controlPointsValues[1]).doubleValue());
      endPoint.setDateTimeAndValue((ConstDateTime) controlPointsValues[2], ((Double) controlPointsValues[3]).doubleValue());
      setProperties(values[1]);
   }


   public String getParameters()
   {
      // Values are written with at least two fraction digits and a '.' separator; with the default
      // format 1.5 gives "1.5", 2.0 gives "2" and 3.14159 gives "3.14".
      DecimalFormat df = getDecimalFormat();
      StringBuilder s = new StringBuilder();
      s.append(startPoint.getDateTime().toDateTimeString());
      s.append(',');
      s.append(df.format(startPoint.getValue()));
      s.append(',');
      s.append(endPoint.getDateTime().toDateTimeString());
      s.append(',');
      s.append(df.format(endPoint.getValue()));
      return s.toString();
   }


   /**
    * One instance is shared by both points; while the annotation is detached a point change does
    * nothing.
    */
   public final class MyControlPointListener implements PropertyListener
   {
      private TwoPointAnnotation owner;


      protected MyControlPointListener()
      {
         this.owner = TwoPointAnnotation.this;
      }


      public final void onChanged()
      {
         if (owner.layer != null)
         {
            owner.layer.invalidate();
            owner.layer.updateTimeRange(minDateTime, maxDateTime);
         }
      }
   }  //MyControlPointListener


   /**
    * Does nothing while detached; otherwise it repaints the layer and asks the chart space to
    * update its footer.
    */
   protected final void refreshChart()
   {
      if (getLayer() != null)
      {
         getLayer().invalidate();
         getLayer().getChartSpace().postFooterUpdate();
      }
   }


   protected final void addVisualObject(VisualObject visualObject)
   {
      // With parameter checks on, null and an object that is already present are rejected, so each
      // object is held once.
      if (Debug.parametersChecked)
      {
         Debug.requireTrue(visualObject != null);
         Debug.requireTrue(!visualObjects.contains(visualObject));
      }
      visualObjects.addElement(visualObject);
      // Keeps the layer in step with the vector while attached.
      if (layer != null)
         layer.addVisualObject(visualObject);
   }


   protected final void removeVisualObject(VisualObject visualObject)
   {
      if (Debug.parametersChecked)
      {
         Debug.requireTrue(visualObject != null);
         Debug.requireTrue(visualObjects.contains(visualObject));
      }
      // Removal mirrors addVisualObject: the object leaves the vector and, while attached, the
      // layer too.
      visualObjects.removeElement(visualObject);
      if (layer != null)
         layer.detachVisualObject(visualObject);
   }


   protected final boolean containsVisualObject(VisualObject visualObject)
   {
      if (Debug.parametersChecked)
         Debug.requireTrue(visualObject != null);
      return visualObjects.contains(visualObject);
   }

   /**
    * Constant date-times that every control point change passes to updateTimeRange.
    */
   private static final ConstDateTime minDateTime = new ConstDateTime(1, 1, 1);
   private static final ConstDateTime maxDateTime = new ConstDateTime(3000, 1, 1);
   protected static ChartObjectDefaultProperties defaultProperties;

   public ConstControlPoint startPoint;
   public ConstControlPoint endPoint;

   private FastVector visualObjects = new FastVector();
   /**
    * Package-private so the inner listeners can read it; null whenever the annotation is detached.
    */
   Layer layer;

   protected ConstControlPoint[] controlPoints;

   {
      new MyRepaintOnPropertyChangedListener(this);
   }


   /**
    * Default points are named P1 and P2.
    */
   protected
   TwoPointAnnotation()
   {
      startPoint = new ControlPointImpl("P1");
      endPoint = new ControlPointImpl("P2");
      initControlPoints();
   }


   /**
    * Copies only the two points; visual objects and the layer are not carried over, and the new
    * points get their own listener.
    */
   protected
   TwoPointAnnotation(TwoPointAnnotation rhs)
   {
      startPoint = new ControlPointImpl(rhs.startPoint);
      endPoint = new ControlPointImpl(rhs.endPoint);

      initControlPoints();
   }


   /**
    * Must run after both points are assigned, because it stores them in controlPoints and
    * registers the listener on them.
    */
   private void initControlPoints()
   {
      if (Debug.assertsEnabled)
      {
         Debug.assertTrue(startPoint != null);
         Debug.assertTrue(endPoint != null);
      }

      controlPoints = new ConstControlPoint[2];
      controlPoints[0] = startPoint;
      controlPoints[1] = endPoint;

      MyControlPointListener listener = new MyControlPointListener();
      startPoint.addListener(listener);
      endPoint.addListener(listener);
   }


   protected DecimalFormat getDecimalFormat()
   {
      // Uses at least two fraction digits; e.g. a vertical scale with 4 decimals gives the pattern
      // "#.####", so 3.14159 formats as "3.1416".
      int count = 2; // Some meaningful default
      if (getLayer() != null)
         count = Math.max(2, getLayer().getVerticalScale()
               .getFormatDefinition().getFormatDefinition().getNumDecimals());

      String s = "#.";
      for (int i = 0; i < count; i++)
         s += "#";
      DecimalFormat df = new DecimalFormat(s);
      // DecimalFormatSymbols are returned as a copy, so the changed symbols must be set back;
      // forcing '.' keeps the output the same under any default locale.
      DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
      sym.setDecimalSeparator('.');
      df.setDecimalFormatSymbols(sym);
      return df;
   }


   public void setVisible(boolean isVisible)
   {
      VisualObject[] objects = getVisualObjects();

      for (int index = 0, count = objects.length; index < count; ++index)
      {
         final VisualObject visualObject = objects[index];

         visualObject.setVisible(isVisible);
      }
   }


   /**
    * True only if every visual object is visible, and also true when there are none.
    */
   public boolean isVisible()
   {
      VisualObject[] objects = getVisualObjects();

      for (int index = 0, count = objects.length; index < count; ++index)
      {
         final VisualObject visualObject = objects[index];

         if(!visualObject.isVisible())
            return(false);
      }

      return(true);
   }


   public abstract Object clone();


   /**
    * Gives subclass panels this annotation's layer, which is null while detached, and both control
    * points.
    */
   public abstract class TwoPointAnnotationPropertyPanel
         extends AnnotationPropertiesPanel
   {
      protected
      TwoPointAnnotationPropertyPanel()
      {
         super(TwoPointAnnotation.this.getLayer(),
               startPoint,
               endPoint);
      }
   }  //TwoPointAnnotationPropertyPanel

   /**
    * Repaints the owner's layer on a change, but only while one is attached.
    */
   static final class MyRepaintOnPropertyChangedListener
         implements PropertyListener
   {
      private TwoPointAnnotation owner;


      MyRepaintOnPropertyChangedListener(TwoPointAnnotation
                                                              owner)
      {
         this.owner = owner;
      }


      public final void onChanged()
      {
         if (owner.layer != null)
            owner.layer.invalidate();
      }
   }
}
