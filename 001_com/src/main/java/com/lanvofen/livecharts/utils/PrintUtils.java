/*
 * Printing helpers shared by pads and tables. The class holds a static palette of print colours
 * and converts screen colours to print grays, caching each result. It builds print attribute sets
 * named from the pad label. Each print flow shows a settings dialog, applies its printer-friendly
 * choice and hands the job to Swing or to a PrinterJob, logging PrinterException without
 * rethrowing it. A static printing flag lets other code check whether output is currently being
 * printed.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.dialogs.PrintComponentSettingsDialog;
import com.lanvofen.livecharts.dialogs.PrintTableSettingsDialog;
import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.print.startegy.AllInOnePagePrintStrategy;
import com.lanvofen.livecharts.print.startegy.PrintStrategy;
import com.lanvofen.livecharts.print.startegy.ScaleComponentToPagePrintStrategy;
import com.lanvofen.livecharts.print.startegy.WYSIWYGPrintStrategy;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class PrintUtils {
   private static final LanguageManager languageManager = LanguageManager.getInstance();
   private static final Logger LOG = Logger.getLogger(PrintUtils.class);
   /**
    * Color is immutable, so these shared constants can be handed out directly to any caller.
    */
   public static final Color white = Color.WHITE;
   public static final Color lightGray235 = new Color(235, 235, 235);
   public static final Color lightGray220 = new Color(220, 220, 220);
   public static final Color lightGray190 = new Color(190, 190, 190);
   public static final Color black = Color.BLACK;
   public static final Color gray = Color.GRAY;
   public static final Color gray168 = new Color(168, 168, 168);
   public static final Color textBlack = Color.BLACK;
   public static final Color background = Color.WHITE;
   public static final Color darkGray80 = new Color(80, 80, 80);
   /**
    * Splitter bar colours while printing: dark dots with a light shadow on white.
    */
   public static final Color PRINT_DOT_COLOR = darkGray80;
   public static final Color PRINT_DOT_SHADOW_COLOR = gray168;
   public static final Color PRINT_BACKGROUND_COLOR = Color.WHITE;
   /**
    * Names the callers use for the print colours: text and lines black, backgrounds white,
    * alternate rows and grid lines light gray.
    */
   public static final Color BACKGROUND_COLOR = Color.WHITE;
   public static final Color PRINT_BACKGROUND = Color.WHITE;
   public static final Color printBackground = Color.WHITE;
   public static final Color printerFriendlyBackground = Color.WHITE;
   public static final Color TEXT_COLOR = Color.BLACK;
   public static final Color FOREGROUND_COLOR = Color.BLACK;
   public static final Color PRINT_FOREGROUND = Color.BLACK;
   public static final Color printForeground = Color.BLACK;
   public static final Color printerFriendlyForeground = Color.BLACK;
   public static final Color PRINT_LINE = Color.BLACK;
   public static final Color BORDER_COLOR = gray168;
   public static final Color PRINT_GRID_COLOR = gray168;
   public static final Color printAlternateBackground = lightGray235;
   /**
    * Assigned in the static block below, like the other finals declared here without a value.
    */
   public static final Color whiteBorder;
   /**
    * Keyed by the original colour and shared by all callers until clearColorCache is called.
    */
   private static final Map colorCache;
   /**
    * The three grays that tinted colours are bucketed into by brightness.
    */
   private static final Color printGray150;
   private static final Color printGray100;
   private static final Color printGray50;
   public static final Color borderGray1;
   public static final Color borderGray2;
   public static final Color borderLight;
   public static final Color borderGray3;
   public static final Color gray168Alt;
   public static final Color gray2;
   public static final Color borderGray4;
   private static boolean printStarted = false;
   /**
    * Static flag read through isPrinting; it starts false and changes only through setPrinting.
    */
   private static boolean printing;

   public static boolean isPrinting() {
      return printing;
   }

   public static void setPrinting(boolean printing) {
      PrintUtils.printing = printing;
   }

   // maps a screen color to a gray suitable for printing on white paper; results are cached
   public static Color toPrinterFriendlyColor(Color color) {
      if (color == null) {
         return color;
      } else {
         Color result;
         // Only non-null colours are ever stored, so a hit returns directly.
         if (colorCache.containsKey(color)) {
            result = (Color)colorCache.get(color);
            if (result != null) {
               return result;
            }
         }

         int red = color.getRed();
         int green = color.getGreen();
         int blue = color.getBlue();
         // Colours that GuiUtil.isDarkColor does not report as dark are inverted so they print
         // dark on white; e.g. if (230,230,230) is not dark it becomes (25,25,25).
         if (!GuiUtil.isDarkColor(color)) {
            red = 255 - red;
            green = 255 - green;
            blue = 255 - blue;
            result = new Color(red, green, blue);
         } else {
            result = color;
         }

         // Pure grays (equal channels after any inversion) keep the colour found above; only
         // tinted colours are snapped to black or white within GuiUtil.isCloseTo tolerance 20, or
         // else bucketed by brightness.
         if (red != blue || red != green) {
            if (GuiUtil.isCloseTo(result, Color.BLACK, 20)) {
               result = Color.BLACK;
            } else if (GuiUtil.isCloseTo(result, Color.WHITE, 20)) {
               result = Color.WHITE;
            } else {
               // perceived brightness
               double brightness = 0.241D * (double)(red * red) + 0.691D * (double)green * (double)green + 0.068D * (double)blue * (double)blue;
               // The weights sum to 1, so the root lies on a 0 to 255 scale; e.g. (0,200,0) gives
               // sqrt(0.691*40000) ≈ 166.3, above 155, so printGray100.
               brightness = Math.sqrt(brightness);
               if (brightness > 210.0D) {
                  result = printGray150;
               } else if (brightness > 155.0D) {
                  result = printGray100;
               } else {
                  result = printGray50;
               }
            }
         }

         // Pure grays and black or white results are cached as well, so each input colour is
         // computed only once.
         colorCache.put(color, result);
         return result;
      }
   }

   public static void clearColorCache() {
      // The next conversion of each colour is then computed again.
      colorCache.clear();
   }

   public static PrintRequestAttributeSet createPrintAttributes(String type, String title) {
      PrintRequestAttributeSet attributes = createJobAttributes(title);
      // Landscape is added when type is the "page" or "chart" literal and no orientation is set
      // yet; the set is new here, and createJobAttributes adds nothing but a JobName.
      if ((type == "page" || type == "chart") && attributes.get(OrientationRequested.class) == null) {
         attributes.add(OrientationRequested.LANDSCAPE);
      }

      return attributes;
   }

   public static PrintRequestAttributeSet createJobAttributes(String title) {
      PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      // The job name is built with LCUtil.getPrintTitle, so it carries the application name prefix
      // when one is set.
      String jobName = LCUtil.getPrintTitle(title);
      // A null title leaves the set without a JobName; a non-null one, even empty, adds one.
      if (title == null) {
         attributes.remove(JobName.class);
      } else {
         attributes.add(new JobName(jobName, null));
      }

      return attributes;
   }

   public static void printPadTable(LCPad pad, PrinterFriendlyTable table) {
      // The pad serves as the dialog parent, and its type and label name the job.
      printTable(pad, table, pad.getType(), pad.getPadInfo().getLabel());
   }

   public static void printTable(Component parent, PrinterFriendlyTable table, String type, String label) {
      PrintTableSettingsDialog dialog = new PrintTableSettingsDialog(languageManager.formatMessage("print.printwhat", new Object[]{label}));
      // OK_OPTION from the settings dialog proceeds. Any other result prints nothing.
      if (dialog.showAndGetResult(parent) == JOptionPane.OK_OPTION) {
         // The dialog choices apply only after OK, so a cancelled dialog leaves the table's
         // colours unchanged.
         table.setUsePrintFriendlyColors(dialog.isPrinterFriendlyColors());
         JTable.PrintMode mode = dialog.isFitToPageWidth() ? JTable.PrintMode.FIT_WIDTH : JTable.PrintMode.NORMAL;
         PrintRequestAttributeSet attributes = createJobAttributes(label);

         try {
            // No header or footer; showPrintDialog is true, so the system print dialog appears,
            // and interactive is false, so printing runs without a progress dialog.
            table.print(mode, null, null, true, attributes, false);
         } catch (PrinterException e) {
            // A failure is logged with type and label and not rethrown.
            LOG.error("Error while printing table " + (type != null ? type + " " : "") + " [" + label + "]: " + e.getMessage());
         }
      }

   }

   public static void printComponent(LCPad pad, PrintableComponent component, BorderPrintInfo borderInfo) {
      String type = pad.getType();
      String label = pad.getPadInfo().getLabel();
      PrintComponentSettingsDialog dialog = new PrintComponentSettingsDialog(languageManager.formatMessage("print.printwhat", new Object[]{label}));
      if (dialog.showAndGetResult(pad) == JOptionPane.OK_OPTION) {
         PrinterJob job = PrinterJob.getPrinterJob();
         PrintRequestAttributeSet attributes = createJobAttributes(label);
         // Two dialogs must be accepted in order: the settings dialog, then the system print
         // dialog with the same attributes; cancelling either prints nothing.
         if (job.printDialog(attributes)) {
            // Printer-friendly colours are set on the component only once both dialogs are
            // accepted.
            component.setPrinterFriendly(dialog.isPrinterFriendlyColors());
            PrintStrategy strategy;
            // WYSIWYG keeps the on-screen layout; otherwise the whole component goes onto one
            // page.
            if (dialog.isWYSIWYG()) {
               strategy = new WYSIWYGPrintStrategy(component);
            } else {
               strategy = new AllInOnePagePrintStrategy(component);
            }

            // The border wrapper decorates whichever strategy was chosen, using borderInfo, and is
            // the Printable the job actually runs.
            BorderAroundPrintable printable = new BorderAroundPrintable(strategy, borderInfo);
            job.setPrintable(printable);

            try {
               job.print(attributes);
            } catch (PrinterException e) {
               LOG.error("Error while printing component " + type + " [" + label + "]: " + e.getMessage());
            }
         }
      }

   }

   /**
    * Same two-dialog flow as printComponent, but the basic settings dialog offers only the colour
    * choice and the component is always scaled to fit the page.
    */
   public static void printComponentScaled(LCPad pad, PrintableComponent component, BorderPrintInfo borderInfo) {
      String type = pad.getType();
      String label = pad.getPadInfo().getLabel();
      BasePrintSettingsDialog dialog = new BasePrintSettingsDialog(languageManager.formatMessage("print.printwhat", new Object[]{label}));
      if (dialog.showAndGetResult(pad) == JOptionPane.OK_OPTION) {
         PrinterJob job = PrinterJob.getPrinterJob();
         PrintRequestAttributeSet attributes = createJobAttributes(label);
         if (job.printDialog(attributes)) {
            component.setPrinterFriendly(dialog.isPrinterFriendlyColors());
            ScaleComponentToPagePrintStrategy strategy = new ScaleComponentToPagePrintStrategy(component);
            BorderAroundPrintable printable = new BorderAroundPrintable(strategy, borderInfo);
            job.setPrintable(printable);

            try {
               job.print(attributes);
            } catch (PrinterException e) {
               LOG.error("Error while printing component " + type + " [" + label + "]: " + e.getMessage());
            }
         }
      }

   }

   static {
      // Fills the finals declared without a value, creates the empty colour cache and sets
      // printing to false.
      whiteBorder = Color.WHITE;
      colorCache = new HashMap();
      printGray150 = new Color(150, 150, 150);
      printGray100 = new Color(100, 100, 100);
      printGray50 = new Color(50, 50, 50);
      borderGray1 = new Color(180, 180, 180);
      borderGray2 = new Color(180, 180, 180);
      borderLight = new Color(210, 210, 210);
      borderGray3 = new Color(180, 180, 180);
      gray168Alt = new Color(168, 168, 168);
      gray2 = Color.GRAY;
      borderGray4 = new Color(180, 180, 180);
      printing = false;
   }
}
