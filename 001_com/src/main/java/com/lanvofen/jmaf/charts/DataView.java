/*
 * Shows a floating, translucent panel that lists label/value rows for chart objects, either
 * stacked one row per line or packed into a single horizontal strip (line mode). setData turns
 * DataViewLine entries into ILineInfo rows and computes the column widths and panel size, and
 * paint draws from those same rows and widths. Mouse presses in the left 9-pixel strip select the
 * row's chart object or open its property dialog, a double-click elsewhere toggles line mode, a
 * drag moves the panel, and the wheel changes transparency. Every move goes through setLocation or
 * setBounds2, which keep the panel inside its parent.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesGroupDialog;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;
import com.lanvofen.util.awt.Offscreenable;
import com.lanvofen.util.awt.Transparentable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JComponent;

public final class DataView extends ChameleonPanel
   implements Transparentable, MouseListener, MouseMotionListener
{
   /**
    * Static and writable, so a new value affects only views built afterwards: the super
    * constructor and the transparency field both read it at construction.
    */
   public static float        defaultTransparency = 0.8F;
   private float              transparency        = defaultTransparency;
   private boolean            lineMode            = false;
   /**
    * Set by positionBelowLayerGroup. The next setBounds2 call subtracts the view's height from y,
    * so the view's bottom edge lines up with the layer group's bottom edge, and then clears the
    * flag.
    */
   private boolean            adjustYOnNextMove   = false;
   /**
    * Once true, setData stops moving the panel under the layer group, so a position the user
    * dragged to is kept. Any setLocation call also sets it.
    */
   private boolean            initialized         = false;
   /**
    * A fresh enumeration over the items of the last setData call, so setLineMode and setUseTitles
    * can rebuild the rows without the caller.
    */
   private Enumeration        data                = null;
   private ChartPanel         chartPanel          = null;
   private boolean            showSelectionMarkers = true;

   private Color              foreground          = new Color(200, 200, 200);
   private Color              background          = new Color(22, 65, 110);
   private Color              borderColor         = new Color(27, 69, 88);
   private boolean            useTitles           = false;

   /**
    * ILineInfo rows in display order; in stacked mode the list index is the row number, which the
    * mouse handlers recover as y / font height. Title rows take indices too.
    */
   private ArrayList          lineInfos           = new ArrayList();
   /**
    * The four widths are computed by setData and read by paint, so paint lays text out correctly
    * only if setData ran with the current font.
    */
   private int                labelWidth;
   private int                valueWidth;
   private int                totalWidth;
   private int                spaceWidth;

   /**
    * Component-relative press point; MyRunnable subtracts it from the drag point to get the move
    * offset.
    */
   private int                pressX;
   private int                pressY;
   private int                dragX;
   private int                dragY;
   private boolean            dragging            = false;
   private MyRunnable         dragRunnable        = new MyRunnable();

   public DataView(ChartPanel chartPanel)
   {
      super(defaultTransparency);
      // Assigned before positionBelowLayerGroup because the overridden setLocation it may call
      // reads chartPanel.
      this.chartPanel = chartPanel;

      positionBelowLayerGroup();

      // The mouse listeners are registered through the chameleon panel.

      addMouseListener2(this);
      addMouseMotionListener(this);

      addMouseWheelListener(new MouseWheelListener()
      {
         public final void mouseWheelMoved(MouseWheelEvent e)
         {
            // Scrolling with positive units lowers the value by 0.1 (0.8 becomes 0.7), negative
            // units raise it; setTransparency clamps the result to 0..1.
            int units = e.getUnitsToScroll();
            if (units > 0)
            {
               setTransparency(transparency - 0.1F);
            }
            else if (units < 0)
            {
               setTransparency(transparency + 0.1F);
            }
         }
      });
   }

   public final float getTransparency()
   {
      return transparency;
   }

   public final void setTransparency(float transparency)
   {
      // Out-of-range values are clamped rather than rejected, so -0.1 becomes 0 and 1.1 becomes 1.
      if (transparency < 0.0f)
      {
         transparency = 0.0f;
      }
      else if (transparency > 1.0f)
      {
         transparency = 1.0f;
      }

      Container child = getRealPanel();
      // The new value is stored only when the real panel is Transparentable; otherwise the call
      // changes nothing and getTransparency keeps returning the old value.
      if (child instanceof Transparentable)
      {
         this.transparency = transparency;
         ((Transparentable)child).setTransparency(transparency);
      }
   }

   public final boolean isLineMode()
   {
      return lineMode;
   }

   public final void setLineMode(boolean lineMode)
   {
      if (lineMode != this.lineMode)
      {
         this.lineMode = lineMode;

         // With no data yet there is nothing to re-lay out; the new mode takes effect on the next
         // setData.
         if (data != null)
         {
            setData(data);
            positionBelowLayerGroup();
         }
      }
   }

   /**
    * The data must be non-null; this is checked only when Debug.parametersChecked is set. The
    * enumeration is consumed; its elements are kept for later rebuilds. Each call rebuilds the row
    * list and recomputes the column widths and panel size.
    */
   public final void setData(Enumeration data)
   {
      if (Debug.parametersChecked) Debug.requireTrue(data != null);
      // Only the first setData call, and only if setLocation has not run yet, places the view
      // under the layer group.
      if (!initialized)
      {
         positionBelowLayerGroup();
         initialized = true;
      }
      ArrayList items = Collections.list(data);
      this.data = Collections.enumeration(items);
      // A second enumeration over the same list is needed because the loop below uses it up, while
      // the one stored in this.data must stay unread for later rebuilds.
      data = Collections.enumeration(items);
      lineInfos.clear();

      // Calculate the sizes

      FontMetrics fm = getFontMetrics2(getFont());

      labelWidth    = 0;
      valueWidth    = 0;
      totalWidth    = 0;
      spaceWidth    = fm.charWidth(' ');

      int     titleWidth = 0;
      String  lastTitle  = "";

      while (data.hasMoreElements())
      {
         DataViewLine line = (DataViewLine)data.nextElement();

         // Title rows exist only in stacked mode. A title row goes in front of a line when the
         // line's title is non-empty and differs from the previous line's title, so titles A, A, B
         // yield two title rows. lastTitle also takes empty titles, so A, "", A repeats the A
         // title.
         if (!lineMode && useTitles)
         {
            String title = line.getTitle();
            if (!CommonUtils.isEmpty((Object)title) && !title.equals(lastTitle))
            {
               TitleLineInfo titleLine = new TitleLineInfo(line);
               lineInfos.add(titleLine);

               int width = fm.stringWidth(titleLine.getLabel());
               // The title width counts toward the final width only through the labelWidth
               // adjustment below.
               width += 8; // adding some margins.
               titleWidth = Math.max(titleWidth, width);
            }
            lastTitle = title;
         }

         DataViewLineInfo lineInfo = new DataViewLineInfo(line);
         lineInfos.add(lineInfo);

         int labelWidth2 = fm.stringWidth(lineInfo.getLabel());
         int valueWidth2 = fm.stringWidth(lineInfo.getValue());

         // labelWidth and valueWidth are column maxima (plus 2 pixels on labels), while totalWidth
         // adds up every row as it would sit side by side in line mode.
         labelWidth = Math.max((labelWidth2 + 2), labelWidth);
         valueWidth = Math.max(valueWidth2, valueWidth);
         // Each entry adds its label, value, one space and 5 pixels. For example, two rows with a
         // 30-pixel label, a 20-pixel value and a 4-pixel space add 59 each, so totalWidth is 118
         // before the decrement below.
         totalWidth += labelWidth2 + valueWidth2 + spaceWidth + 5;
      }

      // A title wider than both columns together widens the label column, so labelWidth +
      // valueWidth equals titleWidth. For example, title 80 with columns 32 + 20 adds 28 to
      // labelWidth.
      if (titleWidth > (labelWidth + valueWidth))
      {
         labelWidth += titleWidth - (labelWidth + valueWidth);
      }

      totalWidth--;

      // The 7-pixel strip that holds the selection check mark; paint uses the same 7 when placing
      // text.
      int fieldWidth = showSelectionMarkers ? 7 : 0;

      int width;
      // Line mode is a single text row; stacked mode counts title rows as well.
      int height = lineMode ? fm.getHeight() : lineInfos.size()*fm.getHeight();

      Rectangle bounds = getBounds();
      if (lineMode)
      {
         width = totalWidth;
      }
      else
      {
         // Marker strip, a 4-pixel margin, both columns and two spaces. For example, 7 + 4 + 32 +
         // 20 + 4 + 4 = 71 pixels.
         width = fieldWidth + 4 + labelWidth + valueWidth + spaceWidth + spaceWidth;
      }

      Point p = clampToParent(bounds.x, bounds.y, width, height);
      // Skips setBounds2 when both the clamped position and the size are unchanged, which avoids a
      // needless move and redraw.
      if (p.x == bounds.x && p.y == bounds.y && 
          bounds.height == height && width == bounds.width)
      {
         // Nothing to do.
      }
      else
      {
         // When the view sits on the right half of its parent, keep its
         // right edge in place while the width changes.
         if (!lineMode)
         {
            Rectangle oldBounds = getBounds();
            Container parent = getParent();
            if (oldBounds.width > 0)
            {
               // When the view's x is at or beyond half the parent's width, x moves by the width
               // change to keep the right edge fixed. For example, a width going from 100 to 80
               // moves x right by 20.
               boolean doCenter =
                  width != oldBounds.width &&
                  parent != null &&
                  ((parent.getWidth()/2) <= bounds.x);

               if (doCenter)
               {
                  int shift = oldBounds.width - width;
                  bounds.x += shift;
               }
            }
         }

         // setBounds2 applies the pending under-layer-group y adjustment and clamps to the parent
         // again.
         setBounds2(bounds.x, bounds.y, width, height);
      }

      this.repaint2();
   }

   @Override
   public final void repaint2()
   {
      super.repaint2();
   }

   @Override
   public final void paint(Graphics g)
   {
      Dimension size = getSize();
      // A zero-sized view, such as one before its first layout, draws nothing.
      if (size.width == 0 || size.height == 0)
      {
         return;
      }

      Graphics2D g2 = (Graphics2D)g;

      g2.setColor(background);
      g2.fillRect(0, 0, size.width, size.height);

      // The background fill above runs with the incoming composite. Border and text are drawn with
      // a fully opaque source-over composite.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
      g2.setColor(borderColor);
      g2.drawRect(0, 0, size.width - 1, size.height - 1);

      int lineCount = lineInfos.size();

      FontMetrics fm = g.getFontMetrics();

      int fontHeight = fm.getHeight();
      int fontAscent = fm.getAscent();
      g.setFont(getFont());

      int x = 0;

      // Force antialiasing on
      Object oldAALevel = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // Both hints are saved so they can be restored after the loop; the Graphics object may be
      // shared with other painting.
      Object oldTextAALevel = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      GuiUtil.setActiveTextAntialiasing(g2);
      // The current selection is read once per paint and decides which rows get a check mark.
      VisualObject selectedVisualObject = chartPanel.getChartSpace().getSelectedVisualObject();
      LayerObject  selectedLayerObject = chartPanel.getChartSpace().getSelectedLayerObject();

      for (int i = 0; i < lineCount; i++)
      {
         ILineInfo line = (ILineInfo)lineInfos.get(i);

         String  label        = line.getLabel();
         String  value        = line.getValue();
         boolean isTitle      = line instanceof TitleLineInfo;
         LayerObject layerObject  = line.getLayerObject();
         VisualObject visualObject = line.getVisualObject();

         // Rows stack at multiples of the font height; in line mode every entry shares the top
         // row.
         int y = lineMode ? 0 : i*fontHeight;
         Color textColor = line.getColor();

         if (lineMode)
         {
            String text = label + " " + value;
            int width = fm.stringWidth(text);

            // Each line-mode entry starts 2 pixels after the previous separator and ends with a
            // separator 1 pixel before the next x. For example, a first entry 50 pixels wide is
            // drawn at x 2, x becomes 55, and the separator sits at 54.
            x += 2;
            g.setColor(textColor);
            g.drawString(text, x, y + fontAscent);
            x += (width + 3);
            g.setColor(borderColor);
            g.drawLine(x - 1, 0, x - 1, size.height - 1);
         }
         else
         {
            Container panel = getRealPanel();
            if (isTitle)
            {
               g.setColor(foreground);
               int textLen = fm.stringWidth(label);
               // Title rows are centred on the real panel's width and underlined 2 pixels below
               // the baseline.
               g.drawString(label, (panel.getWidth() - textLen) / 2, y + fontAscent);
               g.setColor(borderColor);
               g.drawLine(0, y + fontAscent + 2, panel.getWidth() - 1, y + fontAscent + 2);
            }
            else
            {
               if (showSelectionMarkers)
               {
                  // Draw the selection check mark.
                  if (selectedVisualObject != null)
                  {
                     // A row is marked if its layer object is the selected layer or its visual
                     // object is the selected visual object. Both tests need a selected visual
                     // object, so a layer selection alone marks nothing.
                     if ((layerObject != null && layerObject == selectedLayerObject) ||
                         (visualObject == selectedVisualObject))
                     {
                        g.setColor(foreground);
                        // The mark is a small tick drawn with short lines in columns 2 to 7 around
                        // the row's vertical middle.
                        int yc = y + (fontHeight/2);
                        
                        g.drawLine(2, yc, 3, yc);
                        g.drawLine(3, yc+1, 5, yc+1);
                        g.drawLine(4, yc+2, 4, yc+2);
   
                        g.drawLine(5, yc, 6, yc);
                        g.drawLine(6, yc-1, 7, yc-1);
                        g.drawLine(7, yc-2, 7, yc-2);
                     }
                  }
               }

               int selectionImageWidth = showSelectionMarkers ? 7 : 0;

               g.setColor(textColor);
               // The label is left-aligned after the marker strip, 2 pixels and half a space.
               g.drawString(label, selectionImageWidth + 2 + spaceWidth/2, y + fontAscent);
               // The value is right-aligned: its right edge sits at the marker strip + 2 +
               // labelWidth + 1.5 spaces + valueWidth, so values of different widths line up on
               // the right.
               g.drawString(value, selectionImageWidth + 2 + labelWidth + spaceWidth + spaceWidth/2 + valueWidth - fm.stringWidth(value), y + fontAscent);
            }
         }
      }

      // Restore anti-aliasing to its original state
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAALevel);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAALevel);
   }

   public final void mousePressed(MouseEvent evt)
   {
      // Saved on every press, inside the strip or not, because dragging measures from this point.
      pressX = evt.getX();
      pressY = evt.getY();

      int button = evt.getButton();
      int clickCount = evt.getClickCount();

      // Presses in the left 9 pixels with the left or middle button act on the row's chart object;
      // this covers the 7-pixel marker strip and 2 more pixels.
      if (!lineMode && showSelectionMarkers && pressX < 9 &&
          (button == MouseEvent.BUTTON1 || button == MouseEvent.BUTTON2))
      {
         ChartSpace cs = chartPanel.getChartSpace();
         VisualObject selectedVisualObject;
         LayerObject  selectedLayerObject;

         int y = evt.getY();
         FontMetrics fm = getFontMetrics2(getFont());

         int fontHeight = fm.getHeight();

         // Integer division maps y to a row. For example, with a 15-pixel font, y 32 gives row 2.
         // Title rows count, so pressing on a title acts on its line's objects.
         int index = y / fontHeight;
         if (index < 0 || index >= lineInfos.size())
         {
            return;
         }

         ILineInfo l = (ILineInfo)lineInfos.get(index);
         LayerObject layerObject = l.getLayerObject();
         VisualObject visualObject = l.getVisualObject();

         selectedVisualObject = cs.getSelectedVisualObject();
         selectedLayerObject  = cs.getSelectedLayerObject();

         // A single left click on a row that is already marked clears the selection, so the strip
         // works as a toggle.
         if (button == MouseEvent.BUTTON1 && clickCount == 1 &&
             (
                // If the clicked object was a layer it will match the line objects layerObject, otherwise a single visual object is matched.
                (selectedVisualObject != null && layerObject != null && layerObject == selectedLayerObject) ||
                (visualObject != null && visualObject == selectedVisualObject)
             ))
         {
            cs.selectObject(null);
            this.repaint2();
            return;
         }
         else
         {
            ILineInfo line = l;

            // The visual object to select is resolved in order: the row's own visual object, then
            // the first plot of a SingleLayerStudy, then a RawDataLayerObject's plot, then the
            // first visual object of the layer.
            VisualObject vo = null;

            // First look for direct visualObjects on the line.
            VisualObject lineVO = line.getVisualObject();
            if (lineVO != null)
            {
               vo = lineVO;
            }

            // No direct visual objects. If the line has a backing layer object then
            // try to find a visual object of that to select.
            if (vo == null)
            {
               LayerObject lo = line.getLayerObject();
               if (lo != null)
               {
                  if (lo instanceof SingleLayerStudy)
                  {
                     SingleLayerStudy sls = (SingleLayerStudy)lo;
                     Enumeration plotObjects = sls.getPlots();
                     Object o = null;
                     if (plotObjects != null && plotObjects.hasMoreElements() && 
                         (o = plotObjects.nextElement()) instanceof VisualObject)
                     {
                        vo = (VisualObject)o;
                     }
                  }
                  else if (lo instanceof RawDataLayerObject)
                  {
                     RawDataLayerObject rdlo = (RawDataLayerObject)lo;

                     vo = rdlo.getPlot();
                  }
                  else
                  {
                     // Otherwise take the first visual object of the layer.
                     Enumeration visualObjects = lo.getLayer().getVisualObjects();
                     Object o = null;
                     if (visualObjects != null && visualObjects.hasMoreElements() &&
                         (o = visualObjects.nextElement()) instanceof VisualObject)
                     {
                        vo = (VisualObject)o;
                     }
                  }
               }
            }

            if (vo != null)
            {
               cs.selectObject(vo);
               // With the middle button, the object is selected, and if the chart space allows the
               // change it is notified and handling stops with no repaint and no dialog.
               if (button == MouseEvent.BUTTON2 && cs.allowSelectionChange((Selectable)vo))
               {
                  cs.notifySelectableChanged((Selectable)vo);
                  return;
               }
               else
               {
                  this.repaint2();
               }
            }

            // A double-click in the strip opens a property dialog, whether or not a visual object
            // was found.
            if (clickCount == 2)
            {
               // The editor source is the found object's owner, falling back to the currently
               // selected layer object, and then the visual object itself.
               LayerObject target = vo != null ? vo.getOwner() : cs.getSelectedLayerObject();

               PropertyEditorCollection c = null;

               if (target instanceof PropertyEditorCollection)
               {
                  c = (PropertyEditorCollection)target;
               }
               else if (vo instanceof PropertyEditorCollection)
               {
                  c = (PropertyEditorCollection)vo;
               }

               if (c == null) return;

               PropertyEditor pe = c.getPropertyEditor();
               // The dialog opens only for editors that are ChartObjectPropertiesPanel. It is
               // built from the whole chart space, not from the object found here.
               if (pe != null && pe instanceof ChartObjectPropertiesPanel)
               {
                  ChartObjectPropertiesGroupDialog dialog = new ChartObjectPropertiesGroupDialog(chartPanel.getChartSpace());
                  dialog.showDialog();
               }
            }
         }
      }
      else if (clickCount == 2 && button == MouseEvent.BUTTON1)
      {
         // A left double-click outside the strip, or any left double-click in line mode, switches
         // between line and stacked layout.
         setLineMode(!lineMode);
         // Let the chart footers pick up the mode change.
         chartPanel.getChartSpace().postFooterUpdate();
      }
   }

   public final void mouseDragged(MouseEvent evt)
   {
      int x = evt.getX();
      int y = evt.getY();

      // Cleared in mouseReleased; isDragging reports it to other code.
      dragging = true;

      dragX = x;
      dragY = y;
      dragRunnable.run();
   }

   public final void mouseMoved(MouseEvent evt)
   {
      int x = evt.getX();

      // The hand cursor appears over the same strip that mousePressed treats as clickable.
      setCursor(!lineMode && showSelectionMarkers && x < 9 ?
                GuiUtil.handCursor :
                GuiUtil.defaultCursor);

      // The event point is turned into parent coordinates so the layer group under the view can
      // update its own cursor as if the view were not there.
      int globalX = getBounds().x + evt.getX();
      int globalY = getBounds().y + evt.getY();

      LayerGroup lg = chartPanel.getLayerGroupAt(globalX, globalY);
      if (lg != null)
      {
         Rectangle bounds = lg.getBounds();
         lg.updateCursor(globalX - bounds.x, globalY - bounds.y);
      }

      Container child = getRealPanel();
      if (child instanceof JComponent)
      {
         JComponent component = (JComponent)child;
         // The tooltip is cleared on every move and set again only over the strip, so it never
         // stays once the pointer leaves it.
         component.setToolTipText(null);

         if (!lineMode && showSelectionMarkers && x < 9)
         {
            int y = evt.getY();
            FontMetrics fm = getFontMetrics2(getFont());

            int fontHeight = fm.getHeight();

            // Row lookup as in mousePressed. Out-of-range rows leave no tooltip; a title row shows
            // its line's title.
            int index = y / fontHeight;
            if (index >= 0 && index < lineInfos.size())
            {
               ILineInfo l = (ILineInfo)lineInfos.get(index);
               if (l != null)
               {
                  String title = l.getTitle();
                  component.setToolTipText(title);
               }
            }
         }
      }
   }

   public final void mouseEntered(MouseEvent evt) {}
   /**
    * Only clears the drag flag; the position was already applied on each drag event.
    */
   public final void mouseReleased(MouseEvent evt) {dragging = false;}
   public final void mouseExited(MouseEvent evt)  {}
   public final void mouseClicked(MouseEvent evt) {}

   private void positionBelowLayerGroup()
   {
      // Looks for the first sibling underlay whose chameleon panel is a LayerGroup. Without a
      // parent or such a sibling, the view stays where it is.
      Container outer = getParent();
      if (outer != null)
      {
         int componentCount = outer.getComponentCount();
         for (int i = 0; i < componentCount; i++)
         {
            Component child = outer.getComponent(i);
            if (child instanceof ChameleonPanelUnderlay &&
                ((ChameleonPanelUnderlay)child).getChameleonPanel() instanceof LayerGroup)
            {
               Rectangle bounds = child.getBounds();
               // x is fixed at 1 and y at the group's bottom; the flag then makes the next
               // setBounds2 lift the view by its own height.
               setLocation(1, bounds.y + bounds.height);
               adjustYOnNextMove = true;
               break;
            }
         }
      }
   }

   /**
    * Pushes the rectangle inside the parent, right and bottom edges first and then the top-left
    * corner. For example, in a parent 300 wide, x 280 with width 50 becomes 250, and width 400
    * gives -100, which is clamped to 0. With no parent or a zero-sized parent, x and y are
    * returned unchanged.
    */
   private Point clampToParent(int x, int y, int width, int height)
   {
      Container parent = getParent();
      if (parent != null)
      {
         Dimension parentSize = parent.getSize();

         if (parentSize.width > 0 && parentSize.height > 0)
         {
            if (x + width > parentSize.width)
            {
               x = parentSize.width - width;
            }
            if (y + height > parentSize.height)
            {
               y = parentSize.height - height;
            }

            if (x < 0)
            {
               x = 0;
            }
            if (y < 0)
            {
               y = 0;
            }
         }
      }
      return new Point(x, y);
   }

   @Override
   public final void setBounds2(int x, int y, int width, int height)
   {
      // The pending adjustment applies to one call only, so later resizes keep their y.
      if (adjustYOnNextMove)
      {
         y -= height;
         adjustYOnNextMove = false;
      }

      Point p = clampToParent(x, y, width, height);

      super.setBounds2(p.x, p.y, width, height);
   }

   @Override
   public final void setLocation(int x, int y)
   {
      Rectangle bounds = getBounds();
      // Clamps using the current size, so a drag cannot carry the view past the parent's edges.
      Point p = clampToParent(x, y, bounds.width, bounds.height);

      int paneCount = chartPanel.getPaneCount();

      // The offscreen buffers of every pane's layer group and of the chart panel are redrawn
      // before the move, so what lies under the old position is repainted.
      for (int i = 0; i < paneCount; i++)
      {
         LayerGroup group = chartPanel.getLayerGroup(i);
         Container child = group.getRealPanel();
         if (child instanceof Offscreenable)
         {
            Offscreenable o = (Offscreenable)child;
            o.redraw();
         }
      }
      Container child = chartPanel.getRealPanel();
      if (child instanceof Offscreenable)
      {
         Offscreenable o = (Offscreenable)child;
         o.redraw();
      }

      super.setLocation(p.x, p.y);
      // Any move, including one from positionBelowLayerGroup, counts as placed, so setData no
      // longer repositions.
      initialized = true;
   }

   public final Color getFg() {
      return foreground;
   }

   /**
    * The colour setters only store the value; the change shows on the next paint.
    */
   public final void setFg(Color newValue) {
      foreground = newValue;
   }

   public final Color getBg() {
      return background;
   }

   public final void setBg(Color newValue) {
      background = newValue;
   }

   public final Color getBorderColor() {
      return borderColor;
   }

   public final void setBorderColor(Color newValue) {
      borderColor = newValue;
   }

   public final boolean isUseTitles()
   {
      return useTitles;
   }

   public final void setUseTitles(boolean newUseTitles)
   {
      if (newUseTitles != useTitles)
      {
         useTitles = newUseTitles;
         // Rebuilds only when the view is visible and has data; otherwise the flag waits for the
         // next setData.
         if (isVisible() && data != null)
         {
            setData(data);
            getRealPanel().repaint();
         }
      }
   }

   /**
    * Row for one data line. In stacked mode with titles it shortens the label because a title row
    * above already names the group.
    */
   final class DataViewLineInfo implements ILineInfo
   {
      private DataViewLine line;
      private DataView view;

      private DataViewLineInfo(DataViewLine line)
      {
         this.view = DataView.this;
         
         this.line = line;
      }

      public final String getValue()
      {
         return line.getValue();
      }

      public final String getTitle()
      {
         return line.getTitle();
      }

      public final String getLabel()
      {
         // In line mode or without titles, the line's full label is used as it is.
         if (lineMode ||
             !useTitles)
         {
            return line.getLabel();
         }

         String name = line.getName();
         LayerObject lobj = line.getLayerObject();

         // FunctionStudy names are kept whole, even when they contain a dot.
         if (lobj instanceof FunctionStudy)
         {
            return name;
         }

         String shortName = null;
         // Drops everything up to and including the first dot, so "ABC.close" becomes "close". A
         // dot at index 0 or no dot keeps the name whole.
         int dotPos = name.indexOf('.');
         if (dotPos > 0)
         {
            shortName = name.substring(dotPos + 1);
            return shortName;
         }

         return name;
      }

      public final LayerObject getLayerObject()
      {
         return line.getLayerObject();
      }

      public final VisualObject getVisualObject()
      {
         return line.getVisualObject();
      }

      /**
       * The line's background colour, which paint uses as this row's text colour.
       */
      public final Color getColor()
      {
         return line.getBackgroundColor();
      }

   }

   /**
    * Header row placed in front of a group of lines. It shares the first line's objects, so
    * clicking the header selects that line's object.
    */
   final class TitleLineInfo implements ILineInfo
   {
      private DataViewLine line;
      private DataView     view;

      private TitleLineInfo(DataViewLine line)
      {
         this.view = DataView.this;
         
         this.line = line;
      }

      public final String getValue()
      {
         return "";
      }

      public final String getTitle()
      {
         return line.getTitle();
      }

      public final String getLabel()
      {
         return getTitle();
      }

      public final LayerObject getLayerObject()
      {
         return line.getLayerObject();
      }

      public final VisualObject getVisualObject()
      {
         return line.getVisualObject();
      }

      /**
       * Titles are drawn in the view's foreground colour, read at paint time, so setFg also
       * recolours them.
       */
      public final Color getColor()
      {
         return view.foreground;
      }
   }

   /**
    * An interface to use for both title and data lines.
    */

   interface ILineInfo
   {
      String getValue();

      String getTitle();

      String getLabel();

      LayerObject getLayerObject();

      VisualObject getVisualObject();

      Color getColor();
   }

   /**
    * Moves the view by the current drag offset.
    */

   final class MyRunnable implements Runnable
   {
      private DataView view;

      private MyRunnable()
      {
         this.view = DataView.this;
      }

      public final void run()
      {
         
         // Offsets the current position by the distance from the press point to the drag point.
         // Because both are component-relative and the view moves with the pointer, each event
         // moves by the new delta; a press at (10,5) and a drag to (14,5) move the view right by
         // 4.
         Point p = new Point((view.dragX - view.pressX) +
                             view.getBounds().x,
                             (view.dragY - view.pressY) +
                             view.getBounds().y);

         view.setLocation(p.x, p.y);
      }
   }

   public final boolean isDragging()
   {
      return dragging;
   }
}
