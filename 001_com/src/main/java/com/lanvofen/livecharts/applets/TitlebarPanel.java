/*
 * Builds and runs the title strip at the top of an LCPad: a gradient background whose colors
 * depend on whether the pad has focus, a left panel holding the title label, a button panel on the
 * east side, and a scrolling subpanel in the center that receives every component given to
 * add(Component). Mouse press, click, release and drag on the label and subpanel are forwarded to
 * HtmlActionManager as widgettitle actions with screen coordinates. A double left click or a
 * middle click toggles maximize, and a right click builds a fresh context menu for creating,
 * pasting, copying, detaching and closing pads. The panel is also the drag source and listener for
 * moving or copying the pad; a drop no target accepts ends in detachAt. The constructor must
 * create subpanel and titleLabel before setLcPad runs, and printing swaps in printer-friendly
 * colors and restores them in a finally block.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCToggleButton;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.common.PadTitlebarButtonPanel;
import com.lanvofen.livecharts.common.PadTitlebarLeftPanel;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.HtmlActionManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.ui.GradientPanelUI;
import com.lanvofen.livecharts.utils.AnimatedComponent;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.PropertiesMonitor;
import com.lanvofen.livecharts.utils.dnd.LCPadTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.PanelUI;

/**
 * A panel displayed at the top of the pad.
 */
public class TitlebarPanel extends JPanel implements PrinterFriendlyComponent, AnimatedComponent, DragGestureListener, DragSourceListener {

    /**
     * One shared instance supplies every localized label in the context menu.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Preferred height in pixels, read by getPreferredSize and changed by setHeight; it starts
     * equal to the constant that getPreferredHeight returns.
     */
    private int height = 18;

    /**
     * Maps a placement code to the ActionInfo used for the matching paste menu item: the five Side
     * codes, plus 5 for a separate window. The map is raw, so lookups are cast, and the int keys
     * are autoboxed both when stored and when looked up.
     */
    private static Map pasteActionMap;
    /**
     * Assigned once by setLcPad during construction; most methods dereference it without a null
     * check.
     */
    private LCPad pad = null;
    /**
     * Created by the container's factory in setLcPad; setLinked, setLinkGroup and setAccountLinked
     * call it without a null check.
     */
    private PadTitlebarLeftPanel leftPanel = null;
    private PadTitlebarButtonPanel buttonPanel = null;
    private JLabel titleLabel = null;
    /**
     * Wraps subpanel and fills the center; setScrollingLineVisible shows or hides it.
     */
    private ScrollingLine scrollingLine;
    /**
     * Holds the components passed to the overridden add(Component), laid out left to right with a
     * 1-pixel horizontal gap.
     */
    private JPanel subpanel;
    /**
     * Checked at the start of showPopupMenu; when false, no context menu is shown.
     */
    private boolean menuEnabled = true;
    /**
     * Stays null until createSymbolChooser runs; setSymbol and getSymbolValue both handle the null
     * case.
     */
    private SymbolChooser symbolChooser;
    /**
     * Set when a drag starts and again in dropActionChanged; dragDropEnd reads it to tell detachAt
     * whether the drag was a copy.
     */
    private int dragAction = DnDConstants.ACTION_MOVE; // current drag action, updated while dragging
    private JPanel centerPanel;
    static {
        // Code 5 is not a Side; here and in the createPad calls with a null target pad, it stands
        // for a separate window.
        pasteActionMap = new HashMap();
        pasteActionMap.put(Side.WHOLE.code, ActionInfo.PAD_PASTE_IN);
        pasteActionMap.put(Side.LEFT.code, ActionInfo.PAD_PASTE_LEFT);
        pasteActionMap.put(Side.RIGHT.code, ActionInfo.PAD_PASTE_RIGHT);
        pasteActionMap.put(Side.TOP.code, ActionInfo.PAD_PASTE_TOP);
        pasteActionMap.put(Side.BOTTOM.code, ActionInfo.PAD_PASTE_BOTTOM);
        pasteActionMap.put(5, ActionInfo.PAD_PASTE_OUT);
    }
    /**
     * When true, print swaps in black-on-white colors and printComponent fills a flat light gray.
     */
    private boolean printerFriendly = false;

    /**
     * Screen location from the last press or drag event; each drag delta is measured from here.
     */
    private Point lastPoint = new Point(0, 0); // last mouse location, for computing drag deltas


