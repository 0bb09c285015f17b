package com.lanvofen.jmaf.news;

/**
 * A news story and access to the information inside it.
 */
public interface NewsStory {
	/**
	 *	@return the story field's value.
	 */
	Object getValue( NewsField f );

	
  /**
   * @return the body of NewsStory.
   */
  NewsBody getBody();

  
  /**
   * @return whether the story is loaded.
   */
  boolean isLoaded();

  
  /**
   * @return distinct ID for the story.
   */
  String getId2();

  
  /**
   * Clone the element.
   */
  Object clone();
  
  
  /**
   * Release the element.
   */
  void release();
    
  
  /**
   * Add an observer.
   */
  void addObserver( NewsStoryObserver no );
  
  
  /**
   * Removes an observer.
   */
  void removeObserver( NewsStoryObserver observer );
}
