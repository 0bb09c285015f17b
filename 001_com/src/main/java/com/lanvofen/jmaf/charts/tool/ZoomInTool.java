/*
 * Lets the user drag across the top layer of a layer group to zoom its time scale so that the
 * dragged span fills the view. Ctrl or Alt clicks and Backspace undo zooms instead. Each layer
 * group gets its own subtool that registers mouse and key listeners. A press creates a hidden
 * rectangle annotation, a drag moves its end time, and a release turns the span into a zoom step
 * and discards the rectangle. The subtool's rectangle, control points and layer are set on press,
 * read on drag and release, and cleared on release.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.ZoomStepInfo;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.ZoomInRectangle;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.Offscreenable;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;

/**
 * <code>ZoomInTool</code> is a chart tool that is used to zoom
 * into a specified rectangular area of a chart.
 */
public final class ZoomInTool extends StandardToolBase
{
    /**
     * Normal cursor, set when the subtool is created and restored when Ctrl or Alt is released.
     */
    Cursor zoomCursor = ResourceManager.zoomInCursor;
    /**
     * Shown while Ctrl is held, since a Ctrl click undoes zooming rather than zooming in.
     */
    Cursor controlCursor = ResourceManager.zoomOutCursor;
    /**
     * Shown while Alt is held; Alt clicks also undo zooming.
     */
    Cursor altCursor = ResourceManager.zoomOutCursor;


    public ZoomInTool(String name)
    {
        super();

        setName(name);
    }


    @Override
    public final Icon getIcon()
    {
        return ResourceManager.zoomInStateIcon.getIcon();
    }


    @Override
    public final Icon getSelectedIcon()
    {
        return ResourceManager.zoomInDarkIcon;
    }


    /**
     * The cast holds because createLayerGroupTool builds every subtool. The rectangle is drawn
     * only between a press and its release, while zoomRectangle is non-null.
     */
    @Override
    public final void paintLayerGroup(LayerGroup layerGroup, Graphics g)
    {
        MyLayerGroupSubtool ltt;
        ltt = (MyLayerGroupSubtool) findLayerGroupTool(layerGroup);

        if (ltt.zoomRectangle != null)
            ltt.layer.drawAnnotation(ltt.zoomRectangle, g);
    }


    /**
     * This method does nothing. The <code>ZoomInTool</code> does not
     * work as part of a tool chain.
     * 
     * @param ct the next chart tool in the tool chain.
     */
    public final void setNextTool(ChartTool ct)
    {
    }


    @Override
    public final boolean isAvailableInStretchCharts()
    {
        return false;
    }


