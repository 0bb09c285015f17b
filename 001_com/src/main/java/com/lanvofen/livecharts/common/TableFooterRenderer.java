/*
 * Renders the footer cells of a JTable as a label whose text comes from the getValue(column) hook
 * rather than from the table's cell value. Colors and fonts are read from LCProperties on each
 * call. getTableCellRendererComponent records whether printing is under way and whether
 * print-friendly colors apply, and paint reads those fields, so it relies on being called after
 * the configuring call for the same cell. paint fills the cell with a vertical gradient on screen
 * or a flat color when printing, then lets the label draw text and border on top.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class TableFooterRenderer extends DefaultTableCellRenderer {
  
  protected boolean drawTopLine = true;

  protected boolean drawBottomLine = true;

  private boolean useAlwaysDefaultFont = false;

  private boolean printing;

  private boolean printFriendly;

  /**
   * Static, so every footer renderer shares one Insets object: 1 pixel top and bottom, 2 pixels
   * left and right.
   */
  private static final Insets borderInsets = new Insets(1, 2, 1, 2);

  private Border cellBorder = new Border() {
    public final Insets getBorderInsets(Component c) {
      return borderInsets;
    }

    public final boolean isBorderOpaque() {
      return false;
    }

    // Draws in the cell's own coordinates from 0,0 and ignores x and y. The right edge is always
    // drawn, so neighbouring cells are split by a single line, while the top and bottom lines
    // follow the two flags.
    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      
      g.setColor(getBorderColor());
      
      if (drawTopLine)
        g.drawLine(0, 0, w - 1, 0);
      
      g.drawLine(w - 1, 0, w - 1, h - 1);

      if (drawBottomLine)
        g.drawLine(0, h - 1, w - 1, h - 1);
    }
  };

  private final LCProperties properties = LCProperties.getInstance();

  
  public TableFooterRenderer() {
    super();
    // Not opaque, so the label does not clear the background that paint has just filled.
    setOpaque(false);
    setBorder(cellBorder);
    setHorizontalTextPosition(LEFT);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {

    // The value passed in by the table is replaced; the base hook returns null, so subclasses must
    // override getValue to show anything.
    value = getValue(column);
    String s = CommonUtils.isEmpty(value) ? " " : value.toString().trim();
    setText(s);
    setToolTipText(s);

    // Stored in fields because paint has no table argument and needs both flags for the same cell.
    printing = PrintUtils.isPrinting();
    // Print-friendly only when the table is a PrinterFriendlyTable with print colors turned on.
    printFriendly = (table instanceof PrinterFriendlyTable && ((PrinterFriendlyTable) table)
        .isUsePrintFriendlyColors());

    if (printing) {
      setForeground(PrintUtils.whiteBorder);
    } else {
      setForeground(properties.getColor("TABLE_FOOTER_FOREGROUND"));
    }

    Font font = properties.getFont("TABLE_FOOTER_FONT");
    // Keeps the footer font's family and style but takes the point size of DEFAULT_FONT.
    if (isUseAlwaysDefaultFont())
      font = font.deriveFont((float) properties.getFont("DEFAULT_FONT").getSize());

    setFont(font);
    setHorizontalAlignment(getHorizontalAlignment(column));
    return this;
  }

  @Override
  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();

    Graphics2D g2 = (Graphics2D) g;

    // When printing, one flat fill: textBlack for print-friendly tables, otherwise the footer
    // background color. On screen, a non-cyclic gradient runs from TABLE_FOOTER_BACKGROUND at the
    // top row to TABLE_FOOTER_BACKGROUND2 at row h - 1.
    if (printing) {
      g2.setColor(printFriendly ? PrintUtils.textBlack : properties
          .getColor("TABLE_FOOTER_BACKGROUND"));
      g2.fillRect(0, 0, w, h);
    } else {
      GradientPaint gradientPaint = new GradientPaint(0, 0, properties
          .getColor("TABLE_FOOTER_BACKGROUND"), 0, h - 1, properties
          .getColor("TABLE_FOOTER_BACKGROUND2"), false);
      g2.setPaint(gradientPaint);
      g2.fillRect(0, 0, w, h);
    }

    // Runs after the fill so the text and border are drawn over the background.
    super.paint(g);
  }

  public Color getBorderColor() {
    return properties.getColor("TABLE_FOOTER_BORDER_COLOR");
  }

  public boolean isDrawTopLine() {
    return drawTopLine;
  }

  public void setDrawTopLine(boolean drawTopLine) {
    this.drawTopLine = drawTopLine;
  }

  public boolean isDrawBottomLine() {
    return drawBottomLine;
  }

  public void setDrawBottomLine(boolean drawBottomLine) {
    this.drawBottomLine = drawBottomLine;
  }

  /**
   * Hook for subclasses that supplies the footer value for a view column.
   */
  protected Object getValue(int column) {
    return null;
  }

  public boolean isUseAlwaysDefaultFont() {
    return useAlwaysDefaultFont;
  }

  public void setUseAlwaysDefaultFont(boolean useAlwaysDefaultFont) {
    this.useAlwaysDefaultFont = useAlwaysDefaultFont;
  }

  /**
   * Hook for subclasses that supplies the alignment for a column; LEFT unless overridden.
   */
  protected int getHorizontalAlignment(int column) {
    return TableFooterRenderer.LEFT;
  }
}
