package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Represents an enumeration constant identifying a link group.
 * 
 */
public enum LinkGroup {

    /**
     * linkall and nolink are drawn with icons. The colour groups use the colour constructor, so
     * exactly one of icon and color is set per constant.
     */
    linkall (ResourceManager.linkIcon, "common.linkall"),
	nolink (ResourceManager.unlinkIcon, "common.nosymlink"),
	green (new Color(0, 146, 68), "common.green"),
	red (new Color(224, 29, 51), "common.red"),
	blue (new Color(0, 151, 217), "common.blue"),
	yellow (new Color(220, 220, 40), "common.yellow"),
    pink (new Color(230, 128, 230), "common.pink"),
	purple (new Color(136, 22, 123), "common.purple"),
	orange (new Color(255, 128, 0), "common.orange");

	/**
	 * Fetched once when the enum class initializes; labels are looked up on each getLabel call.
	 */
	private final static LanguageManager languageManager = LanguageManager.getInstance();

	private Icon icon;
	private String labelKey;
	private Color color;

	/**
	 * Returns <code>true</code> if the link grouping is supported,
	 * <code>false</code> otherwise. Link grouping support is specified in
	 * the initial properties. The default is <code>true</code>.
	 */
	public static boolean isGroupingSupported() {
		LCPadContainer dataContainer = LiveChartState.getInstance().getLcPadContainer();
		LCSessionProperties props = dataContainer.getInitialProperties();
		// Read from the initial properties on every call; when the key is absent, grouping is on.
		return props.getBoolean("linkgrouping", true);
	}

	/**
	 * Returns <code>true</code> if linking from pads that are not
	 * linked is supported, <code>false</code> otherwise.
	 */
	public static boolean isLinkFromUnliked() {
		LCPadContainer desktop = LiveChartState.getInstance().getLcPadContainer();
		LCSessionProperties props = desktop.getInitialProperties();
		return props.getBoolean("linkfromunliked", true);
	}

	/**
	 * Returns <code>true</code> if linking from pads that are detached
	 * is supported, <code>false</code> otherwise.
	 */
	public static boolean isLinkFromDetached() {
		LCPadContainer desktop = LiveChartState.getInstance().getLcPadContainer();
		LCSessionProperties props = desktop.getInitialProperties();
		return props.getBoolean("linkfromdetached", true);
	}

	/**
	 * Whether a pad in the named group follows this (the current) group: every group follows
	 * linkall, otherwise only the same group does.
	 */
	public boolean isActive(String groupName) {
		return this == linkall || parseGroup(groupName) == this;
	}

	/**
	 * Returns the <code>LinkGroup</code> for the specified name. If the specified name does
	 * not represent a valid link group, the default linkall group is returned.
	 */
	public static LinkGroup parseGroup(String name) {
		// Unknown names give linkall, while null throws NullPointerException from valueOf. With
		// grouping off, colour names also fall back to linkall, but linkall and nolink are kept.
		try {
            LinkGroup group = valueOf(name);
			return isGroupingSupported() || group == linkall || group == nolink
				? group : linkall;
		} catch (IllegalArgumentException e) {
			return linkall;
		}
	}

	/**
	 * Returns the color linkgroups, or none if grouping is not supported.
	 */
	public static LinkGroup[] getColorGroups() {
		// An empty array rather than null, so callers can always iterate.
		return isGroupingSupported() ?
			new LinkGroup[] { green, red, blue, yellow, pink, purple, orange } :  new LinkGroup[] {};
	}
	
	public static LinkGroup getComponentGroup(Component component) {
		LinkGroupable source;
		// Uses the nearest LinkGroupable found by GuiUtil from the component; linkall when there
		// is none.
		if ((source = (LinkGroupable)GuiUtil.findAncestorOfClassOrSubclass(
			component, LinkGroupable.class, true)) != null) {
			return source.getLinkGroup();
		} else {
			return linkall;
		}
	}

