/*
 * Swing table that prints either inside a border or with a page header and footer, and switches to
 * print-friendly colors while it is being drawn for output. getPrintable picks the path from
 * withBorder, and both paths build a CustomTablePrintable over this table. print(Graphics) runs
 * the painting between preparePrintColors and restorePrintColors, which also set and clear the
 * printing flag.
 */
package com.lanvofen.livecharts.print.table;

import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.print.Printable;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class PrinterFriendlyTable extends JTable {
   
   private boolean withBorder = true;
   private boolean usePrintFriendlyColors = true;
   /**
    * True only between preparePrintColors and restorePrintColors, that is, while print(Graphics)
    * is running.
    */
   private boolean printing = false;

   
   /**
    * The default provider creates a fresh BorderPrintInfo on each call, so each bordered printable
    * gets its own instance.
    */
   private BorderPrintInfoProvider borderPrintInfoProvider = new BorderPrintInfoProvider() {   
      public final BorderPrintInfo getBorderPrintInfo() {      
         return new BorderPrintInfo();
      }      
   };
   
   
   
   public PrinterFriendlyTable() {
      super();
   }
   
   
   
   public PrinterFriendlyTable(TableModel dm) {
      super(dm);
   }


   

   public Printable getPrintable(PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {      
      if (withBorder){
         // In bordered mode the header and footer formats are dropped: the table printable gets
         // neither, and the border wraps it.
         Printable tablePrintable = createPrintable(printMode, null);
         return new BorderAroundPrintable(tablePrintable, borderPrintInfoProvider.getBorderPrintInfo());
      }
      else
         return createPrintableWithHeaderFooter(printMode, headerFormat, footerFormat);
   }
   
   
   
   protected Printable createPrintable(PrintMode printMode, MessageFormat footerFormat){
      return new CustomTablePrintable(this, printMode, null, footerFormat);
   }
   
   
   
   protected Printable createPrintableWithHeaderFooter(PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat){  
      return new CustomTablePrintable(this, printMode, headerFormat, footerFormat);
   }

   
   
   
   
   public boolean usesCustomPrintLayout(){
      return false;
   }   
   
    
   
   public JComponent getFooter(){
      return null;
   }
   
 
   public boolean isWithBorder() {
      return withBorder;
   }

   
   public void setWithBorder(boolean withBorder) {      
      this.withBorder = withBorder;
   }
   


   public BorderPrintInfoProvider getBorderPrintInfoProvider() {
      return borderPrintInfoProvider;
   }


   public void setBorderPrintInfoProvider(BorderPrintInfoProvider borderPrintInfoProvider){
      this.borderPrintInfoProvider = borderPrintInfoProvider;
   }
   

   
   public boolean isUsePrintFriendlyColors() {
      return usePrintFriendlyColors;
   }

   
   
   public void setUsePrintFriendlyColors(boolean usePrintFriendlyColors) {
      this.usePrintFriendlyColors = usePrintFriendlyColors;
   }

   
   
   public synchronized boolean isPrinting(){
      return printing;
   }
   
   
   
   public synchronized void setPrinting(boolean f){
      printing = f;
   }
   
   
   
   /**
    * The finally block puts the colors back and clears printing even when painting throws.
    */
   public void print(Graphics g){
      final Object[] mem = preparePrintColors();
      try{
         printTable(g);
      }
      finally{
         restorePrintColors(mem);
      }
   }



   /**
    * Saves the current colors before changing anything and returns them; the same array must be
    * passed to restorePrintColors.
    */
   protected final Object[] preparePrintColors(){
      final Object[] mem = new Object[2]; //bgcolor, gridColor
      mem[0] = getBackground();
      mem[1] = getGridColor();
      if (usePrintFriendlyColors){         
         setBackground(PrintUtils.white);
         setGridColor(PrintUtils.gray168);
      }
      printing = true;
      return mem;
   };   

   
   
   protected void printTable(Graphics g){
      super.print(g);
   }
   
   
   
   /**
    * Colors are put back only while usePrintFriendlyColors is set, matching the swap in
    * preparePrintColors; printing is cleared in every case.
    */
   protected final void restorePrintColors(final Object[] mem){
      if (usePrintFriendlyColors){
         setBackground((Color)(mem[0]));
         setGridColor((Color)(mem[1]));
      }
      printing = false;
   };
   
   
   
}
