package com.lanvofen.livecharts.print.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Printable for a VirtualPrinterFriendlyTable,
 * drawn with Graphics2D only.
 * 
 */
public final class VirtualTablePrintable extends AbstractTablePrintable {
   
   private VirtualPrinterFriendlyTable table;
   private final MessageFormat headerFormat;
   private final MessageFormat footerFormat;
   private boolean started = false;
   
   
   
   /**
    * Header and footer heights are copied here. Later changes to the table are not seen by this
    * printable. The header and footer texts are drawn as CustomTablePrintable draws them.
    */
   public VirtualTablePrintable(VirtualPrinterFriendlyTable table, JTable.PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
      super(table, printMode);
      this.table = table;
      this.headerFormat = headerFormat;
      this.footerFormat = footerFormat;
      
      totalColumnWidth = table.getTotalColumnWidth();
      if (table.hasHeader())
         headerClip.height = table.getHeaderHeight();
      
      if (table.hasFooter())
         footerClip.height = table.getFooterHeight();
      
   }
   
   
   
   
   /**
    * assumes graphics is always instance of Graphics2D
    */
   public final int print(Graphics g, PageFormat f, int pi) throws PrinterException{

      int imageableW = (int)f.getImageableWidth();
      int imageableH = (int)f.getImageableHeight();
      if (imageableW <= 0)
         throw new PrinterException("Width of printable area is too small.");
      
      if (imageableH <= 0)
         throw new PrinterException("Height of printable area is too small.");
      
      Font headerFont = table.getFont().deriveFont(Font.BOLD, 14f);
      Font footerFont = table.getFont().deriveFont(Font.PLAIN, 10f);
      int headerTextH = CustomTablePrintable.textHeight(g, headerFormat, headerFont);
      int footerTextH = CustomTablePrintable.textHeight(g, footerFormat, footerFont);
      
      // For example, with FIT_WIDTH, columns 1000 wide and an imageable width of 500, the scale is
      // 0.5 and each page lays out 1000 table pixels. In any other case the scale is 1.
      double scale = (printMode == JTable.PrintMode.FIT_WIDTH && totalColumnWidth > imageableW) ? (double)imageableW / totalColumnWidth : 1d;
      
      // Layout only moves forward from lastPage to pi, so pages must be requested in increasing
      // order. Because of the started check, the first call never returns NO_SUCH_PAGE, so even an
      // empty table prints one page.
      while (lastPage < pi){
         if (row >= table.getRowCount() && col == 0 && started)
            return Printable.NO_SUCH_PAGE;
         
         // Rows get the imageable height minus the header and footer and their texts, converted
         // to unscaled table units.
         findNextClip((int)(imageableW / scale), (int)((imageableH - headerTextH - footerTextH - headerClip.height - footerClip.height) / scale));
         lastPage++;
      }
      started = true;

      Graphics2D g2d = (Graphics2D)g;
      
      //set translate at the top-left corner of the imageable area inside PageFormat area
      g2d.translate(f.getImageableX(), f.getImageableY());
      
      pageRect.x = 0;
      pageRect.y = 0;
      pageRect.width = imageableW;
      pageRect.height = imageableH;      
      g2d.clip(pageRect);
      g2d.setColor(Color.black);
      Object[] pageNumber = {Integer.valueOf(pi + 1)};
      if (headerFormat != null)
         CustomTablePrintable.drawText(g2d, headerFormat.format(pageNumber), headerFont, imageableW, g2d.getFontMetrics(headerFont).getAscent());
      if (footerFormat != null)
         CustomTablePrintable.drawText(g2d, footerFormat.format(pageNumber), footerFont, imageableW, imageableH - g2d.getFontMetrics(footerFont).getDescent());
      g2d.translate(0, headerTextH);
      
      Shape memClip;
      AffineTransform memTrans;
      if (scale != 1d) {
         g2d.scale(scale, scale);
      }
      else {
         // Centers an unscaled page. For example, with an imageable width of 600 and a clip width
         // of 500, the margin is 50.
         int horizMargin = (imageableW - clip.width) / 2;
         g2d.translate(horizMargin, 0);
      }        
     
      // Each section resets to this saved transform and clip, then translates down past the
      // sections already drawn.
      memTrans = g2d.getTransform();
      memClip = g2d.getClip();

      //print header
      if (table.hasHeader()){
         headerClip.x = clip.x;
         headerClip.width = clip.width;
         
         // align the header horizontally with the printed columns
         g2d.translate(-headerClip.x, 0);  
         g2d.clip(headerClip);
         table.paintHeader(g2d);
         g2d.setTransform(memTrans);
         g2d.setClip(memClip);
         g2d.translate(0, headerClip.height);
      }

      //print the data...
      //tableview is offset from the clip rectangle start by this amount
      g2d.translate(-clip.x, -clip.y); 
      g2d.clip(clip);
      table.print(g2d);
      g2d.setTransform(memTrans);
      g2d.setClip(memClip);
      // Moves to the top of the footer, measured from the saved origin: header height plus row
      // height.
      g2d.translate(0, clip.height + headerClip.height);
      
      //print footer
      if (table.hasFooter()) {
         footerClip.x = clip.x;
         footerClip.width = clip.width;
         
         // align the footer horizontally with the printed columns
         g2d.translate(-footerClip.x, 0);  
         g2d.clip(footerClip);
         
         table.paintFooter(g2d);
         g2d.setColor(Color.black);
         // Separator line along the top edge of the footer.
         g2d.drawLine(0, 0, clip.width, 0);
         g2d.setTransform(memTrans);
         g2d.setClip(memClip);
         g2d.translate(0, footerClip.height);
      }
      
      g2d.setTransform(memTrans);
      g2d.setClip(memClip);
      g2d.setColor(Color.black);
      // Outline around header, rows and footer together. Missing sections count with their clip
      // height, which is 0 unless set at construction.
      g2d.drawRect(0, 0, clip.width, headerClip.height + clip.height + footerClip.height);
      
      return Printable.PAGE_EXISTS;

   }
   
   
   
   protected final TableColumn getColumn(int i){
      return table.getColumn(i);
   }
      
   
   
     
}
