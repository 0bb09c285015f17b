package com.lanvofen.livecharts.html.ext;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;

public final class CircleViewFactory implements ComponentViewFactory {

	/**
	 * Elements with the "circle" tag are rendered through CircleView.
	 */
	public final String getTag() {
		return "circle";
	}

	public final ComponentView createView(Element element) {
		return new CircleViewFactory$CircleView(this, element);
	}
}
