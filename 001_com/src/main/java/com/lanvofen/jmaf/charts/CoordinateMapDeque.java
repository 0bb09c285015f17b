/*
 * Stores time and x-coordinate pairs in 1000-slot nodes kept in a circular array, growing only at
 * the front. append prepends each pair, so when dates are appended in decreasing order, index
 * order runs from earliest to latest. getTimeAt and getXAt turn a flat index into a node and an
 * offset, and indexOfTime searches that order through one reused finder. obtainNode takes a node
 * from the pool when one is there and allocates otherwise.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.FindSmallerOrEqual;

/**
 * A "deque" (double ended queue) of time and x pairs.
   Nodes are 1000 pairs in size.
 */
public final class CoordinateMapDeque
{

/**
 * Ring of nodes: head is the ring slot of the front node, and count is the number of nodes in use,
 * starting at head and wrapping. Only the head node can be partly filled, from its start up to
 * slot 999.
 */
CoordinateMapNode [] nodes = new CoordinateMapNode[1];
int head = 0;
int count = 0;

  //
  // Optimization so that we don't create so many objects.
  //
  FastVector pool = new FastVector();

  CoordinateMapDeque()
{
}

public final int getSize()
{
  if(count == 0)
    return 0;
  // Example: two nodes whose head starts at 990 hold 1000 + 1000 - 990 = 1010 pairs.
  return
    (count - 1) * 1000 +
    nodes[(head + count - 1) % nodes.length].end -
    nodes[head].start;
}

public final long getTimeAt(int arg_i)
{
  if(Debug.assertsEnabled)
    Debug.assertTrue(arg_i >= 0 && arg_i < getSize());
  // Example: a head start of 990 gives headSize 10, so index 15 maps to adjusted 5, which is
  // offset 5 in the next node of the ring.
  int headSize = 1000 - nodes[head].start;
  if(arg_i < headSize)
    return nodes[head].times[nodes[head].start + arg_i];
  else
  {
    int adjusted = arg_i - headSize;
    int node = (head + 1 + (adjusted / 1000)) % nodes.length;
    int offset = adjusted % 1000;
    return nodes[node].times[offset];
  }
}

public final int getXAt(int arg_i)
{
  if(Debug.assertsEnabled)
    Debug.assertTrue(arg_i >= 0 && arg_i < getSize());
  final int headSize = 1000 - nodes[head].start;
  if(arg_i < headSize)
    return nodes[head].xs[nodes[head].start + arg_i];
  else
  {
    final int adjusted = arg_i - headSize;
    final int node = (head + 1 + (adjusted / 1000)) % nodes.length;
    final int offset = adjusted % 1000;
    return nodes[node].xs[offset];
  }
}

private MyTimeFinder timeFinder = new MyTimeFinder(this);

/**
   Only allocating one object.
 */
public final int indexOfTime(long arg_date)
{
  timeFinder.setSearchTarget(arg_date);
  // Searches indices 0 to size - 1; on an empty deque that range is 0 to -1.
  return timeFinder.find(0, getSize() - 1);
}
/**
 * Requires that the date passed is smaller than the previous one.
 */
public final void append(long arg_date, int arg_x)
{
  if(Debug.assertsEnabled)
    Debug.assertTrue(getSize() < 1000000);
  // The head node is filled downward while it has free slots at its front; otherwise a new node is
  // started with only its last slot used.
  if(count != 0 && nodes[head].start != 0)
  {
    CoordinateMapNode tempnode = nodes[head];
    tempnode.start--;
    tempnode.times[tempnode.start] = arg_date;
    tempnode.xs[tempnode.start] = arg_x;
  }
  else
  {
    CoordinateMapNode newnode = obtainNode();
    newnode.start = 999;
    newnode.end = 1000;
    newnode.times[999] = arg_date;
    newnode.xs[999] = arg_x;
    // The ring grows first, so that moving head back one slot, with wraparound, lands on a free
    // entry.
    ensureCapacity(count + 1);
    head = (head + nodes.length - 1) % nodes.length;
    nodes[head] = newnode;
    count++;
  }
}

/**
 * Grows once the desired count reaches the length, so a free slot always stays ahead of head. The
 * new size is double the length or the desired count, whichever is larger; nodes are copied in
 * order so that head becomes 0. Example: length 1 with no nodes grows to 2 on the first append.
 */
void ensureCapacity(int capacityDesired)
{
  if(capacityDesired >= nodes.length)
  {
    CoordinateMapNode [] newnodes;
    newnodes = new CoordinateMapNode
    [
    (nodes.length << 1 > capacityDesired)?
    (nodes.length << 1):(capacityDesired)
    ];

    for(int i=0;i < count;i++)
      newnodes[i] = nodes[(head + i) % nodes.length];
    nodes = newnodes;
    head = 0;
  }
}

/**
 * Takes the last pooled node; its arrays keep their old contents, which append overwrites slot by
 * slot after resetting start and end.
 */
CoordinateMapNode obtainNode()
{
  if(pool.isEmpty())
    return new CoordinateMapNode();
  else
  {
    int last;
    CoordinateMapNode node;
    last = pool.size() - 1;
    node = (CoordinateMapNode)pool.get(last);
    pool.removeElementAt(last);
    return node;
  }
}

/**
   Only allocating one object.
 */
MyXFinder xFinder = new MyXFinder(this);

  static final class MyTimeFinder
  extends FindSmallerOrEqual
  {

  private long searchTime;
  private CoordinateMapDeque deque;

  MyTimeFinder(CoordinateMapDeque arg_deque)
  {
    deque = arg_deque;
  }

  public final void setSearchTarget(long arg_searchTime)
  {
    searchTime = arg_searchTime;
  }

  /**
   * Returns 1 when the stored time is below the target, 2 when above, and 0 when equal; these are
   * the codes handed to the FindSmallerOrEqual search.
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

  static final class MyXFinder
  extends FindSmallerOrEqual
  {

  private int searchValue;
  private CoordinateMapDeque deque;

  MyXFinder(CoordinateMapDeque arg_deque)
  {
    deque = arg_deque;
  }

  public final void setSearchTarget(int arg_search)
  {
    searchValue = arg_search;
  }

  /**
   * Same result codes as the time finder, applied to stored x values.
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
 }
