/*
 * Tests QuoteTableModel with rows made by a factory that returns PriceRow. A PriceRow reads its
 * last price from the static LAST map and takes its other fields from its portfolio position.
 * createState builds the application state once for the class through a proxy pad container. setUp
 * resets the prices and builds a three-row model with symbol, last and P/L columns. The model's
 * portfolio holds one position per row in row order, and the tests check that it stays in step
 * through insert, delete, move, sort and direct list changes.
 */
package com.lanvofen.livecharts.newquotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LiveChartsFactory;
import com.lanvofen.livecharts.portfolio.PortfolioPosition;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quote table model: rows made from symbols by the factory, inserting, deleting and moving
 * rows, sorting by a field, the summary layout, and column totals including the P/L that each
 * row's portfolio position computes from the last price.
 */
public class QuoteTableModelTest
{
  /** Last prices the rows read, standing in for the market data session. */
  private static final Map LAST = new HashMap();

  /** A row whose last price comes from LAST and whose portfolio fields come from its position. */
  static final class PriceRow extends QuotesRowDataProvider
  {
    private final String symbol;

    PriceRow(String symbol)
    {
      this.symbol = symbol;
    }

    public String getId() { return symbol; }
    /**
     * The value is the number as text, so a missing price shows as "NaN".
     */
    public Object getFieldValue(ActiveField field, QuoteTableProperties p) { return String.valueOf(getNumericValue(field)); }
    public String getTitle(QuoteTableProperties p) { return symbol; }
    /**
     * Answers last and symbol itself and passes every other field to the position, using last as
     * the price. Changing LAST therefore moves P/L once the row is reported changed.
     */
    protected double getNumericValue(ActiveField field)
    {
      // A symbol absent from LAST has a NaN price.
      double last = LAST.containsKey(symbol) ? ((Double) LAST.get(symbol)).doubleValue() : Double.NaN;
      if (field == StandardActiveFields.last)
        return last;
      if (field == StandardActiveFields.symbol)
        return Double.NaN;
      return ((PortfolioPosition) getPortfolioPosition()).readDoubleFieldAdjusted(field, last, Double.NaN, Double.NaN);
    }
    public int getFieldType(ActiveField field) { return 0; }
    public int getFieldPrecision(ActiveField field) { return 2; }
    public boolean isSortable() { return true; }
    public boolean isTreatedAsSymbol() { return true; }
    public void refresh() { }
    public void subscribe() { }
    public boolean isHibernated() { return false; }
    public void unsubscribe() { }
  }

  private QuoteTableModel model;

