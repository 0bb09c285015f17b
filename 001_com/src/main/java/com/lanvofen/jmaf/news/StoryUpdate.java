/*
 * Holds one entry of a NewsUpdate: a story, its update type and a flag. There are no setters, so
 * the values stay as constructed, and they are checked only when debug asserts are enabled.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;

/**
 * A single story update together with a general purpose flag.
 */
final class StoryUpdate 
{
  private NewsStory story;
  private int updateType;
  private int flag;
  
  
  /*
   * Creates a new story update.
   */
  public StoryUpdate( NewsUpdate update, NewsStory story, int updateType, int flag )
  {
    if( Debug.assertsEnabled )
    {
      // The flag must be -1 or more, and a null story is allowed only with a flag of 0 or more;
      // with asserts off nothing is checked.
      Debug.requireTrue( flag >= -1 );
      Debug.requireTrue( story != null || flag >= 0 );
    }
    
    this.story = story;
    this.updateType = updateType;
    this.flag = flag;
  }

  
  /**
   * Returns the story involved in this update
   * @return  instance of the story
   */
  public final NewsStory getStory() 
  {
    return this.story;
  }
  
  
  /**
   * Returns the type of the update.
   */
  public final int getUpdateType()
  {
    return this.updateType;
  }
  
  
  /**
   * Returns the flag associated with the element.
   */
  public final int getFlag()
  {
    return this.flag;
  }
  

}
