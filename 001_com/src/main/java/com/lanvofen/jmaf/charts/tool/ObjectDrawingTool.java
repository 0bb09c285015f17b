/*
 * Lets the user draw one annotation per drag on any layer group of the chart, with the annotation
 * built by the supplied ObjectFactory. For each layer group, createLayerGroupTool sets the cursor
 * and builds a MyLayerGroupSubtool, whose listener is attached to the group as soon as it is
 * built. A left press creates the annotation and pins its first two control points at the press
 * position. Each drag moves the second point, and the release either discards the annotation or
 * adds it to the top layer and selects it. paintLayerGroup draws the annotation while a gesture is
 * in progress.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationWithVerticallyCenteredControlPoints;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.ObjectFactory;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * Base for easily implementing tools which draw objects on the charts.
 * Just declare the appropriate description for the tool as well as
 * a custom ObjectFactory implementation which knows how to create an instance of the
 * object to be drawn.
 */
public class ObjectDrawingTool extends StandardToolBase
{
    /***************************************************************************
     *
     * Data
     *
     ***************************************************************************/

    protected ObjectFactory objectFactory;
    /**
     * Applied to each layer group when its subtool is created, and to every existing group by
     * setCusorToUse.
     */
    protected Cursor cursorToUse = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * Holds the drawing state for one layer group. The annotation, topLayer and the two points are
     * set on a press and cleared again on release, so they are null between gestures.
     */
    private final class MyLayerGroupSubtool extends ArrayUtil
    {
        LayerGroup layerGroup;
        Layer topLayer;
        Annotation annotation;
        ConstControlPoint startPoint;
        ConstControlPoint endPoint;
        /**
         * Built by the field initializer, which runs before the constructor body, so it already
         * exists when the constructor registers it.
         */
        private MyMouseListener mouseListener = new MyMouseListener(this);

        public MyLayerGroupSubtool( LayerGroup layerGroup )
        {
            super( layerGroup );

            if (Debug.assertsEnabled)
            {
                Debug.assertTrue( layerGroup != null );
            }
            this.layerGroup = layerGroup;

            layerGroup.addMouseListener( (MouseListener) mouseListener );
            layerGroup.addMouseMotionListener( (MouseMotionListener) mouseListener );
        }

        @Override
        public final void refresh()
        {
            // Detaches both listener roles, so a group whose subtool has been refreshed no longer
            // reacts to presses or drags.
            layerGroup.removeMouseListener( (MouseListener) mouseListener );
            layerGroup.removeMouseMotionListener( (MouseMotionListener) mouseListener );
        }

        void initControlPoints()
        {
            if (Debug.assertsEnabled)
            {
                // These hold because mouseReleased clears all three fields at the end of every
                // gesture.
                Debug.assertTrue( annotation == null );
                Debug.assertTrue( startPoint == null );
                Debug.assertTrue( endPoint == null );
            }
            // The factory must return an Annotation, or this cast throws.
            annotation = (Annotation) objectFactory.createObject();
            ConstControlPoint listPoints[] = annotation.getControlPoints();
            if (Debug.parametersChecked)
            {
                // Only the first two control points are used: index 0 is the fixed start and index
                // 1 is the point that follows the mouse.
                Debug.requireTrue( listPoints.length >= 2 );
            }
            startPoint = listPoints[0];
            endPoint = listPoints[1];
            if (Debug.parametersChecked)
            {
                Debug.requireTrue( startPoint != null );
                Debug.requireTrue( endPoint != null );
            }
        }

        final class MyMouseListener implements MouseListener, MouseMotionListener
        {
            private ObjectDrawingTool.MyLayerGroupSubtool subtool;
            /**
             * True only from a press that found a top layer until the matching release. Drag and
             * release events are ignored while it is false.
             */
            private boolean active;

            MyMouseListener( ObjectDrawingTool.MyLayerGroupSubtool subtool )
            {
                this.subtool = subtool;
            }

            public final void mousePressed( MouseEvent mouseEvent )
            {
                // This is an exact comparison, so only a plain left press counts. A right press,
                // or a left press with Shift or Ctrl held, starts nothing.
                if (mouseEvent.getModifiers() != InputEvent.BUTTON1_MASK)
                {
                    return;
                }

                subtool.topLayer = subtool.layerGroup.getTopLayer();
                // With no top layer no annotation is created and active stays false, so the drag
                // and release that follow do nothing.
                if (subtool.topLayer == null)
                {
                    return;
                }
                subtool.initControlPoints();
                DateTime time = new DateTime();
                // Fills time with the chart time at the pressed x pixel.
                subtool.topLayer.stepToX( mouseEvent.getX(), time );
                // Annotations with vertically centered control points take their value from the
                // middle of the group, not from the mouse. For example, a group 300 pixels high
                // uses y = 150 whatever the pointer's y is.
                double valueAtMouse = (subtool.annotation instanceof AnnotationWithVerticallyCenteredControlPoints) ? subtool.topLayer.getValueAtY( subtool.layerGroup.getBounds().height / 2 ) : subtool.topLayer.getValueAtY( mouseEvent.getY() );
                subtool.startPoint.setDateTimeAndValue( time, valueAtMouse );
                // Both points start on the same spot, so the annotation has zero length until the
                // mouse moves.
                subtool.endPoint.setDateTimeAndValue( time, valueAtMouse );
                subtool.topLayer.startAnnotationOffscreen( subtool.annotation );
                active = true;
            }