  /** The application state the factory reads its field sets from, as the applet creates it. */
  @BeforeClass
  public static void createState()
  {
    final LiveChartsFactory factory = new LiveChartsFactory();
    // Only getMonsoonFactory and getDefaultSessionProperties are answered, and every other method
    // returns null.
    LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
      new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
        : "getDefaultSessionProperties".equals(method.getName()) ? new LCSessionProperties() : null));
  }

  @Before
  public void setUp()
  {
    // LAST is static and shared by all tests, and the totals test changes a price, so it is reset
    // before each test.
    LAST.clear();
    LAST.put("IBM", Double.valueOf(110));
    LAST.put("MSFT", Double.valueOf(50));
    LAST.put("AAPL", Double.valueOf(200));
    // Only getRowDataProvider is overridden, so every symbol becomes a PriceRow.
    DefaultQuoteFactory factory = new DefaultQuoteFactory()
    {
      public QuotesRowDataProvider getRowDataProvider(String symbol)
      {
        return new PriceRow(symbol);
      }
    };
    model = new QuoteTableModel(factory, new QuoteTableProperties(), null);
    model.setFields(new ActiveField[] { StandardActiveFields.symbol, StandardActiveFields.last, StandardActiveFields.PROFIT_LOSS });
    model.addSymbol("IBM");
    model.addSymbol("MSFT");
    model.addSymbol("AAPL");
  }

  /**
   * Writes shares and entry price as fields. P/L is then shares × (last − entry), for example 10 ×
   * (110 − 100) = 100.
   */
  private static PortfolioPosition position(String symbol, double shares, double entry)
  {
    PortfolioPosition p = new PortfolioPosition(symbol);
    p.writeField(StandardActiveFields.PORTFOLIO_SHARES, Double.valueOf(shares));
    p.writeField(StandardActiveFields.ENTRY_PRICE, Double.valueOf(entry));
    return p;
  }

  @Test
  public void rowsFollowInsertDeleteAndMove()
  {
    assertArrayEquals(new String[] { "IBM", "MSFT", "AAPL" }, model.getSymbols());
    // One position per row.
    assertEquals(3, model.getPortfolio().getPositionCount());

    // The new symbol goes in at index 1, and clearRow appends an empty row shown as "" whose cells
    // are null.
    model.insertSymbol("ORCL", 1, false, false, null);
    model.clearRow();
    assertArrayEquals(new String[] { "IBM", "ORCL", "MSFT", "AAPL", "" }, model.getSymbols());
    assertNull(model.getValueAt(4, 0));
    assertEquals("ORCL", ((QuoteTableModel.QuoteCell) model.getValueAt(1, 0)).getDataProvider().getId());

    // After rows 0 and 2 are deleted, three rows remain including the empty one. The portfolio
    // still counts 3, so the empty row has a position too.
    model.deleteRows(new int[] { 0, 2 });
    assertArrayEquals(new String[] { "ORCL", "AAPL", "" }, model.getSymbols());
    assertEquals(3, model.getPortfolio().getPositionCount());

    // Only the empty row is removed, leaving 2.
    model.deleteEmptyRows();
    assertEquals(2, model.getQuoteRowCount());

    // AAPL moved before ORCL keeps its position in the portfolio beside it
    assertEquals(0, model.moveRows(new int[] { 1 }, 0, false));
    assertArrayEquals(new String[] { "AAPL", "ORCL" }, model.getSymbols());
    assertEquals("AAPL", model.getPortfolio().getPosition(0).getId());
  }

  @Test
  public void rowListChangesKeepThePortfolioInStep()
  {
    QuoteTableModel empty = new QuoteTableModel(new DefaultQuoteFactory(), new QuoteTableProperties(), null);
    // Adding to or removing from this list updates the owning model's portfolio: addAll gives 3,
    // remove and removeAll each drop one, and clear drops the rest.
    RowDataProviderArrayList list = new RowDataProviderArrayList(empty);
    PriceRow ibm = new PriceRow("IBM");
    PriceRow msft = new PriceRow("MSFT");
    list.addAll(Arrays.asList(ibm, msft, new PriceRow("AAPL")));
    assertEquals(3, empty.getPortfolio().getPositionCount());
    list.remove(ibm);
    list.removeAll(Collections.singleton(msft));
    assertEquals(1, empty.getPortfolio().getPositionCount());
    assertEquals("AAPL", empty.getPortfolio().getPosition(0).getId());
    list.clear();
    assertEquals(0, empty.getPortfolio().getPositionCount());
  }

  @Test
  public void sortsByFieldWithEmptyRowsLast()
  {
    // The empty row is added before sorting to show it stays last in both directions.
    model.clearRow();
    // Ascending by last: 50, 110, 200.
    model.sort(StandardActiveFields.last, true);
    assertArrayEquals(new String[] { "MSFT", "IBM", "AAPL", "" }, model.getSymbols());
    model.sort(StandardActiveFields.last, false);
    assertArrayEquals(new String[] { "AAPL", "IBM", "MSFT", "" }, model.getSymbols());
    // Portfolio order follows the sorted rows.
    assertEquals("AAPL", model.getPortfolio().getPosition(0).getId());
  }

  @Test
  public void summaryLayoutPagesTheRows()
  {
    model.addSymbol("ORCL");
    model.addSymbol("SAP");
    model.setSummaryMode(true, false, 2);
    // five rows in pages of two: three pages of the three columns
    assertEquals(2, model.getRowCount());
    assertEquals(9, model.getColumnCount());
    // Cell column 7 is page 7 / 3 = 2 and field column 7 % 3 = 1. Cell row 0 on page 2 is quote
    // row 2 × 2 + 0 = 4.
    assertEquals(4, model.getQuoteCoords(0, 7).row);
    assertEquals(1, model.getQuoteCoords(0, 7).column);
    // Quote row 4 is on page 2, whose first cell column is 2 × 3 = 6.
    assertEquals(6, model.getCellCoords(4, 0).column);
    // Cell row 1 on page 2 would be quote row 5, which does not exist, so the cell is null.
    assertNull(model.getValueAt(1, 6));
  }

  @Test
  public void totalsSumThePositionsProfitAndLoss()
  {
    model.getDataProvider(0).setPortfolioPosition(position("IBM", 10, 100));  // +100
    model.getDataProvider(1).setPortfolioPosition(position("MSFT", 20, 60));  // -200
    // Totals are read after updateTotals recomputes them from the positions just set.
    model.updateTotals();
    // 100 − 200 = −100; the third row has no position values and adds nothing.
    assertEquals(-100, model.getTotal(StandardActiveFields.PROFIT_LOSS), 1e-9);
    assertEquals(110 + 50 + 200, model.getTotal(StandardActiveFields.last), 1e-9);
    // entry value 10 * 100 + 20 * 60; the third row has no position values
    assertEquals(2200, model.getProductTotal(StandardActiveFields.PORTFOLIO_SHARES, StandardActiveFields.ENTRY_PRICE, true), 1e-9);

    LAST.put("MSFT", Double.valueOf(70));
    // 20 × (70 − 60) = 200 and 100 + 200 = 300; onRowChanged alone brings the total up to date.
    model.onRowChanged(model.getDataProvider(1));
    assertEquals(100 + 200, model.getTotal(StandardActiveFields.PROFIT_LOSS), 1e-9);
  }
}
