/*
 * Layout manager that arranges editors in a two-column form. Each editor registered with a String
 * constraint gets its own right-aligned label, kept in an insertion-ordered map. Size queries and
 * layout both walk only the visible editors of the given container. The label column takes the
 * widest label's width, and rows are stacked with vgap between them.
 */
package com.peltalor.swingext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Lays out rows of "label: editor". A component added with a String constraint
 * (container.add(text, editor)) gets a right-aligned label with that text in the left column and
 * sits itself in the right column. Rows keep the order in which they were added.
 */
public class LabelEditLayout implements LayoutManager {

	/**
	 * Maps each editor to its label; LinkedHashMap keeps the rows in the order the editors were
	 * added.
	 */
	private final Map<Component, JLabel> rows = new LinkedHashMap<Component, JLabel>();
	private int hgap = 5;
	private int vgap = 3;
	private Color labelColor = Color.BLACK;

	public void addLayoutComponent(String name, Component comp) {
		Container parent = comp.getParent();
		JLabel label = new JLabel(name == null ? "" : name, SwingConstants.RIGHT);
		label.setForeground(labelColor);
		label.setLabelFor(comp);
		rows.put(comp, label);
		// The label is added without a constraint, so the container does not report it back here
		// and it never becomes a row itself.
		if (parent != null)
			parent.add(label);
	}

	public void removeLayoutComponent(Component comp) {
		JLabel label = rows.remove(comp);
		// Removing the label makes the container call removeLayoutComponent for it too; that call
		// finds no row and does nothing.
		if (label != null && label.getParent() != null)
			label.getParent().remove(label);
	}

	/**
	 * Colours all row labels, e.g. grey while the editors are disabled.
	 */
	public void setLabelColor(Color color) {
		// The colour is stored so that labels of rows added later get it as well.
		labelColor = color;
		for (JLabel label : rows.values())
			label.setForeground(color);
	}

	private List<Component> visibleEditors(Container parent) {
		List<Component> result = new ArrayList<Component>();
		for (Component c : rows.keySet())
			if (c.getParent() == parent && c.isVisible())
				result.add(c);
		return result;
	}

	private Dimension size(Container parent, boolean preferred) {
		int labelWidth = 0, editWidth = 0, height = 0;
		List<Component> editors = visibleEditors(parent);
		for (Component c : editors) {
			Dimension l = preferred ? rows.get(c).getPreferredSize() : rows.get(c).getMinimumSize();
			Dimension e = preferred ? c.getPreferredSize() : c.getMinimumSize();
			labelWidth = Math.max(labelWidth, l.width);
			editWidth = Math.max(editWidth, e.width);
			height += Math.max(l.height, e.height);
		}
		if (!editors.isEmpty())
			height += vgap * (editors.size() - 1);
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right + labelWidth + hgap + editWidth, in.top + in.bottom + height);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int labelWidth = 0;
		List<Component> editors = visibleEditors(parent);
		for (Component c : editors)
			labelWidth = Math.max(labelWidth, rows.get(c).getPreferredSize().width);
		int editX = in.left + labelWidth + hgap;
		// Editors take all the width to the right of the label column, never less than zero. For a
		// 300-pixel parent without insets and a 60-pixel widest label, editors start at x 65 and
		// are 235 wide.
		int editWidth = Math.max(0, parent.getWidth() - in.right - editX);
		int y = in.top;
		for (Component c : editors) {
			JLabel label = rows.get(c);
			int h = Math.max(label.getPreferredSize().height, c.getPreferredSize().height);
			label.setBounds(in.left, y, labelWidth, h);
			c.setBounds(editX, y, Math.min(editWidth, Math.max(c.getPreferredSize().width, editWidth)), h);
			y += h + vgap;
		}
	}
}
