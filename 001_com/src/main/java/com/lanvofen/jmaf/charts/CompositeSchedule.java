/*
 * Combines several schedules into one. getRelevantSchedules drops any later entry whose
 * getIdentity() is the same object as that of an earlier one, and most queries then work over that
 * reduced list. First and last times are the minimum or maximum across the sub-schedules.
 * Iterators are wrapped in a CompositeTimeIterator that walks the union of their times. Intraday
 * sessions are merged by start into one weekly list, with overlaps trimmed. When exactly one
 * relevant schedule remains, those queries are handed straight to it, while aggregation values are
 * read from the first schedule added.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * A {@link Schedule} composed of other {@link Schedule}s.
 * Sub-schedules that share the same identity are only counted once.
 */
public final class CompositeSchedule implements Schedule
{

/**
 * Deduplicated sub-schedules in insertion order, rebuilt by getRelevantSchedules; the same array
 * object is reused while its length stays the same, and it is returned directly to callers, so
 * writing into it would change later results.
 */
private Schedule [] relevantSchedulesCache = new Schedule[0];

/** Cache for determining if {@link #schedules} changed.
 */
private Object [] identityCache = new Object[0];


  /**
   * All added schedules in order, including ones that share an identity; the deduplicated list is
   * derived from this on each getRelevantSchedules call.
   */
  FastVector schedules = new FastVector();

  public final void addSchedule(Schedule arg_s)
  {
    schedules.addElement(arg_s);
  }

  public final boolean containsSchedule(Schedule arg_s)
  {
    return schedules.contains(arg_s);
  }

  public final void removeSchedule(Schedule arg_s)
  {
    schedules.removeElement(arg_s);
  }

  public final TimeIterator getLastTimeIterator()
  {
    Schedule [] relevantSchedules = getRelevantSchedules();
    if(Debug.assertsEnabled)
      Debug.assertTrue(relevantSchedules.length > 0);
    int length;
    // A single relevant schedule returns its own last iterator, with no composite wrapper around
    // it.
    if((length = relevantSchedules.length) == 1)
      return relevantSchedules[0].getLastTimeIterator();
    // Starts at year 1 so that any real last time exceeds it; temp is reused as the output buffer
    // of every getTime call.
    DateTime maxDate = new DateTime(1, 1, 1);
    DateTime temp = new DateTime();
    for(int i = 0;i < length;i++)
    {
      relevantSchedules[i].getLastTimeIterator().getTime(temp);
      if(temp.date > maxDate.date)
        maxDate.setTo(temp);
    }
    //
    // We don't want all of the iterators to be at the last node of
    // their schedules, we only want the max date one to be the last
    // node.
    //
    TimeIterator [] result = new TimeIterator[length];
    // Each sub-iterator is placed at its latest time not after maxDate, so a schedule that ends
    // earlier sits at its own last time while the composite starts at maxDate.
    for(int i = 0;i < result.length;i++)
      result[i] = relevantSchedules[i].getSmallerOrEqualTimeIterator(maxDate);
    return new CompositeTimeIterator(result);
  }

  public final ConstDateTime getLastTime()
  {
    DateTime result = new DateTime();
    // A new iterator is built on every call just to read its time.
    getLastTimeIterator().getTime(result);
    return result;
  }

  public final ConstDateTime getFirstTime(StretchPeriod arg_sp)
  {
    Schedule [] relevantSchedules = getRelevantSchedules();
    if(Debug.assertsEnabled)
      Debug.assertTrue(relevantSchedules.length > 0);
    if(relevantSchedules.length == 1)
      return relevantSchedules[0].getFirstTime(arg_sp);
    // Seeds the minimum with the first schedule's time; a later one replaces it only when strictly
    // earlier, so on ties the first is kept.
    DateTime minDate = new DateTime
    (
      relevantSchedules[0].getFirstTime(arg_sp)
    );
    for(int i = 1;i < relevantSchedules.length;i++)
    {
      ConstDateTime temp = relevantSchedules[i].getFirstTime(arg_sp);
      if(temp.date < minDate.date)
        minDate.setTo(temp);
    }
    return minDate;
  }

