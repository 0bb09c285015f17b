/*
 * Background painter that fills the component and then draws its image centered on the screen
 * bounding rectangle of all layer groups. Because that rectangle may span several components, each
 * component works out where the centered image falls relative to its own screen location and draws
 * it only if the two areas overlap. The two Rectangle fields are reused on every paint call.
 */
package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ImageBackgroundPainter;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This background image class centers itself on the layer groups.
 *
 */
public class
CenteredImage extends ImageBackgroundPainter
{
   public
   CenteredImage(Image image)
   {
      super(image);
   }


   public
   CenteredImage(Image image, double opacity)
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

      // While printing, the rendering context supplies the size used for the fill and the bounds.
      if (renderingContext.isPrinting())
         size = renderingContext.getSize();
      else
         size = component.getSize();

      graphics.setColor(renderingContext.isPrinting() &&
                        renderingContext.isPrinterFriendly()?
                        PrintUtils.white: component.getBackground());

      graphics.fillRect(0, 0, size.width, size.height);

      // A size of -1 means the image is still loading, so drawing waits.
      final int width = image.getWidth(component);
      final int height = image.getHeight(component);

      if(width <= 0 || height <= 0)
         return;

      final Point componentLocation = component.getLocation();

      final Rectangle rectangle =
            chartSpace.getLayerGroupsScreenBoundingRectangle();

      // Component area in the same coordinates as the layer-group rectangle, so the two can be
      // compared.
      componentBounds.setBounds(componentLocation.x,
                                componentLocation.y,
                                size.width, size.height);

      // Centers the image in the rectangle, e.g. a rectangle at x 0 and width 600 with an image
      // width of 100 gives x 250; integer division rounds an odd remainder down.
      imageBounds.setBounds(
            rectangle.x +
            ((rectangle.width - width) / 2),
            rectangle.y +
            ((rectangle.height - height) / 2), width, height);

      // Components that the centered image does not reach draw nothing more.
      if (componentBounds.intersects(imageBounds))
      {
         // Converts the image position to this component's own coordinates; e.g. image x 250 and
         // component x 200 give 50.
         drawAt(graphics, component, imageBounds.x - componentBounds.x,
                imageBounds.y - componentBounds.y, renderingContext);
      }
   }  //paint


   /**
    * Scratch rectangles reused between paints, so paint is not reentrant on one instance.
    */
   private Rectangle             componentBounds = new Rectangle();
   private Rectangle             imageBounds = new Rectangle();
}  //CenteredImage
