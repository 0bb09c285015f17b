/*
 * Renders a "line" tag as a transparent panel. The panel paints a horizontal bar across its full
 * width in the CONTROLS_BORDER_COLOR from LCProperties.
 */
package com.lanvofen.livecharts.html.ext;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;

public final class LineViewFactory implements ComponentViewFactory {

	public final String getTag() {
		return "line";
	}

	public final ComponentView createView(Element element) {
		return new ComponentView(element) {
			@Override
			protected final Component createComponent() {
				AttributeSet as = element.getAttributes();
				// Each attribute falls back to 1 through CommonUtils.toInt. The bar starts
				// padding-top pixels down and is linesize pixels tall. Example: padding-top 4,
				// linesize 2 and padding-bottom 6 draw the bar on rows 4 and 5 of a 12-pixel-high
				// panel.
				final int vgap_top = CommonUtils.toInt(as.getAttribute("padding-top"), 1);
				final int vgap_bottom = CommonUtils.toInt(as.getAttribute("padding-bottom"), 1);
				final int linesize = CommonUtils.toInt(as.getAttribute("linesize"), 1);
				JPanel p = new JPanel() {
					@Override
					protected final void paintComponent(Graphics g) {
						super.paintComponent(g);
						g.setColor(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR"));
						g.fillRect(0, vgap_top, getWidth(), linesize);
					}

					// Only the height is overridden here; the width stays whatever JPanel itself
					// prefers.
					public final Dimension getPreferredSize() {
						return new Dimension(super.getPreferredSize().width, vgap_bottom + vgap_top
								+ linesize);
					}
				};
				p.setOpaque(false);
				return p;
			}
		};
	}
}
