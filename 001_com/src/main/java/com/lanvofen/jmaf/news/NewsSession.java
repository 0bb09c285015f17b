package com.lanvofen.jmaf.news;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet giving access to news collections, server information and stories.
 */
public
interface
NewsSession
	extends SessionFacet
{
  /**
   * Generate the collection from the filter.
   * 
	 * @param filter							filter to search for news stories.
	 */
  public NewsCollection createNewsCollectionFor( NewsFilter filter, 
      																						 int maxStories, 
      																						 int thresholdStories,
      																						 boolean globalCollection );

  
  /**
   * Asks the service for server info (fields and attributes).
   * @param callback        observers of the news server information.
   */
  public NewsServerInfo getServerInfo( NewsServerInfoObserver[] callback );

  
  /**
   * Get the story with this ID.
   */
  public NewsStory getStory( String storyID );
}
