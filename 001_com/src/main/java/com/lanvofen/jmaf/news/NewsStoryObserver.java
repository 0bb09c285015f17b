package com.lanvofen.jmaf.news;

/**
 * Observer of the content of a news story.
 */
public interface NewsStoryObserver {
	/**
	 * Called when the story has changed.
   * @param newsStory news story that has changed.
   */
	void onStoryChanged( NewsStory newsStory );
}
