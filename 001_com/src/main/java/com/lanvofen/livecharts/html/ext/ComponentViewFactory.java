package com.lanvofen.livecharts.html.ext;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;

/**
 * Maps a custom tag name, given by getTag, to the view that renders that element.
 */
public interface ComponentViewFactory {

	String getTag();

	/** return a new View tied to the specified HTML element */
	ComponentView createView(Element e);
}
