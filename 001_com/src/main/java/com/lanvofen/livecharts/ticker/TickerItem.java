package com.lanvofen.livecharts.ticker;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

/**
 * 
 * This basic class for any item displayed within the ticker. Any drawable
 * object extending this class can be easily added to the ticker.
 * 
 */

public class TickerItem {

	protected TickerPanel tickerPanel;

	protected int width = 0;

	protected Image image = null;

	private String toolTip = null;

	protected boolean dirty = true;

	protected boolean highlighted = false;

	protected boolean visible = true;

	/**
	 * Creates blank ticker item without specifying ticker instance.
	 */
	public TickerItem() {
		tickerPanel = null;
	}

	/**
	 * Creates ticker item, specifying ticker panel instance
	 */
	public TickerItem(TickerPanel tickerPanel) {
		this.tickerPanel = tickerPanel;
	}

	/**
	 * Returns this item width, or zero if the item is not visible.
	 */
	public int getWidth() {
		if (visible)
			return width;
		else
			return 0;
	}

	/**
	 * Sets this item width and marks the item as dirty.
	 */
	public void setWidth(int width) {
		this.width = width;
		dirty = true;
	}

	/**
	 * Returns parent ticker
	 */
	public TickerPanel getTickerPanel() {
		return tickerPanel;
	}

	/**
	 * Returns image that can be used as quick reflection for this item
	 */
	public Image getImage() {
		// Renders lazily and keeps the image until the item is marked dirty. Returns null when
		// renderImage() produces no image, as in this base class.
		if (dirty || image == null) {
			renderImage();
			dirty = false;
		}
		return image;
	}

	/**
	 * Draws this item by rendering image for it on specified graphic object.
	 * Drawing area should be specified. The graphics object might be clipped.
	 * This method is called by ticker, no need to call it otherwise
	 */
	public void draw(Graphics g, int x, int y, int width, int height) {
		Image img;
		if (visible && (img = getImage()) != null) {
			// Centres a shorter image vertically. For example, height 20 and image height 5 give y
			// + (20 - 5 + 1) / 2 = y + 8. Taller images are drawn from y.
			if (img.getHeight(null) < height)
				y += (height - img.getHeight(null) + 1) / 2;
			g.drawImage(img, x, y, null);
		}
	}

	/**
	 * Renders item image. Subclasses are supposed to override this method
	 * for rendering particular image shape.
	 */
	protected void renderImage() {
	}

	/**
	 * Returns whether this item is dirty. Dirty items are recalculated and
	 * rendered during the next repain cycle.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Sets whether this item is dirty. Dirty (invalidated) items are
	 * recalculated and rendered.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		// Marking dirty drops the cached image so getImage() renders again. Clearing dirty keeps
		// the image.
		if (dirty)
			image = null;
	}

	/**
	 * Returns whether this item is visible. If it is not, it will never be
	 * drawn on the ticker panel/
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether this item is visible. If it is not, it will never be drawn
	 * on the ticker panel
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			// Only a real change invalidates. For composites, invalidate() reaches every sub-item.
			invalidate();
		}
	}

	/**
	 * Invalidates this item by marking it as dirty.
	 */
	public void invalidate() {
		setDirty(true);
	}

	/**
	 * Returns tooltip for this item
	 */
	public String getToolTip() {
		return toolTip;
	}

	/**
	 * Sets tooltip for this item Tooltip might be displayed as soon as mouser
	 * cursor hovers over this item.
	 */
	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	/**
	 * Hook for items to perform their data update. Does nothing by default.
	 */
	public void onUpdate() {
	}

	/**
	 * Updates item by calling onUpdate().
	 */
	public void update() {
		onUpdate();
	}

	/**
	 * Returns cursor to display when mouse hovers over this item
	 */
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * Returns whether this item is highlighted
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Sets whether this item is highlighted. Highlighted items are marked with
	 * a frame and back color.
	 */
	public void setHighlighted(boolean highlighted) {
		if (this.highlighted != highlighted) {
			this.highlighted = highlighted;
			setDirty(true);
		}
	}

	/**
	 * Draws background frame when item is highlighted. This method might be
	 * called by items to achive common highlighting behavior.
	 */
	protected final void drawFrame(Graphics g, int x, int y) {
		if (!visible)
			return;
		Graphics2D g2 = (Graphics2D) g;
		// The antialiasing hint is saved and restored at the end, so this setting does not carry
		// into later drawing on the same Graphics.
		Object hint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Needs a tickerPanel. The frame height comes from the panel, not from the item.
		int w = getWidth(), h = tickerPanel.getHeight();
		Color color1 = tickerPanel.getBackground();
		Color color2 = color1;
		// With a gradient, color1 ends up as the darker background and color2 as the lighter one.
		if (tickerPanel.isGradientPaint()) {
			color2 = tickerPanel.getBackground2();
			if (GuiUtil.isDarkerThan(color2, color1)) {
				Color tmp = color1;
				color1 = color2;
				color2 = tmp;
			}
		}
		// On a background darker than (20, 20, 20), the lighter color is brightened by 20.
		// Otherwise the darker color is darkened by 20.
		g.setColor (GuiUtil.isDarkerThan (color1, new Color (20, 20, 20)) ?
				GuiUtil.brighten (color2, 20) :
				GuiUtil.darken (color1, 20)
		);
		// Spans the item's width and the panel height less 2 pixels at top and bottom.
		g.fillRoundRect(x, y + 2, w, h - 4, 8, 8);

		Color color = GuiUtil.averageColor(color1, color2);
		g2.setColor(GuiUtil.isDarkColor(color) ? GuiUtil.brighten(color2, 20)
				: GuiUtil.darken(color1, 20));
		g2.drawRoundRect(x, y + 2, w, h - 4, 6, 6);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
	}

}
