/*
 * A provider list kept in step with the owning model's portfolio. Adds, inserts, sets, removes and
 * clears made through the overridden methods first apply the same change at the same index to
 * `owner.portfolio`, then update the list and call `owner.updateTotals()`. A provider without a
 * position is first given a new `PortfolioPosition` built from its id. The generic `List` methods
 * are routed to the typed ones, so the two sequences stay aligned.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.portfolio.PortfolioPosition;

import java.util.Collection;
import java.util.Iterator;

final class RowDataProviderArrayList extends QuoteModelArrayList
{
  private QuoteTableModel owner;

  RowDataProviderArrayList(QuoteTableModel model)
  {
    super(model);
    owner = model;
  }

  /**
   * Calls `super.add` directly, so no position is added to `owner.portfolio` and totals are not
   * recomputed here.
   */
  public final boolean addWithPosition(IPortfolioPosition pos, QuotesRowDataProvider rowDataProv)
  {
    if(rowDataProv != null)
      rowDataProv.setPortfolioPosition(pos);

    return super.add(rowDataProv);
  }

  public final boolean addProvider(QuotesRowDataProvider rowDataProv)
  {
    IPortfolioPosition position = null;
    boolean result = false;

    // For a null provider, `position` stays null and null is passed to the portfolio.
    if(rowDataProv != null)
    {
      position = rowDataProv.getPortfolioPosition();
      if(position == null)
      {
        position = new PortfolioPosition(rowDataProv.getId());
        rowDataProv.setPortfolioPosition(position);
      }
    }
    // The portfolio is changed first so that both sequences grow at the same index.
    owner.portfolio.addPosition(position);
    result = super.add(rowDataProv);
    owner.updateTotals();
    return result;
  }

  public final void insertProvider(int index, QuotesRowDataProvider rowDataProv)
  {
    IPortfolioPosition position = null;

    if(rowDataProv != null)
    {
      position = rowDataProv.getPortfolioPosition();
      if(position == null)
      {
        position = new PortfolioPosition(rowDataProv.getId());
        rowDataProv.setPortfolioPosition(position);
      }
    }
    owner.portfolio.insertPosition(index, position);
    super.add(index, rowDataProv);
    owner.updateTotals();
  }

  public final void insertWithPosition(int index, QuotesRowDataProvider rowDataProv,
      IPortfolioPosition pos)
  {
    if(rowDataProv != null)
      rowDataProv.setPortfolioPosition(pos);

    // `pos` is passed as given, even when it is null.
    owner.portfolio.insertPosition(index, pos);
    super.add(index, rowDataProv);
    owner.updateTotals();
  }

  public final QuotesRowDataProvider remove(int k)
  {
    QuotesRowDataProvider result = null;

    // Removing by the same index in both places keeps them aligned; a bad index fails at the
    // portfolio step, before the list changes.
    owner.portfolio.removePosition(k);
    result = (QuotesRowDataProvider)super.remove(k);
    owner.updateTotals();
    return result;
  }

  public final QuotesRowDataProvider setProvider(int k, QuotesRowDataProvider rowDataProv)
  {
    QuotesRowDataProvider result = null;
    IPortfolioPosition position = null;

    if(rowDataProv != null)
    {
      position = rowDataProv.getPortfolioPosition();
      if(position == null)
      {
        position = new PortfolioPosition(rowDataProv.getId());
        rowDataProv.setPortfolioPosition(position);
      }
    }
    owner.portfolio.setPosition(k, position);
    result = (QuotesRowDataProvider)super.set(k, rowDataProv);
    owner.updateTotals();
    return result;
  }

  /**
   * These overrides cast to `QuotesRowDataProvider`, so adding any other type throws
   * `ClassCastException`.
   */
  public final void add(int index, Object obj)
  {
    insertProvider(index, (QuotesRowDataProvider)obj);
  }

  public final boolean add(Object obj)
  {
    return addProvider((QuotesRowDataProvider)obj);
  }

  public final Object set(int index, Object obj)
  {
    return setProvider(index, (QuotesRowDataProvider)obj);
  }

  public final boolean addAll(Collection collection)
  {
    // Goes through `add` one element at a time, so each provider gets a position and totals are
    // recomputed after each one; it returns true whenever the collection is non-empty.
    for(Iterator it = collection.iterator(); it.hasNext();)
      add(it.next());
    return !collection.isEmpty();
  }

  public final boolean remove(Object obj)
  {
    // Resolves the index with `indexOf` and then uses `remove(int)`, so the portfolio position is
    // removed as well; only the first equal element goes.
    int k = indexOf(obj);
    if(k < 0)
      return false;
    remove(k);
    return true;
  }

  public final boolean removeAll(Collection collection)
  {
    boolean result = false;
    // Walks backwards so a removal doesn't shift the indices still to visit; for example, with
    // three items where those at 0 and 2 match, it removes index 2 and then index 0.
    for(int k = size() - 1; k >= 0; k--)
      if(collection.contains(get(k)))
      {
        remove(k);
        result = true;
      }
    return result;
  }

  public final void clear()
  {
    // The portfolio is cleared before the list, then totals are recomputed for the empty table.
    owner.portfolio.clearPositions();
    super.clear();
    owner.updateTotals();
  }
}