    /**
     * Colors are chosen by whether this pad is the focused pad at construction; refresh and
     * updateUI recompute them later.
     */
    public TitlebarPanel(LCPad pad, String title) {
        LCProperties props = LCProperties.getInstance();

        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        LCPad focused = padContainer.getFocusedPad();

        Color c1 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");
        Color c2 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2");
        Color fc = props.getColor("TITLEBAR_COLOR");
        setUI(new GradientPanelUI(c1, c2, 10, -2));

        // The panel itself uses a BorderLayout: the center panel goes in CENTER here, and setLcPad
        // later adds the button panel EAST and the left panel WEST.
        super.setLayout(new BorderLayout(0, 0));

        subpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
        subpanel.setBorder(new EmptyBorder(0,0,0,0));
        subpanel.setOpaque(false);

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setOpaque(false);
        super.add(centerPanel, BorderLayout.CENTER);

        // The scrolling line takes the subpanel as its content.
        scrollingLine = new ScrollingLine(subpanel);
        centerPanel.add(scrollingLine, BorderLayout.CENTER);

        setBackground(c1);
        setOpaque(true);
        setForeground(fc);
        subpanel.setOpaque(false);
        subpanel.setForeground(props.getColor("TITLEBAR_COLOR"));

        // One listener instance serves both the subpanel and the title label, so both report the
        // same widgettitle actions.
        MouseAdapter clickListener = new MouseAdapter () {
            public final void mousePressed(MouseEvent evt) {
                // Recording the press location makes the first drag delta relative to the press
                // point, not to an earlier drag.
                Point loc = GuiUtil.getScreenLocation(evt);
                lastPoint = loc;
                HtmlActionManager.getInstance().invokeAction(pad, HtmlActionManager.HtmlAction.widgettitlepress, GuiUtil.getWidgetId(pad),
                        Double.valueOf(loc.getX()), Double.valueOf(loc.getY()), Integer.valueOf(evt.getButton()), Integer.valueOf(evt.getClickCount()),
                        Boolean.valueOf(evt.isControlDown()), Boolean.valueOf(evt.isShiftDown()), Boolean.valueOf(evt.isAltDown()));
            }

            // A right click is left to mouseReleased, which already opened the menu. Any other
            // click goes to processMouseClick, where, for example, two left clicks (click count 2,
            // BUTTON1) toggle maximize.
            public final void mouseClicked(MouseEvent evt) {
                // mouseReleased has already shown the popup menu for a right click
                if (evt.getButton() != MouseEvent.BUTTON3) processMouseClick(evt);

                Point loc = GuiUtil.getScreenLocation(evt);
                HtmlActionManager.getInstance().invokeAction(pad, HtmlActionManager.HtmlAction.widgettitleclick, GuiUtil.getWidgetId(pad),
                        Double.valueOf(loc.getX()), Double.valueOf(loc.getY()), Integer.valueOf(evt.getButton()), Integer.valueOf(evt.getClickCount()),
                        Boolean.valueOf(evt.isControlDown()), Boolean.valueOf(evt.isShiftDown()), Boolean.valueOf(evt.isAltDown()));
            }

            // The event point is relative to the source component (the label or the subpanel);
            // adding that component's x and y shifts it by the source's position inside its parent
            // before the menu is shown with this panel as invoker.
            public final void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON3) {
                    Component titlebar = evt.getComponent();
                    int x = titlebar.getX() + evt.getPoint().x;
                    int y = titlebar.getY() + evt.getPoint().y;
                    showPopupMenu(TitlebarPanel.this, x, y);
                }

                Point loc = GuiUtil.getScreenLocation(evt);
                HtmlActionManager.getInstance().invokeAction(pad, HtmlActionManager.HtmlAction.widgettitlerelease, GuiUtil.getWidgetId(pad),
                        Double.valueOf(loc.getX()), Double.valueOf(loc.getY()), Integer.valueOf(evt.getButton()), Integer.valueOf(evt.getClickCount()),
                        Boolean.valueOf(evt.isControlDown()), Boolean.valueOf(evt.isShiftDown()), Boolean.valueOf(evt.isAltDown()));
            }
        };

        // reports drag deltas on the title label and the subpanel
        MouseMotionAdapter dragListener = new MouseMotionAdapter() {
            // Each delta is the current screen location minus lastPoint. For example, with
            // lastPoint (100,50) and a drag to (104,48), the deltas are 4 and -2. Zero movement
            // sends no action, but lastPoint is updated in either case.
            public final void mouseDragged(MouseEvent evt) {
                Point loc = GuiUtil.getScreenLocation(evt);
                double deltaX = loc.getX() - lastPoint.x;
                double deltaY = loc.getY() - lastPoint.y;

                if (deltaX != 0.0 || deltaY != 0.0) {
                    HtmlActionManager.getInstance().invokeAction(pad, HtmlActionManager.HtmlAction.widgettitledrag, GuiUtil.getWidgetId(pad),
                        Double.valueOf(deltaX), Double.valueOf(deltaY), Boolean.valueOf(evt.isControlDown()), Boolean.valueOf(evt.isShiftDown()),
                        Boolean.valueOf(evt.isAltDown()));
                }
                lastPoint = loc;
            }
        };
        // The subpanel gets only the click listener here; the drag listener and the title label's
        // listeners are added below.
        subpanel.addMouseListener(clickListener);

        // A null title becomes an empty string.
        titleLabel = new LCLabel(CommonUtils.stringOrDefault((Object) title, ""));
        titleLabel.setBorder(new EmptyBorder(0,4,0,0));
        titleLabel.setFont(props.getFont("TITLEBAR_FONT"));
        titleLabel.setForeground(fc);
        titleLabel.addMouseMotionListener(dragListener);
        titleLabel.addMouseListener(clickListener);
        subpanel.addMouseMotionListener(dragListener);
        // This must come last: setLcPad adds titleLabel to the left panel and registers drag
        // recognizers on subpanel and titleLabel, so both must already exist.
        setLcPad(pad);
    }


    /**
     * Re-reads colors and the font for the current focus state, then installs a new gradient UI at
     * the end so the background uses the new colors.
     */
    public final void refresh() {
        LCProperties props = LCProperties.getInstance();
        LCPad focused = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();
        Color c1 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");
        Color c2 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2");
        Color fc = props.getColor("TITLEBAR_COLOR");

        setBackground(c1);
        subpanel.setForeground(fc);
        titleLabel.setForeground(fc);
        titleLabel.setFont(props.getFont("TITLEBAR_FONT"));

        // if icons are turned off globally, then don't show them.
        LCSessionProperties defaultProps = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
        // When pad icons are turned off globally (the default is on), the label's icon is left
        // unchanged.
        if (defaultProps.getBoolean("showpadicons", true)) {
            titleLabel.setIcon(pad.isShowIcon() ? ResourceManager.getIconByKey(pad.getType()) : null);
        }
        if (leftPanel != null) {
            leftPanel.updateIcon();
        }
        // Toggle buttons get the color as their original foreground; every other child has its
        // foreground set directly.
        int componentCount = subpanel.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            Component c = subpanel.getComponent(i);
            if (c instanceof LCToggleButton) {
                // toggle buttons keep their own original foreground
                ((LCToggleButton)c).setOriginalForeground(fc);
            } else {
                c.setForeground(fc);
            }
        }
        setUI(new GradientPanelUI(c1, c2, 10, -2));
    }

    /**
     * Update the UI colors.
     */
    public void updateUI() {
        // Keeps the current GradientPanelUI and only replaces its two colors; no look-and-feel
        // delegate is installed. JPanel's constructor calls this override before the fields are
        // set, and getUI() is then null, so the branch is skipped.
        PanelUI myui = getUI();
        if (myui instanceof GradientPanelUI) {
            GradientPanelUI ui = (GradientPanelUI)myui;
            LCProperties props = LCProperties.getInstance();
            LCPad focused = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();
            Color c1 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");
            Color c2 = props.getColor(pad == focused ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2");
            ui.fromColor = c1;
            ui.toColor = c2;
        }
    }

    public final void processMouseClick(MouseEvent evt) {
        // Maximize toggles on a double left click or on any middle click. A detached pad toggles
        // its stand-alone frame, if it has one; an attached pad toggles within its layout. A right
        // click opens the menu at the event point.
        if ((evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) || evt.getButton() == MouseEvent.BUTTON2) {
            if (pad.isDetached()) {
                StandAlonePadFrame frame = pad.getStandAlonePadFrame();
                if (frame != null) frame.toggleMaximized();
            } else {
                pad.toggleMaximizeInLayout();
            }
        } else if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON3) {
            showPopupMenu(this, evt.getPoint().x, evt.getPoint().y);
        }
    }

    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    /** this method implements the context menus from the lcpad titlebars */
    public final void showPopupMenu(final Component invokerComponent, int x, int y) {

        // Banned pads get no menu. The menu is rebuilt on every call, so it always reflects the
        // current pad and clipboard state.
        if (pad.isBanned()) return;

        if (!menuEnabled) return; // don't process menu if it's disabled

        // Anonymous Command classes below need a final reference to this panel, so they can pass
        // this pad as the target of createPad.
        final TitlebarPanel panel = this; // need final reference to titlebar panel
        final LCPopupMenu padPopupMenu = new LCPopupMenu();

        final LCPadContainer lcPadContainer = pad.getLCPadContainer();
        // May be null; every use below checks for null first.
        final LCPadLayout lcPadLayout = LCPadLayout.findLayout((Component) pad);
        LCSessionProperties defaultProps = lcPadContainer.getDefaultSessionProperties();

        final boolean detached = pad.isDetached();
        final String type = pad.getType();

        // New submenu
        final JMenu newMenu = new InnerMenu(languageManager.getText("common.new"));
        // group menu items by category
        boolean anyAdded = false;
        // LinkedHashMap keeps group submenus in the order that the first pad of each group is met.
        final Map groups = new LinkedHashMap();

        // if icons are turned off globally, then don't show them
        boolean padIcons = defaultProps.getBoolean("showpadicons", true);
        for (final LCPadInfo padInfo : (Collection<LCPadInfo>) lcPadContainer.getPadInfos(true).values()) {
            final String padInfoLabel = padInfo.getLabel();
            final String infoType = padInfo.getType();
            final String group = padInfo.getGroup();
            final Icon padIcon = ResourceManager.getIconByKey(infoType);
            final LCSessionProperties padProps = padInfo.getProperties();

            // A detached pad never offers inside placement, whatever the container allows.
            boolean canAddInside = !detached && lcPadContainer.canAddInside(padInfo.getType());
            boolean canAddDetached = lcPadContainer.canAddDetached(padInfo.getType());

            // The flag is set on the info's own properties object before the skip check, so
            // skipped infos are marked as well; the same object is later passed to createPad.
            padProps.setBoolean("forceset", true);

            // A pad type that can be added neither inside nor detached gets no menu entry at all.
            if (!canAddInside && !canAddDetached) continue;

            final JMenu menu = new InnerMenu(padInfoLabel);
            if (padIcons) {
                menu.setIcon(padIcon);
            }
            // A group's submenu is created on the first pad that names it and reused after that;
            // pads with an empty group go straight under New.
            if (!CommonUtils.isEmpty((Object) group)) {
                JMenu grp = (JMenu)groups.get(group);
                if (grp == null) {
                    final LCPadGroupInfo grpInfo = new LCPadGroupInfo(group, defaultProps.getSubProperties("padgroup." + group + "."));
                    grp = LCPopupMenu.createInnerMenu(grpInfo.getLabel(), padIcons ? ResourceManager.getIconByKey(group) : null);
                    groups.put(group, grp);
                    newMenu.add(grp);
                    anyAdded = true;
                }
                grp.add(menu);
            } else {
                newMenu.add(menu);
                anyAdded = true;
            }

            // One item per Side, in declaration order WHOLE, LEFT, RIGHT, TOP, BOTTOM. Each
            // command creates the pad at side.code relative to this panel's pad.
            if (canAddInside) {
                // add the pad unlinked if its info asks for it
                if (padInfo.getBooleanProperty("addinunlinked")) {
                    // This sets the flag on the shared info properties, so it stays set for later
                    // creations of the same type.
                    padProps.setBoolean("unlinked", true);
                }
                for (Side side : Side.values()) {
                    JMenuItem item = padPopupMenu.createMenuItem(languageManager.getText(side.labelKey), side.icon, 0, new Command() {
                        public final void execute() {
                            LiveChartState.getInstance().getLcPadContainer().createPad(infoType, padProps, side.code, panel.getLcPad());
                        }
                    });
                    item.setSelectedIcon(side.selectedIcon);
                    menu.add(item);
                }
            }
            // offer a separate window if the pad may be added detached
            if (canAddDetached) {
                // Placement code 5 with a null target pad creates the pad in its own window.
                JMenuItem item = padPopupMenu.createMenuItem(languageManager.getText("comp.tbarpan.isw"), ResourceManager.SEPARATE_WINDOW_ICON, 0, new Command() {
                    public final void execute() {
                        lcPadContainer.createPad(infoType, padProps, 5, null);
                    }
                });
                item.setSelectedIcon(ResourceManager.SEPARATE_WINDOW_SELECTED_ICON);
                menu.add(item);
            }
        }

        // The New submenu and its separator appear only if at least one pad type or group was
        // added.
        if (anyAdded) {
            padPopupMenu.add(newMenu);
            padPopupMenu.addSeparator();
        }

        padPopupMenu.addActionCheckboxMenuItem(ActionInfo.PAD_SHOWTITLE, pad.isShowTitle(), new Command() {
            public final void execute() {
                pad.setShowTitle(!pad.isShowTitle());
            }});
        // if icons are turned off globally, then don't show them
        if (defaultProps.getBoolean("showpadicons", true)) {
            padPopupMenu.addActionCheckboxMenuItem(ActionInfo.PAD_SHOWICON, pad.isShowIcon(), new Command() {
                public final void execute() {
                    pad.setShowIcon(!pad.isShowIcon());
                }});
        }

        padPopupMenu.addSeparator();

        // maximize and restore only for attached pads in layouts with several pads
        if (lcPadLayout != null && (lcPadLayout.countPads() > 1) && !detached) {
            if (!lcPadLayout.isPadUnobstructed(pad)) {
                JMenuItem maximize = padPopupMenu.addActionMenuItemWithIcon(ActionInfo.PAD_MAXRESTORE, ResourceManager.MAXIMIZE_ICON, new Command() {
                    public final void execute() {
                        pad.restoreInLayout();
                    }});
                maximize.setSelectedIcon(ResourceManager.MAXIMIZE_SELECTED_ICON);
                maximize.setText(languageManager.getCommonText("maximize"));
            } else {
                JMenuItem restore = padPopupMenu.addActionMenuItemWithIcon(ActionInfo.PAD_MAXRESTORE, ResourceManager.RESTORE_ICON, new Command() {
                    public final void execute() {
                        pad.maximizeInLayout();
                    }});
                restore.setSelectedIcon(ResourceManager.RESTORE_SELECTED_ICON);
                restore.setText(languageManager.getCommonText("restore"));
            }
        }

        // The titlebar toggle is hidden only when auto-hide is on globally and this pad supports
        // auto-hiding its titlebar.
        final boolean autoHideTitlebar = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");
        if (!autoHideTitlebar || !pad.canAutoHideTitlebar()) {
            padPopupMenu.addActionCheckboxMenuItem(ActionInfo.PAD_SHOWTITLEBAR, isVisible(), new Command() {
                public final void execute() {
                    pad.setTitlebarVisible(!isVisible());
                }
            });
        }

        // footer panel
        final PadFooter footer = pad.getFooter();
        // Offered only when the pad has a footer; the checkbox reflects the footer's current
        // visibility.
        if (footer != null) {
            padPopupMenu.addCheckboxMenuItem(languageManager.getText("comp.tbarpan.showfooter"), null, -1, footer.isVisible(), new Command() {
                    public final void execute() {
                        pad.setFooterVisible(!footer.isVisible());
                }
            });
        }

        padPopupMenu.addSeparator();

        LCSessionProperties props = lcPadContainer.getDefaultSessionProperties();

        // The pads.titlebar.popoutaction property, compared ignoring case and defaulting to
        // popcopy, selects the entries. pop gives pop out (detach false), copy gives copy out
        // (detach true), popcopy gives both, and any other value gives neither. Both entries use
        // PAD_POP with their text replaced.
        if (!detached && pad.canDetach()) {
            String popoutAction = props.getProperty("pads.titlebar.popoutaction", "popcopy"); // default to both actions
            if ("pop".equalsIgnoreCase(popoutAction) || "popcopy".equalsIgnoreCase(popoutAction)) {
                JMenuItem popout = padPopupMenu.addActionMenuItem(ActionInfo.PAD_POP, new Command() {
                    public final void execute() {
                        pad.detach(false);
                    }});
                popout.setText(languageManager.getText("comp.tbarpan.popout"));
            }
            // add copy out item
            if ("copy".equalsIgnoreCase(popoutAction) || "popcopy".equalsIgnoreCase(popoutAction)) {
                JMenuItem copyout = padPopupMenu.addActionMenuItem(ActionInfo.PAD_POP, new Command() {
                    public final void execute() {
                        pad.detach(true);
                    }});
                copyout.setText(languageManager.getText("comp.tbarpan.copyout"));
            }

        }
        else if (detached && pad.canAttach()) {
            // A detached pad that can attach gets a single attach entry in place of the pop and
            // copy entries.
            JMenuItem attachWindow = padPopupMenu.addActionMenuItem(ActionInfo.PAD_POP, new Command() {
                public final void execute() {
                    pad.reattach();
                }});
            attachWindow.setText(languageManager.getCommonText("attach"));
        }
        padPopupMenu.addSeparator();

        MonsoonClipboard clipboard = lcPadContainer.getClipboard();

        // The whole cut, copy, copy image and paste section, with its separator, is skipped when
        // the container has no clipboard.
        if (clipboard != null) {
            // Cut also requires that the pad can close, and that its type could be added back
            // inside or detached.
            if (pad.canClose() && (lcPadContainer.canAddInside(type) || lcPadContainer.canAddDetached(type))) {
                padPopupMenu.addActionMenuItem(ActionInfo.PAD_CUT, new Command() {
                    public final void execute() {
                        pad.copyToClipboard();
                    }});
            }

            // copy menu item
            if (lcPadContainer.canAddInside(type) || lcPadContainer.canAddDetached(type)) {
                padPopupMenu.addActionMenuItem(ActionInfo.PAD_COPY, new Command() {
                    public final void execute() {
                        pad.copyWithoutClose();
                    }});
            }

            // now copyimage menu item
            if (!(pad instanceof BrowserPad) && !LCPadType.empty.getType().equals(type)) {
                padPopupMenu.addActionMenuItem(ActionInfo.PAD_COPYIMG, new Command() {
                    public final void execute() {
                        pad.copyImageToClipboard();
                    }});
            }
            // now paste, only if the clipboard has content
            if (clipboard.hasContent()) {
                // Paste addability is checked for the clipboard's pad type, not for this pad's
                // type, and inside placement is again ruled out for a detached pad.
                String t = clipboard.getPadType();
                boolean canAddInside = !detached && lcPadContainer.canAddInside(t);
                boolean canAddDetached = lcPadContainer.canAddDetached(t);
                if (canAddInside || canAddDetached) {
                    final LCSessionProperties padProperties = clipboard.getPadProperties();
                    LCPadInfo info = lcPadContainer.getPadInfo(t);
                    final String padType = t;

                    // The submenu text is the common paste text plus a space plus the pad label;
                    // with no info for the type, the label part is empty.
                    JMenu pastem = padPopupMenu.addSubmenu("paste", languageManager.getCommonText("paste").concat(" ") + ((info == null) ? "" : info.getLabel()), (Icon) null);

                    if (canAddInside) {
                        for (Side side : Side.values()) {

                            // Each inside-paste item uses the ActionInfo mapped from its side
                            // code, then takes the side's label and selected icon.
                            JMenuItem item = padPopupMenu.addActionMenuItemWithIcon((ActionInfo)pasteActionMap.get(side.code), side.icon, new Command() {
                                public final void execute() {
                                    LiveChartState.getInstance().getLcPadContainer().createPad(padType, padProperties, side.code, panel.getLcPad());
                                }});
                            item.setText(languageManager.getText(side.labelKey));
                            item.setSelectedIcon(side.selectedIcon);
                            pastem.add(item);
                        }
                    }

                    if (canAddDetached) {
                        // Key 5 is the separate-window paste action, matching placement code 5 in
                        // the command.
                        JMenuItem item = padPopupMenu.addActionMenuItemWithIcon((ActionInfo)pasteActionMap.get(5), ResourceManager.SEPARATE_WINDOW_ICON, new Command() {
                            public final void execute() {
                                lcPadContainer.createPad(padType, padProperties, 5, null);
                            }});
                        item.setText(languageManager.getText("comp.tbarpan.isw"));
                        item.setSelectedIcon(ResourceManager.SEPARATE_WINDOW_SELECTED_ICON);
                        pastem.add(item);
                    }
                }
            }
            padPopupMenu.addSeparator();
        }

        // Print and help entries are added for every pad that reaches this point.
        padPopupMenu.addPrintMenu(pad);
        padPopupMenu.addHelpMenu(pad); // pad help menu items

        if (pad.supportsDisplayProps()) {
            padPopupMenu.addSeparator();
            padPopupMenu.addActionMenuItem(ActionInfo.PAD_DISPLAY_PROPS, new Command() {
                public final void execute() {
                    pad.showProperties();
                }});
        }

        // Closing is offered when the pad can close. It is disabled for the empty pad when it is
        // the only pad in its layout and isPadUnobstructed returns true.
        if (pad.canClose()) {
           padPopupMenu.addSeparator();
           final JMenuItem closeItem = padPopupMenu.addActionMenuItem(ActionInfo.PAD_CLOSE, new Command() {
               public final void execute() {
                   pad.close();
               }});
           // if this is the empty chart, and it is the only chart in the tile, then don't allow closing
           if (LCPadType.empty.getType().equals(type) && lcPadLayout != null && (lcPadLayout.countPads() == 1) && lcPadLayout.isPadUnobstructed(pad)) {
               closeItem.setEnabled(false);
           }
        }

        // properties monitor in debug mode
        if (LCUtil.isDebugMode()) {
             // Debug mode adds a Properties Monitor window for this pad.
             padPopupMenu.addSeparator();
             padPopupMenu.addMenuItem("Properties Monitor", null, 0, new Command() {
               public final void execute() {
                   final PropertiesMonitor monitor = new PropertiesMonitor(pad);
                   monitor.setVisible(true);
               }
             });
        }


      // now show the menu
      padPopupMenu.show(invokerComponent.isVisible() ? invokerComponent : pad, x, y);
    }

    public final void createSymbolChooser() {
        // The pad builds the chooser for this titlebar; until this is called, the symbol methods
        // see null.
        symbolChooser = pad.addSymbolChooser(this);
    }



    public Dimension getPreferredSize() {
        // Width 0 leaves the width to the parent's layout; only the height is requested.
        return new Dimension(0, height);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String t) {
        // Validating the label relays it out after the text length changes.
        titleLabel.setText(t);
        titleLabel.validate();
    }

    public LCPad getLcPad() {
        return pad;
    }

    /**
     * Called once, from the constructor. The container's factory builds the button and left panels
     * with this titlebar as owner, and titleLabel is placed inside the left panel.
     */
    private void setLcPad(LCPad pad) {
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        MonsoonFactory factory = padContainer.getMonsoonFactory();

        this.pad = pad;
        buttonPanel = factory.createPadTitlebarButtonPanel(this);
        super.add(buttonPanel, BorderLayout.EAST);

        leftPanel = factory.createPadTitlebarLeftPanel(this);
        if (titleLabel != null) {
            leftPanel.add(titleLabel);
        }

        super.add(leftPanel, BorderLayout.WEST);

        // Drag recognizers are registered only when the pad can move. The panel, subpanel and
        // label each get one, all reporting to this listener.
        if (pad.canMove()) {
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
            dragSource.createDefaultDragGestureRecognizer(subpanel, DnDConstants.ACTION_COPY_OR_MOVE, this);
            dragSource.createDefaultDragGestureRecognizer(titleLabel, DnDConstants.ACTION_COPY_OR_MOVE, this);
        }
        // Runs after pad is assigned, so the buttons can reflect this pad.
        buttonPanel.updateButtonVisibility();
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
        // don't drag if dragging is not allowed
        if (!GuiUtil.isDragEventAllowed(dge)) {
            return;
        }

        // An attached pad drags with the gesture's own action and a matching copy or move cursor.
        // A detached pad drags only when it can be added inside and the gesture is a copy, which
        // is then turned into a move; a detached move gesture does nothing.
        if (!pad.isDetached()) {
            dragAction = dge.getDragAction();
            dge.startDrag(dragAction == DnDConstants.ACTION_COPY ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop,
                          new LCPadTransferable(pad), this);
        } // attempted copy (drag) of an independent chart is really a move to tiled window
        else if (pad.canAddInside() && (dge.getDragAction() == DnDConstants.ACTION_COPY)) {
            dragAction = DnDConstants.ACTION_MOVE;
            dge.startDrag(DragSource.DefaultMoveDrop, new LCPadTransferable(pad), this);
        }

    }

    // override
    public Component add(Component comp) {
        // Components added to the titlebar go into subpanel, not into this panel's BorderLayout.
        // Toggle buttons first get the titlebar color as their original foreground.
        if (comp instanceof LCToggleButton) {
            ((LCToggleButton)comp).setOriginalForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
        }
        return subpanel.add(comp);
    }


        /**
         * Empty methods satisfy DragSourceListener; only dropActionChanged and dragDropEnd act.
         */
        public void dragEnter(DragSourceDragEvent e) {
        }

        public void dragOver(DragSourceDragEvent e) {
        }

        public void dropActionChanged(DragSourceDragEvent e) {
            // show a copy cursor for copies and a drop cursor for moves
            dragAction = e.getUserAction();
            if (dragAction == DnDConstants.ACTION_COPY && pad.canCopy()) {
                try {
                    e.getDragSourceContext().setCursor(Cursor.getSystemCustomCursor("CopyDrop32x32"));
                } catch (AWTException exc) {
                    // couldn't set the custom cursor
                    Debug.logUnwrapped(exc);
                }
            } else {
                try {
                    e.getDragSourceContext().setCursor(Cursor.getSystemCustomCursor("Drop32x32"));
                } catch (AWTException exc) {
                    Debug.logUnwrapped(exc);
                }
            }

        }

        public void dragDropEnd(DragSourceDropEvent e) {
            // Only a drop that no target accepted reaches detachAt, with the drop location and
            // whether the last action was a copy; successful drops need nothing here.
            if (!e.getDropSuccess()) {
                // notify the pad of the type of drag that was performed so it can be handled appropriately.
                pad.detachAt(e.getX(), e.getY(), dragAction == DnDConstants.ACTION_COPY);
            }
        }

        public void dragExit(DragSourceEvent e) {
        }


    public void setLinked(boolean b) {
        // call each of the subpanels (modifications will be done to each one)
        leftPanel.setLinked(b);
        buttonPanel.setLinked(b);
        validate();
    }

    public void setLinkGroup(LinkGroup linkGroup) {
        // call each of the subpanels
        leftPanel.setLinkGroup(linkGroup);
        buttonPanel.setLinkGroup(linkGroup);
    }

    public void setAccountLinked(boolean b) {
        leftPanel.setAccountLinked(b);
        buttonPanel.setAccountLinked(b);
    }


    public final void setSymbol(String sym) {
        // A null or empty symbol, or a missing chooser, leaves the chooser unchanged.
        if (symbolChooser != null && !CommonUtils.isEmpty((Object) sym)) {
            symbolChooser.getSymbolDropDown().setSymbolText(sym);
        }
    }

    public String getSymbolValue() {
        // Returns null when no symbol chooser has been created.
        final String sym = symbolChooser != null ? symbolChooser.getCurrentValue() : null;
        return sym;
    }


    public SymbolChooser getSymbolChooser() {
        return symbolChooser;
    }


    public final void setScrollingLineVisible(boolean b) {
        // Validating relays out the titlebar after the line is shown or hidden.
        scrollingLine.setVisible(b);
        validate();
    }

    public void setShowTitle(boolean b) {
        // With no pad info, nothing changes. When the title is hidden, the label shows a single
        // space and the pad label moves to the tooltip.
        LCPadInfo info = pad.getPadInfo();
        if (info != null) {
            titleLabel.setText(b ? info.getLabel() : " ");
            titleLabel.setToolTipText(b ? null : info.getLabel()); // set tooltip if not showing title
        }
    }

    public void setShowIcon(boolean b) {
        // The tooltip is refreshed as well, so it holds the pad label only while the title is
        // hidden.
        titleLabel.setIcon(b ? ResourceManager.getIconByKey(pad.getType()) : null);
        titleLabel.setToolTipText(pad.isShowTitle() ? null : pad.getPadInfo().getLabel()); // set tooltip if not showing title
    }

    public final void refreshButtonPanel() {
        if (buttonPanel != null) buttonPanel.updateButtonVisibility();
    }

    /**
     * Pins the preferred, minimum, maximum and current size to width 0 and the new height, and
     * getPreferredSize then reports the same height.
     */
    public void setHeight(int h) {
        height = h;
        Dimension d = new Dimension(0, height);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setSize(d);
    }

    public int getPreferredHeight() {
        // Always 18, whatever setHeight has set.
        return 18;
    }

    // Component scrolling interface
    public int getVisibleHeight() {
        // The actual laid-out height, which can differ from the preferred height.
        return getHeight();
    }

    /**
     * Mouse events go to the deepest component that listens for them, so a listener on this panel
     * alone would miss events over the center panel, subpanel and label; the listener is added to
     * all four.
     */
    public final void addMouseListenerToAll(MouseListener l) {
        addMouseListener(l);
        centerPanel.addMouseListener(l);
        subpanel.addMouseListener(l);
        titleLabel.addMouseListener(l);
    }

    public final void addMouseMotionListenerToAll(MouseMotionListener l) {
        addMouseMotionListener(l);
        centerPanel.addMouseMotionListener(l);
        subpanel.addMouseMotionListener(l);
        titleLabel.addMouseMotionListener(l);
    }

    /**
     * Removal mirrors the add methods and must be given the same listener instance.
     */
    public final void removeMouseListenerFromAll(MouseListener l) {
        removeMouseListener(l);
        centerPanel.removeMouseListener(l);
        subpanel.removeMouseListener(l);
        titleLabel.removeMouseListener(l);
    }

    public final void removeMouseMotionListenerFromAll(MouseMotionListener l) {
        removeMouseMotionListener(l);
        centerPanel.removeMouseMotionListener(l);
        subpanel.removeMouseMotionListener(l);
        titleLabel.removeMouseMotionListener(l);
    }

    // Names the callers use for the four methods above.
    // PrinterFriendlyComponent interface
    public void setPrinterFriendly(boolean b) {
        // Takes effect the next time print or printComponent runs.
        printerFriendly = b;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    /** this loops through and resets all the components to printer friendly mode not only this, but also the components on the subpanel */
    public void print(Graphics g) {

        // The button panel is told it is printing, and the finally block resets it even if
        // painting throws. Background and foreground are saved first, so the printer-friendly swap
        // can be undone afterwards.
        if (buttonPanel != null) buttonPanel.setPrinting(true);

        // in printer friendly mode, we replace the foreground to black and the color to white
        final Color c = getBackground(); // backup
        final Color fc = getForeground(); // backup
        if (printerFriendly) {
            setBackground(PrintUtils.white);
            subpanel.setForeground(PrintUtils.black);
            titleLabel.setForeground(PrintUtils.black);

            // set the components in the subpanel to black foreground as well
            int componentCount = subpanel.getComponentCount();
            for (int i = 0; i < componentCount; i++) {
                Component cmp = subpanel.getComponent(i);
                if (cmp instanceof LCToggleButton) {
                    ((LCToggleButton)cmp).setOriginalForeground(PrintUtils.black);
                } else {
                    cmp.setForeground(PrintUtils.black);
                }
            }
        }
        try {
            super.print(g);
        } finally {
            if (buttonPanel != null) buttonPanel.setPrinting(false);

            // reset colors
            if (printerFriendly) {
                // On restore, the subpanel, the label and every subpanel child get the panel's
                // saved foreground, not their own earlier colors.
                setBackground(c);
                subpanel.setForeground(fc);
                titleLabel.setForeground(fc);
                // restore the foreground of the components in the subpanel as well
                int componentCount = subpanel.getComponentCount();
                for (int i = 0; i < componentCount; i++) {
                    Component cmp = subpanel.getComponent(i);
                    if (cmp instanceof LCToggleButton) {
                        ((LCToggleButton)cmp).setOriginalForeground(fc);
                    } else {
                        cmp.setForeground(fc);
                    }
                }
            }
        }
    }

    /**
     * Paints a flat background when printing.
     */
    protected void printComponent(Graphics g) {
        // Printing never draws the gradient. Printer-friendly mode fills light gray; otherwise the
        // panel is filled with the average of the gradient's two colors, and it falls back to
        // normal printing only when the UI is not a gradient.
        if (printerFriendly) {
            g.setColor(PrintUtils.lightGray220);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            PanelUI myui = getUI();
            if (myui instanceof GradientPanelUI) {
                final GradientPanelUI ui = (GradientPanelUI) myui;
                g.setColor(GuiUtil.averageColor(ui.getFromColor(), ui.getToColor()));
                g.fillRect(0, 0, getWidth(), getHeight());
            } else {
                super.printComponent(g);
            }
        }
    }


    /**
     * Sets the layout of the subpanel that holds the titlebar components.
     */
    public void setSubpanelLayout(LayoutManager mgr) {
        // Replaces the flow layout the constructor gave the subpanel.
        subpanel.setLayout(mgr);
    }

    /**
     * Each code is both the placement passed to createPad and the key into pasteActionMap: TOP 0,
     * RIGHT 1, BOTTOM 2, LEFT 3, WHOLE 4. Declaration order sets the order of the menu items.
     */
    enum Side {
        WHOLE(4, "comp.tbarpan.itw", ResourceManager.INSIDE_ICON, ResourceManager.INSIDE_SELECTED_ICON),
        LEFT(3, "comp.tbarpan.ttl", ResourceManager.LEFT_ICON, ResourceManager.LEFT_SELECTED_ICON),
        RIGHT(1, "comp.tbarpan.ttr", ResourceManager.RIGHT_ICON, ResourceManager.RIGHT_SELECTED_ICON),
        TOP(0, "comp.tbarpan.ttt", ResourceManager.TOP_ICON, ResourceManager.TOP_SELECTED_ICON),
        BOTTOM(2, "comp.tbarpan.ttb", ResourceManager.BOTTOM_ICON, ResourceManager.BOTTOM_SELECTED_ICON);

        /**
         * These private fields are read directly by the enclosing class, which Java allows for
         * nested types.
         */
        private int code;
        private String labelKey;
        private Icon icon;
        private Icon selectedIcon;

        Side(int code, String labelKey, Icon icon, Icon selectedIcon) {
            this.code = code;
            this.labelKey = labelKey;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
        }
    }
}