            public final void mouseDragged( MouseEvent mouseEvent )
            {
                if (active == false)
                {
                    return;
                }
                // Snapping is applied only while dragging and releasing. The press position is
                // used as it is.
                Point point = subtool.annotation.isSnapEnabled() ? subtool.topLayer.snapPoint( mouseEvent.getX(), mouseEvent.getY() ) : new Point( mouseEvent.getX(), mouseEvent.getY() );
                DateTime time = new DateTime();
                subtool.topLayer.stepToX( point.x, time );
                double valueAtMouse = (subtool.annotation instanceof AnnotationWithVerticallyCenteredControlPoints) ? subtool.topLayer.getValueAtY( subtool.layerGroup.getBounds().height / 2 ) : subtool.topLayer.getValueAtY( point.y );
                // Only the end point moves; the start point stays where the press put it.
                subtool.endPoint.setDateTimeAndValue( time, valueAtMouse );
                subtool.topLayer.startAnnotationOffscreen( subtool.annotation );
            }

            public final void mouseReleased( MouseEvent mouseEvent )
            {
                if (active == false)
                {
                    return;
                }
                // The annotation is handed to the top layer before the final point is set, as on
                // every drag event.
                subtool.topLayer.startAnnotationOffscreen( subtool.annotation );
                Point point = subtool.annotation.isSnapEnabled() ? subtool.topLayer.snapPoint( mouseEvent.getX(), mouseEvent.getY() ) : new Point( mouseEvent.getX(), mouseEvent.getY() );
                DateTime time = new DateTime();
                subtool.topLayer.stepToX( point.x, time );
                double valueAtMouse = (subtool.annotation instanceof AnnotationWithVerticallyCenteredControlPoints) ? subtool.topLayer.getValueAtY( subtool.layerGroup.getBounds().height / 2 ) : subtool.topLayer.getValueAtY( point.y );
                subtool.endPoint.setDateTimeAndValue( time, valueAtMouse );
                // The gesture is discarded when both points end with equal millis and an exactly
                // equal value. A click without movement is the usual case. For a vertically
                // centered annotation the values always match, so only the time step decides.
                if ((subtool.startPoint.getDateTime().millis == subtool.endPoint.getDateTime().millis) && (subtool.startPoint.getValue() == subtool.endPoint.getValue()))
                {
                    subtool.annotation.dispose();
                } else
                {
                    subtool.topLayer.addLayerObject( (LayerObject) subtool.annotation );
                    // The selection is cleared first, so if the annotation has no visual objects
                    // nothing is left selected.
                    ObjectDrawingTool.this.getChartSpace().selectObject( null );
                    VisualObject[] visualObjects = subtool.annotation.getVisualObjects();
                    if (visualObjects.length != 0)
                    {
                        ObjectDrawingTool.this.getChartSpace().selectObject( visualObjects[0] );
                    }
                }
                // Clearing these fields stops paintLayerGroup from drawing the annotation and
                // restores what initControlPoints asserts before the next press.
                subtool.annotation = null;
                subtool.topLayer.startAnnotationOffscreen( (Annotation) null );
                subtool.startPoint = null;
                subtool.endPoint = null;
                active = false;
            }

            public final void mouseMoved( MouseEvent mouseevent )
            {
            }

            public final void mouseExited( MouseEvent mouseevent )
            {
            }

            public final void mouseEntered( MouseEvent mouseevent )
            {
            }

            public final void mouseClicked( MouseEvent mouseevent )
            {
            }

        }

    }

    private ChartTool nextTool = null;


    /***************************************************************************
     *
     * Creation interface
     *
     ***************************************************************************/

    public ObjectDrawingTool( String pchDescription, ResourceManager.StateIconInfo iconInfo, Icon selected, ObjectFactory creator )
    {
        // The factory is required when parameter checks are on. The selected icon may be null, as
        // the three-argument constructor passes.
        if (Debug.parametersChecked)
        {
            Debug.requireTrue( creator != null );
        }
        setName( pchDescription );
        setIcon( iconInfo );
        setSelectedIcon( selected );
        objectFactory = creator;
    }

    /**
     * Same as the constructor above, with no separate icon for the selected state.
     */
    public ObjectDrawingTool( String pchDescription, ResourceManager.StateIconInfo iconInfo, ObjectFactory creator )
    {
        this( pchDescription, iconInfo, null, creator );
    }

    /***************************************************************************
     *
     * Public methods
     *
     ***************************************************************************/

    @Override
    public final void paintLayerGroup( LayerGroup layerGroup, Graphics g )
    {
        // Only this class's own subtools are drawn here; MultiplePointsObjectDrawingTool makes
        // subtools of another class, which this method leaves alone.
        ArrayUtil subtool = findLayerGroupTool( layerGroup );
        // The annotation is non-null only between a press and its release, so this draws just the
        // annotation still being drawn.
        if (subtool instanceof MyLayerGroupSubtool && ((MyLayerGroupSubtool) subtool).annotation != null)
        {
            ((MyLayerGroupSubtool) subtool).topLayer.drawAnnotation( ((MyLayerGroupSubtool) subtool).annotation, g );
        }
    }

    public void setCusorToUse( Cursor cursor )
    {
        cursorToUse = cursor;
        ChartSpace chartSpace = getChartSpace();
        // The loop body is empty: the update clause sets the cursor on each layer group as the
        // loop walks the enumeration.
        for (Enumeration layerGroups = chartSpace.getLayerGroups(); layerGroups.hasMoreElements(); ((LayerGroup) layerGroups.nextElement()).setCursor( cursor ))
        {
        }
    }

    public void setNextTool( ChartTool tool )
    {
        nextTool = tool;
    }

    public ObjectFactory getObjectFactory()
    {
        return objectFactory;
    }

    /**
     * Sets the group's cursor first, then returns a subtool whose constructor attaches its mouse
     * listener to the group.
     */
    @Override
    protected ArrayUtil createLayerGroupTool( LayerGroup layerGroup )
    {
        layerGroup.setCursor( cursorToUse );
        return new MyLayerGroupSubtool( layerGroup );
    }

}
