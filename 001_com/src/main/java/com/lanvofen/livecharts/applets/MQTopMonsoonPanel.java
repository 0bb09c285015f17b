/*
 * Builds a top bar with a menu bar on the west and, in the centre, a scrolling row of controls: a
 * symbol search field, a symbol extension group button, a search button, a menu for choosing the
 * search action, a customize button, the applet's font size control, market clock and status
 * panel. The stored search action decides what a search does: link the symbol to all panels or to
 * one colour group, whose id is "link?" plus the group, or open a pad for it. getLinkGroup derives
 * the group from that action's id, and getProperties and setProperties save and restore the id
 * under "symbolsearch".
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.MQMenuBar;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonToolDialog;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.common.SymbolDropDown;
import com.lanvofen.livecharts.common.TitlebarButton;
import com.lanvofen.livecharts.dialogs.CommonToolboxDialog;
import com.lanvofen.livecharts.dialogs.MonsoonSettingsDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.adminmsg.AdminMsgManager;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionGroup;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class MQTopMonsoonPanel extends MonsoonPanel implements LinkGroupable
{
	protected MonsoonApplet applet;
	protected MQMenuBar menuBar;
	SymbolChooser symbolChooser;

	/**
	 * Current search action; buildPanel sets it to linkAction during construction, and
	 * setSearchAction never stores null, so it stays non-null afterwards.
	 */
	PadUtils.ActionInfo searchAction = null;
	/**
	 * Default action with the plain id "link"; setProperties and the search handler recognise it
	 * by that id.
	 */
	final PadUtils.ActionInfo linkAction = new PadUtils.ActionInfo("link", LinkGroup.linkall.getLabel());

	final LCAppendedButton searchButton = new LCAppendedButton();

	protected TitlebarButton customizeButton;

	/**
	 * Left null when the applet has no font size component or it is not a Component, so dispose
	 * skips it.
	 */
	protected FontSizeComponent fontSizeComponent;

	public MQTopMonsoonPanel(MonsoonApplet applet)
	{
		this.applet = applet;
		// Builds the menu bar and the control row before the border and updateControls, because
		// updateControls uses menuBar.
		initLayout();

		final LCProperties props = LCProperties.getInstance();

		// Draws a one-pixel line along the bottom edge, lighter than the menu bar background when
		// that colour is dark and darker otherwise; the colour is read on each paint, so a theme
		// change shows without rebuilding the border.
		setBorder(new Border()
		{
			public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
			{
				Color borderColor = props.getColor("MENUBAR_BACKGROUND");
				g.setColor(GuiUtil.isDarkColor(borderColor) ? 
						GuiUtil.brighten(borderColor, 80) :  GuiUtil.darken(borderColor, 60));
				g.drawLine(0, h - 1, w - 1, h - 1);
			}

			public Insets getBorderInsets(Component c)
			{
				// Reserves the bottom pixel that paintBorder draws on.
				return new Insets(0, 0, 1, 0);
			}

			public boolean isBorderOpaque()
			{
				return false;
			}
		});

		updateControls();
	}


	/**
	 * Creates the controls and assigns symbolChooser, customizeButton, fontSizeComponent and the
	 * first search action, so it is meant to run once, from initLayout.
	 */
	protected JPanel buildPanel()
	{
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
		ps.setOpaque(false);
		final LCSessionProperties defaultSessionProperties = applet.getDefaultSessionProperties();
		ps.add(Box.createRigidArea(new Dimension(5, 1)));

		if (LCUtil.isDebugMode())
		{
			GCPanel gcp = new GCPanel();
			ps.add(gcp);
		}
		
		// msg label
		ps.add(AdminMsgManager.getInstance().getMsgLabel());

		symbolChooser = new SymbolChooser(20)
		{
			public void onSymbolChanged(String aNewSymbol, boolean added)
			{
				// With lookup on, the search runs on a later event so the chooser finishes its own
				// update first. With lookup off, the search runs at once and the typed symbol is
				// then cleared.
				if (defaultSessionProperties.getBoolean(
						"symautocomplete.search.lookup", false))
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (searchButton != null)
								searchButton.doClick();
						}
					});
				}
				else
				{
					searchButton.doClick();
					symbolChooser.clearSymbol();
				}
			}

			public String getEmptyBgText()
			{
				return MQTopMonsoonPanel.languageManager.getString("comp.mmbar.symbolsearch");
			}
		};
		
		// Symbol conversion and lookup follow the same session flag that onSymbolChanged tests.
		symbolChooser.setSymbolConversionEnabled(defaultSessionProperties.getBoolean("symautocomplete.search.lookup", false));
		symbolChooser.setLookup(defaultSessionProperties.getBoolean("symautocomplete.search.lookup", false));
		JComponent c = symbolChooser.createPanel(false);
	
		// Paints the first letter of the active extension group's name, or a short dash when there
		// is no group or its name is empty, and then a small down arrow built from three lines at
		// fixed pixel positions on a 16 by 16 button.
		final LCAppendedButton extensionButton = new LCAppendedButton()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);

				GuiUtil.setActiveTextAntialiasing((Graphics2D)g);

				LCProperties props = LCProperties.getInstance();
				SymbolExtensionGroup sg = SymbolExtensionManager.getInstance().getActiveExtensionGroup();
				String text = null;
				if (sg != null)
				{
					String name = sg.getName();
					if (!CommonUtils.isEmpty((Object) name))
					{
						text = String.valueOf(name.charAt(0));
					}
				}
				if (text == null)
				{
					g.setColor(props.getColor("UI_FG"));
					g.drawLine(3, 7, 7, 7);
				}
				else
				{
					FontMetrics fm = g.getFontMetrics();
					int w = SwingUtilities.computeStringWidth(fm, text);
					Font f = g.getFont();
					g.setFont(f.deriveFont(9.0f));
					g.setColor(props.getColor("UI_EMPH_FG"));
					g.drawString(text, (getWidth() - w) / 2 - 2, 12);
				}
				g.setColor(props.getColor("UI_FG"));
				g.drawLine(9, 7, 13, 7);
				g.drawLine(10, 8, 12, 8);
				g.drawLine(11, 9, 11, 9);
			}

			public Dimension getPreferredSize()
			{
				return new Dimension(16, 16);
			}
		};
		// Lists "none" and each extension group as radio items, with the active one selected;
		// choosing one sets the manager's active group and repaints the button so its letter
		// updates.
		extensionButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				LCPopupMenu menu = new LCPopupMenu();
				SymbolExtensionManager instance = SymbolExtensionManager.getInstance();
				SymbolExtensionGroup[] sgs = instance.getSymbolExtensionGroups();
				SymbolExtensionGroup ag = instance.getActiveExtensionGroup();
				menu.addRadioMenuItem(MQTopMonsoonPanel.languageManager.getString("common.none"), null, -1, ag == null, new Command() {
					public void execute()
					{
						instance.setActiveExtensionGroup(null);
						extensionButton.repaint();
					}
				});
				menu.addSeparator();
				for (final SymbolExtensionGroup sg : sgs)
				{
					menu.addRadioMenuItem(sg.getName(), null, -1, ag == sg, new Command() {
						public void execute()
						{
							instance.setActiveExtensionGroup(sg);
							extensionButton.repaint();
						}
					});
				}
				menu.addSeparator();
				menu.addMenuItem(MQTopMonsoonPanel.languageManager.getString("common.define").concat("..."), null, -1, new Command() {
					public void execute()
					{
						new MonsoonSettingsDialog(MonsoonSettingsDialog.SettingPage.SYMBOLEXT).showWithLocaleCheck();
					}
				});
				menu.show(extensionButton, 0, extensionButton.getHeight());
			}
		});
		extensionButton.setToolTipText(languageManager.getString("comp.prefs.setsymextgroup"));

		// Ignores an empty symbol or an action with no id. Ids "link" and "link?<group>" link the
		// symbol to the group from getLinkGroup; any other id is treated as a pad id and opens a
		// pad only when the applet knows that pad.
		searchButton.addActionListener(new ActionListener() {
            @SuppressWarnings("deprecation")
            public void actionPerformed(ActionEvent e) {
                String value = symbolChooser.getCurrentValue();
                if (CommonUtils.isEmpty((Object) value))
                    return;

                PadUtils.ActionInfo ai = searchAction;
                String id = ai.getId();
                if (id == null)
                    return;

                if ("link".equals(id) || id.startsWith("link?"))
                {
                	LiveChartState.getInstance().linkSymbol(value, getLinkGroup());
                	return;
                }

                LCPadInfo padInfo = applet.getPadInfo(CommonUtils.toPadId(id));
                if (padInfo != null)
                    SymbolPadOpener.openPadForSymbols(applet, id, value, -1);
            }
        });
		LCAppendedButton searchMenuButton = new LCAppendedButton()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				g.setColor(LCProperties.getInstance().getColor("UI_FG"));
				int h = getHeight() / 2;
				int w = getWidth() / 2 - 1;
				g.drawLine(w - 2, h - 1, w + 2, h - 1);
				g.drawLine(w - 1, h, w + 1, h);
				g.drawLine(w, h + 1, w, h + 1);
			}

			public Dimension getPreferredSize()
			{
				return new Dimension(8, super.getPreferredSize().height);
			}
		};

		// Built once when the panel is created and reused by every popup.
		final PadUtils.ActionInfo[] infos = PadUtils.toSymbolActionInfoArray(true);
		searchMenuButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				LCPopupMenu popup = new LCPopupMenu();
				// Menu order: link-all; then, when grouping is supported, one checkbox per colour
				// group with a new "link?"+group action; then the pad actions. An item is checked
				// when it equals the current search action.
				popup.addCheckboxMenuItem(LinkGroup.linkall.getLabel(), LinkGroup.linkall.getIcon(), -1, linkAction.equals(searchAction),
						new Command() { public void execute() { setSearchAction(linkAction); } });
				if (LinkGroup.isGroupingSupported())
				{
					popup.addSeparator();
					for (final LinkGroup lgc : LinkGroup.getColorGroups())
					{
						final PadUtils.ActionInfo ai = new PadUtils.ActionInfo("link?"+lgc, lgc.getLabel());
						popup.addCheckboxMenuItem(lgc.getLabel(), lgc.getIcon(), -1, ai.equals(searchAction),
								new Command() { public void execute() { setSearchAction(ai); } });
					}
					popup.addSeparator();
				}

				for (final PadUtils.ActionInfo info : infos)
					if (!"link".equals(info.getId()))
					{
						popup.addRadioMenuItem(info.getLabel(), info.getIcon(), -1, info.equals(searchAction),
								new Command() { public void execute() { setSearchAction(info); } });
					}
				// Anchored under the search button rather than the arrow button, so the menu
				// appears below the whole search control.
				popup.show(searchButton, 0, searchButton.getHeight());
			}
		});

		// Indexes 2 to 4 require the chooser panel to already hold at least two components, since
		// Container.add throws for an index beyond its count.
		c.add(extensionButton, 2);
		c.add(searchButton , 3);
		c.add(searchMenuButton , 4);

		// searchAction is still null during construction, so this selects linkAction and paints
		// the search button to match.
		setSearchAction(searchAction != null ? searchAction : linkAction);
		symbolChooser.setLookupMultiselect(true);

		// enable symbol dnd
		DropTargetAdapter dropListener = new DropTargetAdapter()
		{
			// Non-symbol drops are ignored; a dropped symbol only fills the field and takes focus,
			// and no search starts until the user acts.
			public void drop(DropTargetDropEvent dtde)
			{
				SymbolTransferable st = SymbolTransferable.fromTransferable(dtde.getTransferable());
				if (st == null)
					return;
				SymbolDropDown sdd = symbolChooser.getSymbolDropDown();
				sdd.setSymbolText(st.getSymbol());
				sdd.requestFocus();
			}
		};
		// drop anywhere dnd
		new DropTarget(ps, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
		// A second target on the editor field, so a symbol dropped on the field itself also lands
		// in the search box.
		new DropTarget(symbolChooser.getSymbolDropDown().getEditor().getEditorComponent(), DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);

		ps.add(c);

		customizeButton = createCustomizeButton();
		ps.add(customizeButton);

		fontSizeComponent = applet.getFontSizeComponent();
		if (fontSizeComponent != null && fontSizeComponent instanceof Component)
		{
			// The font size control starts hidden.
			fontSizeComponent.setShown(false);
			ps.add((Component)fontSizeComponent);
		}
		else
		{
			fontSizeComponent = null;
		}

		ps.add(applet.getMarketClock());

		if (applet.getMonsoonStatusInfoPanel() != null) {
			ps.add(applet.getMonsoonStatusInfoPanel());
		}

		return new ScrollingLine(ps);
	}

	/**
	 * Returns the colour group only for a "link?<group>" id: for "link?X" the substring after
	 * index 5 is "X", which is parsed. Plain "link", pad actions and a null action give linkall.
	 */
	@Override public LinkGroup getLinkGroup()
	{
		if (searchAction != null)
		{
			String id = searchAction.getId();
			if (id.startsWith("link?"))
			{
				String group = id.substring("link".length() + 1);
				return LinkGroup.parseGroup(group);
			}
		}
		return LinkGroup.linkall;
	}

	/**
	 * Does nothing; the group is derived only from the search action.
	 */
	@Override public void setLinkGroup(LinkGroup group)
	{
	}

	/**
	 * Null is ignored and the current action is kept. The background is cleared first, so
	 * switching to a pad action drops the colour a link action had set.
	 */
	@SuppressWarnings("deprecation")
	final void setSearchAction(PadUtils.ActionInfo value)
	{
		final MQTopMonsoonPanel that = this;
		final LCAppendedButton button = searchButton;
		final PadUtils.ActionInfo ai = value;

		if (ai != null)
		{
			that.searchAction = ai;
			if (button != null)
			{
				button.setIcon(new ResourceManager.StateIconInfo(ai.getIcon(), null));
				button.setToolTipText(ai.getLabel());
				button.setForcedBackground(null);
				String id = ai.getId();
				if ("link".equals(id) || id.startsWith("link?"))
				{
					// Must follow the assignment to searchAction, because getLinkGroup reads it.
					LinkGroup group = that.getLinkGroup();
					if (group != null)
						button.setForcedBackground(group.getColor());
				}
			}
		}
	}

	protected MQMenuBar createMenuBar() {
        return new MQMenuBar(applet);
    }

	protected void initLayout()
	{
		menuBar = createMenuBar();
		add(menuBar, BorderLayout.WEST);
		add(buildPanel(), BorderLayout.CENTER);
	}

	/**
	 * Only the menu bar is refreshed here; the border reads its colour on each paint.
	 */
	public void applyNewTheme()
	{
		menuBar.applyNewTheme();
	}

	@Override
	public LCSessionProperties getProperties()
	{
		// With no search action the returned properties are empty.
		LCSessionProperties props = new LCSessionProperties();
		if (searchAction != null)
		{
			props.setProperty("symbolsearch", searchAction.getId());
		}
		return props;
	}

	@Override
	public void setProperties(LCSessionProperties props)
	{
		// Lookup order: the exact "link" id; then "link?<group>" when grouping is supported and
		// the group parses; then a matching pad action. A missing, empty or unknown id leaves the
		// current action unchanged, because setSearchAction ignores null.
		String id = props.getProperty("symbolsearch", null);
		if (!CommonUtils.isEmpty((Object) id))
		{
			PadUtils.ActionInfo ai = null;
			if (linkAction.getId().equals(id))
			{
				ai = linkAction;
			}

			if (ai == null && LinkGroup.isGroupingSupported() && id.startsWith("link?"))
			{
				String group = id.substring("link".length() + 1);
				LinkGroup lgc = LinkGroup.parseGroup(group);
				if (lgc != null)
				{
					ai = new PadUtils.ActionInfo("link?"+lgc, lgc.getLabel());
				}
			}

			if (ai == null)
			{
				PadUtils.ActionInfo[] infos = PadUtils.toSymbolActionInfoArray(true);
				for (PadUtils.ActionInfo info : infos)
					if (!"link".equals(info.getId()))
					{
						if (info.getId().equals(id))
						{
							ai = info;
							break;
						}
					}
			}
			setSearchAction(ai);
		}
	}

	public void updateControls()
	{
		// Reapplies the theme background and refreshes the menu hotkeys.
		setBackground(LCProperties.getInstance().getColor("MENUBAR_BACKGROUND"));
		menuBar.updateMenuHotkeys();
	}

	public SymbolChooser getSymbolChooser()
	{
		return symbolChooser;
	}


	/**
	 * Removes the font size listener before detaching this panel from its parent.
	 */
	public void dispose()
	{
		if (fontSizeComponent != null)
		{
			fontSizeComponent.removeListener();
		}

		final Container parent = getParent();
		if (parent != null)
			parent.remove(this);
	}

	/**
	 * Resets the tool dialog, then overrides setVisible so that hiding the button also hides an
	 * open dialog.
	 */
	protected final TitlebarButton createCustomizeButton()
	{
		MonsoonToolDialog.reset();
		final TitlebarButton button = new TitlebarButton(MQTopMonsoonPanel.languageManager.getString("common.customize"))
		{
			public void setVisible(boolean b)
			{
				if (!b)
				{
					MonsoonToolDialog md = MonsoonToolDialog.getInstance(applet);
					if (md.isVisible())
						md.setVisible(false);
				}
				super.setVisible(b);
			}
		};
		button.setIcon(ResourceManager.moreOptionsStateIcon);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.addActionListener(new ActionListener()
		{
			// Toggles the dialog. It opens with its right edge aligned to the button's right edge,
			// 2 pixels below it; for example, a button at x 900 with width 80 and a dialog 300
			// wide gives x 680.
			public void actionPerformed(ActionEvent e)
			{
				MonsoonToolDialog md = MonsoonToolDialog.getInstance(applet);
				if (md.isVisible())
				{
					md.setVisible(false);
					return;
				}
				Point pt = button.getLocationOnScreen();
				Dimension buttonSize = button.getSize();
				CommonToolboxDialog dialog = md;
				int x = pt.x + buttonSize.width - md.getSize().width;
				int y = pt.y + buttonSize.height + 2; 
				md.setLocation(x, y);
				dialog.setVisible(true);
			}
		});
		return button;
	}
	
 /**
  * Does nothing until buildPanel has created the button.
  */
 public void setCustomizeVisible(boolean b)
  {
    if (customizeButton != null)
      customizeButton.setVisible(b);
  }
}
