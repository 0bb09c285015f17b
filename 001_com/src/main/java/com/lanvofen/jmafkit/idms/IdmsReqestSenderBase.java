/*
 * Base for the index service clients. fetchXml downloads a URL and parses it into an XmlNode tree,
 * turning server-reported errors and I/O or parsing failures into IndexConstituentsException.
 */
package com.lanvofen.jmafkit.idms;

import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class IdmsReqestSenderBase {

	protected final XmlNode fetchXml(final String url) throws IndexConstituentsException {
		try {
			URL con = new URL(url);
			Object content = con.getContent();
			// Returns null when the content is not a stream; callers treat that as no data.
			if (!(content instanceof InputStream)) {
				return null;
			}
			InputStream is = (InputStream) content;

			XmlNode ret = XmlParser.parse(new InputSource(is));

			is.close();
			// A root named errors (in any case) with a first error text becomes an exception
			// carrying that text. An errors root without text is returned as is.
			if ((ret != null) && "errors".equalsIgnoreCase(ret.getName())) {
				String errorMsg = (String) ret.get("error[0]._value");
				if (errorMsg != null) {
					throw new IndexConstituentsException(errorMsg);
				}
			}
			return ret;
		} catch (ParserConfigurationException e) {
			throw new IndexConstituentsException("Cannot configure XML parser!", e);
		} catch (SAXException e) {
			throw new IndexConstituentsException("Error in parsing indices server's response!", e);
		} catch (IOException e) {
			throw new IndexConstituentsException("Error occured in communication with indices server!", e);
		}
	}

}
