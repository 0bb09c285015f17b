package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

/**
 * A {@link TimeIterator} composed of the iterators of other
 * TimeIterators. Used by {@link CompositeSchedule}.
 */
public final class CompositeTimeIterator implements TimeIterator
{

/**
 * Sub-iterators are advanced in place by this object.
 */
private final TimeIterator [] iterators;

/**
 * Starts at the latest sub-time. After a move it is the earliest sub-time (forward) or the latest
 * (backward).
 */
private DateTime currentTime = new DateTime();

/**
 * @param iterators a non-null non-zero-length array of non-null
 * {@link TimeIterator}s that are combined.
 */
public CompositeTimeIterator(TimeIterator [] iterators)
{
  if(Debug.parametersChecked)
  {
    Debug.requireTrue(iterators != null);
    Debug.requireTrue(iterators.length > 0);
    for(int i = 0;i < iterators.length;i++)
      Debug.requireTrue(iterators[i] != null);
  }
  this.iterators = iterators;
  DateTime temp = new DateTime();
  iterators[0].getTime(currentTime);
  for(int i = 1;i < this.iterators.length;i++)
  {
    this.iterators[i].getTime(temp);
    if(temp.date > currentTime.date)
      currentTime.setTo(temp);
  }
}

public final void moveForward()
{
  long oldTime = currentTime.date;
  DateTime temp = new DateTime();
  //
  // Move each sub-iterator until it is greater than our current date
  //
  for(int i = 0;i < iterators.length;i++)
  {
    iterators[i].getTime(temp);
    // Each sub-iterator passes the current time strictly. For example, with times {5,7} and
    // current time 7, the iterators might move to 8 and 9, and the new time is 8.
    while(temp.date <= currentTime.date)
    {
      iterators[i].moveForward();
      iterators[i].getTime(temp);
    }
  }
  iterators[0].getTime(currentTime);
  for(int i = 1;i < iterators.length;i++)
  {
    iterators[i].getTime(temp);
    if(temp.date < currentTime.date)
      currentTime.setTo(temp);
  }
  // currentTime should be greater now
  //
  Debug.assertTrue(oldTime != currentTime.date);
}

public final void moveBackward()
{
  long oldTime = currentTime.date;
  DateTime temp = new DateTime();
  //
  // Move each sub-iterator until it is less than our current date
  //
  for(int i = 0;i < iterators.length;i++)
  {
    iterators[i].getTime(temp);
    // Mirror of moveForward: each sub-iterator goes strictly before the current time, and the
    // latest of them becomes the new time.
    while(temp.date >= currentTime.date)
    {
      iterators[i].moveBackward();
      iterators[i].getTime(temp);
    }
  }
  iterators[0].getTime(currentTime);
  for(int i = 1;i < iterators.length;i++)
  {
    iterators[i].getTime(temp);
    if(temp.date > currentTime.date)
      currentTime.setTo(temp);
  }
  // currentTime should be less now
  //
  Debug.assertTrue(oldTime != currentTime.date);
}

public final void getTime(DateTime result)
{
  result.setTo(currentTime);
}

/**
 * Deep copy: each sub-iterator is copied, so moving the copy leaves this iterator's sub-iterators
 * where they are.
 */
public final TimeIterator copy()
{
  TimeIterator [] copy = new TimeIterator[iterators.length];
  for(int i = 0;i < iterators.length;i++)
    copy[i] = iterators[i].copy();
  CompositeTimeIterator result = new CompositeTimeIterator(copy);
  result.currentTime.setTo(currentTime);
  return result;
}

}
