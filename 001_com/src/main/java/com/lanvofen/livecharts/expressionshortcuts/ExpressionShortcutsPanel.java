/*
 * Lets the user manage a working copy of expression shortcuts: a table shows the list, and Add,
 * Edit, Delete and Copy buttons act on the table selection. The list object is shared with
 * ExpressionShortcutsTable, so every change is made in place and followed by table.refresh and
 * updateButtons. ExpressionShortcutDialog calls back into addShortcut, replaceShortcut,
 * containsName and isValidExpression. The table calls updateButtons on selection changes and
 * editSelected on double-click, and callers load and read the list through setExpressionShortcuts
 * and getExpressionShortcuts.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import com.lanvofen.jmaf.lang.expression.InvalidRecordDataSource;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JOptionPane;

public final class ExpressionShortcutsPanel extends GridPanel
{
  private static final LanguageManager languageManager =
      LanguageManager.getInstance();

  /**
   * Shared by reference with the table model, so it must be changed in place, never reassigned, or
   * the table would keep showing the old list.
   */
  private List shortcuts = new ArrayList();

  /**
   * Declared after shortcuts so the field initializer passes an already created list to the table.
   */
  private ExpressionShortcutsTable table = new ExpressionShortcutsTable(shortcuts, this);

  private FixedSizeButton addButton;
  private FixedSizeButton editButton;
  FixedSizeButton deleteButton;
  private FixedSizeButton copyButton;

  /**
   * Buttons are 60 by 20 pixels; the spacers beside them are BUTTON_HEIGHT + 4 = 24 pixels tall,
   * which sets the height of the button row.
   */
  private static final int BUTTON_WIDTH = 60;
  private static final int BUTTON_HEIGHT = 20;

  public ExpressionShortcutsPanel()
  {
    LCScrollPane scrollPane = new LCScrollPane(table);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);

    addButton = new FixedSizeButton(languageManager.getCommonText("add"), BUTTON_WIDTH, BUTTON_HEIGHT);
    editButton = new FixedSizeButton(languageManager.getCommonText("edit"), BUTTON_WIDTH, BUTTON_HEIGHT);
    deleteButton = new FixedSizeButton(languageManager.getCommonText("delete"), BUTTON_WIDTH, BUTTON_HEIGHT);
    copyButton = new FixedSizeButton(languageManager.getCommonText("copy"), BUTTON_WIDTH, BUTTON_HEIGHT);

    Box optionBox = Box.createHorizontalBox();
    optionBox.add(Box.createRigidArea(new Dimension(5, 12)));
    LCLabel lbl = new LCLabel(languageManager.getText("comp.exprshortcuts.label").concat(":"));
    optionBox.add(lbl);

    Box topBox = Box.createHorizontalBox();
    topBox.add(Box.createRigidArea(new Dimension(5, 5)));
    topBox.add(scrollPane);
    topBox.add(Box.createRigidArea(new Dimension(5, 5)));

    Box bottomBox = Box.createHorizontalBox();
    bottomBox.add(Box.createRigidArea(new Dimension(5, BUTTON_HEIGHT + 4)));
    bottomBox.add(addButton);
    bottomBox.add(Box.createRigidArea(new Dimension(5, BUTTON_HEIGHT + 4)));
    bottomBox.add(editButton);
    bottomBox.add(Box.createRigidArea(new Dimension(5, BUTTON_HEIGHT + 4)));
    bottomBox.add(deleteButton);
    bottomBox.add(Box.createRigidArea(new Dimension(5, BUTTON_HEIGHT + 4)));
    bottomBox.add(copyButton);

    this.setLayout(new BorderLayout());
    this.add(optionBox, BorderLayout.NORTH);
    this.add(topBox, BorderLayout.CENTER);
    this.add(bottomBox, BorderLayout.SOUTH);

    // Add needs no selection and passes no shortcut.
    addButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        new ExpressionShortcutDialog(null,
                                     ExpressionShortcutsPanel.this,
                                     ExpressionShortcutDialog.DialogMode.Add).showDialog();
      }
    });

    editButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        // Edit is enabled only with exactly one selected row, and table rows map to list positions
        // in order, so the row index is used as the list index.
        int selectedRow = table.getSelectedRow();
        ExpressionShortcut exprShortcut = (ExpressionShortcut) shortcuts.get(selectedRow);
        new ExpressionShortcutDialog(exprShortcut,
                                     ExpressionShortcutsPanel.this,
                                     ExpressionShortcutDialog.DialogMode.Edit).showDialog();
      }
    });

    deleteButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        int selectedRowCount = table.getSelectedRowCount();
        // More than one selected row uses the plural message with the count, for example 3;
        // otherwise the message names the single selected shortcut.
        String msg = selectedRowCount > 1
                     ? languageManager.format3("comp.exprshortcuts.deletequestionmultiple", new Object[]{
                          String.valueOf(selectedRowCount)})
                     : languageManager.format3("comp.exprshortcuts.deletequestionsingle",
                                               new Object[]{((ExpressionShortcut) shortcuts.get(table.getSelectedRow()))
                         .getName()});

        int retVal = GuiUtil.showQuestionDialog(GuiUtil.getVisibleAncestorWindow(deleteButton),
                                                msg,
                                                false, ResourceManager.warningStateIcon.getIcon());
        // Only an explicit yes deletes; any other answer leaves the list unchanged.
        if (retVal == JOptionPane.YES_OPTION)
        {
          // delete all selected shortcuts
          int selectedRows[] = table.getSelectedRows();
          // Indices are captured once and removed from the highest down, because each removal
          // shifts later positions; with rows 1 and 3 selected, row 3 goes first so row 1 still
          // points at the right shortcut.
          for (int i = selectedRows.length - 1; i >= 0; i--)
          {
            ExpressionShortcut exprShortcut = (ExpressionShortcut) shortcuts.get(selectedRows[i]);
            removeShortcut(exprShortcut);
          }
        }
      }
    });

    copyButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        int selectedRow = table.getSelectedRow();
        ExpressionShortcut exprShortcut = (ExpressionShortcut) shortcuts.get(selectedRow);
        new ExpressionShortcutDialog(exprShortcut, ExpressionShortcutsPanel.this,
                                     ExpressionShortcutDialog.DialogMode.Copy).showDialog();
      }
    });

    // With nothing selected yet, Edit, Delete and Copy start disabled.
    updateButtons();
  }

  /**
   * Add shortcut, selection: one -> new.
   *
   * @param shortcut the new shortcut
   */
  final void addShortcut(ExpressionShortcut shortcut)
  {
    // Add to the list, refresh the table, select in the table.
    shortcuts.add(shortcut);
    // Refreshing fires a full data change, which clears the table selection, so the new row is
    // selected only afterwards.
    table.refresh();

    // indexOf compares with equals, which ExpressionShortcut does not override, so this finds the
    // very object just appended at the end.
    int index = shortcuts.indexOf(shortcut);
    if (index != -1)
    {
      table.getSelectionModel().setSelectionInterval(index, index);
    }

    updateButtons();
  }

  /**
   * Replace a shortcut with another one.
   *
   * @param originalShortcut the original shortcut
   * @param newShortcut      the edited shortcut
   */
  final void replaceShortcut(ExpressionShortcut originalShortcut, ExpressionShortcut newShortcut)
  {
    // The original must still be in the list: otherwise indexOf returns -1 and remove(-1) throws
    // IndexOutOfBoundsException.
    int index = shortcuts.indexOf(originalShortcut);
    shortcuts.remove(index);
    // Inserting at the same index keeps the edited shortcut in its old position.
    shortcuts.add(index, newShortcut);

    table.refresh();
    index = shortcuts.indexOf(newShortcut);
    if (index != -1)
    {
      table.getSelectionModel().setSelectionInterval(index, index);
    }

    updateButtons();
  }

  final void removeShortcut(ExpressionShortcut shortcut)
  {
    // Removes the first element that is this exact object, since equality here is identity.
    shortcuts.remove(shortcut);
    table.refresh();
    updateButtons();
  }

  /**
   * Edit and Copy need exactly one selected row; Delete needs any selection whose lowest selected
   * row lies inside the table, so two selected rows enable only Delete. Add is left enabled.
   */
  final void updateButtons()
  {
    int selectedRowCount = table.getSelectedRowCount();
    int dataCount = table.getRowCount();
    int selectedIndex = table.getSelectedRow();
    boolean indexValid = selectedIndex >= 0 && selectedIndex < dataCount;
    editButton.setEnabled(selectedRowCount == 1);
    deleteButton.setEnabled(indexValid);
    copyButton.setEnabled(selectedRowCount == 1);
  }

  /**
   * Opens the Edit dialog for the lowest selected row, which is what getSelectedRow returns; the
   * table calls this on a double-click.
   */
  final void editSelected()
  {
    int selectedRow = table.getSelectedRow();
    ExpressionShortcut exprShortcut = (ExpressionShortcut) shortcuts.get(selectedRow);
    new ExpressionShortcutDialog(exprShortcut, ExpressionShortcutsPanel.this,
                                 ExpressionShortcutDialog.DialogMode.Edit).showDialog();
  }

  /**
   * Checks the panel's working list, not the manager's, with an exact, case-sensitive match.
   */
  final boolean containsName(String name)
  {
    for (Iterator it = shortcuts.iterator(); it.hasNext();)
    {
      ExpressionShortcut es = (ExpressionShortcut) it.next();
      if (name.equals(es.getName()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * An empty string is invalid at once; otherwise the expression is valid only when the factory
   * builds a data source for the current session that is not an InvalidRecordDataSource, and any
   * exception also means invalid.
   */
  static boolean isValidExpression(String expression)
  {
    if ("".equals(expression))
    {
      return false;
    }

    try
    {
      Session session = LiveChartState.getInstance().getSession();

      RecordDataSource exprRDS = ExpressionRecordFactory.createRecordDataSource(session, expression, false);
      try
      {
        return (! (exprRDS instanceof InvalidRecordDataSource));
      }
      finally
      {
        // The trial data source is disposed whether or not it is valid, after the result has been
        // computed.
        exprRDS.dispose();
      }
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Copies the given shortcuts into the existing list so the table's reference stays valid; the
   * caller's list itself is not kept.
   */
  public final void setExpressionShortcuts(List shortcuts)
  {
    this.shortcuts.clear();
    this.shortcuts.addAll(shortcuts);
  }

  /**
   * Returns a copy, so the caller cannot change the panel's list through it.
   */
  public final List getExpressionShortcuts()
  {
    List newList = new ArrayList();
    newList.addAll(shortcuts);
    return newList;
  }

}
