/*
 * Collects story changes in the order they are added and returns them by index, each as a story
 * with its update-type code. Several methods are synonyms for the same adder or the same count.
 */
package com.lanvofen.jmaf.news;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered batch of story updates sent to collection observers. Update types: 0 added,
 * 1 changed, 3 removed, 4 replaced (as NewsCollectionBase.applyUpdate reads them).
 */
public class NewsUpdate
{
  private final List updates = new ArrayList();

  public final void addUpdate( NewsStory story, int updateType )
  {
    // Every entry gets flag -1, which StoryUpdate accepts only with a non-null story when asserts
    // are enabled.
    updates.add( new StoryUpdate( this, story, updateType, -1 ) );
  }

  public final void add( NewsStory story, int updateType )
  {
    addUpdate( story, updateType );
  }

  public final int getCount()
  {
    return updates.size();
  }

  public final int getUpdateCount()
  {
    return updates.size();
  }

  public final int getStoryCount()
  {
    return updates.size();
  }

  public final int size()
  {
    return updates.size();
  }

  public final NewsStory getStory( int index )
  {
    // The index runs from 0 to size() - 1; any other index makes the list throw.
    return ( (StoryUpdate)updates.get( index ) ).getStory();
  }

  public final int getUpdateType( int index )
  {
    return ( (StoryUpdate)updates.get( index ) ).getUpdateType();
  }
}
