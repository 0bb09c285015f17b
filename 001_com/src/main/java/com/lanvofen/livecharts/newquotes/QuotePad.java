/*
 * Builds a pad around a QuoteTable made from a DefaultQuoteFactory and fresh table properties and
 * permissions, with a row of footer labels under the scrolled table. Every change event from the
 * table model rebuilds the footer, so its labels follow the current fields and column widths.
 * Session properties go both ways in the same shape: setProperties passes the "quote."
 * sub-properties to the table and reloads the symbol list inside one model update batch, and
 * getProperties writes both back.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The quotes pad (pad type "quotes"): a quote table of the pad's symbols with, when the table
 * properties ask for it, a footer of column totals computed by the FooterController.
 */
public class QuotePad extends LCPad
{
  /**
   * Shared language lookup, also used for the pad title in the constructor.
   */
  static final LanguageManager resources = LanguageManager.getInstance();

  QuoteTable quoteTable;
  /**
   * Footer styling kept package-visible for other classes of this package; in this class only
   * footerFont is read, to size the label height.
   */
  Font footerFont = new Font("Tahoma", Font.BOLD, 11);
  Color footerBackground = new Color(235, 235, 235);
  Color footerForeground = Color.black;
  Color gainColor = new Color(0, 128, 0);
  Color lossColor = new Color(192, 0, 0);
  Border footerBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);

  private final FooterController footerController;
  private final JPanel footer = new JPanel();

  public QuotePad(LiveChartState state, LCSessionProperties properties)
  {
    super(state, resources.getText("comp.newquotes.title"), properties);
    DefaultQuoteFactory factory = new DefaultQuoteFactory();
    quoteTable = new QuoteTable(factory, new QuoteTableProperties(), new QuoteTablePermissions(), state);
    // Receives the pad itself, so it can reach the table and the footer styling.
    footerController = new FooterController(this);
    footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
    add(new JScrollPane(quoteTable), BorderLayout.CENTER);
    add(footer, BorderLayout.SOUTH);
    // Registered before setProperties runs, so loading the saved symbols already updates the
    // footer.
    quoteTable.getQuotesModel().addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        updateFooter();
      }
    });
    // A null properties object leaves the table with its defaults.
    if (properties != null)
      setProperties(properties);
    // Builds the footer once, even if no model event has fired yet.
    updateFooter();
  }

  /** One label per field of the first page, as wide as its column, filled by the controller. */
  void updateFooter()
  {
    // Labels are thrown away and built again on each call instead of being updated in place.
    footer.removeAll();
    footer.setVisible(quoteTable.getQuoteTableProperties().showFooter);
    if (footer.isVisible())
    {
      ActiveField[] fields = quoteTable.getQuotesModel().getFields();
      for (int i = 0; i < fields.length; i++)
      {
        JLabel label = new JLabel();
        // Takes the width of view column i, or 60 pixels when the model has more fields than the
        // view has columns.
        int width = i < quoteTable.getColumnModel().getColumnCount() ? quoteTable.getColumnModel().getColumn(i).getWidth() : 60;
        // Height is the footer font's line height plus 2. Setting the maximum to the preferred
        // size keeps BoxLayout from stretching a label past its column.
        label.setPreferredSize(new Dimension(width, label.getFontMetrics(footerFont).getHeight() + 2));
        label.setMaximumSize(label.getPreferredSize());
        footerController.updateFooter(label, fields[i]);
        footer.add(label);
      }
    }
    footer.revalidate();
    footer.repaint();
  }

  public boolean isLinkable()
  {
    return true;
  }

  public void showProperties()
  {
    quoteTable.showPropertiesDialog();
    // The dialog may have switched the footer on or off, so the footer is rebuilt afterwards.
    updateFooter();
  }

  /** The symbols ("symbols", comma separated) and the table's state under "quote.". */
  public LCSessionProperties getProperties()
  {
    LCSessionProperties properties = super.getProperties();
    String[] symbols = quoteTable.getQuotesModel().getSymbols();
    StringBuffer sb = new StringBuffer();
    // Symbols are joined with commas and no trailing comma; for example "IBM" and "MSFT" give
    // "IBM,MSFT".
    for (int i = 0; i < symbols.length; i++)
      sb.append(i > 0 ? "," : "").append(symbols[i]);
    properties.setProperty("symbols", sb.toString());
    properties.addAllWithPrefix(quoteTable.getProperties(), "quote.");
    return properties;
  }

  /** A symbol typed into the quick symbol window is added as a row of the table. */
  public void setSymbolFromString(String symbol)
  {
    super.setSymbolFromString(symbol);
    // Row -1 makes insertRow append after the last quote row. Empty text adds no row.
    if (!CommonUtils.isEmpty((Object) symbol))
      quoteTable.insertRow(symbol, -1, 0);
  }

  public void setProperties(LCSessionProperties properties)
  {
    super.setProperties(properties);
    LCSessionProperties tableProperties = properties.getSubProperties("quote.");
    // Empty sub-properties leave the table's fields, layout and widths as they are.
    if (!tableProperties.isEmpty())
      quoteTable.setProperties(tableProperties);
    String symbols = properties.getProperty("symbols", null);
    if (symbols != null)
    {
      QuoteTableModel model = quoteTable.getQuotesModel();
      // The list is cleared and refilled in one batch, and endUpdate sits in finally so the batch
      // is always closed even if adding a symbol throws.
      model.beginUpdate();
      try
      {
        model.clear();
        String[] split = CommonUtils.split(symbols, ",");
        for (int i = 0; i < split.length; i++)
        {
          // An empty entry becomes an empty row instead of being skipped, so blank rows keep their
          // positions; "IBM,,MSFT" gives IBM, an empty row, then MSFT.
          if (CommonUtils.isEmpty((Object) split[i]))
            model.clearRow();
          else
            model.addSymbol(split[i]);
        }
      }
      finally
      {
        model.endUpdate();
      }
    }
  }

  public void dispose()
  {
    super.dispose();
    // Releases the model's row providers after the pad itself has been disposed.
    quoteTable.releaseRows();
  }
}
