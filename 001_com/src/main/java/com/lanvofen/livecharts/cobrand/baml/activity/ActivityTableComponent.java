/*
 * Renders the activity table with a trailing info row that reports download status. It also turns
 * user actions on that row, or at the bottom of the list, into requests for the next page. The pad
 * sets a status code through setStatus, and the cell renderer reads it to choose the info row's
 * text. Mouse, selection and scroll listeners call the pad's loadMore.
 */
package com.lanvofen.livecharts.cobrand.baml.activity;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.TableCoords;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;

import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ActivityTableComponent extends BamlCommonTableComponent {

  ActivityPad pad;
  ActivityTableModel tableModel3;
  /**
   * Info row status: 0 complete, 1 downloading, 2 no data, 3 disconnected; any other value leaves
   * the row blank.
   */
  int status;

  public ActivityTableComponent(ActivityProperties tableProperties, ActivityTableModel tableModel, ActivityPad pad) {
    super(tableProperties, tableModel);
    tableModel3 = tableModel;
    this.pad = pad;
    // starts as disconnected
    status = 3;

    setCellRenderer(new BamlCommonTableCellRenderer(this, tableModel, tableProperties) {
      @Override
      public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        // Icon and tooltip are cleared first because the one renderer instance is reused for every
        // cell.
        setIcon(null);
        setToolTipText(null);
        super.getTableCellRendererComponent(table, value, selected, focus, row, column);

        if (tableModel3.isInfoRow(row)) {
          // Print colors are used only while printing a PrinterFriendlyTable set to print-friendly
          // colors.
          boolean printer = PrintUtils.isPrinting() &&
                            table instanceof PrinterFriendlyTable &&
                            ((PrinterFriendlyTable) table).isUsePrintFriendlyColors();

          boolean alternate = false;
          if (tableProperties.alternateRows) {
            // Bands come in groups of fill rows, with fill at least 1. With alternateFill 2, rows
            // 2 and 3 are alternate and rows 4 and 5 are not.
            int fill = (tableProperties.alternateFill > 0 ) ? tableProperties.alternateFill : 1;
            alternate = (row / fill) % 2 == 1;
          }

          Color background;
          Color foreground;
          if (printer) {
            background = alternate ? PrintUtils.printAlternateBackground : PrintUtils.printBackground;
            foreground = PrintUtils.printForeground;
          } else {
            background = alternate ? tableProperties.alternateBackground : tableProperties.background;
            foreground = tableProperties.foreground;
          }
          setBackground(background);
          setForeground(foreground);

          setFont(tableProperties.font.deriveFont(java.awt.Font.ITALIC));
          setHorizontalAlignment(SwingConstants.CENTER);
          if (status == 2) {
            setText(languageManager.getCommonString("nodata"));
          } else if (status == 3) {
            setText(languageManager.getCommonString("disconnected"));
          } else if (status == 1) {
            setText(languageManager.getCommonString("downloading") + "...");
          } else if (status == 0) {
            // hasMorePages is false in the pad, so this branch shows download complete.
            if (ActivityTableComponent.this.pad.hasMorePages()) {
              setToolTipText(languageManager.getCommonString("more"));
              setText(languageManager.getString("comp.activity.morepages"));
              setIcon(GuiUtil.createDownArrowIcon(tableProperties.foreground));
            } else {
              setText(languageManager.getCommonString("downloadcomplete"));
            }
          } else {
            setText(null);
          }

        }
        return this;
      }
    });
  }



  @Override
  public final Collection getAvailableFields() {
    return BamlStandardActiveFields.activityFields;
  }

  @Override
  public final void syncLookAndFeel() {
    super.syncLookAndFeel();
    // Lets the spanned info row be selected, which the selection listener relies on to load more.
    setSpanRowSelectionAllowed(true);
    addTableMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public final void mouseMoved(MouseEvent event) {
        // Shows a hand cursor only over the info row, marking it as clickable.
        TableCoords tableCoords = getTableCoords(event);
        if (tableCoords != null && tableModel3.isInfoRow(tableCoords.row)) {
          setCursor(GuiUtil.handCursor);
        } else {
          setCursor(GuiUtil.defaultCursor);
        }
      }
    });

    MouseAdapter mouseAdapter = new MouseAdapter() {
      @Override
      public final void mouseExited(MouseEvent event) {
        setCursor(GuiUtil.defaultCursor);
      }
    };

    lockedTable.addMouseListener(mouseAdapter);
    scrollTable.addMouseListener(mouseAdapter);

    getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
        int lastRow = tableModel3.getRowCount() - 1;
        // Selecting the info row, which is the last row, requests the next page.
        if (getSelectedRow() == lastRow && tableModel3.isInfoRow(lastRow)) {
          pad.loadMore();
        }
      }
    });

    final JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    scrollBar.addAdjustmentListener(new AdjustmentListener() {
      public final void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        int value = adjustmentEvent.getValue();
        // Loads more once scrolled to the bottom. With maximum 1000 and visible amount 200, a
        // value of 800 or more triggers it; value 0 is excluded so a list at the top does not
        // load.
        if (value > 0 && scrollBar.isVisible() && value >= (scrollBar.getMaximum() - scrollBar.getVisibleAmount())) {
          pad.loadMore();
        }
      }
    });
  }

  public final void setStatus(int status) {
    this.status = status;
    // The index list holds only the info row, so it is re-sent on each status change using the
    // current row count.
    setSpanRows(new int[] {tableModel3.getRowCount() - 1});
  }

}
