/*
 * A Swing panel that scrolls a row of ticker items from right to left on a timer and wraps around.
 * Subclasses supply the items, the settings and the popup menus. The items live in one list
 * guarded by the panel's lock, with a shared separator before each added item, and in feed mode a
 * history marker is drawn ahead of them. The timer advances a fractional offset, and painting and
 * hit testing both map a panel x through that offset modulo the strip's total width, so drawing,
 * highlight, clicks, tooltips and drop markers agree on which item is where. Showing the panel
 * starts the timer and hiding it stops it, while hover, popups and drags pause the scroll.
 */
package com.lanvofen.livecharts.ticker;

import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import com.lanvofen.livecharts.utils.GuiUtil;
import java.awt.event.MouseAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The scrolling strip under the quote and news tickers. Items scroll from right to left and
 * the strip repeats. In the default mode items are added as separator/item pairs; in the feed
 * mode (used by the news ticker) appended items beyond the item limit move into a history item
 * that shows at the start of the strip.
 */
public abstract class TickerPanel extends JPanel {

	/** Items rotate; the strip holds only what was added. */
	public static final int MODE_ROTATE = 0;

	/** Items are appended; the oldest ones move into the history. */
	public static final int MODE_FEED = 1;

	/** Milliseconds between two scroll steps. */
	private static final int TICK = 30;

	/**
	 * Fixed at construction. In MODE_FEED, strip() puts the history item in front of the items; in
	 * MODE_ROTATE it never shows it.
	 */
	private final int mode;

	/** The strip: separators and items in display order. */
	private final List items = new ArrayList();

	/** Shown instead of the strip when no item is visible. */
	protected TickerItem emptyItem;

	/** Put in front of every added item. */
	protected SeparatorItem separator = new SeparatorItem(this);

	/** Items moved out of the strip, newest first, with separators between them. */
	protected final HistoryItem historyItem = new HistoryItem();

	/**
	 * Starts true, so a new panel counts as hibernated and does not scroll until activate or being
	 * shown starts the timer.
	 */
	protected boolean stopped = true;

	/** Paused while the mouse is over the strip or a popup is open. */
	boolean scrolling = true;

	/** Paused while symbols are dragged over the strip. */
	protected boolean scrollEnabled = true;

	/** Set when items were added or removed; the layout is measured again on the next paint. */
	protected boolean itemsChanged = true;

	/**
	 * Non-null while a popup is open. Mouse movement and enter and exit then skip highlighting and
	 * scroll changes until the close listener clears the field.
	 */
	JPopupMenu popupMenu;

	int horizontalPadding = 3;

	int verticalPadding = 2;

	private Color background2 = Color.GRAY;

	private boolean gradientPaint = false;

	/** Pixels per second. */
	private int speed = 50;

	/**
	 * The number of appended items allowed in the strip. appendItem compares it with the pair
	 * count, items.size() / 2. A smaller limit takes effect only at the next appendItem.
	 */
	private int maxItems = Integer.MAX_VALUE;

	/**
	 * The history keeps at most this many items, stored as 2 * historyRecords - 1 entries with
	 * separators.
	 */
	private int historyRecords = 20;

	/**
	 * Scroll distance in pixels. It is kept fractional so slow speeds still advance, and onScroll
	 * keeps it from 0 up to, but not including, the strip width.
	 */
	private double offset = 0;

	/**
	 * The panel x of the drop marker, or -1 when the marker is hidden.
	 */
	private int dropMarkerX = -1;

	/**
	 * Cleared whenever its item leaves the strip, so hover state never refers to a removed item.
	 */
	private TickerItem highlighted;

	/**
	 * A Swing timer, so onScroll runs on the event thread every TICK milliseconds.
	 */
	private final Timer timer;

	protected TickerPanel() {
		this(MODE_ROTATE);
	}

