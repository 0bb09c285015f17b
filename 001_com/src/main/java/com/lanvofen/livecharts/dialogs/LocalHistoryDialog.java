/*
 * Lists workspace history files in a four-column table and lets the user pick one to load, load
 * the default instead, delete a file or clear the history. showDialog resets the result, rebuilds
 * the list through reloadHistory and shows the modal dialog. The load button, a double-click or
 * Enter on a row record the chosen file and set loadConfirmed before hiding the dialog; the caller
 * then reads showDialog's result and getFileToLoad. historyFiles and fileDescriptions are parallel
 * arrays shared by the table model, the renderer and the button-state logic, so one index names
 * the same file in each.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.applets.WorkspaceHistoryFiles;
import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public final class LocalHistoryDialog extends CommonDialog {

   private static LanguageManager languageManager = LanguageManager.getInstance();
   private LocalHistoryDialog.HistoryTableModel tableModel;
   private LocalHistoryDialog.HistoryTable historyTable;
   /**
    * The sorted history files now listed; table row i shows historyFiles[i].
    */
   private File[] historyFiles;
   /**
    * The parsed name and description for each entry of historyFiles at the same index, rebuilt
    * together with it.
    */
   private LocalHistoryDialog.HistoryFileDescription[] fileDescriptions;
   /**
    * The result of the last showing: true when either a file or the default was chosen.
    */
   private boolean loadConfirmed;
   /**
    * The file chosen for loading. Null together with loadConfirmed true means the default was
    * requested.
    */
   private File fileToLoad;


   public LocalHistoryDialog() {
      super(languageManager.getText("comp.hist.wshist"));
      this.loadConfirmed = false;
      this.fileToLoad = null;
      this.setResizable(false);
      // Modal, so setVisible(true) in showDialog blocks until one of the handlers hides the
      // dialog.
      this.setModal(true);
      Container cntr = this.getContentPane();
      cntr.setLayout(new BorderLayout());
      this.tableModel = new LocalHistoryDialog.HistoryTableModel();
      DialogTableCellRenderer renderer = new DialogTableCellRenderer() {

         @Override
         public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer component is reused for every cell, so the text and icon left from the
            // previous cell are cleared first.
            this.setText("");
            this.setIcon(null);
            if (value instanceof LocalHistoryDialog.HistoryFileDescription) {
               LocalHistoryDialog.HistoryFileDescription descr = (LocalHistoryDialog.HistoryFileDescription)value;
               switch (column) {
               case 0:
                  this.setIcon(descr.autoSaved ? ResourceManager.histWsStateIcon.getIcon() : ResourceManager.histSlStateIcon.getIcon());
                  break;
               case 1:
                  // Rows are numbered from one.
                  this.setText(String.valueOf(row + 1));
                  break;
               case 2:
                  this.setText(descr.displayName);
                  break;
               case 3:
                  this.setText(descr.description);
               }
            }

            return this;
         }
      };
      this.historyTable = new LocalHistoryDialog.HistoryTable(this.tableModel) {

         @Override
         public final TableCellRenderer getDefaultRenderer(Class columnClass) {
            // The one renderer serves every column class; it picks what to show by column index.
            return renderer;
         }
      };
      this.historyTable.addMouseListener(new MouseAdapter() {

         @Override
         public final void mouseClicked(MouseEvent e) {
            // Only a left-button double-click acts. On a row that is not autoSaved it still closes
            // the dialog, but without confirming a load.
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
               if (LocalHistoryDialog.this.historyFiles != null && LocalHistoryDialog.this.historyTable.getSelectedRow() != -1 && LocalHistoryDialog.this.fileDescriptions[LocalHistoryDialog.this.historyTable.getSelectedRow()].autoSaved) {
                  LocalHistoryDialog.this.fileToLoad = LocalHistoryDialog.this.historyFiles[LocalHistoryDialog.this.historyTable.getSelectedRow()];
                  LocalHistoryDialog.this.loadConfirmed = true;
               }

               LocalHistoryDialog.this.setVisible(false);
            }

         }
      });
      this.historyTable.addKeyListener(new KeyAdapter() {

         @Override
         public final void keyPressed(KeyEvent e) {
            // Enter without Ctrl or Alt behaves like the load button.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isControlDown() && !e.isAltDown()) {
               if (LocalHistoryDialog.this.historyFiles != null && LocalHistoryDialog.this.historyTable.getSelectedRow() != -1 && LocalHistoryDialog.this.fileDescriptions[LocalHistoryDialog.this.historyTable.getSelectedRow()].autoSaved) {
                  LocalHistoryDialog.this.fileToLoad = LocalHistoryDialog.this.historyFiles[LocalHistoryDialog.this.historyTable.getSelectedRow()];
                  LocalHistoryDialog.this.loadConfirmed = true;
               }

               LocalHistoryDialog.this.setVisible(false);
            }

         }
      });
      LCScrollPane panel = new LCScrollPane(this.historyTable);
      cntr.add(panel, "Center");
      panel.getViewport().setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
      JPanel buttonPanel = new LCPanel(new BorderLayout(0, 0));
      JPanel left = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
      JPanel right = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
      buttonPanel.add(left, "West");
      buttonPanel.add(right, "Center");
      FixedSizeButton b = new FixedSizeButton(languageManager.getText("common.load"), 80, 20);
      b.addActionListener(new ActionListener() {

         public final void actionPerformed(ActionEvent ev) {
            if (LocalHistoryDialog.this.historyFiles != null && LocalHistoryDialog.this.historyTable.getSelectedRow() != -1 && LocalHistoryDialog.this.fileDescriptions[LocalHistoryDialog.this.historyTable.getSelectedRow()].autoSaved) {
               LocalHistoryDialog.this.fileToLoad = LocalHistoryDialog.this.historyFiles[LocalHistoryDialog.this.historyTable.getSelectedRow()];
               LocalHistoryDialog.this.loadConfirmed = true;
            }

            LocalHistoryDialog.this.setVisible(false);
         }
      });
      FixedSizeButton b1 = new FixedSizeButton(languageManager.getText("comp.hist.loaddflt"), 80, 20);
      b1.addActionListener(new ActionListener() {

         public final void actionPerformed(ActionEvent ev) {
            // Requests the default: the result is confirmed, but no file is given.
            LocalHistoryDialog.this.fileToLoad = null;
            LocalHistoryDialog.this.loadConfirmed = true;
            LocalHistoryDialog.this.setVisible(false);
         }
      });
      FixedSizeButton b2 = new FixedSizeButton(languageManager.getText("common.delete"), 80, 20);
      b2.addActionListener(new ActionListener() {

         public final void actionPerformed(ActionEvent ev) {
            int answer = GuiUtil.showQuestionDialog(LocalHistoryDialog.this, languageManager.getText("comp.hist.delwsquestion"), false, ResourceManager.warningStateIcon.getIcon());
            // Deletion proceeds only when the confirm dialog returns YES_OPTION.
            if (answer == JOptionPane.YES_OPTION) {
               // After a successful delete the list is reloaded and the selection stays on the
               // same index, or moves up one when the last row went. Deleting row 2 of three
               // leaves two rows with row 1 selected; deleting the only row leaves nothing
               // selected. When delete returns false the list is left as it is, and exceptions are
               // logged.
               int row = LocalHistoryDialog.this.historyTable.getSelectedRow();
               if (row >= 0 && row < LocalHistoryDialog.this.historyFiles.length)
                  try {
                     if (LocalHistoryDialog.this.historyFiles[row].delete()) {
                        LocalHistoryDialog.this.reloadHistory();
                        if (row >= LocalHistoryDialog.this.historyFiles.length)
                           --row;
                        if (row != -1)
                           LocalHistoryDialog.this.historyTable.changeSelection(row, -1, true, false);
                     }
                  } catch (Exception ex) {
                     Debug.logUnwrapped(ex);
                  }
            }

         }
      });
      FixedSizeButton b3 = new FixedSizeButton(languageManager.getText("comp.hist.clearhist"), 80, 20);
      b3.addActionListener(new ActionListener() {

         public final void actionPerformed(ActionEvent ev) {
            int answer = GuiUtil.showQuestionDialog(LocalHistoryDialog.this, languageManager.getText("comp.hist.clearhistquestion"), false, ResourceManager.warningStateIcon.getIcon());
            if (answer == JOptionPane.YES_OPTION) {
               // Prunes the history through WorkspaceHistoryFiles and reloads, which disables the
               // clear button if no rows remain.
               WorkspaceHistoryFiles.pruneHistory(0);
               LocalHistoryDialog.this.reloadHistory();
            }

         }
      });
      FixedSizeButton b4 = new FixedSizeButton(languageManager.getText("common.close"), 80, 20);
      b4.addActionListener(new ActionListener() {

         public final void actionPerformed(ActionEvent ev) {
            // Close sets no result, so showDialog returns false.
            LocalHistoryDialog.this.onCancel();
         }
      });
      left.add(b);
      left.add(b1);
      right.add(b2);
      right.add(b3);
      right.add(b4);
      // Registered by name so that reloadHistory and initAppearance can reach them through
      // getButton.
      this.addComponent("load", b);
      this.addComponent("delete", b2);
      this.addComponent("clear", b3);
      cntr.add(buttonPanel, "South");
      this.pack();
   }

   @Override
   protected final void onConfirm() {}

   @Override
   public final Dimension getPreferredSize() {
      // A fixed size, which pack uses to size the dialog.
      return new Dimension(500, 400);
   }

   private void reloadHistory() {
      // Merges the two listings into one array sorted by name, then builds the descriptions at
      // matching indices. They must exist before fireTableDataChanged, because the table then
      // reads them through getValueAt, and before initAppearance, which indexes them by the
      // selected row.
      File[] list = WorkspaceHistoryFiles.listHistoryFiles(0, false);
      File[] list2 = WorkspaceHistoryFiles.listHistoryFiles(1, false);
      File[] newlist = new File[list.length + list2.length];
      if (list.length > 0)
         System.arraycopy(list, 0, newlist, 0, list.length);
      if (list2.length > 0)
         System.arraycopy(list2, 0, newlist, list.length, list2.length);
      WorkspaceHistoryFiles.sortFilesByName(newlist, false);
      this.historyFiles = newlist;
      if (this.historyFiles == null) {
         this.fileDescriptions = null;
      } else {
         this.fileDescriptions = new LocalHistoryDialog.HistoryFileDescription[this.historyFiles.length];

         for (int i = 0; i < this.historyFiles.length; ++i) {
            this.fileDescriptions[i] = new LocalHistoryDialog.HistoryFileDescription(this.historyFiles[i]);
         }
      }

      this.tableModel.fireTableDataChanged();
      // The clear button is enabled only while rows remain.
      this.getButton("clear").setEnabled(this.tableModel.getRowCount() > 0);
      this.historyTable.initAppearance();
   }

   public final boolean showDialog() {
      // A call while the dialog is already showing skips the reset and reload, and returns the
      // current loadConfirmed.
      if (!this.isVisible()) {
         this.fileToLoad = null;
         this.loadConfirmed = false;
         GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
         this.reloadHistory();
         this.setVisible(true);
      }

      return this.loadConfirmed;
   }

   @Override
   public final boolean interceptEnter() {
      // True when no list is loaded or no row is selected; false once a row is selected.
      return this.historyFiles == null || this.historyTable.getSelectedRow() == -1;
   }

   public final File getFileToLoad() {
      return this.fileToLoad;
   }

   /**
    * Display data for one history file, worked out from its name: a readable timestamp when the
    * name parses, a description from its suffix, and whether it was saved automatically.
    */
   final class HistoryFileDescription {

      public String displayName;
      public String description;
      public boolean autoSaved;


      public HistoryFileDescription(File file) {
         this.autoSaved = false;
         String symbol = "";
         this.displayName = file.getName();

         try {
            // Names that split on underscores into five or six parts carry a timestamp in parts 2
            // and 3. These are rejoined with the underscore the split removed, to match the parser
            // pattern. A sixth part makes part 4 a symbol, with "#-#" turned back into
            // underscores. Any other count keeps the plain file name.
            String[] splitedName = CommonUtils.split(file.getName(), "_");
            if (splitedName.length == 5 || splitedName.length == 6) {
               if (splitedName.length == 6)
                  symbol = CommonUtils.replaceAll(splitedName[4], "#-#", "_");
               SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
               Date fileDate = parser.parse(splitedName[2] + "_" + splitedName[3]);
               SimpleDateFormat format = new SimpleDateFormat("EEEE");
               // The result is the weekday name and a comma, then month/day/year and time, both in
               // the default locale.
               this.displayName = format.format(fileDate) + ", ";
               format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
               this.displayName = this.displayName + format.format(fileDate);
            }
         } catch (Exception ex) {
            // names that cannot be parsed keep the plain file name
         }

         // Suffixes "_s" and "_c" plus the save extension mark files made on save and on close,
         // the only ones flagged autoSaved. "_i.lst" and "_f.lst" mark successful and failed
         // imports and name the symbol. The suffix check ignores case.
         String ext = LiveChartState.getInstance().getLcPadContainer().getLocalFileInfo().getSaveExtension();
         if (file.getName().toLowerCase().endsWith("_s." + ext)) {
            this.description = LocalHistoryDialog.this.languageManager.getText("comp.hist.createdonsave");
            this.autoSaved = true;
         } else if (file.getName().toLowerCase().endsWith("_c." + ext)) {
            this.description = LocalHistoryDialog.this.languageManager.getText("comp.hist.createdonclose");
            this.autoSaved = true;
         } else if (file.getName().toLowerCase().endsWith("_i.lst")) {
            this.description = LocalHistoryDialog.this.languageManager.format3("comp.hist.succimport", new Object[]{symbol});
         } else if (file.getName().toLowerCase().endsWith("_f.lst")) {
            this.description = LocalHistoryDialog.this.languageManager.format3("comp.hist.failimport", new Object[]{symbol});
         } else {
            this.description = "";
         }

      }
   }

   /**
    * A table with single selection and fixed widths for its first three columns, whose selection
    * drives the button states.
    */
   class HistoryTable extends DialogTable {

      private HistoryTable(TableModel model) {
         super(model);
         // Single selection, so getSelectedRow() identifies the one chosen file.
         this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // Columns 0 to 2 are pinned at 20, 30 and 200 pixels by equal preferred, minimum and
         // maximum widths, which leaves the rest of the width to the description column.
         this.getColumnModel().getColumn(0).setPreferredWidth(20);
         this.getColumnModel().getColumn(0).setMinWidth(20);
         this.getColumnModel().getColumn(0).setMaxWidth(20);
         this.getColumnModel().getColumn(1).setPreferredWidth(30);
         this.getColumnModel().getColumn(1).setMinWidth(30);
         this.getColumnModel().getColumn(1).setMaxWidth(30);
         this.getColumnModel().getColumn(2).setPreferredWidth(200);
         this.getColumnModel().getColumn(2).setMinWidth(200);
         this.getColumnModel().getColumn(2).setMaxWidth(200);
         this.getTableHeader().setReorderingAllowed(false);
         this.getTableHeader().setResizingAllowed(false);
         this.addKeyListener(new KeyAdapter() {

            @Override
            public final void keyPressed(KeyEvent e) {
               int code = e.getKeyCode();
               // Escape closes the dialog without a result.
               if (code == KeyEvent.VK_ESCAPE)
                  LocalHistoryDialog.this.onCancel();
            }
         });
      }

      @Override
      public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
         // Every selection change, whether from a click, the keyboard or the delete handler,
         // refreshes the button states.
         super.changeSelection(rowIndex, columnIndex, toggle, extend);
         this.initAppearance();
      }

      public final void initAppearance() {
         // Load is enabled only for a selected autoSaved row; delete is enabled for any selected
         // row.
         LocalHistoryDialog.this.getButton("load").setEnabled(this.getSelectedRow() != -1 && LocalHistoryDialog.this.fileDescriptions[this.getSelectedRow()].autoSaved);
         LocalHistoryDialog.this.getButton("delete").setEnabled(this.getSelectedRow() != -1);
      }

   }

   /**
    * A model that reads the dialog's arrays rather than storing rows of its own, so changes to
    * those arrays are announced with fireTableDataChanged.
    */
   final class HistoryTableModel extends DefaultTableModel {

      private String[] columnNames;
      private LocalHistoryDialog owner;


      private HistoryTableModel() {
         this.columnNames = new String[]{" ", " ", LocalHistoryDialog.this.languageManager.getText("comp.hist.createtime"), LocalHistoryDialog.this.languageManager.getText("comp.hist.desc")};
         this.owner = LocalHistoryDialog.this;
      }

      @Override
      public final int getColumnCount() {
         return this.columnNames.length;
      }

      @Override
      public final String getColumnName(int column) {
         return this.columnNames[column];
      }

      @Override
      public final boolean isCellEditable(int row, int column) {
         return false;
      }

      @Override
      public final int getRowCount() {
         // Called by the DefaultTableModel constructor too, before owner is assigned.
         return LocalHistoryDialog.this.historyFiles == null ? 0 : LocalHistoryDialog.this.historyFiles.length;
      }

      @Override
      public final Object getValueAt(int row, int column) {
         // Every column of a row gets the same description object, and the renderer picks the
         // field. A row past the end of the array yields null, which the renderer shows as an
         // empty cell.
         return this.owner.fileDescriptions != null && this.owner.fileDescriptions.length > row ? this.owner.fileDescriptions[row] : null;
      }

   }
}
