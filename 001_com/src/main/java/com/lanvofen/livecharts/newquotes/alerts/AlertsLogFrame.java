/*
 * Shows a single window that lists fired price and news alerts from a chosen log, with a drop-down
 * for the log and radio buttons that switch between a quote table and a news table. Log names come
 * from two places: an internal source made from the workspace entries held by AlertManager plus
 * monthly log files, and any external AlertLogSource registered in the static list. Choosing a log
 * clears both tables, and each source that knows the name then fills them. Table settings and
 * window size live in static fields, so they carry over when the window is closed and opened
 * again.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.lang.expression.ParenthesizedRecordFunctionDataSource;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.HelpUrlSource;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.StandaloneActionExecutor;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * Only one frame exists at a time, held in the static instance field. show2 creates it, and
 * dispose clears it. The static properties and registered sources are kept even when no frame is
 * open.
 */
public final class AlertsLogFrame extends CommonFrame
   implements StatusListener, OpinionInfoListener, Auditable, 
   QuoteAlertManagerListener, BorderPrintInfoProvider, HelpUrlSource, StandaloneActionExecutor
{
   /**
    * Column identifiers passed to each table column. These are not always the keys read from the
    * entries: the fired-date column reads "firetime", and the description column calls
    * getDescription.
    */
   public static String symbolKey = "symbol";
   public static String fieldKey = "field";
   public static String aboveKey = "above";
   public static String belowKey = "below";
   public static String firedKey = "fired";
   public static String fireDateKey = "fireddate";
   public static String descKey = "desc";
   public static String serviceKey = "service";
   public static String categoryKey = "category";
   public static String keywordKey = "keyword";
   public static String symbolsKey = "symbols";
   public static String headlineKey = "headline";
   /**
    * defaultSize and size begin as the same Dimension object. Later, setProperties and dispose
    * point size at another object, and defaultSize stays unchanged.
    */
   private static final Dimension defaultSize;
   private static Dimension size = defaultSize = new Dimension(800, 400);
   /**
    * Column settings saved while no frame is open, or at the moment the window is hidden. The
    * constructor applies them to new tables, so a reopened window gets back its layout.
    */
   private static LCSessionProperties quoteProperties = new LCSessionProperties(); 
   private static LCSessionProperties newsProperties = new LCSessionProperties(); 
   
   private static AlertsLogFrame instance = null;
   
   /**
    * Sources registered here feed log names, entries and status to every frame created later.
    */
   static List alertSources = new ArrayList();
   
   /**
    * When a frame is already open, the new source also gets the frame as its listener. The
    * constructor does the same for sources that were registered before the frame existed.
    */
   public static void registerSource(AlertLogSource source) {
      alertSources.add(source);
      
      if (instance != null) {
         source.addOpinionInfoListener(instance);
      }
   }
   
   /**
    * Uses the live table settings when a frame is open, and otherwise the cached static copies.
    * Quote keys get the "quote." prefix and news keys get "news.", so a key such as "width" is
    * stored as "quote.width" or "news.width". The window size is always added under "size".
    */
   public static LCSessionProperties getProperties() {
      LCSessionProperties returnVal = new LCSessionProperties();
      
      if (instance != null) {
         if (instance.quoteTable != null) {
            returnVal.addAllWithPrefix(instance.quoteTable.getProperties(), "quote.");
         }
         
         if (instance.newsTable != null) {
            returnVal.addAllWithPrefix(instance.newsTable.getProperties(), "news.");
         }
      }
      else {
         returnVal.addAllWithPrefix(quoteProperties, "quote.");
         returnVal.addAllWithPrefix(newsProperties, "news.");
      }
      
      returnVal.setDimension("size", size);
      
      return returnVal;
   }
   
   /**
    * Does the reverse of getProperties: it strips the "quote." and "news." prefixes and pushes
    * each subset to a live table, or caches it for the next frame. The size changes only when the
    * key is present.
    */
   public static void setProperties(LCSessionProperties properties) {
      if (instance != null) {
         if (instance.quoteTable != null) {
            instance.quoteTable.setProperties(properties.getSubProperties("quote."));
         }
         if (instance.newsTable != null) {
            instance.newsTable.setProperties(properties.getSubProperties("news."));
         }
      }
      else {
         quoteProperties = properties.getSubProperties("quote.");
         newsProperties = properties.getSubProperties("news.");
      }
      
      if (properties.containsKey("size")) {
         size = properties.getDimension("size", size);
      }
   }
   
   /**
    * The first call builds the frame, makes the window's close button go through onCancel so
    * listeners are detached, and opens it over the parent. Later calls reuse that frame and only
    * move focus to whichever table is visible.
    */
   public static AlertsLogFrame show2(Component parent) {
      if (instance == null) {
         instance = new AlertsLogFrame();
         instance.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent windowevent) {
               instance.onCancel();
            }
         });
         instance.openDialog(parent);
      }
      
      AlertLogTable table;
      
      if ((table = instance.getActiveTable()) != null) {
         table.requestFocus();
      }
      
      return instance;
   }
   
   public static AlertsLogFrame getOpenInstance() {
      return instance;
   }
   
   /**
    * Goes through onCancel instead of calling dispose directly, so status listeners are removed
    * and table settings are cached.
    */
   public static void closeOpenInstance() {
      if (instance != null) {
         instance.onCancel();
      }
   }
   
   public final String getHelpUrlPropertyName() {
      return "help.alertlog";
   }
   
   /**
    * Turns a log file into the label shown in the log drop-down. The same label is used to find
    * the file again in selectLog, so both methods must format it the same way.
    */
   final class AlertFileWrapper {
      private final String[] monthNames;
      private File file;
      
      private AlertFileWrapper(File argFile) {
         // The month names follow the locale of the language manager, so the labels change if the
         // language does.
         this.monthNames =
            (new DateFormatSymbols(languageManager.getLocale())).getMonths();
         this.file = argFile;
      }
      
      public final String toString() {
         // Characters 7-8 of the file name are read as the month and characters 9-12 as the year.
         // A month of "03" picks monthNames[2], giving the localized third month, a comma, and the
         // year text. A name shorter than 13 characters makes substring throw.
         String name;
         int month = CommonUtils.toInt(
            (Object) (name = file.getName()).substring(7, 9), 1);
         String year = name.substring(9, 13);
         return this.monthNames[month - 1] + ", " + year;
      }
      
      /**
       * Two wrappers are equal when they wrap equal File objects. hashCode is not overridden.
       */
      public final boolean equals(Object obj) {
         if ((obj instanceof AlertFileWrapper) && 
             ((AlertFileWrapper) obj).file.equals(this.file)) {
            return true;
         }
         return false;
      }
   }
   
   /**
    * Built-in source for the workspace entries and the monthly log files. It never reports status,
    * has no listeners, and is not in alertSources, so it never marks the status text as stale.
    */
   final class InternalLogSource implements AlertLogSource {
      private File[] logFiles;
      private AlertsLogFrame frame;
      
      public InternalLogSource() {
         this.frame = AlertsLogFrame.this;
         
         // The file list is read once, when the source is built in the frame constructor. Files
         // that appear after that are not offered until a new frame is opened.
         logFiles = LocalFileManager.getAvailableAlertLogFiles();
         
         // newest first: by year, then by month
         Arrays.sort(logFiles, new Comparator() {
            // Sorts by the year in characters 9-12, then the month in characters 7-8, both
            // descending. A file for month 11 is placed before month 03 of the same year. Equal
            // pairs return 0.
            public final int compare(Object obj1, Object obj2) {
               String fname1;
               String fname2;
               int month1 = 0;
               int year1 = 0;
               int month2 = 0;
               int year2 = 0;
               File file1 = (File) obj1;
               File file2 = (File) obj2;
               fname1 = file1.getName();
               fname2 = file2.getName();
               month1 = CommonUtils.toInt((Object) fname1.substring(7, 9), 0);
               year1 = CommonUtils.toInt((Object) fname1.substring(9, 13), 0);
               month2 = CommonUtils.toInt((Object) fname2.substring(7, 9), 0);
               year2 = CommonUtils.toInt((Object) fname2.substring(9, 13), 0);
               if (year1 > year2)
                  return -1;
               if (year1 < year2)
                  return 1;
               if (month1 > month2)
                  return -1;
               return month1 >= month2 ? 0 : 1;
            }
         });
      }
      
      public final void addOpinionInfoListener(OpinionInfoListener listener) {
         // do nothing
      }
      
      /**
       * The list always starts with the workspace label, then a null entry, then one label per
       * file in newest-first order. Both the drop-down and the containment checks in the frame use
       * this list.
       */
      public final Collection getAvailableLogs() {
         List availableLogs = new ArrayList();
         availableLogs.add(frame.workspaceLogLabel);
         availableLogs.add(null);
         File[] files = this.logFiles;
         int length = files.length;
         
         for (int i = 0; i < length; i++) {
            File file = files[i];
            
            availableLogs.add((frame.new AlertFileWrapper(file)).toString());
         }
         
         return availableLogs;
      }
      
      /**
       * A null name does nothing. Names that match neither the workspace label nor any file label
       * also fill nothing here, and only the status text is refreshed.
       */
      public final void selectLog(String logName) {
         if (logName == null)
            return;
         if (logName.equals(frame.workspaceLogLabel)) {
            // Splits the workspace entries by alert class. Entries whose class is neither
            // PriceAlert nor NewsAlert are dropped.
            List quoteEntries = new ArrayList();
            List newsEntries = new ArrayList();
            AlertLogEntry entry;
            for (Iterator iter = AlertManager.getInstance().getWorkspaceLogEntries().iterator(); iter.hasNext();) {
               entry = (AlertLogEntry) iter.next();
               Class alertType = entry.getAlertClass();
               if (alertType == PriceAlert.class)
                  quoteEntries.add(entry);
               else if (alertType == NewsAlert.class)
                  newsEntries.add(entry);
            }
            if (frame.quoteTable != null) {
               frame.quoteTable.setEntries(quoteEntries);
            }
            if (frame.newsTable != null) {
               frame.newsTable.setEntries(newsEntries);
            }
         } else {
            File[] files = this.logFiles;
            int length = files.length;
            
            for (int i = 0; i < length; i++) {
               File file = files[i];
               
               // Finds the file again by comparing its generated label with the chosen name. The
               // first file whose label matches is the one that gets read.
               if ((frame.new AlertFileWrapper(file)).toString()
                     .equals(logName)) {
                  List quoteEntries = new ArrayList();
                  List newsEntries = new ArrayList();
                  try (LineNumberReader reader = new LineNumberReader(
                           new FileReader(file))) {
                     AlertLogEntry entry;
                     String entryStr;
                     // A null line or an unparsable line jumps to the while test. Unparsable lines
                     // are skipped, and the null at end of file ends the loop.
                     do {
                        if ((entryStr = reader.readLine()) == null
                              || (entry = AlertLogEntry.parse(entryStr)) == null)
                           continue;
                        Class alertType = entry.getAlertClass();
                        if (alertType == PriceAlert.class)
                           quoteEntries.add(entry);
                        else if (alertType == NewsAlert.class)
                           newsEntries.add(entry);
                     } while (entryStr != null);
                  } catch (IOException ex) {
                     // On a read error both lists are emptied, so a partly read file never shows.
                     // The error dialog names the file.
                     quoteEntries.clear();
                     newsEntries.clear();
                     GuiUtil.showErrorDialog(frame, frame.languageManager.getFormattedString(
                           "comp.alert.logereaderrmsg", new Object[] { file
                                 .getName() }));
                  }
                  if (frame.quoteTable != null)
                     frame.quoteTable.setEntries(quoteEntries);
                  if (frame.newsTable != null)
                     frame.newsTable.setEntries(newsEntries);
                  // Returns without updating the count label. The drop-down and refresh handlers
                  // call updateStatusText after this anyway.
                  return;
               }
            }
         }
         frame.updateStatusText();
      }
      
      /**
       * Always reports status 0. updateStatusText never asks this source, because it is not in
       * alertSources.
       */
      public final int getStatus() {
         return 0;
      }
      
      public final OpinionInfoListener getStatusDescription() {
         return SimpleStatusSource.getDescriptionFor(getStatus());
      }
      
      public final void addStatusListener(StatusListener listener) {
         // do nothing
      }
      
      public final void removeStatusListener(StatusListener listener) {
         // do nothing
      }

      public final DateTime getAsOfDate() {
         return null;
      }
   }
   
   /**
    * Selects the current log again, so the tables reload from their sources once an alert has been
    * removed.
    */
   public final void onAlertRemoved(BaseAlert alert) {
      logSelector.onValueSelected(logSelector.getValue());
   }

   public final void onAlertAdded(BaseAlert alert) {
      // do nothing
   }

   public final void onAlertsChanged(BaseAlert[] alerts, Class alertType) {
      // do nothing
   }
   

   /**
    * Package-visible so the inner log source and external code can fill them. newsTable stays null
    * when news alerts are disabled, and every use checks for that.
    */
   AlertLogTable quoteTable;
   AlertLogTable newsTable;
   private CardLayout cardLayout;
   private LCRadioButton quoteRadio;
   private LCRadioButton newsRadio;
   private LCDropDownButton logSelector;
   private SmallButton refreshButton;
   private CompositeStatus statusAggregate;
   private SmallStatusPanel statusPanel;
   private LCLabel countLabel;
   private static DateTimeFormat timeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM AM"); 
   
   /**
    * Localized name of the workspace log. It is the first drop-down entry and the default choice.
    * It must match the name that selectLog compares against.
    */
   private String workspaceLogLabel;
   
   private AlertsLogFrame() {
      // The count label and the workspace label are created before anything else, because setting
      // the drop-down value later may already call updateStatusText and selectLog, which use both.
      this.cardLayout = new CardLayout(0, 0);
      this.countLabel = new LCLabel("");
      this.workspaceLogLabel = languageManager.getString("comp.alert.workspacelog");
      
      // Quote alert table with seven columns. above, below and fired are shown as display text but
      // sorted by their double values, so the order is numeric and not textual.
      quoteTable = new AlertLogTable(true) {
         protected final ParenthesizedRecordFunctionDataSource[] initAppearance() {
            return new ParenthesizedRecordFunctionDataSource[] {
                  new ParenthesizedRecordFunctionDataSource(this, symbolKey,
                        languageManager.getString("comp.alert.col.sym"),
                        languageManager.getString("comp.alert.col.sym"), 2, 75,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDisplayValue("symbol");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("symbol");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return "\"" + entry.getDisplayValue("symbol") + "\"";
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, fieldKey,
                        languageManager.getString("comp.alert.col.field"),
                        languageManager.getString("comp.alert.col.field"), 0, 75,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDisplayValue("field");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("field");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return entry.getDisplayValue("field");
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, aboveKey,
                        languageManager.getString("comp.alert.col.above"),
                        languageManager.getString("comp.alert.col.above"), 4, 60,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDoubleValue("above");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("above");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return entry.getDisplayValue("above");
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, belowKey,
                        languageManager.getString("comp.alert.col.below"),
                        languageManager.getString("comp.alert.col.below"), 4, 60,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDoubleValue("below");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("below");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return entry.getDisplayValue("below");
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, firedKey,
                        languageManager.getString("comp.alert.col.fired"),
                        languageManager.getString("comp.alert.col.fired"), 4, 60,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDoubleValue("fired");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("fired");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return entry.getDisplayValue("fired");
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, fireDateKey,
                        languageManager.getString("comp.alert.col.fireddate"),
                        languageManager.getString("comp.alert.col.fireddate"), 0, 120,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              // Sorting uses the fire time in milliseconds, so the order is by
                              // time even though the cell shows the formatted text.
                              return entry.getTimeMillis("firetime");
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDisplayValue("firetime");
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return entry.getDisplayValue("firetime");
                     }
                  },
                  new ParenthesizedRecordFunctionDataSource(this, descKey,
                        languageManager.getString("comp.alert.col.desc"),
                        languageManager.getString("comp.alert.col.desc"), 2, 340,
                        new LogEntryComparator() {
                           protected final Comparable getSortKey(AlertLogEntry entry) {
                              return (Comparable) entry.getDescription();
                           }
                        }) {
                     public final String formatValue(AlertLogEntry entry) {
                        return entry.getDescription();
                     }
                     
                     public final String formatTooltip(AlertLogEntry entry) {
                        return "\"" + entry.getDescription() + "\"";
                     }
                  }, };
         }
         
         // Index 5 in the array from initAppearance is the fired-date column, so the table starts
         // sorted by fire time.
         protected int getInitialSortingColumn(){
            return 5;
         }
         
         
         // The symbol submenu appears only for a real row. A row of -1, as sent by the empty-area
         // popup in createScrollPane, gets only the sort, fit-width and shared items.
         protected final LCPopupMenu getRowPopupMenu(int row) {
            LCPopupMenu menu = new LCPopupMenu();
            
            if (row >= 0 && row < entries.size()) {
               String symbol = ((AlertLogEntry) entries.get(row)).getDisplayValue("symbol");
               menu.populateSymbolMenuNoSymbols(null, symbol, null, false);
            }
            menu.addSeparator();
            addSortItems(menu);
            addFitWidthItem(menu);
            addMenuItems(menu);
            return menu;
         }
         
      };
      quoteTable.setBorderPrintInfoProvider(this);
      
      // Applies settings saved from an earlier window or from setProperties, so the columns come
      // back as the user left them.
      if (quoteProperties != null) {
         quoteTable.setProperties(quoteProperties);
      }
      
      
      // The news table is created only when news alerts are enabled. If they are not, newsTable
      // stays null, and the news card and radio lead to no table.
      if (AlertManager.getInstance().isNewsAlertEnabled()) {
         newsTable = new AlertLogTable() {
            protected final ParenthesizedRecordFunctionDataSource[] initAppearance() {
               return new ParenthesizedRecordFunctionDataSource[] {
                     new ParenthesizedRecordFunctionDataSource(this, serviceKey,
                           languageManager.getString("comp.alert.col.service"),
                           languageManager.getString("comp.alert.col.service"), 2, 100,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return (Comparable) entry.getDisplayValue("service");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           // An empty service name is shown as the localized all-services text in
                           // angle brackets, so blank means every service.
                           return CommonUtils.nonEmptyStringOrDefault(
                                 (Object) entry.getDisplayValue("service"),
                                 "<"
                                       + languageManager.getString("comp.news.allserv")
                                       + ">");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           // Quotes inside the value are escaped before the value is wrapped in
                           // double quotes. The category, keyword, symbols and headline tooltips
                           // do the same.
                           String tooltip = escapeQuotes(entry
                                 .getDisplayValue("service"));
                           return "\""
                                 + CommonUtils.nonEmptyStringOrDefault((Object) tooltip,
                                       "<"
                                             + languageManager
                                                   .getString("comp.news.allserv") + ">")
                                 + "\"";
                        }
                     },
                     new ParenthesizedRecordFunctionDataSource(this,
                           categoryKey, languageManager
                                 .getString("comp.alert.col.category"), languageManager
                                 .getString("comp.alert.col.category"), 2, 75,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return (Comparable) entry.getDisplayValue("category");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           return entry.getDisplayValue("category");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           return "\""
                                 + escapeQuotes(entry
                                       .getDisplayValue("category")) + "\"";
                        }
                     },
                     new ParenthesizedRecordFunctionDataSource(this, keywordKey,
                           languageManager.getString("comp.alert.col.keyword"),
                           languageManager.getString("comp.alert.col.keyword"), 2, 50,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return (Comparable) entry.getDisplayValue("keyword");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           return entry.getDisplayValue("keyword");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           return "\""
                                 + escapeQuotes(entry
                                       .getDisplayValue("keyword")) + "\"";
                        }
                     },
                     new ParenthesizedRecordFunctionDataSource(this,
                           symbolsKey, languageManager
                                 .getString("comp.alert.col.syms"), languageManager
                                 .getString("comp.alert.col.syms"), 2, 50,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return (Comparable) entry.getDisplayValue("symbols");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           return entry.getDisplayValue("symbols");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           return "\""
                                 + escapeQuotes(entry
                                       .getDisplayValue("symbols")) + "\"";
                        }
                     },
                     new ParenthesizedRecordFunctionDataSource(this, fireDateKey,
                           languageManager.getString("comp.alert.col.fireddate"),
                           languageManager.getString("comp.alert.col.fireddate"), 0, 60,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return entry.getTimeMillis("firetime");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           return entry.getDisplayValue("firetime");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           return entry.getDisplayValue("firetime");
                        }
                     },
                     new ParenthesizedRecordFunctionDataSource(this, headlineKey,
                           languageManager.getString("comp.alert.col.newsheadline"),
                           languageManager.getString("comp.alert.col.newsheadline"), 2, 150,
                           new LogEntryComparator() {
                              protected final Comparable getSortKey(AlertLogEntry entry) {
                                 return (Comparable) entry.getDisplayValue("headline");
                              }
                           }) {
                        public final String formatValue(AlertLogEntry entry) {
                           return entry.getDisplayValue("headline");
                        }
                        
                        public final String formatTooltip(AlertLogEntry entry) {
                           return "\""
                                 + escapeQuotes(entry
                                       .getDisplayValue("headline")) + "\"";
                        }
                     }};
            }
            
            // Index 4 here is the fired-date column of the news table.
            protected int getInitialSortingColumn(){
               return 4;
            }
            
            protected final LCPopupMenu getRowPopupMenu(int row) {
               LCPopupMenu menu = new LCPopupMenu();
               AlertLogEntry entry = null;
               
               if (row >= 0 && row < entries.size())
                  entry = (AlertLogEntry) entries.get(row);
               
               
               if (entry != null) {
                  
                  // The news id is read with getTimeMillis. The view-story item is added only when
                  // that id is positive and a headline is present, because opening a story needs
                  // both.
                  long newsId = entry.getTimeMillis("newsid");
                  final String headline = entry.getDisplayValue("headline");
                                    
                  if (newsId > 0L && !CommonUtils.isEmpty((Object) headline)) {
                     menu.addMenuItem(languageManager.getString("comp.newsticker.viewstory"), null, -1, 
                           new Command() {
                        public final void execute() {
                           // Packs the headline and news id into a properties object, turns it
                           // into a state string, and passes it to AlertManager to open the story.
                           LCSessionProperties readerParams = new LCSessionProperties();
                           readerParams.setProperty(StandardNewsFields.headlineField.getName(), headline);
                           readerParams.setLong(StandardNewsFields.newsIdField.getName(), 
                                 newsId);
                           
                           AlertManager.getInstance().showNewsStory(readerParams.
                                 getPropertiesAsStateString());
                        }
                     });
                     
                     menu.addSeparator();
                  }
                  
               }
               
               addSortItems(menu);
               addFitWidthItem(menu);
               addMenuItems(menu);
               return menu;
            }
         };  
         newsTable.setBorderPrintInfoProvider(this);
         
         if (newsProperties != null) {
            newsTable.setProperties(newsProperties);
         }
      }
      
      setTitle(languageManager.getString("comp.alert.alertlog"));
      setStateIconInfo(ResourceManager.alertsStateIcon);
      setIconImage(ResourceManager.alertsStateIcon.pickImage(Color.white));
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      
      // Registers the frame as a listener on every source registered so far. Sources registered
      // later are attached in registerSource instead.
      for (Iterator sources = alertSources.iterator(); sources.hasNext();) {
         ((AlertLogSource) sources.next()).addOpinionInfoListener(this);
      }
      
      // Built before the drop-down, because the drop-down's handlers read from it.
      final InternalLogSource internalSource = new InternalLogSource();
      logSelector = new LCDropDownButton() {
         // Lists the internal logs first, then adds names from external sources that are not
         // already present. A name offered by several sources appears only once.
         public final Collection getAvailableValues() {
            List allLogsList = new ArrayList();
            allLogsList.addAll(internalSource.getAvailableLogs());
            
            for (Iterator iter = alertSources.iterator(); iter.hasNext();) {
               AlertLogSource source = (AlertLogSource) iter.next();
               
               for (Iterator iter2 = source.getAvailableLogs().iterator(); iter2
                     .hasNext();) {
                  String logName = (String) iter2.next();
                  
                  if (!allLogsList.contains(logName))
                     allLogsList.add(logName);
               }
            }
            
            return allLogsList;
         }
         
         // Clears both tables first, then lets the internal source handle the name if it knows it.
         // Every external source is asked as well, so several sources can add to the same
         // selection. The count is refreshed last.
         public final void onValueSelected(Object value) {
            String newLog = (String) value;
            quoteTable.clearEntries();
            
            if (newsTable != null)
               newsTable.clearEntries();
            
            if (internalSource.getAvailableLogs().contains(newLog)) {
               internalSource.selectLog(newLog);
            }
            
            for (Iterator iter = alertSources.iterator(); iter.hasNext();) {
               AlertLogSource source = (AlertLogSource) iter.next();
               
               source.selectLog(newLog);
            }
            
            updateStatusText();
         }
      };
      
      // Selects the workspace log at startup. At this point quoteRadio is still null, so any
      // updateStatusText triggered here falls through to the news table or to no table.
      logSelector.setValue(workspaceLogLabel, true);

      JPanel updatePanel = new LCPanel(new BorderLayout(0, 0));
      JPanel updateControlsPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT,
            1, 2));
      JPanel updateStatusPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT,
            1, 2));
      updatePanel.add(updateControlsPanel, BorderLayout.WEST);
      updatePanel.add(updateStatusPanel, BorderLayout.EAST);
      this.statusPanel = new SmallStatusPanel();
      // The starting status shown until a source reports. statusAggregate combines the status of
      // all external sources and forwards changes to this frame.
      statusPanel.setStatus(2);
      this.statusAggregate = new CompositeStatus();
      for (Iterator ai = alertSources.iterator(); ai.hasNext();) {
         AlertLogSource source = (AlertLogSource) ai.next();
         source.addStatusListener(statusAggregate);
      }
      statusAggregate.addStatusListener(this);
      refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
      // Reloads whatever log is currently selected, following the same steps as onValueSelected.
      // It does not open another log.
      refreshButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            String newLog = (String) logSelector.getValue();
            quoteTable.clearEntries();
            
            if (newsTable != null)
               newsTable.clearEntries();
            
            if (internalSource.getAvailableLogs().contains(newLog)) {
               internalSource.selectLog(newLog);
            }
            
            for (Iterator iter = alertSources.iterator(); iter.hasNext();) {
               AlertLogSource source = (AlertLogSource) iter.next();
               
               source.selectLog(newLog);
            }
            
            updateStatusText();
            
         }
      });
      
      updateControlsPanel.add(new LCLabel(languageManager.getString("comp.alert.selectlog")));
      
      updateControlsPanel.add(logSelector);
      
      // The status light and refresh button are added only when external sources exist. The
      // internal source has no status and needs no manual reload.
      if (hasAlertSources()){
         updateControlsPanel.add(statusPanel);
         updateControlsPanel.add(refreshButton);
      }
      

      updateStatusPanel.add(countLabel);

      contentPane.add(updatePanel, BorderLayout.NORTH);
      
      final LCPanel cardPanel =  new LCPanel(this.cardLayout);
      cardPanel.setOpaque(false);
      
      cardPanel.add(createScrollPane(quoteTable), "quote");
      // newsTable may be null here. The popup handler in createScrollPane returns when its table
      // is null.
      cardPanel.add(createScrollPane(newsTable), "news");
      
      ButtonGroup typeGroup = new ButtonGroup();
      quoteRadio = new LCRadioButton(languageManager.getString("comp.alert.quotealerts"), false);
      newsRadio = new LCRadioButton(languageManager.getString("comp.alert.newsalerts"), false);
      typeGroup.add(quoteRadio);
      typeGroup.add(newsRadio);
      
      updateControlsPanel.add(quoteRadio);
      updateControlsPanel.add(newsRadio);
      // Shows the card that matches the radio choice and refreshes the count for the table that is
      // now visible.
      ActionListener cardSwitcher = 
         new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
               cardLayout.show(cardPanel, 
                     quoteRadio.isSelected() ? "quote" : "news");
               
               updateStatusText();
            }
      };
      
      quoteRadio.addActionListener(cardSwitcher);
      newsRadio.addActionListener(cardSwitcher);
      // setSelected does not fire action listeners, so the switcher is called directly to show the
      // quote card and set the first count.
      quoteRadio.setSelected(true);
      cardSwitcher.actionPerformed(null);
      
      // Registered so that onAlertRemoved can reload the view. dispose removes the listener again.
      AlertManager.getInstance().addListener((QuoteAlertManagerListener) this);
      
      contentPane.add(cardPanel, BorderLayout.CENTER);
      JPanel southPanel = new LCPanel(new BorderLayout(0, 0));
      JPanel buttonsPanelSouthWest = new LCPanel(new FlowLayout(
            FlowLayout.LEFT, 3, 4));
      JPanel buttonsPanelSouthEast = new LCPanel(new FlowLayout(
            FlowLayout.RIGHT, 3, 4));
      southPanel.add(buttonsPanelSouthWest, BorderLayout.WEST);
      southPanel.add(buttonsPanelSouthEast, BorderLayout.CENTER);
      FixedSizeButton csvButton = new FixedSizeButton(languageManager.getCommonString("csvexport"), -1, 20);
      csvButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            AlertLogTable activeTable = getActiveTable();
            
            if (activeTable != null) {
               activeTable.exportCsv();
               activeTable.requestFocus();
            }
         }
      });
      FixedSizeButton printButton = new FixedSizeButton(languageManager.getCommonString("print"), 60, 20);
      printButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            AlertLogTable activeTable = getActiveTable();

            if (activeTable != null) {
               PrintUtils.printTable(AlertsLogFrame.this,
                     activeTable, "alertslog", languageManager
                           .getString("comp.alert.alertlog"));

               activeTable.requestFocus();
            }
         }
      });
      FixedSizeButton closeButton = new FixedSizeButton(languageManager.getCommonString("close"), 60, 20);
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionevent) {
            onCancel();
         }
      });
      buttonsPanelSouthWest.add(csvButton);
      buttonsPanelSouthWest.add(printButton);
      buttonsPanelSouthEast.add(closeButton);
      contentPane.add(southPanel, BorderLayout.SOUTH);

      // The theme is applied after both tables exist, so applyTheme can update their colors.
      applyTheme();
      pack();
   }
   
   /**
    * Gives the table an edit-colored viewport. Right-clicks below the last row open the table's
    * popup for row -1, which has no row-specific items.
    */
   private LCScrollPane createScrollPane(final AlertLogTable table) {
      LCScrollPane scrollPane = new LCScrollPane(table);
      final JViewport viewport = scrollPane.getViewport();
      scrollPane.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      viewport.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      
      viewport.addMouseListener(new MouseAdapter() {
         public final void mouseClicked(MouseEvent mouseevent) {
            // The check runs on both click and release, because popup triggers arrive on different
            // events on different platforms.
            if (mouseevent.isPopupTrigger() || mouseevent.getButton() == MouseEvent.BUTTON3)
               showPopup(mouseevent);
         }

         public final void mouseReleased(MouseEvent mouseevent) {
            if (mouseevent.isPopupTrigger() || mouseevent.getButton() == MouseEvent.BUTTON3)
               showPopup(mouseevent);
         }

         private void showPopup(MouseEvent mouseevent) {
            if (table == null)
               return;
            LCPopupMenu popup = table.getRowPopupMenu(-1);
            popup.show(viewport, mouseevent.getX(), mouseevent.getY());
         }
      });
      
      return scrollPane;
   }
   
   /**
    * Returns the quote table only when its radio is selected. Otherwise it returns the news table
    * whenever one exists, even before the radios are created. It returns null only when there is
    * no news table and the quote radio is not selected.
    */
   private AlertLogTable getActiveTable() {
      if ((quoteRadio != null) && quoteRadio.isSelected() && quoteTable != null)
         return quoteTable;
      if (newsTable != null)
         return newsTable;
      
      return null;
   }
   
   /**
    * Removes the manager listener and the drag listeners so the closed frame is not kept alive. It
    * clears the singleton so the next show2 builds a new frame, and records the current size for
    * reuse.
    */
   public final void dispose() {
      AlertManager.getInstance().removeListener(this);
      
      if (quoteTable != null)
         quoteTable.removeDragListener();
      if (newsTable != null)
         newsTable.removeDragListener();
      
      instance = null;
      AlertsLogFrame.size = getSize();
      super.dispose();
   }
   
   protected final void onConfirm() {
      // do nothing
   }
   
   /**
    * Detaches the aggregate from the sources first. setVisible(false) then caches the table
    * settings before dispose ends the frame. That order matters, because dispose does not save the
    * table settings itself.
    */
   protected final void onCancel() {
      statusAggregate.removeStatusListener(this);
      for (Iterator ai = alertSources.iterator(); ai.hasNext();) {
         AlertLogSource source = (AlertLogSource) ai.next();
         source.removeStatusListener(statusAggregate);
      }
      
      setVisible(false);
      dispose();
   }
   
   /**
    * Returns the shared static size, so pack uses the last saved window size.
    */
   public final Dimension getPreferredSize() {
      return size;
   }
   
   /* (non-Javadoc)
    * @see com.lanvofen.livecharts.print.border.BorderPrintInfoProvider#getPrintInfo()
    */
   public final BorderPrintInfo getBorderPrintInfo() {
      // The printed header holds the title and the selected log name. When a news table exists, a
      // row says whether quote or news alerts were printed.
      BorderPrintInfo bpi = new BorderPrintInfo();
      
      bpi.setHeaderTitle(languageManager.getString("comp.alert.alertlog"));
      bpi.addKeyValues(new String[] { languageManager.getCommonString("log")}, new String[] {(String) logSelector.getValue()} );
      
      if (newsTable != null) {
         bpi.addRow().addPlainText(languageManager.getString(newsRadio.isSelected() ? "comp.alert.newsalerts" : "comp.alert.quotealerts"));
      } 
      
      return bpi;
   }
   
   public final String getAuditableName() {
      return "alog";
   }
   
   /**
    * Only the print action is supported. Any other action returns null.
    */
   public final Command createCommand(ActionInfo actionInfo) {
      switch (actionInfo) {
      case PAD_PRINT:
         return new Command() {
            public final void execute() {
               AlertLogTable activeTable = getActiveTable();
               
               if (activeTable != null) {
                  PrintUtils.printTable(AlertsLogFrame.this,
                        activeTable, "alertslog", languageManager
                              .getString("comp.alert.alertlog"));
                  
                  activeTable.requestFocus();
               }
            }
         };
      default:
         return null;
      }
   }
   
   /**
    * Builds the count text for the visible table. When external sources exist and any reports
    * status 0, it adds the localized update-time label and the earliest as-of date among the
    * sources. With no visible table the label is cleared.
    */
   final void updateStatusText() {
      if (countLabel != null) {
         AlertLogTable activeTable = getActiveTable();
         String suffix = "";
         
         if (activeTable != null) {
         
            if (hasAlertSources()) {
               boolean anyStale = false;
               DateTime asOfDate = null;
               
               for (Iterator i = alertSources.iterator(); i.hasNext();) {
                  AlertLogSource logSource = (AlertLogSource) i.next();
                  
                  if (logSource.getStatus() == 0) {
                     anyStale = true;
                  }

                  DateTime sourceDate = logSource.getAsOfDate();
                   
                  if (sourceDate != null) {
                     if (asOfDate == null) {
                        asOfDate = sourceDate;
                     } else {
                        // Keeps the earlier date. If one source reports an earlier time than
                        // another, the earlier one stays, so the label shows the oldest data among
                        // the sources.
                        if (asOfDate.compareTo(sourceDate) > 0) {
                           asOfDate = sourceDate;
                        }
                     }
                  }
               }
               
               if (anyStale) {
                  String asOfString;
                  
                  if (asOfDate == null) {
                     asOfString = "N/A";
                  } else {
                     try {
                        // If there is no date, or formatting throws, the text shows "N/A" and the
                        // status line is still shown.
                        asOfString = timeFormat.format(asOfDate);
                     }
                     catch (Exception e) {
                        asOfString = "N/A";
                     }
                  }

                  suffix = " ["
                        + languageManager.getCommonString("updatetime")
                        + ": " + asOfString + "]";
               }
            }
            
            // The count comes first and the update-time text follows. For example, 12 rows with a
            // stale source gives the formatted count followed by " [<update-time label>: <time>]".
            suffix = languageManager.getFormattedString("comp.alert.logalertcount", 
                  Integer.valueOf(activeTable.getRowCount())) + suffix;
         }

         countLabel.setText(suffix);
      }
   }
   
   public final void applyTheme() {
      super.applyTheme();
      if (quoteTable != null) {
         quoteTable.updateColors();
      }
      if (newsTable != null) {
         newsTable.updateColors();
      }
   }
   
   /**
    * Hiding the window saves both tables' settings to the static fields. onCancel relies on this,
    * so closing keeps the current column layout.
    */
   public final void setVisible(boolean isVisible) {
      if (!isVisible) {
         if (quoteTable != null)
            quoteProperties = quoteTable.getProperties();
         if (newsTable != null)
            newsProperties = newsTable.getProperties();
      }
      super.setVisible(isVisible);
   }
   
   /**
    * True when at least one external source is registered. The internal source is never counted.
    */
   private static boolean hasAlertSources() {
      if ((alertSources != null) && (alertSources.size() > 0)) {
         return true;
      }

      return false;
   }
   
   public final void onStatusSet(StatusSource source, int statusEvtCode) {
      // Shows the combined status and its description. Unlike onStatusChanged, this does not
      // refresh the count text.
      statusPanel.setStatus(source.getStatus(), source.getStatusDescription().toString());
   }
   
   public final void onStatusCleared(StatusSource source, int statusEvtCode) {
      statusPanel.setStatus(source.getStatus(), source.getStatusDescription().toString());
   }
   
   /**
    * A status change can change which source counts as stale, so the count and update-time text
    * are rebuilt too.
    */
   public final void onStatusChanged(StatusSource source, int oldStatus,
         int newStatus) {
      statusPanel.setStatus(source.getStatus(), source.getStatusDescription().toString());
      updateStatusText();
   }
   
   /**
    * Export and print always act on the visible table, not on the table whose popup was opened.
    */
   protected final void addMenuItems(LCPopupMenu menu) {
      menu.addSeparator();
      menu.addMenuItem(languageManager.getCommonString("csvexport"), null, -1, new Command() {
         public void execute() {
            AlertLogTable activeTable = getActiveTable();
            
            if (activeTable != null) {
               activeTable.exportCsv();
               activeTable.requestFocus();
            }
         }
      });
      
      menu.addSeparator();
      menu.addPrintItem(new Command() {
         public void execute() {
            AlertLogTable activeTable = getActiveTable();
            
            if (activeTable != null) {
               PrintUtils.printTable(AlertsLogFrame.this,
                     activeTable, "alertslog", languageManager
                           .getString("comp.alert.alertlog"));
               
               activeTable.requestFocus();
            }
         }
      });
   }
}
