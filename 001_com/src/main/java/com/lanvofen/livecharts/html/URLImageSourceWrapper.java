/*
 * Loads images for rendered HTML like URLImageSource. Before connecting, it sends any URL
 * containing "extlinks?" through ExtlinksCache.getTargetUrl and opens the address that call
 * returns.
 */
package com.lanvofen.livecharts.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.awt.image.ImageDecoder;
import sun.awt.image.URLImageSource;

/**
 * Image source that resolves "extlinks?" URLs through the cache before loading the image.
 * @see ExtlinksCache
 */
public final class URLImageSourceWrapper extends URLImageSource {
	private URL url;

	public URLImageSourceWrapper(URL url) {
		super(url);
		this.url = url;
	}

	/**
	 * A failure while opening either address yields null, and so no decoder is made. A malformed
	 * cached target counts as such a failure, because MalformedURLException is an IOException.
	 */
	protected final ImageDecoder getDecoder() {
		InputStream i;
		String contentType;
		try {
			URL target = url;
			String urlString = url.toString();
			if (urlString.indexOf("extlinks?") != -1) {
				String updatedURLString = ExtlinksCache.getTargetUrl(urlString);
				target = new URL(updatedURLString);
			}
			URLConnection c = target.openConnection();
			i = c.getInputStream();
			contentType = c.getContentType();
		} catch (IOException e) {
			return null;
		}
		ImageDecoder id = decoderForType(i, contentType);
		return (id != null ? id : getDecoder(i));
	}
}
