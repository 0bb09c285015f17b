/*
 * A JList backed by a DefaultListModel, with a BasicListUI that fills the background with a theme
 * color and can draw grid lines between cells. When lines are on, layout makes each cell one pixel
 * larger, and paintCell gives that pixel back to the line so the renderer's content is not drawn
 * over. The item helpers cast the model to DefaultListModel, so they depend on the model that
 * initialize installs. Focus changes repaint the list's grandparent container.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCListCellRenderer;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicListUI;

public class LCList extends JList {

	/**
	 * Both flags are read by the UI during layout and painting.
	 */
	protected boolean showHorizontalLines;
	protected boolean showVerticalLines;

	public LCList() {
		initialize();
	}

	public LCList(Object listData[]) {
		initialize();
		addItems(listData);
	}

	public LCList(Collection listData) {
		initialize();
		addItems(listData);
	}

	private void initialize() {
		setModel(new DefaultListModel());
		setUI(new BasicListUI() {

			@Override
			public void update(Graphics g, JComponent c) {
				// The fill happens only for opaque lists; a transparent list lets its parent show
				// through.
				if (c.isOpaque()) {
					g.setColor(LCProperties.getInstance().getColor("UI_EDIT_BG"));
					g.fillRect(0, 0, c.getWidth(), c.getHeight());
				}
				paint(g, c);
			}

			@Override
			protected void updateLayoutState() {
				super.updateLayoutState();

				ListCellRenderer renderer = null;
				// The extra pixel is added only when the fixed cell width or the fixed cell height
				// is unset (-1).
				if (list.getFixedCellWidth() == -1 || list.getFixedCellHeight() == -1) {

					if ((renderer = (ListCellRenderer) list.getCellRenderer()) != null) {

						if (showVerticalLines) {
							cellWidth++;
						}
						// cellHeights can be null, in which case the guard skips the per-row
						// increment.
						if (showHorizontalLines && cellHeights != null) {
							for (int i = 0; i < cellHeights.length; i++) {
								cellHeights[i]++;
							}
						}
					}
				}
			}

			@Override
			protected void paintCell(Graphics g, int row, Rectangle rowBounds, ListCellRenderer cellRenderer,
					ListModel dataModel, ListSelectionModel selModel, int leadIndex) {

				Rectangle bounds = rowBounds;
				if (showHorizontalLines || showVerticalLines) {
					// Copies the bounds so the rowBounds passed in is not changed.
					bounds = new Rectangle(rowBounds);
					g.setColor(LCProperties.getInstance().getColor("UI_GRID_COLOR"));
					if (showHorizontalLines) {
						// For example, a row 20 pixels high gets a line at y+19, and the renderer
						// paints in the 19 pixels above it.
						bounds.height--;
						int bottom = bounds.y + bounds.height;
						// This runs before the vertical step, so the horizontal line spans the
						// full row width, including the column where the vertical line is drawn.
						g.drawLine(bounds.x, bottom, rowBounds.x + bounds.width, bottom);
					}
					if (showVerticalLines) {
						bounds.width--;
						int right = bounds.x + bounds.width;
						g.drawLine(right, bounds.y, right, bounds.y + bounds.height);
					}
				}
				super.paintCell(g, row, bounds, cellRenderer, dataModel, selModel, leadIndex);
			}
		});
		// Set after the UI so this renderer is used for every cell.
		setCellRenderer(new LCListCellRenderer());
		addFocusListener(new FocusAdapter() {

			public final void focusGained(FocusEvent e) {
				repaintGrandparent();
			}

			public final void focusLost(FocusEvent e) {
				repaintGrandparent();
			}

			/**
			 * Repaints the list's grandparent container when focus changes
			 */
			private void repaintGrandparent() {
				Container listParent = LCList.this.getParent(), listGrandParent;
				// Returns quietly if the list has no parent or grandparent.
				if (listParent != null && (listGrandParent = listParent.getParent()) != null) {
					listGrandParent.repaint();
				}
			}
		});
		// Grid lines start off.
		showHorizontalLines = false;
		showVerticalLines = false;
	}

	public final void addItem(Object item) {
		// A null item is ignored here, whereas addItems adds each element as it is.
		if (item != null) {
			DefaultListModel model = (DefaultListModel) getModel();
			model.addElement(item);
		}
	}

	public final void removeItem(Object item) {
		if (item != null) {
			DefaultListModel model = (DefaultListModel) getModel();
			model.removeElement(item);
		}
	}

	public final void removeItemAt(int index) {
		DefaultListModel model = (DefaultListModel) getModel();
		// DefaultListModel throws for an index that is out of range.
		model.removeElementAt(index);
	}

	/**
	 * @param index
	 *            Index of the element to return
	 * @return Element at the specified index
	 */
	public Object getObjectAt(int index) {
		return getModel().getElementAt(index);
	}

	public final void clearItems() {
		DefaultListModel model = (DefaultListModel) getModel();
		model.removeAllElements();
	}

	public final void addItems(Collection items) {
		DefaultListModel model = (DefaultListModel) getModel();
		if (items != null) {
			Iterator it = items.iterator();
			Object item;
			while (it.hasNext()) {
				item = it.next();
				model.addElement(item);
			}
		}
	}

	public final void addItems(Object[] values) {
		DefaultListModel model = (DefaultListModel) getModel();
		for (int i = 0; i < values.length; i++) {
			model.addElement(values[i]);
		}
	}

	public Object[] getValues() {
		DefaultListModel model = (DefaultListModel) getModel();
		// Returns a copy, so changing the array does not affect the list.
		Object[] values = new Object[model.getSize()];

		for (int i = 0; i < values.length; i++) {
			values[i] = model.getElementAt(i);
		}
		return values;
	}

	/**
	 * Insert itens at a specified index in the list model
	 * 
	 * @param obj
	 *            Object to be added to the list model
	 * @param index
	 *            Index at which the item is to be inserted
	 */
	public final void insertItemAt(Object obj, int index) {
		DefaultListModel model = (DefaultListModel) getModel();
		model.insertElementAt(obj, index);
	}

	/**
	 * Returns number of items in list model
	 * 
	 * @return Size of list model (integer)
	 */

	public int getModelSize() {
		DefaultListModel model = (DefaultListModel) getModel();
		return model.getSize();
	}

	public boolean getShowHorizontalLines() {
		return showHorizontalLines;
	}

	public void setShowHorizontalLines(boolean showHorizontalLines) {
		this.showHorizontalLines = showHorizontalLines;
		repaint();
	}

	public boolean getShowVerticalLines() {
		return showVerticalLines;
	}

	public void setShowVerticalLines(boolean showVerticalLines) {
		this.showVerticalLines = showVerticalLines;
		repaint();
	}

	public void setShowGrid(boolean showGrid) {
		// Sets both flags with a single repaint.
		showHorizontalLines = showGrid;
		showVerticalLines = showGrid;
		repaint();
	}
	
	/**
	 * Override to provide LCToolTip tool tips
	 */
	public JToolTip createToolTip() {
		// Tooltips for this list use LCToolTip in place of the default JToolTip.
		return new LCToolTip();
	}

}
