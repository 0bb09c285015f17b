/*
 * Displays the panel's shortcut list as a four-column table of name, expression, category and
 * description, with a styled header and colours from LCProperties. The inner model reads the
 * shared list on every call, so changes show only after refresh fires a data-change event.
 * Selection changes and double-clicks are passed back to the panel as updateButtons and
 * editSelected.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public final class ExpressionShortcutsTable extends DialogTable
{
  private static final LanguageManager languageManager = LanguageManager.getInstance();

  private String[] columnNames;
  private List shortcuts;

  public ExpressionShortcutsTable(List shortcuts, final ExpressionShortcutsPanel panel)
  {
    // Kept by reference, not copied, so the panel's in-place changes are what the model reads.
    this.shortcuts = shortcuts;

    // Column titles are built before the model is installed, since the model takes its column
    // count and names from this array.
    columnNames = new String[]{
        languageManager.getText("comp.exprshortcuts.name"),
        languageManager.getText("comp.exprshortcuts.expression"),
        languageManager.getText("comp.exprshortcuts.category"),
        languageManager.getText("comp.exprshortcuts.description")
    };

    setModel(new ExpressionShortcutsTableModel());

    TableHeaderRenderer thr = new TableHeaderRenderer();
    thr.setAligns(new int[]{2, 2, 2, 2});
    thr.setUseAlwaysDefaultFont(true);
    getTableHeader().setDefaultRenderer(thr);
    // Columns cannot be dragged into a new order, so the view's column positions stay the same as
    // the model's column numbers.
    getTableHeader().setReorderingAllowed(false);

    LCProperties properties = LCProperties.getInstance();
    this.setBackground(properties.getColor("UI_EDIT_BG"));
    this.setForeground(properties.getColor("UI_FG"));

    JTableHeader tableHeader = this.getTableHeader();
    tableHeader.setBackground(properties.getColorOrDefault("UI_DIALOG_BG"));
    tableHeader.setForeground(properties.getColorOrDefault("UI_FG"));
    this.setGridColor(properties.getColor("BORDER_COLOR"));

    // Every selection change, including intermediate ones while the user drags, re-evaluates the
    // panel's buttons.
    getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent e)
      {
        panel.updateButtons();
      }
    });

    this.addMouseListener(new MouseAdapter()
    {
      @Override
      public final void mouseClicked(MouseEvent e)
      {
        // Only a double-click opens the Edit dialog for the selected row.
        if (e.getClickCount() == 2)
        {
          panel.editSelected();
        }
      }
    });
  }

  /**
   * Tells the table its whole data changed, so the row count and cells are re-read and the
   * selection is cleared.
   */
  final void refresh()
  {
    ((AbstractTableModel) getModel()).fireTableDataChanged();
  }

  /**
   * Each call makes a new copy of the list, and getRowCount and every getValueAt call take their
   * own copy.
   */
  private List getExpressionShortcuts()
  {
    List list = new ArrayList();
    list.addAll(shortcuts);
    return list;
  }

  final class ExpressionShortcutsTableModel extends AbstractTableModel
  {private ExpressionShortcutsTable table;

    private ExpressionShortcutsTableModel()
    {
      table = ExpressionShortcutsTable.this;
    }

    public final int getRowCount()
    {
      return table.getExpressionShortcuts().size();
    }

    public final int getColumnCount()
    {
      return table.columnNames.length;
    }

    @Override
    public final String getColumnName(int column)
    {
      return table.columnNames[column];
    }

    /**
     * Columns 0 to 3 return name, expression, category and description; any other column gives
     * null.
     */
    public final Object getValueAt(int rowIndex, int column)
    {
      List list = table.getExpressionShortcuts();
      ExpressionShortcut shortcut = (ExpressionShortcut) list.get(rowIndex);
      switch (column)
      {
        case 0:
          return shortcut.getName();
        case 1:
          return shortcut.getExpression();
        case 2:
          return shortcut.getCategory();
        case 3:
          return shortcut.getDescription();
      }
      return null;
    }
  }

}
