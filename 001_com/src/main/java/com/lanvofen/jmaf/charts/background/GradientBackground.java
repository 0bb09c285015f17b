/*
 * Background painter that splits the chart elements' bounding rectangle into horizontal bands,
 * filled from top to bottom with colors interpolated between two end colors. The constructor
 * computes the whole color table once; paint only positions the bands relative to the component
 * and fills those that overlap it. Printer-friendly printing replaces the gradient with plain
 * white.
 */
package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.BackgroundPainter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Gradient background painter.
 *
 */
public class GradientBackground implements BackgroundPainter
{
   /**
    * @param topColor Color at the top of chart pane
    * @param bottomColor Color at the bottom of chart pane
    * @param numColorGradations  Number of color gradations.
    */
   public GradientBackground(final Color topColor,
                             final Color bottomColor,
                             final int numColorGradations)
   {
      // At least two gradations are needed, because the interpolation divides by
      // numColorGradations - 1.
      if (Debug.parametersChecked)
      {
         Debug.requireTrue(topColor != null);
         Debug.requireTrue(bottomColor != null);
         Debug.requireTrue(numColorGradations >= 2);
      }

      // Linear interpolation per channel with integer division; e.g. black to white with 3
      // gradations gives 0, (255*1 + 0*1)/2 = 127 and 255.
      this.colors = new Color[numColorGradations];
      for (int i = 0; i < numColorGradations; i++)
      {
         colors[i] = new Color((bottomColor.getRed() * i + topColor.getRed() *
                                (numColorGradations - 1 - i)) /
                               (numColorGradations - 1),
                               (bottomColor.getGreen() * i +
                                topColor.getGreen() * (numColorGradations - 1 -
                                                          i)) /
                               (numColorGradations - 1),
                               (bottomColor.getBlue() * i +
                                topColor.getBlue() * (numColorGradations - 1 -
                                                         i)) /
                               (numColorGradations - 1));
      }

      // Index 0 reduces to topColor*(n-1)/(n-1) and the last index to bottomColor, so both ends
      // match exactly.
      if (Debug.assertsEnabled)
      {
         Debug.assertTrue(colors[0].equals(topColor));
         Debug.assertTrue(colors[numColorGradations - 1].equals(bottomColor));
      }
   }


   public final void paint(Graphics g, Component component, ChartSpace chartSpace, RenderingContext renderingContext)
   {
      if(!component.isShowing())
         return;
      
      Dimension size;
      
      if(renderingContext.isPrinting())
         size = renderingContext.getSize();
      else
         size = component.getSize();
      
      // Printer-friendly printing paints plain white and skips the gradient.
      if(renderingContext.isPrinting() && renderingContext.isPrinterFriendly())
      {
         g.setColor(renderingContext.isPrinting() && renderingContext.isPrinterFriendly()
                 ? PrintUtils.white : component.getBackground());
         g.fillRect(0, 0, size.width, size.height);
         return;
      }

      Point loc = component.getLocation();
      Rectangle rect = chartSpace.getElementsBoundingRectangle();
      // Offset of the elements rectangle inside this component, since the rectangle and the
      // component location share one coordinate space.
      int zeroY = rect.y - loc.y;

      for(int w = 0; w < colors.length; w++)
      {
         // Bands split the rectangle height evenly; e.g. a height of 300 with 3 colors gives
         // 0-100, 100-200 and 200-300, each shifted by zeroY.
         int y1 = rect.height * w / colors.length + zeroY;
         int y2 = rect.height * (w + 1) / colors.length + zeroY;
         // Bands lying wholly outside the component are skipped; only the span from zeroY to zeroY
         // plus the rectangle height is filled.
         if(y2 >= 0 && y1 < size.height)
         {
            g.setColor(colors[w]);
            g.fillRect(0, y1, size.width, y2 - y1);
         }
      }
   }


   private Color colors[];
}
