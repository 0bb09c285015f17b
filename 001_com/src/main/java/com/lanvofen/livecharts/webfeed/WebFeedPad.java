/*
 * Builds a dockable pad for reading web feeds: a feed tree, titlebar buttons that run the tree's
 * commands on the selected node, and a WebFeedPanel holding the item table and HTML viewer. One
 * WebFeedProperties instance is handed to both the tree and the panel, so style changes made in
 * setProperties reach both views. setProperties copies any present session keys into that object,
 * forwards the properties to the panel, restores tree state and then calls updateAppearance;
 * getProperties writes the same keys back. activate, hibernate and dispose keep the pad registered
 * with the shared WebFeedManager.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.TitlebarIconButton;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class WebFeedPad extends LCPad implements BorderPrintInfoProvider, TreeSelectionListener {

	/**
	 * Shared by every pad; its model backs both the feed tree and the titlebar tree button, so
	 * both show the same feeds.
	 */
	private static final WebFeedManager webFeedManager = WebFeedManager.getInstance();

	private FeedTree feedTree;
	private LCTreeButton treeButton;

	private TitlebarIconButton newCategoryButton;
	private TitlebarIconButton newFeedButton;
	private TitlebarIconButton editButton;
	private TitlebarIconButton deleteButton;

	/**
	 * Package-private so the anonymous popup commands and the static addPopupMenuListener can
	 * reach it through a pad reference.
	 */
	WebFeedPanel webFeedPanel;

	/**
	 * Created at field initialisation so the instance exists before the constructor passes it to
	 * FeedTree and WebFeedPanel; later field writes are seen by both.
	 */
	private WebFeedProperties webFeedProperties = new WebFeedProperties();

	public WebFeedPad(LiveChartState runtimeState, LCSessionProperties sessionProps) {
		super(runtimeState, languageManager.getString("comp.webfeed.title"), sessionProps);

		feedTree = new FeedTree(this, webFeedManager.getModel(), webFeedProperties);
		// Registers this pad so valueChanged can enable or disable the edit and delete buttons as
		// the selection moves.
		feedTree.addTreeSelectionListener(this);

		newCategoryButton = new TitlebarIconButton(ResourceManager.newCategoryIcon);
		newCategoryButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				new NewCategoryDialog(feedTree).showCentered(feedTree.getCaller());
			}
		});
		newCategoryButton.setToolTipText(languageManager.getString("comp.webfeed.cnc"));

		newFeedButton = new TitlebarIconButton(ResourceManager.newFeedIcon);
		newFeedButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				new FeedDialog(feedTree).showCentered(feedTree.getCaller());
			}
		});
		newFeedButton.setToolTipText(languageManager.getString("comp.webfeed.cnf"));

		editButton = new TitlebarIconButton(ResourceManager.editIcon);
		editButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				feedTree.editCommand(feedTree.getSelectedNode()).execute();
			}
		});
		editButton.setToolTipText(languageManager.getLiteral("edit"));

		deleteButton = new TitlebarIconButton(ResourceManager.deleteIcon);
		deleteButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				feedTree.deleteCommand(feedTree.getSelectedNode()).execute();
			}
		});
		deleteButton.setToolTipText(languageManager.getLiteral("delete"));

		TitlebarIconButton markReadButton = new TitlebarIconButton(ResourceManager.markReadIcon);
		markReadButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				feedTree.markReadCommand(feedTree.getSelectedNode()).execute();
			}
		});
		markReadButton.setToolTipText(languageManager.getString("comp.webfeed.mar"));

		TitlebarIconButton refreshButton = new TitlebarIconButton(ResourceManager.refreshIcon);
		refreshButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				feedTree.refreshCommand(feedTree.getSelectedNode()).execute();
			}
		});
		refreshButton.setToolTipText(languageManager.getLiteral("refresh"));

		// The callback reads webFeedPanel, which is only assigned further down; it runs on user
		// selection, after construction has finished.
		treeButton = new LCTreeButton(webFeedManager.getModel()) {
			@Override
			public final void onValueSelected(Object selected) {
				webFeedPanel.updateItemsFromSelection(true);
				webFeedPanel.selectTreeNode();
			}
		};
		// Lets a category (non-leaf) node be chosen as well as a single feed.
		treeButton.setNonLeafSelectionEnabled(true);
		treeButton.setTreeRootIcon(GuiUtil.padIcon(ResourceManager.getIconByKey(LCPadType.webfeed.getType()), 16));
		// Starts hidden; the button is handed to WebFeedPanel, which receives the reference needed
		// to show it.
		treeButton.setVisible(false);

		titlebarPanel.add(treeButton);

		// A 3-pixel gap separating the titlebar into three groups: create, edit/delete, and
		// mark-read/refresh.
		Dimension buttonSep = new Dimension(3, 0);

		titlebarPanel.add(newCategoryButton);
		titlebarPanel.add(newFeedButton);
		titlebarPanel.add(Box.createRigidArea(buttonSep));
		titlebarPanel.add(editButton);
		titlebarPanel.add(deleteButton);
		titlebarPanel.add(Box.createRigidArea(buttonSep));
		titlebarPanel.add(markReadButton);
		titlebarPanel.add(refreshButton);

		// Built after the tree and tree button because it takes both; setProperties and the drop
		// targets below depend on this field being set.
		webFeedPanel = new WebFeedPanel(this, feedTree, treeButton, webFeedProperties);
		
		// Printing the table asks this pad for border info, and getBorderPrintInfo returns a new
		// default BorderPrintInfo each time.
		webFeedPanel.getWebFeedTable().setBorderPrintInfoProvider(this);
		
		// add popup listener to panel
		MouseAdapter popupListener = new MouseAdapter() {

			// The menu holds the tree toggle, the defaults and display-property menus, and two
			// source-view items added only in debug mode.
			private final void handlePopup(MouseEvent e) {
				if (GuiUtil.isPopupGesture(e)) {
					final WebFeedPad pad = WebFeedPad.this;

					LCPopupMenu popup = new LCPopupMenu();

					pad.addTreeToggleItem(popup);
					popup.addDefaultsMenu(pad);
					popup.addSeparator();
					popup.addDisplayPropsMenu(pad);

					if (LCUtil.isDebugMode()) {
						popup.addSeparator();

						popup.addMenuItem("View Source", null, -1, new Command() {
							public final void execute() {
								pad.webFeedPanel.getFeedViewerPanel().getHtmlPane().viewSource();
							}
						});

						popup.addMenuItem("View Adjusted Source", null, -1, new Command() {
							public final void execute() {
								pad.webFeedPanel.getFeedViewerPanel().getHtmlPane().viewRenderedSource();
							}
						});
					}

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			// Both release and click are routed here; GuiUtil.isPopupGesture decides whether the
			// event asks for a menu.
			@Override
			public final void mouseReleased(MouseEvent e) {
				this.handlePopup(e);
			}

			@Override
			public final void mouseClicked(MouseEvent e) {
				this.handlePopup(e);
			}
		};

		webFeedPanel.addMouseListener(popupListener);

		add(webFeedPanel, BorderLayout.CENTER);

		// Must follow the panel's creation, since setProperties calls webFeedPanel.setProperties
		// and updateAppearance.
		setProperties(sessionProps);

		// This pad is the listener for all four targets, so a drop anywhere on the tree, table,
		// viewer header or HTML pane reaches the same handler.
		new DropTarget(feedTree, DnDConstants.ACTION_COPY_OR_MOVE, this, true);

		new DropTarget(webFeedPanel.getWebFeedTable(), DnDConstants.ACTION_COPY_OR_MOVE, this, true);

		new DropTarget(webFeedPanel.getFeedViewerPanel().getTopPanel(), DnDConstants.ACTION_COPY_OR_MOVE, this, true);

		new DropTarget(webFeedPanel.getFeedViewerPanel().getHtmlPane(), DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	@Override
	public void setProperties(LCSessionProperties sessionProps) {
		super.setProperties(sessionProps);

		Font lastAppliedFont;
		Color lastAppliedColor;

		if (sessionProps.containsKey("font")) {
			lastAppliedFont = sessionProps.getFont("font", webFeedProperties.bodyFont);
			webFeedProperties.bodyFont = lastAppliedFont;
			// Plain and bold variants keep the body font's style; for an italic font (style 2) the
			// bold variant gets style 2 | 1 = 3.
			webFeedProperties.bodyFontPlain = lastAppliedFont.deriveFont(lastAppliedFont.getStyle());
			webFeedProperties.bodyFontBold = lastAppliedFont.deriveFont(lastAppliedFont.getStyle() | Font.BOLD);
		}

		if (sessionProps.containsKey("bg")) {
			lastAppliedColor = sessionProps.getColor("bg", webFeedProperties.background);
			webFeedProperties.background = lastAppliedColor;
		}

		if (sessionProps.containsKey("fg")) {
			lastAppliedColor = sessionProps.getColor("fg", webFeedProperties.foreground);
			webFeedProperties.foreground = lastAppliedColor;
		}

		if (sessionProps.containsKey("selbg")) {
			lastAppliedColor = sessionProps.getColor("selbg", webFeedProperties.selectionBackground);
			webFeedProperties.selectionBackground = lastAppliedColor;
		}

		if (sessionProps.containsKey("selfg")) {
			lastAppliedColor = sessionProps.getColor("selfg", webFeedProperties.selectionForeground);
			webFeedProperties.selectionForeground = lastAppliedColor;
		}

		if (sessionProps.containsKey("headfont")) {
			lastAppliedFont = sessionProps.getFont("headfont", webFeedProperties.headerFont);
			webFeedProperties.headerFont = lastAppliedFont;
		}

		if (sessionProps.containsKey("headbg")) {
			lastAppliedColor = sessionProps.getColor("headbg", webFeedProperties.headerBackground);
			webFeedProperties.headerBackground = lastAppliedColor;
		}

		if (sessionProps.containsKey("headfg")) {
			lastAppliedColor = sessionProps.getColor("headfg", webFeedProperties.headerForeground);
			webFeedProperties.headerForeground = lastAppliedColor;
		}

		if (sessionProps.containsKey("highlfg")) {
			lastAppliedColor = sessionProps.getColor("highlfg", webFeedProperties.highlightForeground);
			webFeedProperties.highlightForeground = lastAppliedColor;
		}

		if (sessionProps.containsKey("storyfont")) {
			lastAppliedFont = sessionProps.getFont("storyfont", webFeedProperties.storyFont);
			webFeedProperties.storyFont = lastAppliedFont;
		}

		if (sessionProps.containsKey("storybg")) {
			lastAppliedColor = sessionProps.getColor("storybg", webFeedProperties.storyBackground);
			webFeedProperties.storyBackground = lastAppliedColor;
		}

		if (sessionProps.containsKey("storyfg")) {
			lastAppliedColor = sessionProps.getColor("storyfg", webFeedProperties.storyForeground);
			webFeedProperties.storyForeground = lastAppliedColor;
		}

		if (sessionProps.containsKey("showhgrid")) {
			webFeedProperties.showHorizontalGrid = sessionProps.getBoolean("showhgrid", webFeedProperties.showHorizontalGrid);
		}

		if (sessionProps.containsKey("showvgrid")) {
			webFeedProperties.showVerticalGrid = sessionProps.getBoolean("showvgrid", webFeedProperties.showVerticalGrid);
		}

		if (sessionProps.containsKey("gridcolor")) {
			webFeedProperties.gridColor = sessionProps.getColor("gridcolor", webFeedProperties.gridColor);
		}

		if (sessionProps.containsKey("dateformat")) {
			webFeedProperties.dateFormatPattern = sessionProps.getProperty("dateformat", webFeedProperties.dateFormatPattern);
		}

		if (sessionProps.containsKey("timeformat")) {
			webFeedProperties.timeFormatPattern = sessionProps.getProperty("timeformat", webFeedProperties.timeFormatPattern);
		}

		// Runs even when neither pattern key was present, so the formatters always match the
		// current patterns.
		webFeedProperties.updateDateTimeFormat();

		webFeedPanel.setProperties(sessionProps);

		// Tree state travels under the "treestate." prefix, which getCopyOutProperties writes; it
		// is restored only when that subset exists and is non-empty.
		LCSessionProperties treeProps = sessionProps.getSubProperties("treestate.");

		if (treeProps != null && !treeProps.isEmpty()) {
			feedTree.setPersistStateProperties(treeProps);
			feedTree.restorePersistState();
		}

		// Called last so the background, panel UI and tree repaint use the values just read.
		updateAppearance();
	}

	@Override
	public LCSessionProperties getProperties() {
		LCSessionProperties props = super.getProperties();

		props.setFont("font", webFeedProperties.bodyFont);
		props.setColor("bg", webFeedProperties.background);
		props.setColor("fg", webFeedProperties.foreground);
		props.setColor("selbg", webFeedProperties.selectionBackground);
		props.setColor("selfg", webFeedProperties.selectionForeground);

		props.setFont("headfont", webFeedProperties.headerFont);
		props.setColor("headbg", webFeedProperties.headerBackground);
		props.setColor("headfg", webFeedProperties.headerForeground);
		props.setColor("highlfg", webFeedProperties.highlightForeground);

		props.setFont("storyfont", webFeedProperties.storyFont);
		props.setColor("storybg", webFeedProperties.storyBackground);
		props.setColor("storyfg", webFeedProperties.storyForeground);

		props.setBoolean("showhgrid", webFeedProperties.showHorizontalGrid);
		props.setBoolean("showvgrid", webFeedProperties.showVerticalGrid);
		props.setColor("gridcolor", webFeedProperties.gridColor);

		props.setProperty("dateformat", webFeedProperties.dateFormatPattern);
		props.setProperty("timeformat", webFeedProperties.timeFormatPattern);

		props.addAll(webFeedPanel.getProperties());

		return props;
	}

	@Override
	public LCSessionProperties getCopyOutProperties() {
		LCSessionProperties props = super.getCopyOutProperties();
		if (webFeedPanel.isTreeVisible()) {
			props.addAllWithPrefix(feedTree.getPersistStateProperties(), "treestate.");
		}
		return props;
	}

	/**
	 * Attaches a popup listener to a component that finds its enclosing WebFeedPad at event time;
	 * outside a pad the event is ignored.
	 */
	public static void addPopupMenuListener(Component c) {
		MouseAdapter mouseListener = new MouseAdapter() {

			private final void handlePopup(MouseEvent e) {
				// Unlike the constructor's listener, a right-button event opens the menu here even
				// when the platform does not flag it as a popup trigger.
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
					final WebFeedPad pad = (WebFeedPad) GuiUtil.findAncestorOfClass(e.getComponent(), WebFeedPad.class);

					if (pad != null) {
						LCPopupMenu popup = new LCPopupMenu();

						pad.addTreeToggleItem(popup);
						popup.addDefaultsMenu(pad);
						popup.addSeparator();
						popup.addDisplayPropsMenu(pad);

						if (LCUtil.isDebugMode()) {
							popup.addSeparator();

							popup.addMenuItem("View Source", null, -1, new Command() {
								public final void execute() {
									pad.webFeedPanel.getFeedViewerPanel().getHtmlPane().viewSource();
								}
							});

							popup.addMenuItem("View Adjusted Source", null, -1, new Command() {
								public final void execute() {
									pad.webFeedPanel.getFeedViewerPanel().getHtmlPane().viewRenderedSource();
								}
							});
						}

						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}

			@Override
			public final void mouseReleased(MouseEvent e) {
				this.handlePopup(e);
			}

			@Override
			public final void mouseClicked(MouseEvent e) {
				this.handlePopup(e);
			}
		};

		c.addMouseListener(mouseListener);
	}

	@Override
	public boolean isLinkable() {
		return false;
	}

	@Override
	public final boolean activate() {

		if (hibernated) {

			boolean superActivated = super.activate();
			if (superActivated == false) {
				return false;
			}

			webFeedManager.addPad(this);
		}
		return true;
	}

	@Override
	public final void hibernate() {
		// removePad is used here while dispose calls releasePad, so hibernating and disposing are
		// reported to the manager as different events.
		super.hibernate();
		webFeedManager.removePad(this);
	}

	@Override
	public final void dispose() {
		super.dispose();
		webFeedManager.releasePad(this);
	}

	/**
	 * Applies the current webFeedProperties: pad background, panel UI reinstall, tree repaint,
	 * then layout validation.
	 */
	public final void updateAppearance() {
		setBackground(webFeedProperties.background);
		webFeedPanel.installUI();
		feedTree.repaint();
		validate();
	}

	@Override
	public final void showProperties() {
		// Centred on the visible window that holds the dialog's pad.
		WebFeedPropertiesDialog dialog = new WebFeedPropertiesDialog(this);
		GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(dialog.pad));
		dialog.setVisible(true);
	}

	public WebFeedPanel getWebFeedPanel() {
		return webFeedPanel;
	}

	public WebFeedProperties getWebFeedProperties() {
		return webFeedProperties;
	}

	@Override
	public Image getImage() {
		return ResourceManager.webFeedPadImage;
	}

	public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
		// With no selection the create, edit and delete buttons are disabled; on the root only
		// edit and delete are disabled. Mark-read and refresh are never changed here.
		FeedTreeNode selected = (FeedTreeNode) feedTree.getLastSelectedPathComponent();
		if (selected == null) {
			newCategoryButton.setEnabled(false);
			newFeedButton.setEnabled(false);
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else {
			newCategoryButton.setEnabled(true);
			newFeedButton.setEnabled(true);
			boolean root = selected.isRoot();
			editButton.setEnabled(!root);
			deleteButton.setEnabled(!root);
		}
	}

	public final BorderPrintInfo getBorderPrintInfo() {
		return new BorderPrintInfo();
	}

	@Override
	public final void printPad() {
		printTable(webFeedPanel.getWebFeedTable());
	}

	public void setLoading(boolean val) {
		// The tree repaints in both states; the tree button shows the localised "loading" text
		// plus "..." while loading and returns to its normal text afterwards.
		feedTree.repaint();
		if (val) {
			treeButton.setText(languageManager.getLiteral("loading").concat("..."));
		} else {
			treeButton.updateText();
		}
	}

	@Override
	public final LCPad duplicate() {
		// The cast relies on super.duplicate returning a WebFeedPad; the copy then selects the
		// item currently shown in this pad's viewer.
		WebFeedPad dupped = (WebFeedPad) super.duplicate();
		
		dupped.getWebFeedPanel().getWebFeedTable().selectWebFeedItem(webFeedPanel.getFeedViewerPanel().getSelectedItem());
		
		return dupped;
	}

	public final void addTreeToggleItem(LCPopupMenu popup) {
		final WebFeedPad pad = this;

		// Reads visibility when run, so it toggles whatever the state is then, while the menu
		// label below is fixed when the menu is built.
		Command toggleTree = new Command() {
			public final void execute() {
				pad.webFeedPanel.setTreeVisible(!pad.webFeedPanel.isTreeVisible());
			}
		};

		popup.addMenuItem(languageManager.getLiteral(webFeedPanel.isTreeVisible() ? "hidetree" : "showtree"), null, -1, toggleTree);
		popup.addSeparator();
	}
	
	public LCTreeButton getTreeButton() {
		return treeButton;
	}
	
	public final void refreshTreeButton() {
		// The flag is on only for this one updateText call and is switched off afterwards, so
		// later updates go back to the button's normal handling of an unchanged value.
		treeButton.setForceActionOnSameValue(true);
		treeButton.updateText();
		treeButton.setForceActionOnSameValue(false);
	}
}
