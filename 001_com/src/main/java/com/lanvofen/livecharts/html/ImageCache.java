/*
 * An LRUCache, created with a capacity argument of 20, that loads images on demand. A miss with a
 * URL key creates an Image through Toolkit from a URLImageSourceWrapper, stores it and returns it;
 * a miss with any other key returns null. get is synchronized, so the lookup and the insert happen
 * under one lock.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.util.common.LRUCache;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

public final class ImageCache extends LRUCache {
    
	// ----------------------------------------------------------------- Constructor

	public ImageCache() {
		super(20);
	}

	// ----------------------------------------------------------------- Overriden/LRUCache

	public synchronized final Object get(Object key) {
		Object value = super.get(key);
		if (value != null) {
			return value;
		}
		
		if (!(key instanceof URL)) {
			return null;			
		}

		URL url = (URL)key;
		
		Image image = Toolkit.getDefaultToolkit().createImage(new URLImageSourceWrapper(url));
		super.put(url, image);

		return image;
	}
}
