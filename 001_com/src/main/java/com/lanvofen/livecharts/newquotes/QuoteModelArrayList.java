/*
 * Tells the owning QuoteTableModel whenever the row list is changed through these mutators: each
 * calls owner.onRowsChanged and then does the ArrayList operation, returning its result. The call
 * happens even when the operation then changes nothing, such as removing an absent object or
 * clearing an empty list.
 */
package com.lanvofen.livecharts.newquotes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Each overridden mutator notifies the owner before the list changes. Only the methods below
 * notify.
 */
class QuoteModelArrayList extends ArrayList
{
  private QuoteTableModel owner;

  QuoteModelArrayList(QuoteTableModel model)
  {
    super();
    owner = model;
  }

  /**
   * The owner is told before ArrayList checks the index, so a call that throws for a bad index has
   * still notified.
   */
  public Object set(int k, Object obj)
  {
    owner.onRowsChanged();
    return super.set(k, obj);
  }

  public boolean add(Object obj)
  {
    owner.onRowsChanged();
    return super.add(obj);
  }

  public void add(int k, Object obj)
  {
    owner.onRowsChanged();
    super.add(k, obj);
  }

  public boolean addAll(Collection collection)
  {
    owner.onRowsChanged();
    return super.addAll(collection);
  }

  public Object remove(int k)
  {
    owner.onRowsChanged();
    return super.remove(k);
  }

  public boolean remove(Object obj)
  {
    owner.onRowsChanged();
    return super.remove(obj);
  }

  public boolean removeAll(Collection collection)
  {
    owner.onRowsChanged();
    return super.removeAll(collection);
  }

  public void clear()
  {
    owner.onRowsChanged();
    super.clear();
  }
}
