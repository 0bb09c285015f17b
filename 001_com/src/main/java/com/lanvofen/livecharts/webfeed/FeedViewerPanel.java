/*
 * Shows one selected web feed item. The display has a header row with an expand icon, the item
 * title, and search, copy and print buttons; under it sit a collapsible details grid (URL, date,
 * time) and the item's HTML content in a scrolling pane. Table selection events reach valueChanged
 * and selectionChanged, which take the item at the anchor row of the table model and reload its
 * content from the feed manager only when the item, the node or the unread flag has changed.
 * Unread items are marked read at once or after a five-second one-shot timer. The header is added
 * on the first non-null selection and removed by clear, and refreshAppearance reapplies the shared
 * properties and redraws the current item.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.TextComponentSearchPanel;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.print.swing.PrinterFriendlyPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.security.AccessControlException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;

public class FeedViewerPanel extends JPanel implements FeedListSelectionListener {

	private static final Logger logger = Logger.getLogger(FeedViewerPanel.class);
	private static final LanguageManager languageManager = LanguageManager.getInstance();
	/**
	 * Passed to the HTML pane as image sources it should ignore.
	 */
	private static final String[] ignoredImageSources = {"feedburner"};
	private static final WebFeedManager feedManager = WebFeedManager.getInstance();

	private WebFeedTableModel tableModel;
	private PrinterFriendlyPanel topPanel;
	private LCLabel iconLabel;
	private LCLabel titleLabel;
	private JPanel detailsPanel;
	private JPanel headerPanel;
	private HtmlViewerPane htmlPane;
	/**
	 * Set by the title's mouse listeners while the pointer is over the title text of an item that
	 * has a URL; a left click opens the browser only while this is true.
	 */
	private boolean hoveringLink = false;
	/**
	 * Pixel width of the title text plus the label's left and right insets, kept current by
	 * updateTitleWidth. Example: text 120 px wide with insets 4 and 4 gives 128, so pointer
	 * positions with x below 128 count as over the link.
	 */
	private int titleWidth = 0;
	private LCScrollPane scrollPane;
	private WebFeedItem selectedItem;
	private WebFeedProperties properties;
	private JPanel toolbar;
	private TextComponentSearchPanel searchPanel;
	/**
	 * Set from outside through setNodeChanged and setUnreadFlag; either one forces
	 * selectionChanged to reload content even when the same item is selected again, and a reload
	 * clears both.
	 */
	private boolean nodeChanged;
	private boolean unreadFlag;
	/**
	 * One-shot timer for delayed marking; selectionChanged stops it first, so leaving an item
	 * within five seconds keeps that item unread.
	 */
	private Timer markReadTimer;
	/**
	 * Content of the last successful read, shown again when reading throws AccessControlException.
	 */
	private String lastContent;

	/**
	 * Builds every component, but topPanel is not added to this panel here; the first non-null
	 * selection adds it. Both arguments are used at once, so neither may be null.
	 */
	public FeedViewerPanel(WebFeedTableModel tableModel, WebFeedProperties properties) {
		this.tableModel = tableModel;
		this.properties = properties;

		setLayout(new BorderLayout(0, 0));
		setOpaque(true);

		iconLabel = new LCLabel();
		titleLabel = new LCLabel("", properties.headerForeground, properties.headerFont.deriveFont(Font.BOLD));
		titleLabel.setBorder(new EmptyBorder(4, 4, 4, 4));

		toolbar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		toolbar.setOpaque(false);
		toolbar.setBorder(new EmptyBorder(2, 0, 2, 0));

		SmallButton btn = new SmallButton(languageManager.getCommonText("search"));
		btn.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				showSearch();
			}
		});
		toolbar.add(btn);

		btn = new SmallButton(languageManager.getCommonText("copy"));
		btn.setToolTipText(languageManager.getText("comp.webweed.cpnsclip"));
		btn.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				htmlPane.copySelection();
			}
		});
		toolbar.add(btn);

		btn = new SmallButton(languageManager.getCommonText("print"));
		btn.setToolTipText(languageManager.getText("comp.webweed.pns"));
		btn.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				htmlPane.printDocument(languageManager.getText("comp.webfeed.story"));
			}
		});
		toolbar.add(btn);

		headerPanel = new JPanel(new BorderLayout(2, 0));
		headerPanel.setOpaque(false);
		headerPanel.add(iconLabel, BorderLayout.WEST);
		headerPanel.add(titleLabel, BorderLayout.CENTER);
		headerPanel.add(toolbar, BorderLayout.EAST);

		detailsPanel = new JPanel(new BorderLayout(0, 0));
		detailsPanel.setOpaque(false);
		detailsPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

		topPanel = new PrinterFriendlyPanel(new BorderLayout(0, 0));
		topPanel.setOpaque(true);
		topPanel.add(headerPanel, BorderLayout.NORTH);
		topPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
		topPanel.setPrinterFriendlyBackground(PrintUtils.lightGray220);

		htmlPane = new HtmlViewerPane();
		htmlPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));

		htmlPane.setIgnoredImages(ignoredImageSources);

		scrollPane = new LCScrollPane(htmlPane);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		scrollPane.getViewport().setOpaque(false);

		// Runs while selectedItem is still null, so showItem only empties the details panel.
		refreshAppearance();

		add(scrollPane, BorderLayout.CENTER);

		// The popup menu is attached to the header parts and the content pane one by one, so a
		// right click anywhere on the viewer reaches it.
		WebFeedPad.addPopupMenuListener(iconLabel);
		WebFeedPad.addPopupMenuListener(titleLabel);
		WebFeedPad.addPopupMenuListener(topPanel);
		WebFeedPad.addPopupMenuListener(htmlPane);

		//adds a listener to the panel and its child objects
		KeyAdapter ka = new KeyAdapter() {
			public final void keyPressed(KeyEvent e) {
				//ctrl-F
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_F) {
					showSearch();
				}
			}
		};

		// Attached recursively to the scroll pane and the top panel, so Ctrl-F opens search
		// wherever focus sits inside either of them.
		GuiUtil.addKeyListenerRecursively(ka, scrollPane);
		GuiUtil.addKeyListenerRecursively(ka, topPanel);
	}

	/**
	 * Creates the search panel on the first call and adds it to the south edge; validate is needed
	 * so the new child is laid out. Later calls only make it visible again. Focus moves to it
	 * either way.
	 */
	public final void showSearch() {
		if (searchPanel == null) {
			searchPanel = new TextComponentSearchPanel(htmlPane);
			add(searchPanel, BorderLayout.SOUTH);
			installSearchBorder();
			validate();
		} else {
			searchPanel.setVisible(true);
		}
		searchPanel.requestFocus();
	}

	/**
	 * Pushes the current colours and fonts from properties onto the header, title and content
	 * pane, then recomputes the title width and redraws the details of the selected item. The
	 * story font is set here only while the table model has a selection; otherwise
	 * selectionChanged sets it at reload.
	 */
	public final void refreshAppearance() {
		topPanel.setBackground(properties.headerBackground);
		headerPanel.setBackground(properties.headerBackground);
		titleLabel.setFont(properties.headerFont.deriveFont(Font.BOLD));
		titleLabel.setForeground(properties.headerForeground);

		htmlPane.setBackground(properties.storyBackground);
		htmlPane.setForeground(properties.storyForeground);
		if (tableModel.getSelectedItem() != null) {
			htmlPane.setFont(properties.storyFont);
		}
		htmlPane.setSelectedTextColor(properties.selectionForeground);
		htmlPane.setSelectionColor(properties.selectionBackground);
		htmlPane.refreshPageStyle();
		updateTitleWidth();
		showItem(selectedItem);

		if (searchPanel != null) {
			installSearchBorder();
		}
	}

	/**
	 * Gives the search panel a one-pixel top rule in the header foreground, with a matching top
	 * inset of 1 so the rule has room. refreshAppearance calls this again so the rule follows
	 * colour changes.
	 */
	private void installSearchBorder() {
		searchPanel.setBorder(new Border() {

			public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				g.setColor(properties.headerForeground);
				g.drawLine(0, 0, width - 1, 0);
			}

			public final Insets getBorderInsets(Component c) {
				return new Insets(1, 0, 0, 0);
			}

			public final boolean isBorderOpaque() {
				return false;
			}
		});
		searchPanel.onAction();
	}

	/**
	 * Empties the title and content and removes the header panel; selectionChanged adds the header
	 * back on the next non-null selection.
	 */
	public final void clear() {
		selectedItem = null;
		titleLabel.setText("");
		htmlPane.setText("");
		remove(topPanel);
		validate();
	}

	/**
	 * Picks the item at the anchor row, installs the header listeners once, shows the title and
	 * details, reloads content when needed and starts the read marking.
	 */
	public final void selectionChanged(ListSelectionModel lsm) {

		if (markReadTimer != null && markReadTimer.isRunning()) {
			markReadTimer.stop();
		}

		int ind;
		// The anchor must be a valid row. Example: an anchor of -1, or an anchor of 10 when the
		// table has 10 rows, gives null.
		final WebFeedItem item = (ind = lsm.getAnchorSelectionIndex()) >= 0 && ind < tableModel.getRowCount()
		        ? tableModel.getWebFeedItem(ind)
		        : null;

		// On a null item only the field is cleared; the title and content already shown stay on
		// screen.
		if (item == null) {
			selectedItem = null;
			return;
		}

		// The icon is null only before the first item is shown, so these listeners are added
		// exactly once. They read selectedItem when an event fires, not when they are created.
		if (iconLabel.getIcon() == null) {

			iconLabel.setCursor(GuiUtil.handCursor);
			iconLabel.setIcon(ResourceManager.expandIcon);
			iconLabel.addMouseListener(new MouseAdapter() {
				public final void mousePressed(MouseEvent e) {
					// expand or collapse the details panel on each click
					Icon icon = iconLabel.getIcon();
					if (icon == ResourceManager.expandIcon) {
						iconLabel.setIcon(ResourceManager.collapseIcon);
						topPanel.add(detailsPanel, BorderLayout.CENTER);
						validate();
					} else {
						iconLabel.setIcon(ResourceManager.expandIcon);
						topPanel.remove(detailsPanel);
						validate();
					}
				}
			});

			titleLabel.addMouseListener(new MouseAdapter() {
				public final void mousePressed(MouseEvent e) {
					final Point pt = e.getPoint();

					// Only single left clicks made while hoveringLink is set open the URL.
					if (e.getButton() != MouseEvent.BUTTON1 || !hoveringLink)
						return;

					if (titleLabel.getBounds().contains(pt) && e.getClickCount() == 1) {
						// click on the title link to open the url in the browser
						if (selectedItem != null && selectedItem.getUrl() != null)
							LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(selectedItem.getUrl());
					}
				}

				public final void mouseEntered(MouseEvent e) {
					final Point pt = e.getPoint();
					// Entering sets the hover state only when the pointer lands on the text;
					// mouseMoved and mouseExited take care of clearing it.
					if (selectedItem != null && selectedItem.getUrl() != null && pt.x < titleWidth) {
						hoveringLink = true;
						titleLabel.setForeground(properties.highlightForeground);
						titleLabel.setCursor(GuiUtil.handCursor);
					}
				}

				public final void mouseExited(MouseEvent e) {
					hoveringLink = false;
					titleLabel.setCursor(GuiUtil.defaultCursor);
					titleLabel.setForeground(properties.headerForeground);
				}
			});

			titleLabel.addMouseMotionListener(new MouseMotionListener() {
				public final void mouseDragged(MouseEvent e) {
				}

				public final void mouseMoved(MouseEvent e) {
					final Point pt = e.getPoint();

					// don't highlight the title to look like a link unless it's an actual link, and it's on the text
					if (selectedItem != null && selectedItem.getUrl() != null && pt.x < titleWidth) {
						hoveringLink = true;
						titleLabel.setForeground(properties.highlightForeground);
						titleLabel.setCursor(GuiUtil.handCursor);
					} else {
						hoveringLink = false;
						titleLabel.setCursor(GuiUtil.defaultCursor);
						titleLabel.setForeground(properties.headerForeground);
					}
				}
			});
		}

		// Added on every selection so the header comes back after clear has removed it.
		add(topPanel, BorderLayout.NORTH);

		// Decided before selectedItem is overwritten, because a change of item is detected by
		// comparing against the previous value.
		boolean reload = nodeChanged || item != selectedItem || unreadFlag;
		selectedItem = item;
		titleLabel.setText(item.getTitle());
		updateTitleWidth();
		// Details and title are redrawn on every call, even when the content is not reloaded.
		showItem(item);

		if (reload) {

			String text = "";
			if (selectedItem != null) {

				try {
					// On AccessControlException the text of the previously loaded item is reused.
					// That text may be null, and the empty check below then replaces it.
					text = feedManager.readItemContent(selectedItem);
					lastContent = text;
				} catch (AccessControlException e) {
					text = lastContent;
				}

				// Empty content falls back to a single anchor whose target and text are both the
				// item URL, or to an empty page when there is no URL.
				if (CommonUtils.isEmpty((Object) text)) {
					String url = selectedItem.getUrl();
					if (url != null) {
						text = "<a href=\"" + url + "\">" + url + "</a>";
					} else {
						text = "";
					}
				}
			}

			htmlPane.setFont(properties.storyFont);
			// The base is built from the feed address, so relative links and images in the story
			// resolve against the feed's host.
			htmlPane.setBaseUrl(getBaseUrl());
			htmlPane.setText(text);
			// Resets the caret to the start, which scrolls new content to the top.
			htmlPane.setCaretPosition(0);
			nodeChanged = false;
			if (unreadFlag) {
				unreadFlag = false;
			}
		}

		// With waitBeforeMark, a non-repeating 5000 ms timer marks the item; otherwise the item is
		// marked at once. Items already read are left alone.
		if (!item.isRead()) {
			if (properties.waitBeforeMark) {
				markReadTimer = new Timer(5000, new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						markItemRead(item, ind);
					}
				});
				markReadTimer.setRepeats(false);
				markReadTimer.start();
			} else {
				markItemRead(item, ind);
			}
		}
	}

	/**
	 * Measures the title text with the label's current font. It must run after the title text or
	 * font changes, or the link hover area uses a stale width.
	 */
	private void updateTitleWidth() {
		titleWidth = getFontMetrics(titleLabel.getFont()).stringWidth(titleLabel.getText()) +
                titleLabel.getInsets().left + titleLabel.getInsets().right;
	}

	private String getBaseUrl() {
		String baseUrl = "";
		try {
			WebFeed webFeed = WebFeedManager.getInstance().getFeedOf(selectedItem);
			URL url = new URL(webFeed.getUrl());
			baseUrl = url.getProtocol() + "://" + url.getHost();
		} catch (Exception e) {
			logger.error("Error parsing url: " + selectedItem.getUrl() + " - " + e.getMessage());
		}
		return baseUrl;
	}

	/**
	 * Ignores events in which both the lowest selected index and the anchor are -1, so a selection
	 * left with no anchor does not reach selectionChanged.
	 */
	public void valueChanged(ListSelectionEvent e) {

		ListSelectionModel model = (ListSelectionModel) e.getSource();
		if (model.getMinSelectionIndex() == -1 && model.getAnchorSelectionIndex() == -1)
			return;
		selectionChanged((ListSelectionModel) e.getSource());
	}

	/**
	 * The order matters: the item is marked, then its feed's unread count is recomputed, then
	 * table row ind is redrawn to show the new state.
	 */
	private static void markItemRead(WebFeedItem item, int ind) {
		final WebFeed feed;
		feedManager.markItemRead(item);
		feed = feedManager.getFeedOf(item);
		feedManager.updateUnreadCount(feed);
		feedManager.updateRow(ind);
	}

	/**
	 * Empties the details panel first so repeated calls never stack grids; a null item leaves it
	 * empty. Captions go in column 0 and values in column 1, on rows 0 to 2. The transparent
	 * filler in the centre takes the spare width so the grid stays at the left.
	 */
	private void showItem(WebFeedItem item) {

		detailsPanel.removeAll();

		if (item == null)
			return;

		final GridPanel details = new GridPanel();
		details.setOpaque(false);

		Font font = properties.headerFont.deriveFont(Font.PLAIN);
		Font boldFont = properties.headerFont.deriveFont(Font.BOLD);
		Color fgColor = properties.headerForeground;

		LCLabel linkLabel = new LCLabel(item.getUrl(), fgColor, font);
		DateTime dt = item.getDateTime();
		LCLabel dateLabel = new LCLabel(properties.dateTimeFormat.formatDate(dt), fgColor, font);
		LCLabel timeLabel = new LCLabel(properties.dateTimeFormat.formatTime(dt), fgColor, font);

		details.addComponentRowAligned(null, new Component[]{new LCLabel(languageManager
		        .getCommonText("url")
		        .concat(":"), fgColor, boldFont)}, 0, 0, 1, 1, 0);
		details.addComponentRowAligned(null, new Component[]{new LCLabel(languageManager
		        .getCommonText("date")
		        .concat(":"), fgColor, boldFont)}, 0, 1, 1, 1, 0);
		details.addComponentRowAligned(null, new Component[]{new LCLabel(languageManager
		        .getCommonText("time")
		        .concat(":"), fgColor, boldFont)}, 0, 2, 1, 1, 0);

		details.addComponentRowAligned(null, new Component[]{linkLabel}, 1, 0, 1, 1, 0);
		details.addComponentRowAligned(null, new Component[]{dateLabel}, 1, 1, 1, 1, 0);
		details.addComponentRowAligned(null, new Component[]{timeLabel}, 1, 2, 1, 1, 0);

		detailsPanel.add(details, BorderLayout.WEST);

		final JPanel dummy = new JPanel();
		dummy.setOpaque(false);
		detailsPanel.add(dummy, BorderLayout.CENTER);

		detailsPanel.validate();
	}

	public JPanel getTopPanel() {
		return topPanel;
	}

	public HtmlViewerPane getHtmlPane() {
		return htmlPane;
	}

	public WebFeedItem getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Forces the next selectionChanged to reload content even if the same item is selected again.
	 */
	public void setNodeChanged(boolean nodeChanged) {
		this.nodeChanged = nodeChanged;
	}

	/**
	 * Like setNodeChanged, forces the next selectionChanged to reload; the reload clears it.
	 */
	public void setUnreadFlag(boolean unreadFlag) {
		this.unreadFlag = unreadFlag;
	}
}