    /**
     * Sets the zoom cursor as soon as the tool is attached to the group.
     */
    @Override
    protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup)
    {
        layerGroup.setCursor(zoomCursor);

        return new MyLayerGroupSubtool(this, layerGroup);
    }

    /**
     * Holds the per-group drag state and listens for keys on the group.
     */
    static final class MyLayerGroupSubtool extends ArrayUtil
      implements KeyListener
    {
      Layer layer;
      /**
       * Non-null only during a drag; paintLayerGroup uses it as the signal to draw.
       */
      Annotation zoomRectangle;
      /**
       * Control point 0 of the rectangle, fixed at the pressed time.
       */
      ConstControlPoint startPoint;
      /**
       * Control point 1, whose time follows the mouse while dragging.
       */
      ConstControlPoint endPoint;
      LayerGroup layerGroup;
      /**
       * Kept in a field so that refresh can remove the same instance it added.
       */
      private MyMouseListener mouseListener = new MyMouseListener(this);
      private ZoomInTool tool;

      public MyLayerGroupSubtool(ZoomInTool tool, LayerGroup layerGroup)
      {
        super(layerGroup);

        this.tool = tool;

        if (Debug.assertsEnabled) {
          Debug.assertTrue(layerGroup != null);
        }
        this.layerGroup = layerGroup;

        this.layerGroup.addMouseListener2(mouseListener);
        this.layerGroup.addMouseMotionListener(mouseListener);
        this.layerGroup.addKeyListener(this);
      }

      /**
       * Detaches the three listeners registered in the constructor, so the group stops reacting to
       * this tool.
       */
      @Override
      public final void refresh()
      {
        layerGroup.removeMouseListener(mouseListener);
        layerGroup.removeMouseMotionListener(mouseListener);
        layerGroup.removeKeyListener(this);
      }

      public final void keyTyped(KeyEvent event)
      {
      }

      public final void keyPressed(KeyEvent event)
      {
        int keyCode = event.getKeyCode();

        // Ctrl and Alt show the zoom-out cursor while held, and Backspace undoes the last zoom.
        if (keyCode == KeyEvent.VK_CONTROL)
          layerGroup.setCursor(tool.controlCursor);
        else if (keyCode == KeyEvent.VK_ALT)
          layerGroup.setCursor(tool.altCursor);
        else if (keyCode == KeyEvent.VK_BACK_SPACE)
          layerGroup.getTopLayer().getTimeScale().undoLastZoom();
      }

      public final void keyReleased(KeyEvent event)
      {
        if ((event.getKeyCode() == KeyEvent.VK_CONTROL) || (event.getKeyCode() == KeyEvent.VK_ALT))
        {
          layerGroup.setCursor(tool.zoomCursor);

          // Keep ALT from activating the menu, since it is used as a modifier.
          if (event.getKeyCode() == KeyEvent.VK_ALT)
            event.consume();
        }
      }

        static final class MyMouseListener
          implements MouseListener, MouseMotionListener
        {
          /**
           * True only between an accepted press and its release. Drag and release events outside
           * that window are ignored, which also keeps them from using the null fields.
           */
          private boolean dragging;
          private MyLayerGroupSubtool subtool;

          MyMouseListener(MyLayerGroupSubtool subtool)
          {
            this.subtool = subtool;
          }

          public final void mousePressed(MouseEvent event)
          {
            // Only the first button, alone or together with Ctrl or Alt.
            if ((event.getModifiers() != InputEvent.BUTTON1_MASK) && (event.getModifiers() != (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)) && (event.getModifiers() != (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK))) {
              return;
            }if ((event.isControlDown()) || (event.isAltDown())) {
              subtool.layerGroup.getTopLayer().getTimeScale().undoZoom(event.isAltDown());
              return;
            }subtool.zoomRectangle = new ZoomInRectangle();
            subtool.zoomRectangle.setVisible(false);
            ConstControlPoint[] ccp = subtool.zoomRectangle.getControlPoints();
            subtool.startPoint = ccp[0];
            subtool.endPoint = ccp[1];
            subtool.layer = subtool.layerGroup.getTopLayer();
            // A group with no top layer cannot map pixels to times, so the state is cleared and
            // dragging stays false.
            if (subtool.layer == null) {
              subtool.zoomRectangle = null;
              subtool.startPoint = null;
              subtool.endPoint = null;
              return;
            }

            DateTime startDateTime = new DateTime();

            // stepToX fills startDateTime with the time at the pressed x pixel.
            subtool.layer.stepToX(event.getX(), startDateTime);

            // Values at y 0 and at the group height make the rectangle span the full height, so
            // the mouse's y position is ignored.
            double startDTValue = subtool.layer.getValueAtY(0);
            double endDTValue = subtool.layer.getValueAtY(subtool.layerGroup.getBounds().height);

            subtool.startPoint.setDateTimeAndValue(startDateTime, startDTValue);
            // Both points start at the same time, giving a rectangle with no width until the mouse
            // moves.
            subtool.endPoint.setDateTimeAndValue(startDateTime, endDTValue);

            subtool.layer.startAnnotationOffscreen(subtool.zoomRectangle);

            subtool.layerGroup.repaintHeaders();
            dragging = true;
          }

          public final void mouseDragged(MouseEvent event)
          {
            if (!dragging) {
              return;
            }
            Point pnt = new Point(event.getX(), event.getY());

            // When snapping is on, the raw mouse point is replaced by the layer's snapped point.
            if (subtool.zoomRectangle.isSnapEnabled())
            {
              pnt = subtool.layer.snapPoint(event.getX(), event.getY());
            }

            DateTime endDateTime = new DateTime();

            subtool.layer.stepToX(pnt.x, endDateTime);

            // Only the time changes; the end value from the press is kept, so the vertical extent
            // stays fixed.
            double endDTValue = subtool.endPoint.getValue();

            subtool.endPoint.setDateTimeAndValue(endDateTime, endDTValue);

            subtool.layer.startAnnotationOffscreen(subtool.zoomRectangle);

            subtool.layerGroup.repaintHeaders();
          }

          public final void mouseReleased(MouseEvent event)
          {
            if (!dragging) return;
            subtool.layer.startAnnotationOffscreen(subtool.zoomRectangle);
            subtool.layerGroup.repaintHeaders();

            Point pnt = subtool.zoomRectangle.isSnapEnabled() ? subtool.layer.snapPoint(event.getX(), event.getY()) : new Point(event.getX(), event.getY());

            DateTime dft = new DateTime();

            subtool.layer.stepToX(pnt.x, dft);

            subtool.endPoint.setDateTimeAndValue(dft, subtool.endPoint.getValue());

            // margin is the bar width, in pixels, that the time scale gives for the release time.
            int margin = subtool.layer.getTimeScale().barWidthFor(dft);

            int left = subtool.layer.dateToX(subtool.startPoint.getDateTime());
            int right = subtool.layer.dateToX(subtool.endPoint.getDateTime());

            // abs makes a right-to-left drag zoom the same as a left-to-right one.
            int deltaDistance = Math.abs(left - right);

            // A rectangle without width zooms as if it spanned half the width.
            if (deltaDistance == 0) {
              deltaDistance = subtool.layerGroup.getBounds().width / 2;
            }

            // Guards the division. The sum can be zero, for example, when the group is under 2
            // pixels wide (so half its width is 0) and margin is 0.
            if (deltaDistance + margin != 0) {
              // Multiplication comes before integer division. For example, width 800, margin 10
              // and delta 190 give 8000 / 200 = 40 pixels of space.
              int space = subtool.layerGroup.getBounds().width * margin / (deltaDistance + margin);

              // The zoom step is anchored at the release time, with the computed space.
              ZoomStepInfo zsi = new ZoomStepInfo(dft, space);

              subtool.layer.getTimeScale().zoomTo(zsi);
            }

            // Disposing and clearing the fields stops paintLayerGroup from drawing, and the next
            // press starts fresh.
            subtool.zoomRectangle.dispose();
            subtool.zoomRectangle = null;
            subtool.startPoint = null;
            subtool.endPoint = null;
            dragging = false;

            // If the real panel is Offscreenable, it is marked dirty and its painter is cleared.
            Container top = subtool.layerGroup.getRealPanel();
            if ((top instanceof Offscreenable)) {
              ((Offscreenable)top).setDirty(true);

              ((Offscreenable)top).setPainter(null);
            }
          }

          public final void mouseClicked(MouseEvent event)
          {
          }

          public final void mouseEntered(MouseEvent event)
          {
          }

          public final void mouseExited(MouseEvent event)
          {
          }

          public final void mouseMoved(MouseEvent event)
          {
          }
        }
    }
}
