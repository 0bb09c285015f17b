/*
 * Shows a dialog listing the row fields that the quote table's factory offers but its model does
 * not yet show, and returns the fields the user picks. The constructor collects and sorts the
 * candidate fields and builds the list and buttons. `getFields` centres the dialog over the
 * table's window, shows it, and returns `selectedFields`. `onConfirm` runs on OK or on a double
 * click, copies the current selection into `selectedFields` and hides the dialog.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCListCellRenderer;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

public final class QuoteTableAddFieldsDialog extends CommonDialog
{
  private static final LanguageManager languageManager = LanguageManager.getInstance();
  private QuoteTable quoteTable;
  private LCList availableList;
  /**
   * Stays null until `onConfirm` runs; `getFields` hands back whatever value it holds when
   * `setVisible(true)` returns.
   */
  private ActiveField[] selectedFields = null;

  public QuoteTableAddFieldsDialog(QuoteTable otherQuoteTable)
  {
    super(languageManager.getText("comp.newquotes.addfldsdtitle"));

    quoteTable = otherQuoteTable;
    List _existingFields = Arrays.asList(otherQuoteTable.getQuotesModel().getActiveFields(false));
    Collection quoteFields = otherQuoteTable.getQuoteFactory().getRowFields(otherQuoteTable);
    List _sortedFields = new ArrayList(quoteFields);
    // Sorting happens before the copy into a `LinkedHashSet`, so the set keeps the comparator's
    // order while `removeAll` drops fields the table already shows. For example, if the factory
    // offers C, A, B and the table shows B, the list shows A then C.
    Collections.sort(_sortedFields, new QuoteFieldComparator());
    LinkedHashSet _availableFields = new LinkedHashSet(_sortedFields);
    _availableFields.removeAll(_existingFields);

    availableList = new LCList(_availableFields)
    {
      // The width is fixed at 200 so long field labels don't widen the dialog, while the height
      // comes from super so the visible row count of 15 still governs it.
      public final Dimension getPreferredSize()
      {
        Dimension _size = super.getPreferredSize();
        return new Dimension(200, _size.height);
      }
    };
    availableList.setCellRenderer(new AvailableListCellRenderer());
    availableList.setVisibleRowCount(15);
    availableList.addMouseListener(new MouseAdapter()
    {
      public final void mouseClicked(MouseEvent e)
      {
        // Only a left double click confirms, and it uses whatever the list has selected at that
        // moment.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
        {
          onConfirm();
        }
      }
    });
    LCScrollPane scrollPane = new LCScrollPane(availableList);

    GridPanel panel = new GridPanel();
    panel.setBorder(new EmptyBorder(2, 0, 0, 0));
    panel.addComponentRowAligned(null, new Component[] {scrollPane}, 0, 0, 1, 1, 0);

    // content pane
    Container dialogContentPane = getContentPane();
    dialogContentPane.setLayout(new BorderLayout());
    dialogContentPane.add(panel, BorderLayout.CENTER);

    // buttons
    JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    buttonPanel.add(createOkButton());
    buttonPanel.add(createCancelButton());
    dialogContentPane.add(buttonPanel, BorderLayout.SOUTH);

    pack();
  }

  @Override
  protected final void onConfirm()
  {
    ListModel _model = availableList.getModel();
    int[] _selectedIndices = availableList.getSelectedIndices();

    // The array is sized to the selection, so an empty selection yields an empty array rather than
    // null.
    selectedFields = new ActiveField[_selectedIndices.length];
    for (int k = 0; k < _selectedIndices.length; k++)
    {
      // `JList` returns selected indices in ascending order, so the result follows the list's
      // sorted order.
      ActiveField _field = (ActiveField)_model.getElementAt(_selectedIndices[k]);
      selectedFields[k] = _field;
    }

    setVisible(false);
  }

  public final ActiveField[] getFields()
  {
    GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(quoteTable));
    setVisible(true);
    return selectedFields;
  }

  /**
   * Draws unselected `StandardPortfolioActiveField` entries whose field type is 2 in the
   * `UI_EMPH_FG` colour; selected rows and other field kinds keep the base renderer's colours.
   */
  final class AvailableListCellRenderer extends LCListCellRenderer
  {
    private AvailableListCellRenderer()
    {
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
      Component component = super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);

      if (!isSelected && value instanceof StandardPortfolioActiveField)
      {
        if (((StandardPortfolioActiveField)value).getFieldType() == 2)
        {
          component.setForeground(LCProperties.getInstance().getColor("UI_EMPH_FG"));
        }
      }

      return component;
    }
  }

}
