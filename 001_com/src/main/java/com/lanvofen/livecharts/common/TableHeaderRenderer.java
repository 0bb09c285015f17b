/*
 * Renders JTable header cells with the same gradient background and line border as the footer
 * renderer, plus optional sort arrows. getTableCellRendererComponent stores the table and column,
 * splits the header value into a caption and tooltip, and picks colors, font, alignment and an
 * arrow icon. Subclasses supply the sort state through isColumnAscending and isColumnDescending.
 * paint uses the stored table and column to choose the background, and tells a SpanCellTable how
 * wide the painted header wants to be.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class TableHeaderRenderer extends DefaultTableCellRenderer {
  
  /**
   * Alignment per view column. A column past the array's end keeps whatever alignment the shared
   * renderer last had.
   */
  private int[] aligns = null;

  /**
   * Table and column from the last configuring call; paint depends on them.
   */
  private JTable table;

  private int column;

  protected boolean drawTopLine = true;

  protected boolean drawBottomLine = true;

  private boolean useAlwaysDefaultFont = false;

  /**
   * Pairs an arrow icon with the color it was built in, so the icon is only rebuilt when the
   * foreground changes.
   */
  final class ArrowIconInfo {
    Icon icon;

    Color color;

    private ArrowIconInfo(Icon icon, Color color) {
      this.icon = icon;
      this.color = color;
    }
  }

  private ArrowIconInfo ascendingIconInfo = null;

  private ArrowIconInfo descendingIconInfo = null;

  private Border cellBorder = new Border() {
    public final Insets getBorderInsets(Component c) {
      return new Insets(1, 2, 1, 2);
    }

    public final boolean isBorderOpaque() {
      return false;
    }

    // Right edge always drawn; top and bottom lines follow the two flags.
    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      
      g.setColor(getBorderColor());
      if (drawTopLine)
        g.drawLine(0, 0, w - 1, 0);
      g.drawLine(w - 1, 0, w - 1, h - 1);
      if (drawBottomLine)
        g.drawLine(0, h - 1, w - 1, h - 1);
    }
  };

  
  public TableHeaderRenderer() {
    super();
    setOpaque(false);
    setBorder(cellBorder);
    setHorizontalTextPosition(LEFT);
  }

  
  public void setAligns(int[] aligns) {
    this.aligns = aligns;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {

    this.table = table;
    this.column = column;
    LCProperties properties = LCProperties.getInstance();
    String text = CommonUtils.stringOrDefault(value, "");
    String[] lines = CommonUtils.split(text, "\n");
    // Only the first line is shown. For "Price\nLast trade price" the caption is "Price" and the
    // tooltip is "Last trade price". If the split yields no lines, the whole text is kept.
    text = lines.length > 0 ? lines[0] : text;

    setText(text);
    // A second line of the header value is used as the tooltip
    String tooltip = lines.length > 1 ? lines[1] : !CommonUtils.isEmpty(text) ? text : null;
    // A one-line header uses its own text as the tooltip; an empty header gets null, which removes
    // the tooltip.
    setToolTipText(tooltip);

    boolean printing = PrintUtils.isPrinting();
    // True only while printing into a PrinterFriendlyTable whose print colors are turned on.
    boolean printFriendly = (printing && table instanceof PrinterFriendlyTable && ((PrinterFriendlyTable) table)
        .isUsePrintFriendlyColors());

    if (printFriendly) {
      setForeground(PrintUtils.background);
    } else {
      setForeground(properties.getColor("TABLE_HEADER_FOREGROUND"));
    }

    setFont(getFontToUse());

    if (aligns != null && column < aligns.length) {
      setHorizontalAlignment(aligns[column]);
    }

    Icon icon = null;
    // Descending is checked first, so if both hooks return true the down arrow wins. When neither
    // does, icon stays null, which clears any arrow left from the previous column on this shared
    // renderer.
    if (isColumnDescending(column)) {
      Color fg = getForeground();

      // Compares colors by reference, so an equal Color held in a different instance still causes
      // a rebuild. Print-friendly output uses an RGB image without alpha; screen output uses ARGB.
      if (descendingIconInfo == null || descendingIconInfo.color != fg) {
        descendingIconInfo = new ArrowIconInfo(GuiUtil.createDownArrowIcon(fg,
            printFriendly ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB), fg);
      }
      icon = descendingIconInfo.icon;
    } 

    else if (isColumnAscending(column)) {
      Color fg = getForeground();

      if (ascendingIconInfo == null || ascendingIconInfo.color != fg) {
        ascendingIconInfo = new ArrowIconInfo(GuiUtil.createUpArrowIcon(fg,
            printFriendly ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB), fg);
      }
      icon = ascendingIconInfo.icon;
    }

    setIcon(icon);

    return this;
  }

  @Override
  public void paint(Graphics g) {
    // Broader than the flag in getTableCellRendererComponent: true while printing into any
    // PrinterFriendlyTable. Whether print colors are on is checked separately below.
    boolean printFriendly = PrintUtils.isPrinting() && (table instanceof PrinterFriendlyTable);

    int w = getWidth();
    int h = getHeight();
    LCProperties properties = LCProperties.getInstance();
    Graphics2D g2 = (Graphics2D) g;

    if (printFriendly) {
      // Print colors on gives a flat textBlack fill; otherwise a flat header background. On
      // screen, a gradient runs from TABLE_HEADER_BACKGROUND at the top to
      // TABLE_HEADER_BACKGROUND2 at the bottom row.
      g2.setColor(((PrinterFriendlyTable) table).isUsePrintFriendlyColors() ? PrintUtils.textBlack
          : properties.getColor("TABLE_HEADER_BACKGROUND"));
      g2.fillRect(0, 0, w, h);
    } else {
      GradientPaint gradientPaint = new GradientPaint(0, 0, properties
          .getColor("TABLE_HEADER_BACKGROUND"), 0, h - 1, properties
          .getColor("TABLE_HEADER_BACKGROUND2"), false);
      g2.setPaint(gradientPaint);
      g2.fillRect(0, 0, w, h);
    }

    super.paint(g);

    // Reports the label's preferred width plus 4 pixels for the column last configured. For a
    // preferred width of 60 the table receives 64.
    if (table instanceof SpanCellTable) {
      ((SpanCellTable)table).setPreferedHeaderWidth(column, getUI().getPreferredSize(this).width + 4);
    }

    if (!printFriendly && table != null) {
      table.getTableHeader();
    }
  }

  /**
   * Hook for subclasses; returning true shows the up arrow for that column.
   */
  protected boolean isColumnAscending(int column) {
    return false;
  }

  /**
   * Hook for subclasses; returning true shows the down arrow, which takes precedence over the up
   * arrow.
   */
  protected boolean isColumnDescending(int column) {
    return false;
  }

  /**
   * Returns the line border instance this renderer installs, so callers can apply it again.
   */
  public Border getDefaultBorder() {
    return cellBorder;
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

  public boolean isUseAlwaysDefaultFont() {
    return useAlwaysDefaultFont;
  }

  public void setUseAlwaysDefaultFont(boolean useAlwaysDefaultFont) {
    this.useAlwaysDefaultFont = useAlwaysDefaultFont;
  }

  public Color getBorderColor() {
    return LCProperties.getInstance().getColor("TABLE_HEADER_BORDER_COLOR");
  }

  /**
   * TABLE_HEADER_FONT, resized to DEFAULT_FONT's point size when useAlwaysDefaultFont is set.
   */
  public Font getFontToUse() {
    LCProperties properties = LCProperties.getInstance();
    Font font = properties.getFont("TABLE_HEADER_FONT");
    if (isUseAlwaysDefaultFont()) {
      font = font.deriveFont((float)properties.getFont("DEFAULT_FONT").getSize());
    }
    return font;
  }
}
