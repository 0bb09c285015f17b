package com.lanvofen.livecharts.print.table;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.table.TableColumn;

/**
 * JTable with support for header and footer
 * drawn with java.awt.Graphics2D only and
 * thus can be printed on printer device.
 * 
 */
public abstract class VirtualPrinterFriendlyTable extends PrinterFriendlyTable {
   
    
   public VirtualPrinterFriendlyTable() {
      super();
   }   
   
   
   
   /**
    * VirtualTablePrintable reads this once at construction. Under FIT_WIDTH it decides whether the
    * page is scaled down.
    */
   public abstract int getTotalColumnWidth();
   

   
   public abstract TableColumn getColumn(int index);
   
   
   
   public abstract boolean hasHeader();
   
   
   
   /**
    * Header and footer heights are read only at printable construction, and only when hasHeader or
    * hasFooter is true.
    */
   public abstract int getHeaderHeight();
   
   
   
   public abstract boolean hasFooter();
   
   
   
   public abstract int getFooterHeight();
   
   
   
   public abstract void paintHeader(Graphics2D g2);
   
   
   
   public abstract void paintFooter(Graphics2D g2);
   
   

   public void print(Graphics g){
      super.print(g);
   }

}