  public final ConstDateTime getLastTime(StretchPeriod arg_sp)
  {
    Schedule [] relevantSchedules = getRelevantSchedules();
    if(Debug.assertsEnabled)
      Debug.assertTrue(relevantSchedules.length > 0);
    if(relevantSchedules.length == 1)
      return relevantSchedules[0].getLastTime(arg_sp);
    // Same scheme as getFirstTime, but a replacement needs a strictly later time.
    DateTime maxDate = new DateTime
    (
      relevantSchedules[0].getLastTime(arg_sp)
    );
    for(int i = 1;i < relevantSchedules.length;i++)
    {
      ConstDateTime temp = relevantSchedules[i].getLastTime(arg_sp);
      if(temp.date > maxDate.date)
        maxDate.setTo(temp);
    }
    return maxDate;
  }

  public final TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime arg_date)
  {
    Schedule [] relevantSchedules = getRelevantSchedules();
    if(relevantSchedules.length == 1)
      return relevantSchedules[0].getSmallerOrEqualTimeIterator(arg_date);
    TimeIterator [] subtiters;
    subtiters = new TimeIterator[relevantSchedules.length];
    // Every sub-iterator is placed at arg_date or before it; the composite's constructor then
    // reports the latest of those times.
    for(int i = 0;i < subtiters.length;i++)
      subtiters[i] = relevantSchedules[i].getSmallerOrEqualTimeIterator(arg_date);
    return new CompositeTimeIterator(subtiters);
  }

  public final Aggregation getAggregation()
  {
    //
    // Just return the first schedule's aggregation.
    //
    Schedule s;
    // Reads the full list, not the deduplicated one, and needs at least one schedule to have been
    // added.
    s = (Schedule)schedules.firstElement();
    return s.getAggregation();
  }

  public final int getIntradayMinutesAggregation()
  {
    //
    // Just return the first schedule's value for intraday
    // aggregation.
    //
    return ((Schedule)schedules.firstElement()).getIntradayMinutesAggregation();
  }

  /**
   * Each schedule must be compatible on its own and match the first one's aggregation, and for
   * intraday also its minutes per bar; for example, two intraday schedules at 5 and 15 minutes
   * give false. A null or empty list counts as compatible.
   */
  public final boolean areAggregationsCompatible()
  {
    if(schedules == null || schedules.size() == 0)
      return true;
    Schedule  firstOne;
    firstOne = (Schedule)schedules.firstElement();
    if(!firstOne.areAggregationsCompatible())
      return false;
    {
      for(int i = 1;i < schedules.size();i++)
      {
        Schedule s;
        s = (Schedule)schedules.elementAt(i);
        if(!s.areAggregationsCompatible())
          return false;
        // Minutes are compared only for intraday, so two non-intraday schedules match on
        // aggregation alone.
        if
        (
          (s.getAggregation() != firstOne.getAggregation())
          ||
          (
           s.getAggregation() == Aggregation.intraday
           && s.getIntradayMinutesAggregation() !=
             firstOne.getIntradayMinutesAggregation()
           )
        )
          return false;
      }
    }
    Schedule [] relevantSchedules;
    // Repeats the check on the deduplicated list, whose first entry is the first schedule kept.
    if((relevantSchedules = getRelevantSchedules()).length > 0)
    {
      firstOne = relevantSchedules[0];
      for(int i = 1;i < relevantSchedules.length;i++)
      {
        Schedule s;
        s = relevantSchedules[i];
        if(!s.areAggregationsCompatible())
          return false;
        if
        (
          (s.getAggregation() != firstOne.getAggregation())
          ||
          (
           s.getAggregation() == Aggregation.intraday
           && s.getIntradayMinutesAggregation() !=
             firstOne.getIntradayMinutesAggregation()
           )
        )
          return false;
      }
    }
    return true;
  }


  /**
   * Merges every relevant schedule's weekly sessions into one list ordered by start, in the manner
   * of a k-way merge, then trims overlaps and drops sessions left at zero length. Returns null
   * when the aggregation is not intraday or when no schedule is relevant.
   */
  public final CanonicalSession[] getSessions()
  {
    Schedule [] relevantSchedules = getRelevantSchedules();
    if(getAggregation() != Aggregation.intraday)
      return null;
    if(relevantSchedules.length == 0)
      return null;
    if(relevantSchedules.length == 1)
      return relevantSchedules[0].getSessions();
    // The sum of all session counts sizes the merged array, so every sub-schedule must supply a
    // non-null array here.
    int numberOfSessions = 0;
    CanonicalSession[][] sessions2d = new CanonicalSession[relevantSchedules.length][];
    for(int s = 0;s < sessions2d.length;s++)
    {
      sessions2d[s] = relevantSchedules[s].getSessions();
      if(Debug.assertsEnabled)
        Debug.assertTrue(sessions2d[s] != null);
      numberOfSessions += sessions2d[s].length;
    }
    CanonicalSession[] result = new CanonicalSession[numberOfSessions];

    // iteratorIndeces[i] is the next unmerged position in schedule i's array; each pass takes the
    // earliest head among the arrays not yet used up.
    int[] iteratorIndeces = new int[sessions2d.length];
    for(int s = 0;s < result.length;s++)
    {
      int earliestArrayIndex = -1;
      for(int i = 0;i < sessions2d.length;i++)
      {
        if(iteratorIndeces[i] < sessions2d[i].length)
        {
          if(earliestArrayIndex == -1)
            earliestArrayIndex = i;
          else
          {
            // Only a strictly earlier session displaces the current pick, so on ties the lower
            // schedule index goes first.
            if
            (
              sessions2d[i][iteratorIndeces[i]].isEarlierThan
              (
                sessions2d[earliestArrayIndex][iteratorIndeces[earliestArrayIndex]])
            )
              earliestArrayIndex = i;
          }
        }
      }
      if(Debug.assertsEnabled)
        Debug.assertTrue(earliestArrayIndex != -1);
      result[s] = sessions2d[earliestArrayIndex][iteratorIndeces[earliestArrayIndex]];
      iteratorIndeces[earliestArrayIndex]++;
    }
    // Every input must be fully consumed and the output strictly increasing, which holds only if
    // each input array was sorted already.
    if(Debug.assertsEnabled)
    {
      for(int s = 0;s < sessions2d.length;s++)
        Debug.assertTrue(sessions2d[s].length == iteratorIndeces[s]);
      for(int s = 0;s < result.length - 1;s++)
        Debug.assertTrue(result[s].isEarlierThan(result[s + 1]));
    }
    //
    // Shorten sessions that would run into the next one.
    //
    for(int s = 0; s < result.length - 1;s++) {
      // Example: a session starting at minute 540 and lasting 390 minutes ends at 930; if the next
      // one starts at 900, it is cut to 360. A next session with the same start leaves length
      // zero, which is removed below.
      if
      (
        (
         (result[s].getStartingMinuteOfWeek() + result[s].getLength())
         >=
         (result[s + 1].getStartingMinuteOfWeek())
         )
      ) {
        result[s] = new CanonicalSession
        (
          result[s].getStartingMinuteOfWeek(),
          (
           result[s + 1].getStartingMinuteOfWeek()
           -
           result[s].getStartingMinuteOfWeek()
           ),
          result[s].getSessionNumber()
        );
      }
    }
    //
    // Shorten the last session if it wraps into the first one of the
    // next week (10080 minutes per week).
    //
    if
    (
      result.length >= 2
      &&
      (
        (result[result.length - 1].getStartingMinuteOfWeek()
         +
         result[result.length - 1].getLength())
        >=
        (10080
         +
         result[0].getStartingMinuteOfWeek())
        )
    ) {
      // Example: a last session at minute 10000 lasting 200 reaches 10200, which is at least 10080
      // plus a first start of 60, so its length becomes 60 - 10000 + 10080 = 140.
      result[result.length - 1] = new CanonicalSession
      (
        result[result.length - 1].getStartingMinuteOfWeek(),
        (
         result[0].getStartingMinuteOfWeek()
         -
         result[result.length - 1].getStartingMinuteOfWeek()
         +
         10080
         ),
        result[result.length - 1].getSessionNumber()
      );
    }

    //
    // Now, we have to remove all sessions of length zero
    //
    {
      // Counted first so the compacted array is sized exactly; order is preserved, and the array
      // is left as is when no session has zero length.
      int zeroSessionCount = 0;
      for(int s = 0;s < result.length;s++)
        if(result[s].getLength() == 0)
          zeroSessionCount++;
      if(zeroSessionCount != 0)
      {
        CanonicalSession[] result2;
        result2 = new CanonicalSession[result.length - zeroSessionCount];
        int x;
        x = 0;
        for(int s = 0;s < result.length;s++)
        {
          if(result[s].getLength() != 0)
          {
            result2[x] = result[s];
            x++;
          }
        }
        if(Debug.assertsEnabled)
          Debug.assertTrue(x == result2.length);
        result = result2;
      }
    }
    return result;
  }

  /**
   * With zero or several relevant schedules the composite itself is the identity, so it is
   * deduplicated only against itself.
   */
  public final Object getIdentity()
  {
    Schedule [] relevantSchedules;
    if((relevantSchedules = getRelevantSchedules()).length == 1)
    {
      Schedule s;
      s = relevantSchedules[0];
      //
      // If there is only one of us, we are as *good* as another
      // schedule, so return its identity. Either it is a Schedule
      // object, or it is itself a composite.
      //
      return s.getIdentity();
    }
    else
      return this;
  }

  /**
   * Walks schedules in order, records each identity in identityCache, and keeps a schedule only if
   * no schedule kept so far has the identical (==) identity. Example: schedules A, B, C, where C
   * shares A's identity, give [A, B].
   */
  private Schedule[] getRelevantSchedules()
  {
    // Check if our cache is valid and get the value
    // from our cache if so.
    //
    boolean isCacheValid = (schedules.size() == identityCache.length);
    if(isCacheValid) {
      for(int i=0;i < identityCache.length;i++) {
        Object identity = ((Schedule)schedules.get(i)).getIdentity();
        if(identity != identityCache) {
          isCacheValid = false;
          break;
        }
      }
    }
    if(!isCacheValid) {
      FastVector tempRelevantSchedules = new FastVector();
      {
        Object[] tempIdentityCache = identityCache;
        // The identity array is reallocated only when the count changed; otherwise it is
        // overwritten in place.
        if(tempIdentityCache.length != schedules.size())
          identityCache = new Object[schedules.size()];
      }
      for(int i = 0;i < schedules.size();i++) {
        Schedule obj = (Schedule)schedules.get(i);

        // Build an identity cache
        identityCache[i] = obj.getIdentity();

        int j = 0;
        for(;j < tempRelevantSchedules.size();j++) {
          Schedule obj2 = (Schedule)tempRelevantSchedules.get(j);
          // getIdentity() is called afresh on both sides, and only reference equality makes two
          // entries duplicates.
          if(obj2.getIdentity() == obj.getIdentity()) {
            // We already have an object with the same identity
            obj = null;
            break;
          }
        }
        if(obj != null)
          tempRelevantSchedules.add(obj);
      }
      {
        Schedule[] tempRelevantSchedulesCache = relevantSchedulesCache;
        if(tempRelevantSchedulesCache.length != tempRelevantSchedules.size())
          relevantSchedulesCache = new Schedule[tempRelevantSchedules.size()];
      }
      // Fills the reused or new array, whose length was matched to the kept count just above.
      tempRelevantSchedules.copyInto(relevantSchedulesCache);
    }
    return relevantSchedulesCache;
  }

}
