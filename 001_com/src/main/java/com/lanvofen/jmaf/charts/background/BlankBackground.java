/*
 * Background painter that fills the component with its own background color, or with white when
 * printing in printer-friendly mode, sizing the fill from the print size while printing and from
 * the component otherwise.
 */
package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.BackgroundPainter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Plain background painter.
 *
 */
public class BlankBackground implements BackgroundPainter
{
   public final void paint(Graphics g, Component component, ChartSpace chartSpace, RenderingContext renderingContext)
   {
      // Nothing is painted for a component that is not on screen.
      if(!component.isShowing())
         return;
      
      Dimension size;
      
      // While printing the page size from the rendering context is used instead of the component
      // size.
      if(renderingContext.isPrinting())
         size = renderingContext.getSize();
      else
         size = component.getSize();      
      
      // Printer-friendly printing forces white, ignoring the component background.
      g.setColor(renderingContext.isPrinting() && renderingContext.isPrinterFriendly()
                 ? PrintUtils.white : component.getBackground());
      g.fillRect(0, 0, size.width, size.height + 30);
   }
}
