package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ImageBackgroundPainter;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;

/**
 * This class allows the user to render an image
 * in the bottom left corner of the chart
 * with horizontal shift from the left edge
 * of a canvas
 *
 */
public class
BottomLeftImageWithHorizontalShift
   extends ImageBackgroundPainter
{
   /**
    * This constructor offsets the image by the
    * specified amount of horizontal pixels
    *
    * @param image Image that needs to be
    * painted;
    * @param horizontalShift Number of
    * pixels to offset the image from
    * the left edge of the canvas
    */
   public
   BottomLeftImageWithHorizontalShift(Image image,
                                      int horizontalShift)
   {
      // The shift is added to the standard 3-pixel left margin.
      super(image);

      this.horizontalShift = horizontalShift;
   }  //BottomLeftImageWithHorizontalShift()


   /**
    * This constructor offsets the image from
    * the left edge of the canvas by the
    * specified amount of pixels and
    * applies the specified opacity
    * to the image
    *
    * @param image Image that needs to be
    * painted;
    * @param opacity Opacity level for
    * the image;
    * @param horizontalShift Number of
    * pixels to offset the image from
    * the left edge of the canvas
    */
   public
   BottomLeftImageWithHorizontalShift(Image image,
                                      double opacity,
                                      int horizontalShift)
   {
      // Same as the other constructor, with the opacity passed on to the image painter.
      super(image, opacity);

      this.horizontalShift = horizontalShift;
   }  //BottomLeftImageWithHorizontalShift()


   /**
    * Same placement rules as BottomLeftImage: fill always, draw the image only on the last layer
    * group. Only the X position differs.
    */
   public final void
   paint(Graphics graphics, Component component,
         ChartSpace chartSpace, RenderingContext renderingContext)
   {
      if (!component.isShowing())
         return;

      final Dimension               size;

      if (renderingContext.isPrinting())
         size = renderingContext.getSize();
      else
         size = component.getSize();

      graphics.setColor(renderingContext.isPrinting() &&
                        renderingContext.isPrinterFriendly()?
                        PrintUtils.white: component.getBackground());

      graphics.fillRect(0, 0, size.width, size.height);

      if (!(component instanceof ChameleonPanelUnderlay))
         return;

      final ChameleonPanelUnderlay  underlay
         = (ChameleonPanelUnderlay) component;

      final ChameleonPanel          chameleonPanel =
         underlay.getChameleonPanel();

      if (!(chameleonPanel instanceof LayerGroup))
         return;

      final Enumeration             enumeration =
         chartSpace.getLayerGroups();

      LayerGroup                    topLayerGroup = null;

      // Leaves topLayerGroup set to the last group, or null when there are none, so only that
      // group draws the image.
      while(enumeration.hasMoreElements())
         topLayerGroup = (LayerGroup) enumeration.nextElement();

      /*
       * Proceed only if the current layer group is the top layer group
       */
      if (topLayerGroup != chameleonPanel)
         return;

      final int                     width = image.getWidth(component);
      final int                     height = image.getHeight(component);

      // An image whose size is not yet known reports -1, so drawing waits until it has loaded.
      if(width <= 0 || height <= 0)
         return;

      // For example, a shift of 20 puts the image's left edge at x = 23. A negative shift moves
      // the image into or past the margin.
      drawAt(graphics, component, 3 + horizontalShift,
             size.height - height - 3, renderingContext);
   }  //paint


   /**
    * Set only in the constructors.
    */
   private int                   horizontalShift;
}  //BottomLeftImageWithHorizontalShift
