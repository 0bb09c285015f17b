/*
 * Supplies the Swing text view for a "circle" HTML tag. createView wraps the element in a
 * CircleView. Its createComponent reads the "radius" attribute and an optional color attribute and
 * builds a fixed-size CirclePanel, or builds no component when the radius is missing or not an
 * integer. While the mouse is inside the circle, the panel tracks its distance from the centre in
 * innerRadius. It shows that distance as a tooltip and as a white ring with a label, and clears it
 * when the mouse leaves. Clicks are passed to ancestors through GuiUtil.
 */
package com.lanvofen.livecharts.html.ext;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import com.lanvofen.util.common.CommonUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import com.lanvofen.livecharts.utils.GuiUtil;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import javax.swing.JPanel;

public final class CircleViewFactory implements ComponentViewFactory {

	public final String getTag() {
		return "circle";
	}

	public final ComponentView createView(Element element) {
		return new CircleView(this, element);
	}

	public static final class CircleView extends ComponentView {
		private CircleViewFactory factory;

		CircleView(CircleViewFactory factory, Element e) {
			super(e);
			this.factory = factory;
		}

		protected final Component createComponent() {
			AttributeSet as = getElement().getAttributes();
			// -1 means there is no usable radius. A missing or non-numeric attribute leaves it at
			// -1, and so does an explicit value of -1. createComponent then returns null, and no
			// panel is made.
			int radius = -1;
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
			// Red is used when there is no color attribute. Both paint methods also fall back to
			// red when the panel's color is null.
			Color color = Color.RED;
			Object c = as.getAttribute(HTML.Attribute.COLOR);
			if (c != null) {
				color = CommonUtils.parseColor(c.toString());
			}
			return new CirclePanel(factory, radius, color);
		}

		/* don't paint any children */
		public final void paint(Graphics g, Shape allocation) {
			// getComponent is null when createComponent returned null. The check skips painting
			// then, and also when the allocation is not a Rectangle.
			CirclePanel c = (CirclePanel) getComponent();
			if (c != null && allocation instanceof Rectangle) {
				Rectangle a = (Rectangle) allocation;
				g.setColor(c.color != null ? c.color : Color.RED);
				((Graphics2D) g)
						.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.fillOval(a.x, a.y, a.width, a.height);
			}
		}
	}

	static final class CirclePanel extends JPanel {
		private int radius;
		private int diameter = 50;
		private Dimension size;
		Color color;
		int innerRadius = -1;

		CirclePanel(CircleViewFactory factory, int r, Color c) {
			super();
			this.radius = r;
			// The diameter is the radius shifted left once, which doubles it. The size adds one
			// pixel. Example: radius 20 gives diameter 40 and a 41x41 Dimension, which serves as
			// the minimum, preferred and maximum size.
			this.diameter = r << 1;
			this.size = new Dimension(diameter + 1, diameter + 1);
			this.color = c;
			setOpaque(false);
			addMouseListener(new MouseAdapter() {
				@Override
				public final void mouseClicked(MouseEvent e) {
					GuiUtil.dispatchMouseToAncestors(CirclePanel.this, e);
				}

				@Override
				public final void mouseEntered(MouseEvent e) {
					updateHover(e);
				}

				@Override
				public final void mouseExited(MouseEvent e) {
					innerRadius = -1;
					setToolTipText(null);
					repaint();
				}

			});
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public final void mouseMoved(MouseEvent e) {
					updateHover(e);
				}
			});
		}

		final void updateHover(MouseEvent e) {
			// The offsets make the circle's centre (radius, radius) the origin, and the distance
			// is truncated to an int. Example: with radius 20, a mouse at (26, 28) gives offsets 6
			// and 8, distance 10 and inner radius 10. A distance of 20 or more lies outside the
			// circle and clears the hover.
			final int x = e.getX() - radius;
			final int y = e.getY() - radius;
			innerRadius = (int) Math.sqrt(x * x + y * y);
			if (innerRadius >= radius) {
				innerRadius = -1;
				setToolTipText(null);
			} else {
				setToolTipText("<html>Radius : <b>" + radius + "</b> pixels<br>" //
						+ "Inner Radius : <b>" + innerRadius + "</b> pixels</html>");
			}
			repaint();
		}

		@Override
		public final void paint(Graphics g) {
			g.setColor(color != null ? color : Color.RED);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fillOval(0, 0, diameter, diameter);
			if (innerRadius >= 0) {
				g.setColor(Color.WHITE);
				// The ring's top-left corner sits at radius minus innerRadius on both axes, which
				// centres it. Example: radius 20 and innerRadius 10 give a 20-pixel ring at (10,
				// 10).
				int mid = radius - innerRadius;
				int innerdiameter = innerRadius << 1;
				g.drawOval(mid, mid, innerdiameter, innerdiameter);
				g.setColor(Color.BLACK);
				g.drawString("R: " + innerRadius, 2, 20);
			}
		}

		/**
		 * All three size queries return the same Dimension, so layouts can neither stretch nor
		 * shrink the panel below or above diameter+1 square.
		 */
		@Override
		public final Dimension getMinimumSize() {
			return size;
		}

		@Override
		public final Dimension getMaximumSize() {
			return size;
		}

		@Override
		public final Dimension getPreferredSize() {
			return size;
		}
	}
}