	protected TickerPanel(int mode) {
		this.mode = mode;
		setOpaque(true);
		// An empty tooltip registers the panel with the tooltip manager, so
		// getToolTipText(MouseEvent) is asked for each position.
		setToolTipText("");
		timer = new Timer(TICK, e -> onScroll());
		addMouseListener(new TickerMouseListener(this));
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				if (popupMenu == null)
					highlightItemAt(e.getPoint());
			}
		});
		// Runs while shown: a hidden line tool does not scroll or hold data.
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing())
					activate();
				else
					deactivate();
			}
		});
	}

	public abstract LCSessionProperties getProperties();

	public abstract void setProperties(LCSessionProperties props);

	/**
	 * Builds the menu for a right click on the item (null when none was hit). Returns null when
	 * there is no menu.
	 */
	protected JPopupMenu createPopupMenu(TickerItem item, Point pos) {
		return null;
	}

	// --- lifecycle, as a LineTool sees it (see Ticker) ---

	public void reset() {
		activate();
	}

	public void commit() {
		deactivate();
	}

	/**
	 * Reports only whether the timer was stopped, not whether the panel is visible.
	 */
	public boolean isHibernated() {
		return stopped;
	}

	public void activate() {
		startTicker();
	}

	public void deactivate() {
		stopTicker();
	}

	public void startTicker() {
		stopped = false;
		timer.start();
	}

	public void stopTicker() {
		stopped = true;
		timer.stop();
	}

	public void dispose() {
		// Stops scrolling, then empties the strip. The history is kept; clearNewsItems clears
		// both.
		deactivate();
		clearItems();
	}

	/** Applies the current settings. */
	public void refresh() {
		applyProperties();
	}

	public void applyProperties() {
		updateLayout();
		repaint();
	}

	/** Lets every item update its data. */
	public void update() {
		// Iterates over a copy, so items can be added or removed while they invalidate.
		// updateLayout then invalidates them again and marks the layout changed.
		for (Object o : new ArrayList(items))
			((TickerItem) o).invalidate();
		updateLayout();
		repaint();
	}

	/** Measures all items again. */
	public void updateLayout() {
		for (Object o : new ArrayList(items))
			((TickerItem) o).invalidate();
		if (emptyItem != null)
			emptyItem.invalidate();
		historyItem.invalidate();
		// The flag stays true until paintComponent clears it.
		itemsChanged = true;
		revalidate();
	}

	// --- items ---

	public synchronized int getItemsSize() {
		return items.size();
	}

	/** Returns the item at index, or null outside the strip. */
	public synchronized TickerItem getItem(int index) {
		// An index outside the strip gives null instead of throwing.
		return index >= 0 && index < items.size() ? (TickerItem) items.get(index) : null;
	}

	public synchronized int indexOf(TickerItem item) {
		// The one separator instance appears many times in the list, so indexOf on it gives its
		// first position.
		return items.indexOf(item);
	}

	/** Adds the item behind a separator at the end of the strip. */
	public synchronized void addItem(TickerItem item) {
		// The same separator object is added every time, so setSeparatorColor restyles all
		// separators at once.
		items.add(separator);
		items.add(item);
		changed();
	}

	public synchronized void insertItem(int index, TickerItem item) {
		// Unlike addItem, no separator is added, and the index is clamped: -3 inserts at 0, and an
		// index past the end appends.
		items.add(Math.max(0, Math.min(index, items.size())), item);
		changed();
	}

	public synchronized void removeItem(int index) {
		// Indexes outside the strip are ignored. Only the given entry is removed; the separator in
		// front of it stays.
		if (index >= 0 && index < items.size()) {
			TickerItem item = (TickerItem) items.remove(index);
			if (item == highlighted)
				highlighted = null;
			changed();
		}
	}

	public synchronized void clearItems() {
		items.clear();
		highlighted = null;
		changed();
	}

	/**
	 * Appends an item behind a separator. Beyond the item limit the oldest item leaves the strip
	 * for the history.
	 */
	public synchronized void appendItem(TickerItem item) {
		addItem(item);
		// Relies on the separator-and-item pairs that addItem builds. With maxItems 2 and six
		// entries, 6 / 2 = 3 > 2, so the leading separator and item are removed and the item goes
		// to the history, leaving four entries.
		while (items.size() / 2 > maxItems) {
			items.remove(0);
			TickerItem old = (TickerItem) items.remove(0);
			if (old == highlighted)
				highlighted = null;
			historyItem.push(old);
		}
	}

	/** Removes the items and the history. */
	public synchronized void clearNewsItems() {
		clearItems();
		historyItem.clear();
	}

	private void changed() {
		itemsChanged = true;
		repaint();
	}

	// --- settings ---

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	/** Number of items the history keeps. */
	public void setHistoryRecords(int records) {
		// A negative count becomes 0, which lets trim empty the history. The current history is
		// cut at once.
		this.historyRecords = Math.max(0, records);
		historyItem.trim();
	}

	public void setSpeed(int speed) {
		// Zero or a negative value stops movement in onScroll but leaves the timer running.
		this.speed = speed;
	}

	public void setSeparatorColor(Color color) {
		separator.setColor(color);
	}

	public Color getBackground2() {
		return background2;
	}

	public void setBackground2(Color background2) {
		// The second gradient color, used only when gradientPaint is on.
		this.background2 = background2;
		repaint();
	}

	public boolean isGradientPaint() {
		return gradientPaint;
	}

	public void setGradientPaint(boolean gradientPaint) {
		this.gradientPaint = gradientPaint;
		repaint();
	}

	public void setHorisontalPadding(int padding) {
		// Each padding change runs updateLayout, so the items are measured again.
		this.horizontalPadding = padding;
		updateLayout();
	}

	public void setVerticalPadding(int padding) {
		this.verticalPadding = padding;
		updateLayout();
	}

	public void setFont(Font font) {
		super.setFont(font);
		// Called by the look and feel before the fields exist.
		if (timer != null)
			updateLayout();
	}

	public void setForeground(Color fg) {
		super.setForeground(fg);
		// Same guard as setFont.
		if (timer != null)
			updateLayout();
	}

	// --- geometry ---

	/** What the strip shows, in order; the history comes first when it holds items. */
	private synchronized List strip() {
		// Built under the lock as a new list, so painting, scrolling and hit testing work on a
		// snapshot while the items change.
		List strip = new ArrayList(items.size() + 1);
		if (mode == MODE_FEED && !historyItem.isEmpty())
			strip.add(historyItem);
		strip.addAll(items);
		return strip;
	}

	private static int totalWidth(List strip) {
		int total = 0;
		for (Object o : strip)
			total += ((TickerItem) o).getWidth();
		return total;
	}

	/** Position in the strip (0..total) for the panel's x. */
	private int stripPos(int x, int total) {
		// total must be positive. Adds the scroll offset and wraps into 0..total-1, correcting
		// Java's negative remainder: with total 300 and offset 250, x 100 gives 50; with offset
		// 10, x -60 gives -50 + 300 = 250.
		int pos = (int) Math.floor(x + offset) % total;
		return pos < 0 ? pos + total : pos;
	}

	/** Index in the strip list of the item at the panel's x, or -1. */
	private int stripIndexAt(List strip, int x) {
		int total = totalWidth(strip);
		if (total <= 0)
			return -1;
		// Walks the items from left to right, skipping zero-width ones, and returns the first
		// whose span contains the position.
		int pos = stripPos(x, total), left = 0;
		for (int i = 0; i < strip.size(); i++) {
			int w = ((TickerItem) strip.get(i)).getWidth();
			if (w > 0 && pos < left + w)
				return i;
			left += w;
		}
		return -1;
	}

	/** Returns the item under the panel's x: a strip item, the history, or null. */
	public TickerItem getItemAtPos(int x) {
		List strip = strip();
		int i = stripIndexAt(strip, x);
		return i < 0 ? null : (TickerItem) strip.get(i);
	}

	/** Returns the index in the items of the item under the panel's x, or -1. */
	public int getIndexAtPos(int x) {
		TickerItem item = getItemAtPos(x);
		// The history marker is not among the items, so it maps to -1, the same as no item.
		return item == null || item == historyItem ? -1 : indexOf(item);
	}

	// --- mouse ---

	void highlightItemAt(Point p) {
		TickerItem item = getItemAtPos(p.x);
		if (item != highlighted) {
			if (highlighted != null)
				highlighted.setHighlighted(false);
			highlighted = item;
			if (item != null)
				item.setHighlighted(true);
			repaint();
		}
		// The cursor follows the hovered item even when the highlight does not change.
		setCursor(item != null ? item.getCursor() : Cursor.getDefaultCursor());
	}

	void clearHighlight() {
		if (highlighted != null) {
			highlighted.setHighlighted(false);
			highlighted = null;
			repaint();
		}
	}

	/** A left click runs the item's action. */
	void itemClicked(MouseEvent e) {
		TickerItem item = getItemAtPos(e.getX());
		// Clicks on the history marker are ignored.
		if (item != null && item != historyItem)
			item.update();
	}

	public String getToolTipText(MouseEvent e) {
		TickerItem item = getItemAtPos(e.getX());
		if (item == null) {
			List strip = strip();
			// getItemAtPos gives null only when the strip has no width, so the empty item's
			// tooltip covers exactly that case.
			return totalWidth(strip) == 0 && emptyItem != null ? emptyItem.getToolTip() : null;
		}
		return item.getToolTip();
	}

	public void showDropMarker(Point p) {
		List strip = strip();
		int i = stripIndexAt(strip, p.x);
		// With no item under the point, the marker sits at the cursor itself.
		int x = p.x;
		if (i >= 0) {
			// Marks the left edge of the item under the cursor.
			int total = totalWidth(strip), pos = stripPos(p.x, total), left = 0;
			for (int k = 0; k < i; k++)
				left += ((TickerItem) strip.get(k)).getWidth();
			// pos - left is the cursor's distance into the item: with pos 130 and the item
			// starting at 100, the marker goes 30 px left of the cursor.
			x = p.x - (pos - left);
		}
		// Repaints only when the marker moves.
		if (x != dropMarkerX) {
			dropMarkerX = x;
			repaint();
		}
	}

	public void hideDropMarker() {
		dropMarkerX = -1;
		repaint();
	}

	// --- scrolling and painting ---

	private void onScroll() {
		if (stopped || !scrolling || !scrollEnabled || speed <= 0)
			return;
		// At the default 50 px/s, each 30 ms tick adds 1.5 px. The fraction is kept and dropped
		// only when positions are computed. Wrapping by the total keeps the offset below the strip
		// width, and an empty strip resets it to 0.
		offset += speed * TICK / 1000.0;
		List strip = strip();
		int total = totalWidth(strip);
		if (total > 0)
			offset %= total;
		else
			offset = 0;
		repaint();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		// The height is the largest of the panel font's height and every item's height, plus
		// padding at top and bottom and 4 px. The width is a nominal 100.
		int h = getFontMetrics(getFont()).getHeight();
		for (Object o : strip())
			h = Math.max(h, itemHeight((TickerItem) o));
		if (emptyItem != null)
			h = Math.max(h, itemHeight(emptyItem));
		return new Dimension(100, h + 2 * verticalPadding + 4);
	}

	private int itemHeight(TickerItem item) {
		// Text items count by their font, composites take their tallest child, and any other item
		// counts as 0.
		if (item instanceof TextTickerItem)
			return getFontMetrics(((TextTickerItem) item).getFont()).getHeight();
		int h = 0;
		if (item instanceof CompositeTickerItem) {
			CompositeTickerItem c = (CompositeTickerItem) item;
			for (int i = 0; i < c.getItemsSize(); i++)
				h = Math.max(h, itemHeight(c.getItem(i)));
		}
		return h;
	}

	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (gradientPaint)
				g2.setPaint(new GradientPaint(0, 0, getBackground(), 0, h, background2));
			else
				g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h);

			List strip = strip();
			int total = totalWidth(strip);
			// Painting clears the change flag that changed() and updateLayout() set.
			itemsChanged = false;
			if (total <= 0) {
				// With nothing to scroll, the empty item is drawn at the left edge at its own
				// width.
				if (emptyItem != null)
					emptyItem.draw(g2, 0, 0, emptyItem.getWidth(), h);
			} else {
				// Starts left of 0 by the wrapped offset, so an offset of 50 starts at -50, and
				// repeats the strip until the panel width is covered. Items entirely outside the
				// panel are skipped. Because total > 0, each pass moves x forward, so the loop
				// ends.
				int x = -stripPos(0, total);
				while (x < w) {
					for (Object o : strip) {
						TickerItem item = (TickerItem) o;
						int iw = item.getWidth();
						if (iw > 0 && x + iw > 0 && x < w)
							item.draw(g2, x, 0, iw, h);
						x += iw;
						if (x >= w)
							break;
					}
				}
			}
			// A 2 px bar on the marker x, leaving 1 px free at the top and bottom.
			if (dropMarkerX >= 0) {
				g2.setColor(getForeground());
				g2.fillRect(dropMarkerX - 1, 1, 2, h - 2);
			}
		} finally {
			// The copy made by g.create() is disposed so that paint changes do not carry into the
			// caller's Graphics.
			g2.dispose();
		}
	}

	/**
	 * The items that left the strip, newest first with separators between them; shown as a
	 * small marker at the start of the strip.
	 */
	public final class HistoryItem extends TickerItem {

		private final List history = new ArrayList();

		HistoryItem() {
			super(TickerPanel.this);
			// A fixed 20 px width, which is the marker's slot in the strip.
			setWidth(20);
		}

		/** Entries: items at even indexes, separators between. */
		public List getItems() {
			// Copied under the panel lock, the same lock appendItem holds while it pushes.
			synchronized (TickerPanel.this) {
				return new ArrayList(history);
			}
		}

		public boolean isEmpty() {
			return history.isEmpty();
		}

		void push(TickerItem item) {
			// The newest item goes in front, with a separator between it and the previous newest,
			// giving item, separator, item, and so on.
			if (!history.isEmpty())
				history.add(0, separator);
			history.add(0, item);
			trim();
		}

		void trim() {
			// n items take 2n - 1 entries.
			while (history.size() > Math.max(0, 2 * historyRecords - 1)) {
				// Drops the oldest item at the end and then the separator before it: with
				// historyRecords 2, a third push gives 5 entries, which are cut to 3.
				history.remove(history.size() - 1);
				if (!history.isEmpty())
					history.remove(history.size() - 1);
			}
		}

		void clear() {
			history.clear();
		}

		public String getToolTip() {
			// The item count from the entries: 5 entries give (5 + 1) / 2 = 3.
			return String.valueOf((history.size() + 1) / 2);
		}

		protected void renderImage() {
			int size = 8;
			// With width 20 and size 8, the triangle spans x 6 to 14, pointing left from (14,0)
			// and (14,8) to (6,4). It uses the separator color, or the foreground when the
			// separator has none.
			image = new BufferedImage(width, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) image.getGraphics();
			g2.setColor(separator.getColor() != null ? separator.getColor() : getForeground());
			// A left-pointing triangle: older items.
			int x = (width - size) / 2;
			g2.fillPolygon(new int[] {x, x + size, x + size}, new int[] {size / 2, 0, size}, 3);
			g2.dispose();
		}

		public void draw(Graphics g, int x, int y, int w, int h) {
			// The frame is drawn first, so the marker image paints over it.
			if (highlighted)
				drawFrame(g, x, y);
			super.draw(g, x, y, w, h);
		}
	}

	static final class TickerMouseListener extends MouseAdapter {

		/**
		 * The package-level access to popupMenu, scrolling and the highlight methods lets this
		 * listener drive the panel's hover and pause state.
		 */
		final TickerPanel tickerPanel;

		TickerMouseListener(TickerPanel tickerPanel) {
			super();
			this.tickerPanel = tickerPanel;
		}

		public final void mouseEntered(MouseEvent mouseEvent) {
			// While a popup menu is open, enter and exit leave highlight and scrolling alone. The
			// popup listener restores them when the menu closes.
			if (this.tickerPanel.popupMenu == null) {
				this.tickerPanel.highlightItemAt(mouseEvent.getPoint());
				// Hovering pauses the scroll so the item under the mouse stays in place.
				this.tickerPanel.scrolling = false;
			}
		}

		public final void mouseExited(MouseEvent mouseEvent) {
			if (this.tickerPanel.popupMenu == null) {
				this.tickerPanel.clearHighlight();
				this.tickerPanel.scrolling = true;
			}
		}

		public final void mouseClicked(MouseEvent mouseEvent) {
			// The popup trigger is checked on both click and release because platforms differ in which
			// event carries it.
			if (GuiUtil.isPopupTrigger(mouseEvent))
				showPopup(mouseEvent);
			else
				this.tickerPanel.itemClicked(mouseEvent);
		}

		public final void mouseReleased(MouseEvent mouseEvent) {
			if (GuiUtil.isPopupTrigger(mouseEvent))
				showPopup(mouseEvent);
		}

		private void showPopup(MouseEvent mouseEvent) {
			// The target is highlighted before the menu is built. createPopupMenu may receive the
			// history item, or null when the strip has no width.
			this.tickerPanel.highlightItemAt(mouseEvent.getPoint());
			this.tickerPanel.popupMenu = this.tickerPanel.createPopupMenu (
				this.tickerPanel.getItemAtPos(mouseEvent.getX()), mouseEvent.getPoint());
			// Scrolling stops while the menu is shown. The listener is attached only when
			// createPopupMenu() returns a menu.
			this.tickerPanel.scrolling = false;
			// When createPopupMenu returns null, popupMenu stays null, so scrolling stays paused
			// until mouseExited turns it back on.
			if (this.tickerPanel.popupMenu != null)
				this.tickerPanel.popupMenu.addPopupMenuListener (new PopupCloseListener(this));
		}

		static final class PopupCloseListener implements PopupMenuListener {

			/**
			 * Gives this listener access to the panel through the mouse listener.
			 */
			private TickerMouseListener outer;

			PopupCloseListener (TickerMouseListener outer) {
				this.outer = outer;
			}

			public final void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
			}

			public final void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
				// Reacts only to the panel's current popup menu. A listener left on an earlier menu does
				// nothing.
				if (popupMenuEvent.getSource() == outer.tickerPanel.popupMenu) {
					outer.tickerPanel.scrolling = true;
					outer.tickerPanel.clearHighlight();
					outer.tickerPanel.repaint ();
					// Clearing popupMenu lets mouse enter and exit handling resume highlighting and
					// scrolling.
					this.outer.tickerPanel.popupMenu = null;
				}
			}

			public final void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
			}

		}
	}
}
