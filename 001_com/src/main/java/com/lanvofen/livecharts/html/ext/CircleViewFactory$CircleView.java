package com.lanvofen.livecharts.html.ext;

import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

public final class CircleViewFactory$CircleView extends ComponentView {
	private CircleViewFactory factory;

	CircleViewFactory$CircleView(CircleViewFactory CircleViewFactory, Element e) {
		super(e);
		this.factory = CircleViewFactory;
	}

	protected final Component createComponent() {
		AttributeSet as = getElement().getAttributes();
		int radius = -1;
		// The radius attribute is required. If it is missing or not an integer, radius stays -1
		// and no component is created; an explicit "-1" has the same effect.
		Object r = as.getAttribute("radius");
		if (r != null) {
			try {
				radius = Integer.parseInt(r.toString());
			} catch (Exception ignore) {
			}
		}
		if (radius == -1) {
			return null;
		}
		Color color = Color.RED;
		Object c = as.getAttribute(HTML.Attribute.COLOR);
		if (c != null) {
			// A COLOR attribute replaces the default red with whatever parseColor returns.
			color = CommonUtils.parseColor(c.toString());
		}
		return new CircleViewFactory$CirclePanel(factory, radius, color);
	}

	/* don't paint any children */
	public final void paint(Graphics g, Shape allocation) {
		CircleViewFactory$CirclePanel c = (CircleViewFactory$CirclePanel) getComponent();
		// The circle is filled straight into the allocated rectangle. Any other allocation shape
		// paints nothing.
		if (c != null && allocation instanceof Rectangle) {
			Rectangle a = (Rectangle) allocation;
			g.setColor(c.color != null ? c.color : Color.RED);
			((Graphics2D) g)
					.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fillOval(a.x, a.y, a.width, a.height);
		}
	}
}
