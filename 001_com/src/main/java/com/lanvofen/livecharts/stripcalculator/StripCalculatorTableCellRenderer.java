/*
 * Renders strip calculator cells by painting them directly instead of through the label's own
 * painting. getTableCellRendererComponent only stores the table, model, row, column and selection
 * flag; paint and getPreferredWidth then read that stored state, so both describe the cell most
 * recently configured. paint chooses colors from the cell kind reported by the model (header,
 * data, strip or unused), from the printing mode and alternate-row banding, then applies tick
 * coloring, flash blending and a selection blend. It then fills the background, with a vertical
 * gradient when a second color is set, draws the grid lines and draws the text, truncated to fit.
 * getPreferredWidth repeats paint's layout arithmetic to measure the width the cell needs.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class StripCalculatorTableCellRenderer extends DefaultTableCellRenderer {
  /**
   * Static and reassigned by every constructor, so all instances share the properties singleton.
   */
  private static LCProperties lcProperties;

  private StripCalculatorProperties stripProperties;
  private StripCalculatorTable stripTable;
  private StripCalculatorTableModel tableModel;
  private int cellRow;
  private int cellColumn;
  private boolean selected;

  public StripCalculatorTableCellRenderer(StripCalculatorProperties properties) {
    stripProperties = properties;
    lcProperties = LCProperties.getInstance();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected, boolean hasFocus, int row, int column) {
    // These casts limit the renderer to a StripCalculatorTable backed by a
    // StripCalculatorTableModel.
    stripTable = (StripCalculatorTable) table;
    tableModel = (StripCalculatorTableModel) table.getModel();

    // Kept for paint and getPreferredWidth, which are called later without row or column
    // arguments.
    cellRow = row;
    cellColumn = column;
    selected = isSelected;

    // The label text is set, but paint draws its own text from the model's CellData.
    setValue(value);
    setToolTipText(tableModel.getCellTooltip(row, column));

    return this;
  }

  @Override
  public void paint(Graphics gA) {
    int width = getWidth(),
            height = getHeight();

    // A zero-sized cell paints nothing at all.
    if (width > 0 && height > 0) {
      Graphics2D g = (Graphics2D) gA;
      // printing covers any print pass; printFriendly is a print pass that also uses
      // print-friendly colors.
      boolean printing = stripTable.isPrinting(),
              printFriendly = stripTable.isPrinting() && stripTable.isUsePrintFriendlyColors(),
              isHeader = tableModel.isHeaderCell(cellRow, cellColumn),
              dataCell = tableModel.isDataCell(cellRow, cellColumn),
              stripCell = tableModel.isStripCell(cellRow, cellColumn),
              unusedCell = tableModel.isUnusedCell(cellRow, cellColumn);
      StripCalculatorTableModel.CellData cellData =
              (StripCalculatorTableModel.CellData) tableModel.getValueAt(cellRow, cellColumn);

      Color tg = null, // background, or top of the gradient
              bg = null, // bottom of the gradient, if null, no gradient
              fg = null, // foreground / text color
              gridColor = null;

      if (isHeader) {
        if (printFriendly) {  // use the print colors
          tg = PrintUtils.lightGray220;
          fg = PrintUtils.black;
          gridColor = PrintUtils.gray168;
        } else { // use the table header colors
          // Printing without print-friendly colors uses the header colors but no gradient.
          if (printing) {
            tg = lcProperties.getColor("TABLE_HEADER_BACKGROUND");
            fg = lcProperties.getColor("TABLE_HEADER_FOREGROUND");
            gridColor = lcProperties.getColor("TABLE_HEADER_BORDER_COLOR");
          } else {
            tg = lcProperties.getColor("TABLE_HEADER_BACKGROUND");
            bg = lcProperties.getColor("TABLE_HEADER_BACKGROUND2");
            fg = lcProperties.getColor("TABLE_HEADER_FOREGROUND");
            gridColor = lcProperties.getColor("TABLE_HEADER_BORDER_COLOR");
          }
        }
      } else { // not header
        boolean useAltColor = false;
        if (stripProperties.alternateRows) {
          // Rows are banded in groups of step rows: with step 2, rows 0 and 1 are plain, 2 and 3
          // alternate, 4 and 5 plain; a step of zero or less counts as 1.
          int step = stripProperties.alternateStep <= 0 ? 1 : stripProperties.alternateStep;
          if ((cellRow / step) % 2 == 1) {
            useAltColor = true;
          }
        }

        if (printFriendly) {
          // In print-friendly output, unused cells stay white unless drawUnused is set.
          if (!unusedCell || stripProperties.drawUnused) {
            if (useAltColor) {
              tg = PrintUtils.lightGray235;
            } else {
              tg = PrintUtils.white;
            }
          } else { // only background color
            tg = PrintUtils.white;
          }

          fg = PrintUtils.black;
          gridColor = PrintUtils.gray168;
        } else { // not printing
          // A selected cell starts from the plain background and is blended with the selection
          // color further down.
          if (selected && !printing) {
            tg = stripProperties.backgroundColor;
            fg = stripProperties.textColor;

            // An unused cell that is not drawn gets text in the background color, so its text is
            // not seen.
            if (unusedCell && !stripProperties.drawUnused) {
              fg = stripProperties.backgroundColor;
            }
          } else { // not selected or printing
            fg = stripProperties.textColor;
            if (dataCell) {
              tg = useAltColor ? stripProperties.dataCellBackground2 :
                      stripProperties.dataCellBackground;
            } else if (stripCell || stripProperties.drawUnused) {
              tg = useAltColor ? stripProperties.stripCellBackground2 :
                      stripProperties.stripCellBackground;
            } else {
              tg = stripProperties.backgroundColor;
            }
          }
          gridColor = stripProperties.gridColor;
        }
      } // not header

      // unless printing with print-friendly colors, assign color based on up or down tick
      if (!printFriendly && stripProperties.changeHighlight != null) {
        // With no affected field, every cell takes the tick color; otherwise only symbol headers,
        // last cells or change cells do. Directions 1, -1 and 0 map to the up, down and zero
        // colors, and any other value keeps the color chosen above.
        ActiveField affectedActiveField = stripProperties.changeHighlight.getAffectedActiveField();
        if (affectedActiveField == null ||
                StandardActiveFields.symbol == affectedActiveField && isHeader ||
                StandardActiveFields.last == affectedActiveField && tableModel.isLastCell(cellRow, cellColumn) ||
                StandardActiveFields.change == affectedActiveField && tableModel.isChangeCell(cellRow, cellColumn)) {
          switch (tableModel.getTickDirection(cellRow, cellColumn)) {
            case 1:
              fg = stripProperties.upColor;
              break;
            case -1:
              fg = stripProperties.downColor;
              break;
            case 0:
              fg = stripProperties.zeroColor;
              break;
          }
        }
      }

      // unless printing with print-friendly colors, flash the background on an up or down tick
      if (!printFriendly && stripProperties.lastHighlight != null && tableModel.isFlashingAt(cellRow)) {
        // figure out if this cell should be highlighted
        ActiveField affectedActiveField = stripProperties.lastHighlight.getAffectedActiveField();
        // An empty affected field name flashes every cell of a flashing row; for the symbol field,
        // every shown cell in the row flashes.
        if (CommonUtils.isEmpty((Object) stripProperties.lastHighlight.getAffectedFieldName()) ||
                StandardActiveFields.symbol == affectedActiveField && (isHeader || dataCell || stripCell || (unusedCell && stripProperties.drawUnused)) ||
                StandardActiveFields.symbol == affectedActiveField && isHeader ||
                StandardActiveFields.last == affectedActiveField && tableModel.isLastCell(cellRow, cellColumn) ||
                StandardActiveFields.change == affectedActiveField && tableModel.isChangeCell(cellRow, cellColumn)) {
          // now determine the color
          switch (tableModel.getFlashDirection(cellRow, cellColumn)) {
            case 1:
              // The background moves toward the up or down color by the transparency factor; a
              // flash direction of 0 leaves it unchanged.
              tg = GuiUtil.blendColors(tg, stripProperties.upColor, stripProperties.transparency);
              if (bg != null) {
                bg = GuiUtil.blendColors(bg, stripProperties.upColor, stripProperties.transparency);
              }
              break;

            case -1:
              tg = GuiUtil.blendColors(tg, stripProperties.downColor, stripProperties.transparency);
              if (bg != null) {
                bg = GuiUtil.blendColors(bg, stripProperties.downColor, stripProperties.transparency);
              }
              break;
          }
        }
      }

      // if row is selected and not printing and not an unused strip cell, show the selection color
      if (selected && !printing && (!unusedCell || stripProperties.drawUnused)) {
        // blend the selection color half-way into the background
        if (tg != null) {
          tg = GuiUtil.blendColors(tg, stripProperties.selectionColor, 0.5f);
        }
        if (bg != null) {
          bg = GuiUtil.blendColors(bg, stripProperties.selectionColor, 0.5f);
        }
      }

      // paint background and optional gradient
      if (bg != null) {
        Paint oldPaint = g.getPaint();
        // The gradient runs from tg at the top row to bg at the bottom row.
        GradientPaint gradient = new GradientPaint(0, 0, tg, 0, height - 1, bg, false);
        g.setPaint(gradient);
        g.fillRect(0, 0, width, height);
        g.setPaint(oldPaint);
      } else {
        g.setColor(tg);
        g.fillRect(0, 0, width, height);
      }

      g.setColor(gridColor);

      // draw right and bottom border
      if (isHeader) {
        // Header cells always get a right and a bottom border, whatever the grid settings.
        g.drawLine(width - 1, 0, width - 1, height - 1);
        g.drawLine(0, height - 1, width - 1, height - 1);
      } else if (stripProperties.showVerticalGrid || stripProperties.showHorizontalGrid) {
        // only draw grid if cell is used
        if (dataCell || (
                !dataCell &&
                        (stripCell ||
                                (stripProperties.drawUnused && !stripCell)))) {
          // Reached for data and strip cells, and for any other cell when drawUnused is set.
          if (stripProperties.showHorizontalGrid) {
            g.drawLine(0, height - 1, width - 1, height - 1);
          }

          if (stripProperties.showVerticalGrid) {
            g.drawLine(width - 1, 0, width - 1, height - 1);
          }
        }
      }


      //
      // draw table cell text
      //
      if (isHeader) { // draw the header
        final int leftRightMargins = 3;       // white space on either margin
        final int iconWidth = 11;             // width reserved for the status icon in header
        final int iconY = 3;                  // y position of the status icon in header

        boolean showIcon = false;

        // draw the status icon near the top right corner of the header cell
        int statusIcon;
        if ((statusIcon = tableModel.getStatusIcon(cellRow, cellColumn)) != 0) {
          // The icon is drawn 8 pixels left of the right edge, at a y of 3.
          GuiUtil.drawStatusIcon(g, (width - leftRightMargins) - 5, iconY, statusIcon);
          showIcon = true;
        }

        if (cellData != null && !CommonUtils.isEmpty((Object) cellData.text)) {
          // get our font and set the height
          Font font = lcProperties.getFont("TABLE_HEADER_FONT");
          FontMetrics fm = g.getFontMetrics(font);
          g.setFont(font);

          // The icon's width is left out of the space the header text may use.
          int availWidth = width - (showIcon ? iconWidth : 0);
          // Centers the text vertically: a height of 18, an ascent of 12 and a descent of 4 put
          // the baseline at 13.
          int baseLine = (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2;    // y position of text

          String displayText = GuiUtil.truncateTextWithEllipsis(g, cellData.text.trim(), font, availWidth, leftRightMargins);
          // If nothing of the text fits, an ellipsis is drawn instead.
          if (CommonUtils.isEmpty((Object) displayText)) {
            displayText = "...";
          }

          g.setColor(fg);
          g.drawString(displayText, leftRightMargins, baseLine);
        }
      } else { // not header
        if (cellData != null && !CommonUtils.isEmpty((Object) cellData.text)) {
          Font font = stripProperties.font;
          FontMetrics fm = g.getFontMetrics(font);
          g.setFont(font);

          int leftRightMargins = 3;
          int indicatorWidth = 0;
          int availWidth = width;
          int baseLine = (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2;    // y position of text

          // draw indicator at the left of the cell
          if (stripProperties.drawIndicator && tableModel.hasIndicator(cellRow, cellColumn)) {
            // The indicator is an asterisk at the left margin; its width plus one margin is taken
            // from the space left for the text.
            g.setColor(printFriendly ? PrintUtils.black : stripProperties.indicatorColor);
            g.drawString("*", leftRightMargins, baseLine);
            indicatorWidth = fm.stringWidth("*");
            indicatorWidth += leftRightMargins;
          }

          availWidth -= indicatorWidth;

          String displayText = GuiUtil.truncateTextWithEllipsis(g, cellData.text.trim(), font, availWidth, leftRightMargins);
          if (CommonUtils.isEmpty((Object) displayText)) {
            displayText = "...";
          }

          int textWidth = fm.stringWidth(displayText);
          // With a cell 80 pixels wide and text 40 pixels wide, the text starts at x = 37 and ends
          // at the right margin.
          int hPos = (width - textWidth - leftRightMargins); // this always right justifies

          g.setColor(fg);
          g.drawString(displayText, hPos, baseLine);
        }
      } // not header
    }
  }

  /**
   * Must be called right after getTableCellRendererComponent for the cell being measured, since it
   * reads the stored row and column.
   */
  protected int getPreferredWidth() {
    boolean isHeader = tableModel.isHeaderCell(cellRow, cellColumn),
            dataCell = tableModel.isDataCell(cellRow, cellColumn),
            stripCell = tableModel.isStripCell(cellRow, cellColumn);
    StripCalculatorTableModel.CellData cellData =
            (StripCalculatorTableModel.CellData) tableModel.getValueAt(cellRow, cellColumn);

    final int leftRightMargins = 3;       // white space on either margin
    final int iconWidth = 11;             // width reserved for the status icon in header

    int preferredWidth = 0;

    // add one for the border
    if (isHeader) {
      // One pixel is added for the header's right border.
      preferredWidth += 1;
    } else if (stripProperties.showVerticalGrid || stripProperties.showHorizontalGrid) {
      // only draw grid if cell is used
      if (dataCell || (
              !dataCell &&
                      (stripCell ||
                              (stripProperties.drawUnused && !stripCell)))) {
        // Only the vertical grid line takes width; horizontal lines do not count.
        if (stripProperties.showVerticalGrid) {
          preferredWidth += 1;
        }
      }
    }

    // measure table cell text
    if (isHeader) { // measure the header
      // room for the status icon in the header
      int statusIcon;
      if ((statusIcon = tableModel.getStatusIcon(cellRow, cellColumn)) != 0) {
        // Room is left for the status icon only when the model reports one for this cell.
        preferredWidth += iconWidth;
      }

      if (cellData != null && !CommonUtils.isEmpty((Object) cellData.text)) {
        preferredWidth += GuiUtil.getStringWidth(lcProperties.getFont("TABLE_HEADER_FONT"), cellData.text.trim()) + leftRightMargins;
      }
    } else { // not header
      if (cellData != null && !CommonUtils.isEmpty((Object) cellData.text)) {
        Font font = stripProperties.font;

        int indicatorWidth = 0;

        // room for the indicator at the left of the cell
        if (stripProperties.drawIndicator && tableModel.hasIndicator(cellRow, cellColumn)) {
          // The indicator needs the asterisk's width plus one margin, as in paint.
          indicatorWidth = GuiUtil.getStringWidth(stripProperties.font, "*");
          indicatorWidth += leftRightMargins;
          preferredWidth = indicatorWidth;
        }

        // Body text needs a margin on each side: text 30 pixels wide with no indicator needs 36
        // pixels, or 37 with a vertical grid.
        preferredWidth += 2 * leftRightMargins + GuiUtil.getStringWidth(font, cellData.text.trim());
      }
    } // not header

    return preferredWidth;
  }
}
