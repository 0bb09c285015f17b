package com.lanvofen.jmaf.charts;

import com.lanvofen.util.FindSmallerOrEqual;

final class CoordinateMapDeque$MyXFinder
extends FindSmallerOrEqual
{

private int searchValue;
private CoordinateMapDeque deque;

CoordinateMapDeque$MyXFinder(CoordinateMapDeque arg_deque)
{
  deque = arg_deque;
}

public final void setSearchTarget(int arg_search)
{
  searchValue = arg_search;
}

/**
 * Returns 1 when the entry's x is below the target, 2 when above and 0 when equal, as
 * FindSmallerOrEqual expects.
 */
@Override
protected final int compareAt(int arg_i)
{
  int value = deque.getXAt(arg_i);
  if(value < this.searchValue)
    return 1;
  else if(value > this.searchValue)
    return 2;
  return 0;
}

}
