package com.lanvofen.jmaf.news;

/**
 * Observer of a news collection, notified when its content changes.
 */
public interface NewsCollectionObserver {
	/**
	 * Called whenever the collection changes.
	 * @param nc the collection triggering this event.
	 * @param nu list containing the updates applied.
	 */
	void onUpdate( NewsCollection nc, NewsUpdate nu );
	
	
	/**
	 * Called when the news collection has been loaded.
	 */
	void onLoaded();

	
	/**
	 * Called when no more notifications for the collection will be sent.
	 */
	void onFinished();	
}
