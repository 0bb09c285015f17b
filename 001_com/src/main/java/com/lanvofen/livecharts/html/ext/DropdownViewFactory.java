/*
 * Supplies the view for a "dropdown" HTML tag. The component is an LCComboBox filled with
 * NameValuePair items taken from numbered attributes, placed in a transparent left-aligned panel.
 * An optional tooltip attribute sets the box's tooltip. When a "handlerid" attribute is present,
 * each selection looks up the nearest HtmlCommandExecutor ancestor and asks it for the
 * ContentProvider registered under that id.
 */
package com.lanvofen.livecharts.html.ext;

import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.html.HtmlCommandExecutor;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.NameValuePair;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;

public final class DropdownViewFactory implements ComponentViewFactory {

	public final String getTag() {
		return "dropdown";
	}

	public final ComponentView createView(final Element element) {
		return new ComponentView(element) {

			@Override
			protected final Component createComponent() {
				AttributeSet as = element.getAttributes();
				final LCComboBox box = new LCComboBox();
				String selectedvalue = (String) as.getAttribute("selectedvalue");
				// Pairs are read as name0/value0, name1/value1 and so on. The scan stops at the
				// first index that lacks either attribute, so a gap ends it and later pairs are
				// ignored. An item whose value equals selectedvalue is selected; if several match,
				// the last one wins. With no pairs the box stays empty.
				int count = 0;
				while (true) {
					String name = (String) as.getAttribute("name" + count);
					String value = (String) as.getAttribute("value" + count);
					if (name != null && value != null) {
						NameValuePair nvp = new NameValuePair(name, value);
						box.addItem(nvp);
						if (value.equals(selectedvalue)) {
							box.setSelectedItem(nvp);
						}
					}
					if (name == null || value == null) {
						break;
					}
					count++;
				}
				String tooltip = (String) as.getAttribute("tooltip");
				if (!CommonUtils.isEmpty((Object) tooltip)) {
					box.setToolTipText(tooltip);
				}
				final String handlerid = (String) as.getAttribute("handlerid");
				if (handlerid != null) {
					box.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent e) {
							// The ancestor is searched at selection time, not at creation, because
							// the component is only placed in the document's container after
							// createComponent returns.
							HtmlCommandExecutor html = (HtmlCommandExecutor) GuiUtil
									.findAncestorOfClassOrSubclass(box, HtmlCommandExecutor.class, true);
							if (html != null) {
								ContentProvider cp = html.getContentProvider(handlerid);
								if (cp != null) {
									NameValuePair nvp = (NameValuePair) box.getSelectedItem();
									nvp.getValue();
								}
							}
						}
					});
				}
				// The zero gaps and left alignment keep the box at its preferred size at the
				// panel's left edge. The panel is not opaque, so the page background shows around
				// it.
				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
				p.setOpaque(false);
				p.add(box);
				return p;
			}
		};
	}
}
