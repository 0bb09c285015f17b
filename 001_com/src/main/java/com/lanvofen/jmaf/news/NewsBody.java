/*
 * Holds a story body whose text is cleaned on every setText, whether given directly or read from a
 * URL, with an availability flag that setText raises and setNotAvailable lowers.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Holds the text of a news story and whether it is available.
 */
public class NewsBody {
	public String        text;
	public boolean       available = false;


	public String getText() {
		return this.text;
	}


	public void setText(String text) {
		if (Debug.assertsEnabled)
			Debug.requireTrue(text != null);

		// Strips paragraphs styled with a white colour, a break right after an opening pre tag,
		// and all IMG tags; the null branch is reached only when debug asserts are off.
		this.text = text == null ? null : (text.replaceAll("<p +style=\\'COLOR: *white.*?<\\/p>", "").replaceAll(
				"<pre><br/>", "<pre>").replaceAll("<IMG SRC=[^>]+>", ""));
		this.available = true;
	}


	/**
	 * Leaves the available flag unchanged.
	 */
	public void clearText() {
		this.text = null;
	}


	public void loadFromUrl(String urlAddress) {
		try {
			URL theURL = new URL(urlAddress);
			URLConnection theURLConnection = theURL.openConnection();
			InputStream theInputStream = new BufferedInputStream(theURLConnection.getInputStream());
			StringBuffer theStringBuffer = new StringBuffer(500);
			byte aBuffer[] = new byte[1024];
			// Reads 1024-byte chunks until read returns -1, decoding each chunk with the platform
			// default charset.
			for (int aCount; (aCount = theInputStream.read(aBuffer)) >= 0;)
				if (aCount > 0)
					theStringBuffer.append(new String(aBuffer, 0, aCount));

			theInputStream.close();
			setText(theStringBuffer.toString());
		}
		catch (IOException e) {
			// The error text is stored through setText, so isAvailable returns true afterwards.
			setText("Story not available at this time.\n" + e.getMessage());
		}
	}


	public boolean isAvailable() {
		return this.available;
	}


	public void setNotAvailable(String reason) {
		this.text = reason;
		this.available = false;
	}

}
