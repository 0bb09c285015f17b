/*
 * Draws one row holding the instrument symbol, the qualifier in parentheses after it, a
 * status-flags suffix and a status icon, and shows tooltips for the icon and the suffix. When the
 * symbol or one of its relevant fields changes, refreshSymbol rebuilds the label and suffix, then
 * updates the preferred size or repaints. paintContent lays the pieces out left to right and
 * stores the suffix and icon rectangles, which the mouse-motion listener hit-tests, so tooltips
 * follow the last paint. setSymbolFormatter must be called before the first refresh, because
 * refreshSymbol dereferences the formatter.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Objects;

public final class DetailQuoteSymbolPanel extends DetailQuoteBasePanel
{
  /**
   * getRelevantFields returns these fields, and onRelevantChange rebuilds the label from them, so
   * a qualifier or status-flag update refreshes the row as a symbol change does.
   */
  private static final ActiveField[] relevantFields = { StandardActiveFields.symbol, StandardActiveFields.symbolDetail,
    StandardActiveFields.qualifier, StandardActiveFields.statusFlags };

  private IDetailedQuoteFieldFormatter symbolFormatter;

  private String symbolLabel;

  private String suffixText;

  /**
   * Width and height stay fixed at 5; paintContent moves x and y, and updatePreferredSize and the
   * truncation width reuse the width. Until the first paint it sits at the top-left corner.
   */
  private Rectangle statusIconBounds = new Rectangle(0, 0, 5, 5);

  /**
   * Null when no suffix was drawn on the last paint, which turns off the suffix tooltip.
   */
  private Rectangle suffixBounds;

  protected DetailQuoteSymbolPanel(DetailedQuoteModel model, DetailedQuoteProperties properties)
  {
    super(model, properties);
    addMouseMotionListener(new MouseMotionAdapter()
    {
      @Override
      public final void mouseMoved(MouseEvent e)
      {
        Point p = e.getPoint();
        // Status 0 shows no icon tooltip, and status 3 uses the localized "disconnected" text
        // instead of the model's status description.
        if (statusIconBounds.contains(p) && DetailQuoteSymbolPanel.this.model.getStatus() != 0)
        {
          if (DetailQuoteSymbolPanel.this.model.getStatus() == 3)
          {
            setToolTipText(languageManager.getString("disconnected"));
            return;
          }
          setToolTipText(DetailQuoteSymbolPanel.this.model.getStatusDescription().toString());
          return;
        }
        if (suffixBounds != null && suffixBounds.contains(p))
        {
          setToolTipText(getStatusFlagText(suffixText));
          return;
        }
        setToolTipText(null);
      }
    });
  }

  private void refreshSymbol()
  {
    LiveChartState lcrs = LiveChartState.getInstance();
    ActiveRecord ar = model.getActiveRecord();
    String text, suffix;
    // The qualifier is appended only to a non-empty symbol: symbol "ABC" with qualifier " X "
    // gives "ABC (X)", and an empty symbol makes the label null whatever the qualifier holds.
    if (!CommonUtils.isEmpty(text = symbolFormatter.format(lcrs, StandardActiveFields.symbol, model, properties)))
    {
      if (ar != null && !CommonUtils.isEmpty(suffix = ActiveFieldFormatter.formatField(ar,
          StandardActiveFields.qualifier, null, false)))
      {
        text += " (" + suffix.trim() + ")";
      }
    }
    else
    {
      text = null;
    }
    String oldSuffix = suffixText;
    suffixText = ar != null ? ActiveFieldFormatter.formatField(ar, StandardActiveFields.statusFlags, null, false) : null;
    if (CommonUtils.isEmpty(suffixText))
    {
      suffixText = null;
    }

    // A label appearing or disappearing changes the preferred size. A changed label or suffix also
    // needs a repaint.
    if (symbolLabel == null && text != null || symbolLabel != null && text == null)
    {
      symbolLabel = text;
      if (text == null)
      {
        suffixText = null;
      }
      updatePreferredSize();
    }
    else
    {
      // With a label both before and after, a change in the label text or the suffix updates the
      // size and repaints. Identical values do nothing.
      if (symbolLabel != null && text != null && (!symbolLabel.equals(text) || !Objects.equals(oldSuffix, suffixText)))
      {
        symbolLabel = text;
        updatePreferredSize();
        repaint();
      }
    }
  }

  protected final void setSymbolFormatter(IDetailedQuoteFieldFormatter val)
  {
    symbolFormatter = val;
  }

  private void updatePreferredSize()
  {
    FontMetrics fm;
    int w = 0;
    // The height depends only on the font and padding, so a row with no label still keeps one line
    // of height.
    int h = (fm = getFontMetrics(properties.font)).getHeight() + properties.cellPadding;
    if (symbolLabel != null)
    {
      // Example: cellPadding 4, label width 40 and icon width 5 give 8+40+5+2 = 55, and a 12-pixel
      // suffix adds 3+12 to make 70. The gaps of 2 and 3 match the ones paintContent uses.
      w = 2 * properties.cellPadding + fm.stringWidth(symbolLabel) + statusIconBounds.width + 2;
      if (!CommonUtils.isEmpty(suffixText))
      {
        w += 3 + fm.stringWidth(suffixText);
      }
    }
    setPreferredSize(new Dimension(w, h));
    // The current width is kept when it is wider than the preferred one, but the height is always
    // forced to the preferred height.
    setSize(new Dimension(Math.max(w, getSize().width), h));
  }

  protected final void refreshLayout()
  {
    updatePreferredSize();
  }

  @Override
  protected final void paintContent(Graphics g, int w, int h, boolean printing)
  {
    super.paintContent(g, w, h, printing);
    FontMetrics fm = g.getFontMetrics(properties.font);
    int x = properties.cellPadding;
    // The baseline is centered within the font height, offset by the top padding.
    int y = properties.cellPadding + (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent()) / 2;
    if (symbolLabel != null)
    {
      boolean pf = printing && isPrinterFriendly();
      GuiUtil.setActiveTextAntialiasing((Graphics2D) g);
      g.setColor(pf ? PrintUtils.white : properties.background);
      g.fillRect(0, 0, getWidth(), getHeight());
      int suffixWidth = 0;
      if (!CommonUtils.isEmpty(suffixText))
      {
        suffixWidth = 3 + fm.stringWidth(suffixText);
      }
      int statusSpace = 0;
      if (model.getStatus() != 0)
      {
        statusSpace = 2 + statusIconBounds.width;
      }
      // Only the symbol is cut to make room. The available width leaves out padding on both sides,
      // the suffix and, when status is non-zero, the icon, so the suffix and icon stay visible
      // while the label gets an ellipsis.
      String text = GuiUtil.truncateTextWithEllipsis((Graphics2D) g, symbolLabel, properties.font, w - 2 * properties.cellPadding - suffixWidth - statusSpace, 0);

      Color c = properties.symbolColor;
      if (pf)
      {
        c = PrintUtils.black;
      }
      else
      {
        // The direction color replaces symbolColor only when the coloring's affected field name
        // resolves to the symbol field itself.
        if (properties.coloring != null)
        {
          String afName = properties.coloring.getAffectedFieldName();
          ActiveField af = null;
          if (!CommonUtils.isEmpty(afName))
          {
            af = StandardActiveFields.findField(afName);
          }
          if (af == StandardActiveFields.symbol)
          {
            c = model.getDirectionColor();
          }
        }
      }

      g.setFont(properties.font);
      g.setColor(c);
      g.drawString(text, x, y);
      x += fm.stringWidth(text);

      if (suffixWidth > 0)
      {
        x += 3;
        g.setFont(properties.font);
        g.setColor(pf ? PrintUtils.black : properties.aiColor);
        g.drawString(suffixText, x, y);

        int suffixHeight = (int) fm.getLineMetrics(suffixText, g).getHeight();
        // The rectangle's top is the baseline minus the line height. Its width leaves out the
        // 3-pixel gap, so the tooltip covers only the drawn suffix text.
        suffixBounds = new Rectangle(x, y - suffixHeight, suffixWidth - 3, suffixHeight);
        x += fm.stringWidth(suffixText);
      }
      else
      {
        suffixBounds = null;
      }
    }

    // The icon follows the last drawn text with a 2-pixel gap. With no label, x is still
    // cellPadding, so the icon sits at the left edge.
    statusIconBounds.x = x + 2;
    statusIconBounds.y = properties.cellPadding;
    GuiUtil.drawStatusIcon(g, statusIconBounds.x, statusIconBounds.y, model.getStatus(), this);
  }

  public final void onSymbolChanged()
  {
    refreshSymbol();
  }

  @Override
  protected final ActiveField[] getRelevantFields()
  {
    return relevantFields;
  }

  @Override
  protected final void onRelevantChange()
  {
    refreshSymbol();
  }

  @Override
  public final Object getTransferableAt(Point p)
  {
    String symbol;
    if (!CommonUtils.isEmpty(symbol = model.getSymbol()))
    {
      // The transferable carries the raw model symbol, not the formatted label with its qualifier.
      return new SymbolTransferable(CommonUtils.stringOrDefault(symbol, ""), -1, this);
    }
    else
    {
      return super.getTransferableAt(p);
    }
  }
}
