/*
 * Places a multi-point annotation on a chart through successive plain left-button presses.
 * createLayerGroupTool sets the cursor and builds a MyLayerGroupSubtool, which registers one
 * MyMouseListener for both button and motion events; refresh unregisters it. The first press
 * creates the annotation from the object factory. Each press fixes the pending control point and
 * seeds the next one, while mouse motion moves the pending point as a preview. After the last
 * point is fixed, the annotation is added to the layer and selected, or disposed if all of its
 * points coincide, and the subtool returns to its idle state with index -1.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.ObjectFactory;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;

public final class MultiplePointsObjectDrawingTool extends ObjectDrawingTool {

    public MultiplePointsObjectDrawingTool(String name, ResourceManager.StateIconInfo iconInfo, Icon icon, ObjectFactory factory) {
        super(name, iconInfo, icon, factory);
    }

    public MultiplePointsObjectDrawingTool(String name, ResourceManager.StateIconInfo iconInfo, ObjectFactory factory) {
        this(name, iconInfo, (Icon) null, factory);
    }

    /**
     * Reports this tool as inactive even while an annotation is being placed.
     */
    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup) {
        // The cursor is set on the group before the subtool attaches its listeners.
        layerGroup.setCursor(this.cursorToUse);
        return new MyLayerGroupSubtool(this, layerGroup);
    }

    static final class MyLayerGroupSubtool extends ArrayUtil
    {
       /**
        * A value of -1 means no annotation is in progress; otherwise it is the position of the
        * next control point to fix.
        */
       int index = -1;
       Layer layer;
       Annotation annotation;
       ConstControlPoint[] controlPoints;
       LayerGroup layerGroup;
       /**
        * Built in a field initializer, so it exists before the constructor registers it; it only
        * stores the back reference.
        */
       private MyMouseListener mouseListener = new MyMouseListener( this );
       final MultiplePointsObjectDrawingTool tool;


       public MyLayerGroupSubtool( MultiplePointsObjectDrawingTool tool, LayerGroup layerGroup )
       {
          super( layerGroup );
          this.tool = tool;
          if ( Debug.assertsEnabled )
             Debug.assertTrue( layerGroup != null );

          this.layerGroup = layerGroup;
          this.layerGroup.addMouseListener( this.mouseListener );
          this.layerGroup.addMouseMotionListener( this.mouseListener );
       }

       @Override
       public final void refresh()
       {
          // Both registrations must be removed, since the same listener serves button and motion
          // events; the drawing state itself is left as it is.
          this.layerGroup.removeMouseListener( this.mouseListener );
          this.layerGroup.removeMouseMotionListener( this.mouseListener );
       }

       /**
        * Must only run while no annotation is in progress. The control point array is fetched once
        * and written in place by later presses and moves.
        */
       void startAnnotation()
       {
          if ( Debug.assertsEnabled )
             Debug.assertTrue( annotation == null  );
            annotation = (Annotation)tool.objectFactory.createObject();
            this.controlPoints = this.annotation.getControlPoints();
            this.index = 0;
          // Later presses call setDateTimeAndValue on every entry, so a null control point is
          // rejected here rather than failing mid-drawing.
          if ( Debug.parametersChecked )
          {
             ConstControlPoint[] points = this.controlPoints;
             int count = points.length;

             for ( int i = 0; i < count; ++i )
             {
                ConstControlPoint point = points[ i ];
                Debug.requireTrue( point != null );
             }
          }

       }

        static final class MyMouseListener
           implements MouseListener,
                      MouseMotionListener
        {
   
           private MyLayerGroupSubtool subtool;

   
           MyMouseListener( MyLayerGroupSubtool subtool )
           {
              this.subtool = subtool;
           }

   
           public final void mousePressed( MouseEvent event )
           {
              // only a plain left button press places a point
              if ( event.getModifiers() != InputEvent.BUTTON1_MASK )
                 return;

              // The annotation is created before the layer check, so a press with no top layer
              // still leaves it started at index 0 for the next press.
              if (subtool.index < 0)
                 subtool.startAnnotation();

              // The top layer is read again on every press, and the finished annotation goes to
              // the layer that is on top at the final press.
              subtool.layer = subtool.layerGroup.getTopLayer();
              if (subtool.layer == null)
                 return;

              Point point;

              if ( subtool.annotation.isSnapEnabled() )
                 point = subtool.layer.snapPoint( event.getX(), event.getY() );
              else
                 point = new Point( event.getX(), event.getY() );

              // stepToX writes the time for the pixel column into dateTime, and getValueAtY
              // converts the pixel row into a chart value.
              DateTime dateTime = new DateTime();
              subtool.layer.stepToX( point.x, dateTime );
              double value = subtool.layer.getValueAtY( point.y );
              // The fixed point is also copied into the next one, so the preview starts at the
              // click. With two points, the first press sets both and moves index from 0 to 1, and
              // the second press fixes point 1 and reaches index 2.
              if ( subtool.index < subtool.controlPoints.length )
              {
                 subtool.controlPoints[ subtool.index++ ].setDateTimeAndValue( dateTime, value );

                 if ( subtool.index < subtool.controlPoints.length )
                    subtool.controlPoints[ subtool.index ].setDateTimeAndValue( dateTime, value );
              }

              // Completion is reached when index equals the point count; until then the partial
              // annotation is redrawn offscreen.
              if ( subtool.index == subtool.controlPoints.length )
              {
                 // an annotation whose control points all coincide is discarded
                 boolean allSame = true;
                 ConstControlPoint[] points = subtool.controlPoints;
                 int count = points.length;

                 // Each point is compared with every point. The break leaves only the inner loop,
                 // but allSame stays false. A one-point annotation compares its point with itself
                 // and is always discarded, and so is one with no points.
                 for ( int i = 0; i < count; ++i )
                 {
                    ConstControlPoint first = points[ i ];
                    ConstControlPoint[] others = subtool.controlPoints;
                    int otherCount = others.length;

                    for ( int j = 0; j < otherCount; ++j )
                    {
                       ConstControlPoint second = others[ j ];
                       if ( first.getDateTime().millis != second.getDateTime().millis || first.getValue() != second.getValue() )
                       {
                          allSame = false;
                          break;
                       }
                    }
                 }

                 if ( !allSame )
                 {
                    // The previous selection is cleared first, then the annotation's first visual
                    // object is selected if it has one.
                    subtool.layer.addLayerObject( subtool.annotation );
                    subtool.tool.getChartSpace().selectObject( (VisualObject)null );
                    VisualObject[] visualObjects = subtool.annotation.getVisualObjects();
                    if ( visualObjects.length != 0 )
                       subtool.tool.getChartSpace().selectObject( visualObjects[ 0 ] );
                 }
                 else
                    subtool.annotation.dispose();

                 // Resetting index to -1 makes the next press start a new annotation and makes
                 // mouseMoved ignore motion until then.
                 subtool.annotation = null;
                 subtool.layer.startAnnotationOffscreen( (Annotation)null );
                 subtool.controlPoints = null;
                 subtool.index = -1;
              }
              else
                 subtool.layer.startAnnotationOffscreen( subtool.annotation );

           }

   
           public final void mouseReleased( MouseEvent event )
           {
           }

   
           public final void mouseClicked( MouseEvent event )
           {
           }

   
           public final void mouseEntered( MouseEvent event )
           {
           }

   
           public final void mouseExited( MouseEvent event )
           {
           }

   
           /**
            * Dragging leaves the pending point where it is; only mouseMoved updates it.
            */
           public final void mouseDragged( MouseEvent event )
           {
           }

   
           public final void mouseMoved( MouseEvent event )
           {

              // Motion only moves the point still to be placed: nothing is in progress, there is no layer,
              // or every point is already placed.
              if ( subtool.index < 0 ||  subtool.controlPoints == null || subtool.layer == null || subtool.index >= subtool.controlPoints.length )
                 return;

              subtool.layer.startAnnotationOffscreen( subtool.annotation );
              Point point;
              if ( subtool.annotation.isSnapEnabled() )
                 point = subtool.layer.snapPoint( event.getX(), event.getY() );
              else
                 point = new Point( event.getX(), event.getY() );

              DateTime dateTime = new DateTime();
              subtool.layer.stepToX( point.x, dateTime );
              double value = subtool.layer.getValueAtY( point.y );
              // Only the pending point at index moves; points fixed by earlier presses keep their
              // values.
              subtool.controlPoints[ subtool.index ].setDateTimeAndValue( dateTime, value );
              subtool.layer.startAnnotationOffscreen( subtool.annotation );

           }
        }
    }
}
