package com.lanvofen.jmaf.news;

/**
 * A collection of news stories matching a search filter.
 */
public interface NewsCollection {

	/**
	 * Returns the stories currently contained in this collection.
	 */
  NewsStory[] getStories();

  /**
   * Returns the filter the whole collection has been built with.
   */
  NewsFilter getFilter();
  

  /**
   * Disposes this collection.
   */
  void dispose();
  
  /**
   * Adds an observer.
   */
  void addObserver( NewsCollectionObserver o );

  
  /**
   * Removes an observer.
   */
  void removeObserver( NewsCollectionObserver o );
}