	/**
 	 * Installs a mouse handler that displays the link menu popup.
	 * @param	linkGroupable	the <code>LinkGroupable</code> to assign
	 * the new link group selection to
	 * @param	sourceComponent the component over which the mouse
	 * must be pressed before the menu is displayed
	 */
	public static void installLinkMenu(final LinkGroupable linkGroupable,
			final Component sourceComponent, final boolean canNoLink) {
		sourceComponent.addMouseListener(new MouseAdapter() {
			@Override
			public final void mousePressed(MouseEvent evt) {
				// The menu is rebuilt on each press so the check marks reflect the current group.
				if (isGroupingSupported()) {
					LCPopupMenu menu = new LCPopupMenu();
					menu.addCheckboxMenuItem(
						linkall.getLabel(), linkall.getIcon(),
						-1,
						linkGroupable.getLinkGroup() == linkall,
						new Command() {
						public final void execute() {
							linkGroupable.setLinkGroup(linkall);
						}
					});

					if (canNoLink) {
						menu.addCheckboxMenuItem(
							nolink.getLabel(), nolink.getIcon(),
							-1,
							linkGroupable.getLinkGroup() == nolink,
							new Command() {
							public final void execute() {
								linkGroupable.setLinkGroup(nolink);
							}
						});
					}

					menu.addSeparator();

					// group is final so each command captures its own constant.
					for (final LinkGroup group : LinkGroup.getColorGroups()) {
						menu.addCheckboxMenuItem(group.getLabel(), group.getIcon(),
							-1,
							linkGroupable.getLinkGroup() == group,
							new Command() {
							public final void execute() {
								linkGroupable.setLinkGroup(group);
							}
						});
					}

					// Shown directly below the source component.
					menu.show(sourceComponent, 0, sourceComponent.getHeight());
				} else {
					// Without grouping a press toggles: nolink becomes linkall, and any other
					// group becomes nolink.
					linkGroupable.setLinkGroup(linkGroupable.getLinkGroup() == nolink ? linkall : nolink);
				}
			}
		});
	}

	LinkGroup(Icon icon, String labelKey) {
		this.icon = icon;
		this.labelKey = labelKey;
	}
	
	LinkGroup(Color color, String labelKey) {
		this.color = color;
		this.labelKey = labelKey;
	}

	public final String getLabel() {
		return languageManager.getText(labelKey);
	}

	public final Icon getIcon() {
		if (icon != null) {
			return icon;
		} else {
			// Colour groups get a newly created square icon on each call.
			return GuiUtil.createSquareIcon(color, 16, 13);
		}
	}
	
	public final Color getColor() {
		return color;
	}

	/**
	 * Returns <code>true</code> if this linkgroup links with the
	 * <code>LinkGroup</code> specified, <code>false</code> otherwise.
	 * Links are determined using the following rules:
	 * <ul>
	 * <li> Nothing links with <code>nolink</code>.
	 * <li> <code>linkall</code> links with everything except
	 * <code>nolink</code>.
	 * <li> All linkgroups link with <code>linkall</code> except
	 * <code>nolink</code>.
	 * <li> Color linkgroups only link with themselves and
	 * <code>linkall</code> except <code>nolink</code>.
	 * </ul>
	 */
	public final boolean linksWith(LinkGroup group) {
		// Examples: red with linkall is true, red with blue is false, linkall with nolink is
		// false, and nolink with nolink is false.
		return group != nolink && this != nolink && (group == this || group == linkall || this == linkall);
	}

	/**
	 * Returns <code>true</code> if this linkgroup links with the
	 * <code>LinkGroup</code> constant with the specified name,
	 * <code>false</code> otherwise.
	 */
	public final boolean linksWithName(String name) {
		try {
            // An unknown name gives false; a null name throws NullPointerException from valueOf.
            return linksWith(valueOf(name));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
