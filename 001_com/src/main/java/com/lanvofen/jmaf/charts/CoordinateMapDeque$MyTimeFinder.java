package com.lanvofen.jmaf.charts;

import com.lanvofen.util.FindSmallerOrEqual;

final class CoordinateMapDeque$MyTimeFinder
extends FindSmallerOrEqual
{

private long searchTime;
private CoordinateMapDeque deque;

CoordinateMapDeque$MyTimeFinder(CoordinateMapDeque arg_deque)
{
  deque = arg_deque;
}

public final void setSearchTarget(long arg_searchTime)
{
  searchTime = arg_searchTime;
}

/**
 * Returns 1 when the entry is before the target, 2 when after and 0 when equal, as
 * FindSmallerOrEqual expects.
 */
@Override
protected final int compareAt(int arg_i)
{
  long time = deque.getTimeAt(arg_i);
  if(time < this.searchTime)
    return 1;
  else if(time > this.searchTime)
    return 2;
  else
    return 0;
}

}
