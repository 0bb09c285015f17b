/*
 * Background painter that fills the component like a plain background and then draws its image
 * near the bottom-right corner. Drawing happens only for a ChameleonPanelUnderlay whose panel is
 * the last layer group enumerated by the chart space, so the image appears once per chart. It
 * waits until the image size is known and keeps a 3-pixel margin from the right and bottom edges.
 */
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
 * Bottom right image background
 *
 */
public class
BottomRightImage extends ImageBackgroundPainter
{
   public
   BottomRightImage(Image image)
   {
      super(image);
   }


   public
   BottomRightImage(Image image, double opacity)
   {
      super(image, opacity);
   }


   public final void
   paint(Graphics graphics, Component component,
         ChartSpace chartSpace, RenderingContext renderingContext)
   {
      // Skips all painting for a component that is not on screen.
      if (!component.isShowing())
         return;

      final Dimension               size;

      // While printing, the rendering context supplies the size used for the fill and for
      // placement.
      if (renderingContext.isPrinting())
         size = renderingContext.getSize();
      else
         size = component.getSize();

      graphics.setColor(renderingContext.isPrinting() &&
                        renderingContext.isPrinterFriendly()?
                        PrintUtils.white: component.getBackground());

      graphics.fillRect(0, 0, size.width, size.height);

      // Only an underlay exposes the panel it backs; any other component gets the fill alone.
      if (!(component instanceof ChameleonPanelUnderlay))
         return;

      final ChameleonPanelUnderlay  underlay
         = (ChameleonPanelUnderlay) component;

      final ChameleonPanel          chameleonPanel =
         underlay.getChameleonPanel();

      // Panels that are not layer groups get the fill alone.
      if (!(chameleonPanel instanceof LayerGroup))
         return;

      final Enumeration             enumeration =
         chartSpace.getLayerGroups();

      LayerGroup                    topLayerGroup = null;

      // Whatever group the enumeration yields last is taken as the top group.
      while(enumeration.hasMoreElements())
         topLayerGroup = (LayerGroup) enumeration.nextElement();

      /*
       * Proceed only if the current layer group is the top layer group
       */
      if (topLayerGroup != chameleonPanel)
         return;

      // AWT returns -1 while the image is still loading, which the check below treats as not
      // ready.
      final int                     width = image.getWidth(component);
      final int                     height = image.getHeight(component);

      if(width <= 0 || height <= 0)
         return;

      // Example: a component of 800×400 and an image of 100×50 put the corner at (697, 347), 3
      // pixels in from the right and bottom edges.
      drawAt(graphics, component, size.width - width - 3,
             size.height - height - 3, renderingContext);
   }  //paint
}  //BottomRightImage
