/*
 * Translucent rectangle annotation, spanning its earliest to latest x and its highest to lowest y,
 * that ignores hit tests so it cannot be picked with the mouse. draw fills the area at 40% opacity
 * in the annotation color, restores the previous composite, then outlines it in a color shifted
 * from the fill, switching to XOR mode and back when draw mode 4 is requested.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class ZoomInRectangle extends SolidAnnotation
{
   public ZoomInRectangle()
   {
      super();
   }


   public ZoomInRectangle(ZoomInRectangle rhs)
   {
      super(rhs);
   }


   /**
    * The copy constructor passes the copy on to SolidAnnotation, so the copy gets its own control
    * points.
    */
   public final Object clone()
   {
      ZoomInRectangle object = (new ZoomInRectangle(this));

      return object;
   }


   public final String getName()
   {
      return "ZoomInRectangle";
   }


   public final String getDescription()
   {
      return languageManager.getString("comp.chart.tool.zin");
   }


   /**
    * Overridden here because this Annotation doesn't respond to hit-tests.
    */
   public final boolean hitTest(int x, int y, XCoordinateMapper xMapper,
                                YCoordinateMapper yMapper,
                                BarWidthSupplier2 barWidthSupplier,
                                FormatDefinition formatDefinition)
   {
      // Always false, so the rectangle is never selected by a click.
      return (false);
   }


   public final void draw(
         Graphics g,
         XCoordinateMapper xMapper, YCoordinateMapper yMapper,
         ConstDateTime minDateTime, ConstDateTime maxDateTime,
         BarWidthSupplier2 barWidthSupplier,
         FormatDefinition formatDefinition,
         int drawMode, Color myColor, Color xorColor)
   {
      // Pixel bounds from SolidAnnotation: x1 to x2 grow left to right and y1 to y2 grow downward
      // in screen space.
      int x1 = getEarliestX(xMapper, barWidthSupplier);
      int x2 = getLatestX(xMapper, barWidthSupplier);

      int y1 = getHighestY(yMapper);
      int y2 = getLowestY(yMapper);

      g.setColor(getColor());
      // draw mode 4 paints in XOR mode
      if (drawMode == 4)
         g.setXORMode(xorColor);

      // The Graphics is assumed to be a Graphics2D so the alpha composite can be set.
      Graphics2D g2 = (Graphics2D)(g);
      // The composite is saved so the 0.4 alpha applies only to the fill and not to the outline.
      Composite originalComposite = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            0.4f));

      // The +1 makes both bounds inclusive, e.g. x1 10 and x2 20 fill 11 pixels.
      g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
      g2.setComposite(originalComposite);

      // Outline color is the fill color shifted by -150 through GuiUtil.
      g.setColor(GuiUtil.shiftColor(getColor(), -150));
      g.drawRect(x1, y1, x2 - x1 + 1, y2 - y1 - 1);

      // Restores normal painting so later drawing on the same Graphics is not XORed.
      if (drawMode == 4)
         g.setPaintMode();
   }  //draw
}
