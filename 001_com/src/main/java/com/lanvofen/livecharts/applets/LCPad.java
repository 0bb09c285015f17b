/*
 * Provides the base Swing panel for the application's dockable pads. It wraps subclass content in
 * a bordered frame with a titlebar, an optional footer and an optional disclaimer strip, and
 * routes add and remove calls to the inner content panel. It tracks a hibernated or active state
 * and a banned state, and enforces per-type instance limits from the container's pad info on
 * activation. As a drop target it works out which splitter edge or pad side a dragged pad should
 * dock against, then passes the move, copy or creation to the layout on the event thread. It also
 * follows linked symbol broadcasts from the shared state, saves and restores its settings as
 * session properties, and builds the commands behind titlebar actions.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.ExternalWorkspaceWindow;
import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.StandAlonePadFrame;
import com.lanvofen.livecharts.audit.AuditManager;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.dialogs.QuickSymbolWindow;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.HtmlActionManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.MonsoonClipboard;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionType;
import com.lanvofen.livecharts.runtime.undo.UndoActionId;
import com.lanvofen.livecharts.runtime.undo.UndoActionState;
import com.lanvofen.livecharts.runtime.undo.UndoManager;
import com.lanvofen.livecharts.runtime.undo.UndoableContext;
import com.lanvofen.livecharts.ui.SplitterLayout;
import com.lanvofen.livecharts.utils.AnimationUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.ImageSelection;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.LCPadInfoTransferable;
import com.lanvofen.livecharts.utils.dnd.LCPadTransferable;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Base class for all pads
 */
public abstract class LCPad extends JPanel implements LinkGroupable, PrinterFriendlyComponent,
    LCStateChangeListener, UndoableContext, DropTargetListener
{
    private static final Logger logger = Logger.getLogger(LCPad.class);

    public static final LanguageManager languageManager = LanguageManager.getInstance();
    private static AuditManager auditManager = AuditManager.getInstance();

    /**
     * Shared by every subclass and never reset, so ids are unique across all pad types for the run
     * rather than per type; the third pad built of any kind gets the suffix 2.
     */
    private static int padCounter = 0;

    //! Pad ID (unique label for the pad)
    protected String padId;

    //! Pad type
    protected String padType;

    /**
     * Shared application state that supplies the container and symbol broadcasts; this pad is
     * registered as its listener only between activate and hibernate or dispose.
     */
    public LiveChartState state;

    //! The side of the selected panel that is highlighted while dragging
    protected int side = -1;

    //! The component that is about to be highlighted by the selection
    protected JPanel selectedPanel = null;

    //! Panel with the titlebar and the content panel
    private JPanel disclaimerPanel;

    //! The titlebar for the pad
    protected TitlebarPanel titlebarPanel;

    /**
     * Holds the subclass's components, because the add and remove overrides below route here.
     * setBanned swaps it out of the center slot for the banned panel and back again.
     */
    private JPanel contentPanel;

    //! The footer for the pad
    private PadFooter footer = null;

    /**
     * Created once in the constructor and installed either on this panel or on disclaimerPanel;
     * highlightDropTarget sets its highlightSide while a drag hovers over a browser pad.
     */
    protected LCPadBorder border;
    /**
     * Created lazily on the first setBanned call and reused after that; setProperties refreshes
     * its colors only once it exists.
     */
    private BannedPanel bannedPanel = null;

    // True if the pad is in hibernated state
    protected boolean hibernated = true;

    // True if the pad has been banned
    private boolean banned = false;

    // Indicates if this pad is linked with others in its group.
    protected boolean linked = true;

    // The link group of this pad.
    private LinkGroup linkGroup = LinkGroup.linkall;

    // Indicates whether the title is shown
    protected boolean showTitle = true;

    // Indicates whether the icon is shown on the titlebar
    private boolean showIcon = false;

    // The side this pad was attached on before it was detached
    private int sideBeforeDetach;

    // The component adjacent to this pad before it was detached
    private Component neighbourBeforeDetach;

    /**
     * printing is true only while print runs, so subclasses can test isPrinting during painting;
     * printerFriendly makes print swap the background to white for that call.
     */
    protected boolean printing = false;
    protected boolean printerFriendly = false;

    /**
     * Builds the chrome in a fixed order: it resolves type, id and title first, then creates the
     * border, content panel and titlebar, and only then runs the layout branch that places them.
     * Listeners, the drag source and the drop target are attached after that, and the link group
     * is set last because setLinkGroup writes to the titlebar.
     */
    public LCPad(LiveChartState state, String defaultTitle, LCSessionProperties properties)
    {
        this.state = state;

        // May be null when the properties carry no type; getType then falls back to a lookup by
        // class, and the id below already uses that fallback.
        padType = properties.getProperty("type");
        // The id is the type plus the shared counter, so a pad of type "chart" built when the
        // counter is 4 gets "chart-4" and leaves the counter at 5.
        padId = getType() + "-" + padCounter++;

        // The title is chosen in this order: the "title" property, then the pad info label if it
        // is not empty, then the defaultTitle argument.
        String name = properties.getProperty("title");
        LCPadContainer lcPadContainer = state.getLcPadContainer();

        if (name != null)
        {
            defaultTitle = name;
        }
        else
        {
            LCPadInfo padInfo = lcPadContainer.getPadInfo(padType);

            if (padInfo != null)
            {
                String infoTitle = padInfo.getLabel();

                if (!CommonUtils.isEmpty(infoTitle))
                {
                    defaultTitle = infoTitle;
                }
            }
        }

        // Create the panel.
        super.setLayout(new BorderLayout());
        // Left non-opaque so the border and whatever sits behind the pad show through the outer
        // panel.
        super.setOpaque(false);

        // Built before the layout branch because both branches install it, one on disclaimerPanel
        // and one on this panel.
        border = new LCPadBorder(this);

        // Create the real panel
        contentPanel = new JPanel(new BorderLayout());

        titlebarPanel = new TitlebarPanel(this, defaultTitle);

        // A symbol chooser is added only when the container lets this type be unlinked and the
        // subclass reports hasSymbolChooser.
        if (lcPadContainer.canUnlink(getType()) && hasSymbolChooser())
        {
            titlebarPanel.createSymbolChooser();
        }

        // Add footer (if any)
        MonsoonFactory monsoonFactory = lcPadContainer.getMonsoonFactory();

        // Without a factory the footer stays null, and every footer method below checks for that.
        if (monsoonFactory != null)
        {
            footer = monsoonFactory.createPadFooter(this);
        }

        // Read from the container's default session properties, with false when the key is absent.
        boolean showDisclaimer;
        showDisclaimer =
        lcPadContainer.getDefaultSessionProperties().
            getBoolean("widgets.showdisclaimer", false);

        if (showDisclaimer)
        {
            // White strip at the top that holds the logo icon; it sits outside the border.
            final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

            panel.setOpaque(true);
            panel.setBackground(Color.WHITE);
            panel.add(new LCLabel(ResourceManager.mqWidgetLogoStateIcon));

            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            p.setOpaque(true);
            p.setBackground(Color.WHITE);

            JLabel label = null;
            // The disclaimer text is formatted with the current calendar year passed as a string.
            label = new JLabel(languageManager.format3("widgets.disclaimer",
                                                      new Object[] {Calendar.getInstance().get(Calendar.YEAR) + ""}));
            label.setForeground(new Color(102, 102, 102));
            label.setFont(LCProperties.getInstance().getFont("DEFAULT_FONT").deriveFont(10.0f));

            p.add(label);

            // The inner panel carries the border and the titlebar, content and footer, so the logo
            // strip and the text strip frame it from outside the border.
            disclaimerPanel = new JPanel(new BorderLayout());
            disclaimerPanel.setOpaque(false);
            disclaimerPanel.setBorder(border);
            disclaimerPanel.add(titlebarPanel, BorderLayout.NORTH);
            disclaimerPanel.add(contentPanel, BorderLayout.CENTER);

            if (footer != null)
            {
                disclaimerPanel.add(footer, BorderLayout.SOUTH);
            }

            super.add(panel, BorderLayout.NORTH);
            super.add(disclaimerPanel, BorderLayout.CENTER);
            super.add(p, BorderLayout.SOUTH);
        }
        else
        {
            // A null disclaimerPanel marks the plain layout; getBorder, setBackground and
            // setBanned all branch on it.
            disclaimerPanel = null;
            super.setBorder(border);
            super.add(titlebarPanel, BorderLayout.NORTH);
            super.add(contentPanel, BorderLayout.CENTER);

            if (footer != null)
            {
                super.add(footer, BorderLayout.SOUTH);
            }
        }

        // A left click within the top 6 pixels while the titlebar is hidden shows the titlebar
        // again; any other click is passed to the titlebar.
        addMouseListener(new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent event)
            {
                if (!titlebarPanel.isVisible() &&
                    event.getButton() == MouseEvent.BUTTON1 && event.getY() < 6)
                {
                    setTitlebarVisible(true);
                }
                else
                {
                    titlebarPanel.processMouseClick(event);
                }
            }

            public final void mouseExited(MouseEvent e)
            {
                setCursor(GuiUtil.defaultCursor);
            }
        });

        // Add hovering tooltip mechanism
        addMouseMotionListener(new MouseMotionListener()
        {
            public final void mouseDragged(MouseEvent e) { }

            // The 6-pixel strip at the top is the hover zone for a hidden titlebar. Inside it the
            // cursor becomes a hand and the tooltip is built from the title, or the pad label when
            // the title is empty, plus the symbol description, giving for example "Chart: ABC".
            // Outside the zone the cursor and tooltip are cleared.
            public final void mouseMoved(MouseEvent e)
            {
                boolean show = titlebarPanel.isVisible();
                int y = e.getY();

                if (y < 6 && !show)
                {
                    setCursor(GuiUtil.handCursor);

                    String tooltip = show ? languageManager.getText("comp.lcpad.ctht") : "";

                    // Only add this tooltip if the titlebar is invisible.
                    if (!show)
                    {
                        // Use the title, falling back to the pad label
                        String title = titlebarPanel.getTitle();
                        if (CommonUtils.isEmpty(title))
                        {
                            title = getPadInfo().getLabel();
                        }

                        tooltip = title;

                        String tpSymDesc = getTitlebarTooltipSymbolDescription();

                        if (!CommonUtils.isEmpty(tpSymDesc))
                        {
                            tooltip += ": " + tpSymDesc;
                        }
                    }

                    setToolTipText(tooltip);
                }
                else
                {
                    setCursor(GuiUtil.defaultCursor);
                    setToolTipText(null);
                }
            }
        });

        GuiUtil.initComponent(this);

        // Add listener so titlebar is refreshed whenever pad is added/removed from container
        addHierarchyListener(new HierarchyListener()
        {
            // Fires whenever the pad is added to or removed from a parent, so the titlebar buttons
            // can reflect whether the pad is now attached or detached.
            public final void hierarchyChanged(HierarchyEvent e)
            {
                if (titlebarPanel != null)
                {
                    titlebarPanel.refreshButtonPanel();
                }
            }
        });

        // Dragging is only enabled for types the container allows to move; the titlebar panel
        // serves as the gesture listener that starts the drag.
        if (canMove())
        {
            // Add drag source functionality to the pad
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE,
                                                          titlebarPanel);
        }

        // Add drop target functionality to the pad
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);

        // Since && binds tighter than ||, linkable pads always get a group, while pads that are
        // only link sources get one only when grouping is supported.
        if (isLinkable() || isLinkSource() && LinkGroup.isGroupingSupported())
        {
            LinkGroup linkGroup;
            String spec = properties.getProperty("linkgroup");

            // An explicit "linkgroup" spec wins. Otherwise a linkable pad uses the "unlinked" flag
            // to pick nolink or linkall, and a pure link source defaults to linkall.
            if (spec != null)
            {
                linkGroup = LinkGroup.parseGroup(spec);
            }
            else
            {
                if (isLinkable())
                {
                    linkGroup =
                    properties.getBoolean("unlinked", false) ? LinkGroup.nolink : LinkGroup.linkall;
                }
                else
                {
                    linkGroup = LinkGroup.linkall;
                }
            }

            // Initializes the group
            setLinkGroup(linkGroup);
        }

        // Add this pad to the global tracker
        auditManager.recordPadLaunch(this);
    }

    /**
     * Reports the border from whichever panel carries it, so callers see the pad border in both
     * layouts.
     */
    public Border getBorder()
    {
        if (disclaimerPanel != null)
        {
            return disclaimerPanel.getBorder();
        }
        else
        {
            return super.getBorder();
        }
    }

    public void focusPad()
    {
        focusContent();
    }

    /**
     * The steps run in order: titlebar UI, footer colors, scroll bar policy, repaint, and finally
     * auto-hide, which can then hide the titlebar depending on which pad holds focus.
     */
    public void refreshPad()
    {
        TitlebarPanel panel = getTitlebarPanel();

        if (panel != null)
        {
            panel.updateUI();
        }

        if (footer != null)
        {
            footer.updateColors();
        }

        if (LCProperties.getInstance().getBoolean("HIDE_INACTIVE_SCROLL_BARS"))
        {
            updateScrollBars();
        }

        repaint();

        autoHideTitlebars();
    }

    /**
     * Gathers every LCScrollPane under this pad. When the pad is not focused and
     * HIDE_INACTIVE_SCROLL_BARS is on, both bars are forced to never; otherwise each pane's stored
     * policy fields are reapplied. The property is read again here so direct callers respect it as
     * well as refreshPad.
     */
    public void updateScrollBars()
    {
        Collection<LCScrollPane> collection = new LinkedList<LCScrollPane>();
        GuiUtil.collectDescendantsOfClass(this, LCScrollPane.class, collection);

        for (Iterator<LCScrollPane> iterator = collection.iterator(); iterator.hasNext(); )
        {
            LCScrollPane lcScrollPane = iterator.next();

            if (state.getLcPadContainer().getFocusedPad() != this &&
                LCProperties.getInstance().getBoolean("HIDE_INACTIVE_SCROLL_BARS"))
            {
                lcScrollPane.setScrollPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
                                             ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
            else
            {
                LCScrollPane lcScrollPane1 = lcScrollPane;
                lcScrollPane.setHorizontalScrollBarPolicy(
                    lcScrollPane1.horizontalScrollBarPolicy);

                lcScrollPane1.setVerticalScrollBarPolicy(
                    lcScrollPane1.verticalScrollBarPolicy);
            }
        }
    }

    /**
     * Uses the overridable factory below and adds its component to the given titlebar, then
     * returns the chooser so the titlebar can keep it.
     */
    public final SymbolChooser addSymbolChooser(TitlebarPanel titlebarPanel)
    {
        SymbolChooser symbolChooser = createSymbolChooser();

        titlebarPanel.add(symbolChooser.createComponent(true));

        return symbolChooser;
    }

    /**
     * Creates the {@link SymbolChooser} for this pad's titlebar. This is the component which is
     * displayed in the titlebar to allow the user to select a symbol. Subclasses can override to
     * provide their own implementation.
     *
     * @return the {@link SymbolChooser} to be used on this pad's titlebar.
     */
    protected SymbolChooser createSymbolChooser()
    {
        // Selecting a symbol always goes through setSymbol, whether or not Enter was pressed.
        SymbolChooser symbolChooser = new SymbolChooser()
        {
            @Override
            public final void symbolSelected(String symbol, boolean enterHit)
            {
                setSymbol(symbol);
            }
        };

        LCPadInfo info = getPadInfo();

        if (info != null)
        {
            // Lookup is on only when the pad info has "symlookup" set; with no pad info the
            // chooser keeps its own default.
            symbolChooser.setLookup(info.getProperties().getBoolean("symlookup", false));
        }

        return symbolChooser;
    }

    /**
     * Returns the property value even when canAutoHideTitlebar blocks the change. setProperties
     * relies on a false result to know it should apply the saved "titlebar" flag instead. When
     * active, only the focused pad shows its titlebar.
     */
    public final boolean autoHideTitlebars()
    {
        boolean propertyValue = LCProperties.getInstance().getBoolean("AUTO_HIDE_TITLEBARS");

        if (propertyValue)
        {
            if (canAutoHideTitlebar())
            {
                setTitlebarVisible(equals(getLCPadContainer().getFocusedPad()));
            }
        }

        return propertyValue;
    }

    /**
     * Hook for subclasses that must keep their titlebar fixed under auto-hide.
     */
    protected boolean canAutoHideTitlebar()
    {
        return true;
    }

    /**
     * A hibernated pad changes visibility at once, while an active pad animates the change through
     * AnimationUtil.
     */
    public void setTitlebarVisible(boolean visible)
    {
        if (titlebarPanel != null)
        {
            if (hibernated)
            {
                titlebarPanel.setVisible(visible);
            }
            else
            {
                AnimationUtil.animate(titlebarPanel, this, visible);
            }
        }
    }

    public boolean isTitlebarVisible()
    {
        if (titlebarPanel != null)
        {
            return titlebarPanel.isVisible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Uses the same rule as the titlebar: immediate while hibernated, animated while active;
     * nothing happens when there is no footer.
     */
    public void setFooterVisible(boolean visible)
    {
        if (footer != null)
        {
            if (hibernated)
            {
                footer.setVisible(visible);
            }
            else
            {
                AnimationUtil.animate(footer, this, visible);
            }
        }
    }

    public boolean isFooterVisible()
    {
        if (footer != null)
        {
            return footer.isVisible();
        }
        else
        {
            return false;
        }
    }

    public PadFooter getFooter()
    {
        return footer;
    }

    /**
     * These add and remove overrides send subclass components into contentPanel, which is why the
     * constructor and setBanned call super.add and super.remove directly to place the chrome.
     */
    public Component add(Component component)
    {
        return contentPanel.add(component);
    }

    public void add(Component component, Object constraints)
    {
        contentPanel.add(component, constraints);
    }

    public void remove(Component component)
    {
        contentPanel.remove(component);
    }

    public void remove(int index)
    {
        contentPanel.remove(index);
    }

    public void removeAll()
    {
        contentPanel.removeAll();
    }

    /**
     * contentPanel is checked for null because JPanel's own constructor can call setBackground
     * before this constructor has assigned the field.
     */
    public void setBackground(Color bg)
    {
        super.setBackground(bg);

        if (disclaimerPanel != null)
        {
            disclaimerPanel.setBackground(bg);
        }

        if (contentPanel != null)
        {
            contentPanel.setBackground(bg);
        }
    }

    //! Gets the content panel of this pad
    public JPanel getRealPanel()
    {
        return contentPanel;
    }

    //! Gets the state that the pad is associated with
    public LiveChartState getState()
    {
        return state;
    }

    //! Gets the title bar for the pad
    public TitlebarPanel getTitlebarPanel()
    {
        return titlebarPanel;
    }

    //! Returns the pad's ID
    public String getId()
    {
        return padId;
    }

    //! Gets the pads type
    public String getType()
    {
        // Uses padType when it is set, and otherwise asks the repository for the type registered
        // for this class.
        return CommonUtils.stringOrDefault(padType, LCPadRepository.getTypeForClass(getClass()));
    }

    //! Gets the properties to be used when the pad is copied out
    public LCSessionProperties getCopyOutProperties()
    {
        return getProperties();
    }

    //! Gets the properties for this pad
    public LCSessionProperties getProperties()
    {
        // Builds a fresh property set on each call. "unlinked" stores the inverse of isLinked,
        // "linkgroup" is written only for linkable or source pads, and "footer" only when a footer
        // exists. Subclasses extend this set; copy, cut and defaults all start from it.
        LCSessionProperties properties = new LCSessionProperties();

        properties.setProperty("id", padId);
        properties.setProperty("type", getType());

        properties.setBoolean("unlinked", !isLinked());

        if (isLinkable() || isLinkSource())
        {
            properties.setProperty("linkgroup", linkGroup.toString());
        }

        properties.setBoolean("titlebar", titlebarPanel.isVisible());

        if (footer != null)
        {
            properties.setBoolean("footer", footer.isVisible());
        }

        properties.setBoolean("showtitle", showTitle);
        properties.setBoolean("showicon", showIcon);

        return properties;
    }

    //! Gets properties for this pad that can be saved as defaults. This is a subset of the regular
    //! pad properties.
    public LCSessionProperties getSavableProperties()
    {
        // Makes per-pad values generic. It drops id and type, rewrites any group other than nolink
        // to linkall, drops symbol keys unless SAVE_SYMBOL_AS_DEFAULT is on, and adds the
        // stand-alone frame's position and size, which detachAt and applyDefaultProperties read
        // back.
        LCSessionProperties properties = getProperties();

        // Remove vital info that is unique to each pad
        properties.remove("id");
        properties.remove("type");

        if (linkGroup != LinkGroup.nolink)
        {
            properties.setProperty("linkgroup", LinkGroup.linkall.toString());
        }

        if (!LCProperties.getInstance().getBoolean("SAVE_SYMBOL_AS_DEFAULT"))
        {
            properties.remove("symbol");
            properties.remove("symbols");
        }

        StandAlonePadFrame standAlone = getStandAlonePadFrame();

        if (standAlone != null)
        {
            properties.put("frame.x", String.valueOf(standAlone.getX()));
            properties.put("frame.y", String.valueOf(standAlone.getY()));
            properties.put("frame.width", String.valueOf(standAlone.getWidth()));
            properties.put("frame.height", String.valueOf(standAlone.getHeight()));
        }

        return properties;
    }

    /**
     * Lighter than refreshPad: it only refreshes the titlebar and footer colors, with no scroll
     * bar, repaint or auto-hide work.
     */
    public void refreshChrome()
    {
        // Refreshes the titlebars
        if (titlebarPanel != null)
        {
            titlebarPanel.refresh();
        }

        if (footer != null)
        {
            footer.updateColors();
        }
    }

    /**
     * Sets the internal properties of this pad. This <b><u>does not</u></b> set things like
     * bounds (i.e. location/size).
     *
     * @param properties the properties to apply
     */
    public void setProperties(LCSessionProperties properties)
    {
        // The saved titlebar flag is applied only when auto-hide is off, since auto-hide sets
        // visibility by focus. Each later key is applied only when present, so a partial property
        // set leaves the other settings alone.
        if (!autoHideTitlebars())
        {
            setTitlebarVisible(properties.getBoolean("titlebar", isTitlebarVisible()));
        }

        if (footer != null && properties.containsKey("footer"))
        {
            setFooterVisible(properties.getBoolean("footer", isFooterVisible()));
        }

        if (properties.containsKey("showtitle"))
        {
            setShowTitle(properties.getBoolean("showtitle", showTitle));
        }

        if (properties.containsKey("showicon"))
        {
            setShowIcon(properties.getBoolean("showicon", showIcon));
        }

        if (bannedPanel != null)
        {
            bannedPanel.refreshColors();
        }
    }

    /**
     * Applies the default properties for this pad and records the change for undo.
     */
    public final void applyDefaultProperties()
    {
        // Undo is suspended while the defaults are applied, and the current properties are taken
        // before any change so they can serve as the undo snapshot; setEnabledAndRecord then
        // restores the earlier enabled state and records the action.
        final boolean oldState = UndoManager.getInstance().suspend();
        LCSessionProperties oldProperties = getProperties();

        LCSessionProperties properties = PadUtils.getDefaultProperties(getType());

        // Mark the properties as a forced reset
        properties.setBoolean("forcereset", true);

        setProperties(properties);

        // A pad in its own frame is also resized to the default frame size, keeping the current
        // width or height for any key that is missing.
        if (getStandAlonePadFrame() != null)
        {
            StandAlonePadFrame frame = getStandAlonePadFrame();
            LCSessionProperties defProperties = PadUtils.getDefaultProperties(getType());

            if (defProperties != null)
            {
                int width = defProperties.getInt("frame.width", frame.getWidth());
                int height = defProperties.getInt("frame.height", frame.getHeight());

                frame.setSize(width, height);
            }
        }

        // Apply the default symbol, if any
        if (properties.containsKey("symbol"))
        {
            // The symbol only changes when the defaults hold one, so defaults saved without
            // SAVE_SYMBOL_AS_DEFAULT keep the current symbol.
            setSymbol(properties.getProperty("symbol"));
        }

        // Activate the pad if needed
        if (isHibernated() || needsActivation())
        {
            // A hibernated pad, or one whose subclass asks for it, is activated so the defaults
            // take effect.
            activate();
        }

        UndoManager.getInstance().setEnabledAndRecord(oldState,
                                                      UndoActionId.pad_apply_dflt_props, this,
                                                      oldProperties,
                                                      new LCSessionProperties());
    }

    /**
     * Hook that lets applyDefaultProperties activate a pad that is already active.
     */
    protected boolean needsActivation()
    {
        return false;
    }

    /**
     * Saves the default properties from this pad to be used for all new pads.
     */
    public void saveDefaultProperties()
    {
        // The stored defaults for this type are read before PadUtils overwrites them, so the undo
        // record holds the previous defaults.
        final boolean oldState = UndoManager.getInstance().suspend();
        LCSessionProperties oldProperties = PadUtils.getDefaultProperties(getType());

        PadUtils.setDefaults(this);

        UndoManager.getInstance().setEnabledAndRecord(oldState,
                                                      UndoActionId.pad_save_dflt_props, this,
                                                      oldProperties,
                                                      new LCSessionProperties());
    }

    /**
     * Clears the frame's sizeChanged flag; it has no effect when the pad is not in a stand-alone
     * frame.
     */
    public final void resetStandAloneFrame()
    {
        if (getStandAlonePadFrame() != null)
        {
            StandAlonePadFrame standAlonePadFrame = getStandAlonePadFrame();
            standAlonePadFrame.sizeChanged = false;
        }
    }

    //! Disposes the pad
    public void dispose()
    {
        // Stop listening to state changes
        state.removeListener(this);

        // Runs after the listener is removed so that no broadcast reaches a pad that is being torn
        // down; the undo stack for this context is cleared last.
        Container parent = getParent();

        if (parent != null)
        {
            parent.remove(this);
        }

        // Clears out any undos for this pad
        UndoManager.getInstance().clearStack(this);
    }

    /**
     * Moves the pad into the hibernated state from the active state. The hibernated state is the
     * default state at start-up.
     */
    public void hibernate()
    {
        // Calling this twice has no extra effect; once hibernated, the pad stops receiving symbol
        // broadcasts until activate registers it again.
        if (!hibernated)
        {
            state.removeListener(this);
            hibernated = true;
        }
    }

    /**
     * Gets the number of remaining pads of this type that are allowed to be created.
     */
    public final int getRemainingCount()
    {
        // A negative max means unlimited and is reported as 1000000000, while an unknown type
        // reports 0. With a max of 3 and 2 active pads the result is 1; with 4 active the result
        // is clamped to 0 rather than going negative.
        LCPadContainer lcPadContainer = state.getLcPadContainer();
        LCPadInfo info = lcPadContainer.getPadInfo(padType);

        if (info != null)
        {
            int total = info.getMax();

            if (total >= 0)
            {
                Set activePads = lcPadContainer.getAllActivePads(padType);
                return Math.max(0, total - (activePads == null ? 0 : activePads.size()));
            }
            else
            {
                return 1000000000;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Moves the pad to the active state from the hibernated state.
     *
     * @return true if the activation was successful, false otherwise.
     * @see LCPad#hibernate
     */
    public boolean activate()
    {
        // An active pad returns true at once. A hibernated pad is banned and stays hibernated when
        // its type is unknown or no instances are left; otherwise any earlier ban is lifted and
        // the pad registers for state changes.
        if (hibernated)
        {
            LCPadContainer lcPadContainer = state.getLcPadContainer();
            LCPadInfo info = lcPadContainer.getPadInfo(padType);

            if (info == null)
            {
                setBanned(true, languageManager.format3("comp.lcpad.notenttmpl", new Object[] {getType()}));
                return false;
            }

            if (getRemainingCount() == 0)
            {
                int max = info.getMax();

                setBanned(true,
                          info.getLabel() + " - " +
                          languageManager.format3("comp.lcpad.alracttmpl", max));

                return false;
            }
            else if (banned)
            {
                setBanned(false, "");
            }

            state.addListener(this);
            hibernated = false;
        }

        return true;
    }

    /**
     * Gets the hibernation state of the pad.
     *
     * @return true if the pad is in hibernation, false otherwise.
     */
    public boolean isHibernated()
    {
        return hibernated;
    }

    /**
     * Gets the banned state of the pad. A pad will not be active if it is banned.
     *
     * @return true if the pad is banned, false otherwise.
     */
    public boolean isBanned()
    {
        return banned;
    }

    /**
     * Sets the banned state of the pad. A banned pad shows a message in place of its content.
     *
     * @param                banned true if the pad is to be banned, false otherwise.
     * @param                message a message to describe the banned state.
     */
    protected void setBanned(boolean banned, String message)
    {
        // Replaces whatever occupies the center slot, either the content or the banned panel, with
        // the panel for the new state. The banned panel is filled with the message first, and the
        // titlebar's scrolling line is hidden while banned.
        if (bannedPanel == null)
        {
            bannedPanel = new BannedPanel();
        }

        bannedPanel.setMessage(message);

        // Remove whatever panel is there
        for (int i = 0, count = getComponentCount(); i < count; i++)
        {
            Component component =
                (disclaimerPanel == null ? super.getComponent(i) : disclaimerPanel.getComponent(i));

            if (component == contentPanel || component == bannedPanel)
            {
                if (disclaimerPanel == null)
                {
                    super.remove(i);
                }
                else
                {
                    disclaimerPanel.remove(i);
                }

                break;
            }
        }

        // The slot lives on this panel in the plain layout and on disclaimerPanel when the
        // disclaimer strips are shown.
        JPanel panel = banned ? bannedPanel : contentPanel;
        if (disclaimerPanel == null)
        {
            super.add(panel, BorderLayout.CENTER);
        }
        else
        {
            disclaimerPanel.add(panel, BorderLayout.CENTER);
        }

        getTitlebarPanel().setScrollingLineVisible(!banned);

        this.banned = banned;

        // Refresh contents
        validate();
        // validate and repaint are needed because the panel swap happens after layout, and without
        // them the old panel would stay on screen.
        repaint();
    }

    /**
     * Duplicates the pad and returns it as a new pad. Only the properties are copied.
     */
    public LCPad duplicate()
    {
        // Removing "id" lets the new pad take a fresh counter-based id, while the type and every
        // other copy-out property carry over.
        LCSessionProperties props = getCopyOutProperties();
        props.remove("id");

        return LCPadRepository.createPad(getType(), props);
    }

    /**
     * Gets the symbol description to display on the tooltip when hovering the mouse on the title
     * bar. This implementation returns the symbol on the pad.
     *
     * @return the symbol description
     */
    protected String getTitlebarTooltipSymbolDescription()
    {
        // Feeds the hover tooltip in the constructor's motion listener; subclasses can return a
        // richer description.
        return getSymbol();
    }

    /**
     * Gets an image for this pad.
     *
     * @return the image to use, or null if there is none.
     */
    public Image getImage()
    {
        // Both image getters return null here, meaning no image; subclasses override them.
        return null;
    }

    public Image getLargeImage()
    {
        return null;
    }

    public boolean hasSymbolChooser()
    {
        return false;
    }

    //! Checks for whether the pad can be moved
    public final boolean canMove()
    {
        // This and the other can* checks ask the container about this pad's type and return false
        // when there is no container.
        LCPadContainer lcPadContainer = getLCPadContainer();
        return lcPadContainer != null && lcPadContainer.canMove(getType()) ? true : false;
    }

    //! Checks for whether the pad can be attached to the parent window
    public boolean canAttach()
    {
        LCPadContainer lcPadContainer = getLCPadContainer();
        return lcPadContainer != null && lcPadContainer.canAttach(getType()) ? true : false;
    }

    //! Checks for whether the pads can be detached from the parent window
    public boolean canDetach()
    {
        LCPadContainer lcPadContainer = getLCPadContainer();
        return lcPadContainer != null && lcPadContainer.canDetach(getType());
    }

    //! Checks for whether the pad can be copied in any containing layout
    public final boolean canCopy()
    {
        LCPadContainer lcPadContainer = getLCPadContainer();
        return lcPadContainer != null && lcPadContainer.canCopy(getType()) ? true : false;
    }

    //! Checks for whether the pad can contain additional pads
    public final boolean canAddInside()
    {
        LCPadContainer lcPadContainer = getLCPadContainer();
        return lcPadContainer != null && lcPadContainer.canAddInside(getType()) ? true : false;
    }

    //! Checks for whether the pad can be closed. Subclasses may override this
    //! to restrict closing for certain pads.
    public boolean canClose()
    {
        // A detached pad is checked against the detached-close rule and an attached pad against
        // the inner-close rule.
        LCPadContainer lcPadContainer = getLCPadContainer();
        if (lcPadContainer != null)
        {
            String padType = getType();
            if (isDetached() && lcPadContainer.canCloseDetached(padType) ||
                !isDetached() && lcPadContainer.canCloseInner(padType))
            {
                return true;
            }
        }

        return false;
    }

    //! Gets the container where this pad resides
    public LCPadContainer getLCPadContainer()
    {
        return state.getLcPadContainer();
    }

    /**
     * Walks the parent chain to the root, which is a window when the pad is showing;
     * getStandAlonePadFrame tests this root.
     */
    public Container getTopContainer()
    {
        Container container = this;
        while (container.getParent() != null)
        {
            container = container.getParent();
        }
        return container;
    }

    public String getSymbolForAction(SymbolActionType actionType)
    {
        return getSymbol();
    }

    //! Gets the symbol that this component is working with.
    public String getSymbol()
    {
        // The titlebar holds the current symbol, so the pad has no separate symbol field.
        return getTitlebarPanel().getSymbolValue();
    }

    //! Sets the symbol that this component is working with.
    public void setSymbol(String symbol)
    {
        // The widgetsymbolchanged action fires only for a non-empty symbol that differs from the
        // current one, and it fires before the titlebar updates, passing the old symbol or an
        // empty string. An empty or null symbol still reaches the titlebar.
        if (!CommonUtils.isEmpty(symbol))
        {
            String oldSymbol = getSymbol();

            if (!symbol.equals(oldSymbol))
            {
                HtmlActionManager.getInstance().invokeAction(
                    this, HtmlActionManager.HtmlAction.widgetsymbolchanged, GuiUtil.getWidgetId(this),
                    symbol, CommonUtils.stringOrDefault(oldSymbol, ""));
            }
        }

        getTitlebarPanel().setSymbol(symbol);
    }

    /**
     * Applies the specified symbol with the specified data. Data is specific
     * to the context of a symbol and may be null.
     *
     * @param symbol the symbol to apply
     * @param data   additional data that comes with the symbol
     */
    public void applySymbol(String symbol, Object data)
    {
        // The default ignores the data; subclasses that use extra symbol data override this.
        setSymbol(symbol);
    }

    public void setSymbolFromString(String symbol)
    {
        setSymbol(symbol);
    }

    /**
     * Without pad info quick symbol entry is refused; otherwise the "canacceptsymbol" pad info
     * flag decides.
     */
    public boolean isQuickSymbolAllowed()
    {
        LCPadInfo info = getPadInfo();
        if (info == null)
        {
            return false;
        }
        else
        {
            return info.getBooleanProperty("canacceptsymbol");
        }
    }

    /**
     * Called from onSymbolChange instead of setSymbol while hibernated, so a subclass can keep the
     * symbol for later.
     */
    protected void setHibernatedSymbol(String symbol) { }

    /**
     * Detached pads show no highlight. The side and target are recomputed, and drawing happens
     * only when either changed. A browser pad target is shown by painting this pad's border and
     * hiding the glass pane; other targets are drawn by the highlight glass pane. A null location
     * resets side to -1, which hides the glass pane.
     */
    private void highlightDropTarget(Point location, String dragDescription)
    {
        if (isDetached())
        {
            return;
        }

        RootPaneContainer rootPaneContainer =
            (RootPaneContainer) GuiUtil.findAncestorOfClassOrSubclass(this, RootPaneContainer.class, true);

        if (rootPaneContainer != null)
        {
            Component component = rootPaneContainer.getGlassPane();

            if (component instanceof HighlightGlassPane)
            {
                HighlightGlassPane panel = (HighlightGlassPane) component;
                int oldSide = side;
                JPanel oldSelectedPanel = selectedPanel;

                setSelectedEdgeAndPanel(location);

                if (oldSide != side || oldSelectedPanel != selectedPanel)
                {
                    if (oldSelectedPanel != selectedPanel)
                    {
                        // Leaving a browser pad target clears the border highlight that was
                        // painted for it.
                        if (oldSelectedPanel instanceof BrowserPad)
                        {
                            border.highlightSide = -1;
                            border.paintBorder(this, getGraphics(), 0, 0, getWidth(), getHeight());
                        }
                    }

                    if (selectedPanel instanceof BrowserPad)
                    {
                        border.highlightSide = side;
                        border.paintBorder(this, getGraphics(), 0, 0, getWidth(), getHeight());

                        panel.setVisible(false);
                        return;
                    }

                    panel.setPanel(selectedPanel);
                    panel.setDescription(dragDescription);
                    panel.setSide(side);
                    panel.setVisible(side != -1);
                    panel.repaint();
                }
            }
        }
    }

    // Sides: 0 = top, 1 = right, 2 = bottom, 3 = left
    protected void setSelectedEdgeAndPanel(Point hotspot)
    {
        // Both values are reset first, so a null hotspot leaves no side and no target.
        side = -1;
        selectedPanel = null;

        if (hotspot != null)
        {
            // Walk up the parent chain looking for a splitter panel whose edge is near the hotspot
            Container previous = this;
            Container container = getParent();

            // The edge zone is a quarter of the pad's size, capped at 40 pixels: a 300-pixel-wide
            // pad gives 40, while a 100-pixel-wide pad gives 25.
            int extentX = getWidth() / 4;
            int extentY = getHeight() / 4;

            if (extentX > 40)
            {
                extentX = 40;
            }

            if (extentY > 40)
            {
                extentY = 40;
            }

            // sx and sy start in pad coordinates; adding each level's offset below moves them into
            // the coordinate space of the container being tested.
            int sx = hotspot.x;
            int sy = hotspot.y;

            while (container != null)
            {
                sx += previous.getX();
                sy += previous.getY();
                // Distances from the hotspot to the container's right and bottom edges.
                int right = container.getWidth() - sx;
                int bottom = container.getHeight() - sy;

                if (container instanceof JPanel)
                {
                    // Only splitter panels are tested, and the loop keeps climbing, so an outer
                    // splitter that also matches replaces an inner one. For the left and right
                    // sides sx must also be below both vertical distances, which resolves corners.
                    // With the hotspot at (10, 100) in a 200x300 splitter, sx is 10, below 40, 100
                    // and 200, so side 3 is chosen.
                    if (container.getLayout() instanceof SplitterLayout)
                    {
                        if (sx < extentX && sx < sy && sx < bottom)
                        {
                            side = 3;
                            selectedPanel = (JPanel) container;
                        }
                        else if (right < extentX && right < sy && right < bottom)
                        {
                            side = 1;
                            selectedPanel = (JPanel) container;
                        }
                        else if (sy < extentY)
                        {
                            side = 0;
                            selectedPanel = (JPanel) container;
                        }
                        else if (bottom < extentY)
                        {
                            side = 2;
                            selectedPanel = (JPanel) container;
                        }
                    }
                }

                previous = container;
                container = container.getParent();
            }

            if (selectedPanel != null)
            {
                // For top or bottom, a splitter exactly as wide as the pad targets the pad itself;
                // for left or right, the same applies to height.
                boolean vertical = side == 0 || side == 2;

                if (vertical && selectedPanel.getWidth() == getWidth() ||
                    !vertical && selectedPanel.getHeight() == getHeight())
                {
                    // The panel spans this pad along that edge, so choose the pad itself instead.
                    selectedPanel = this;
                }
            }
            else
            {
                // We did not find a nearby component, so pick the entire pad as the default.
                float cx = getWidth();
                float cy = getHeight();

                // A pad with no size keeps side -1, and no target is chosen.
                if (cx <= 0 || cy <= 0)
                {
                    return;
                }

                // These are the hotspot's distances to the left, right, top and bottom edges as
                // fractions of the pad size.
                float x = hotspot.x / cx;
                float y = (cx - hotspot.x) / cx;
                float s = hotspot.y / cy;
                float t = (cy - hotspot.y) / cy;

                // The smallest fraction wins, with ties going to left, then right, then top. For a
                // 200x100 pad and hotspot (150, 20), the fractions are 0.75, 0.25, 0.2 and 0.8, so
                // top (0) is chosen.
                if (x <= y && x <= s && x <= t)
                {
                    side = 3;
                }
                else if (y <= s && y <= t)
                {
                    side = 1;
                }
                else if (s <= t)
                {
                    side = 0;
                }
                else
                {
                    side = 2;
                }

                selectedPanel = this;
            }
        }
    }

    /**
     * Converts the event location from the drop target's component into this pad's coordinates; it
     * returns (0, 0) when there is no event or the source is not a DropTarget.
     */
    private Point getDropPoint(DropTargetDragEvent dtde)
    {
        if (dtde != null)
        {
            Object source = dtde.getSource();

            if (source instanceof DropTarget)
            {
                DropTarget dropTarget = (DropTarget) source;
                Component component = dropTarget.getComponent();

                return GuiUtil.translatePoint(component, dtde.getLocation(),
                                              this);
            }
        }

        return new Point(0, 0);
    }

    /**
     * Reacts only to pad drags over a pad inside an LCPadLayout. A move of this same pad is not
     * highlighted. If reading the payload fails, the error is logged and canDrop stays true, so
     * the highlight still shows.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        if (PadUtils.isPadDragEvent(dtde))
        {
            // Check that this pad is in an LCPadLayout
            final LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

            if (lcPadLayout == null)
            {
                return;
            }

            int dropAction = dtde.getDropAction();
            boolean canDrop = true;

            try
            {
                if (dropAction == DnDConstants.ACTION_MOVE &&
                    dtde.isDataFlavorSupported(LCPadTransferable.FLAVOR))
                {
                    Transferable transferable = dtde.getTransferable();
                    LCPadTransferable padTransferable =
                        (LCPadTransferable) transferable.getTransferData(LCPadTransferable.FLAVOR);

                    LCPad lcPad = padTransferable.getLcPad();

                    // Don't allow dropping a pad on itself
                    canDrop = this != lcPad;
                }
            }
            catch (UnsupportedFlavorException e)
            {
                logger.error("", e);
            }
            catch (IOException e)
            {
                logger.error("", e);
            }

            if (canDrop)
            {
                Point dropPoint = getDropPoint(dtde);
                highlightDropTarget(dropPoint, PadUtils.getPadDragDescription(dtde));
            }
        }
    }

    /**
     * A null location resets side and target, so the highlight disappears.
     */
    public void dragExit(DropTargetEvent dte)
    {
        highlightDropTarget(null, null);
    }

    /**
     * Runs the same checks as dragEnter on every movement, so the highlighted side follows the
     * pointer.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
        if (PadUtils.isPadDragEvent(dtde))
        {
            // Check that this pad is in an LCPadLayout
            final LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

            if (lcPadLayout == null)
            {
                return;
            }

            int dropAction = dtde.getDropAction();
            boolean canDrop = true;

            try
            {
                if (dropAction == DnDConstants.ACTION_MOVE &&
                    dtde.isDataFlavorSupported(LCPadTransferable.FLAVOR))
                {
                    Transferable transferable = dtde.getTransferable();
                    LCPadTransferable padTransferable =
                        (LCPadTransferable) transferable.getTransferData(LCPadTransferable.FLAVOR);

                    LCPad lcPad = padTransferable.getLcPad();

                    // Don't allow dropping a pad on itself
                    canDrop = this != lcPad;
                }
            }
            catch (UnsupportedFlavorException e)
            {
                logger.error("", e);
            }
            catch (IOException e)
            {
                logger.error("", e);
            }

            if (canDrop)
            {
                Point dropPoint = getDropPoint(dtde);
                highlightDropTarget(dropPoint, PadUtils.getPadDragDescription(dtde));
            }
        }
    }

    /**
     * Uses the side and target panel set by the last drag highlight. Each branch copies them into
     * locals before invokeLater, because the highlightDropTarget(null, null) call at the end
     * resets the fields before the deferred work runs. Drops that are neither a pad nor pad info
     * go to the applet as a possible file drop.
     */
    public void drop(DropTargetDropEvent dtde)
    {
        final LCPadContainer container = getLCPadContainer();
        int dropAction = dtde.getDropAction();

        if (dtde.isDataFlavorSupported(LCPadTransferable.FLAVOR) ||
            dtde.isDataFlavorSupported(LCPadInfoTransferable.FLAVOR))
        {
            // Check that this pad is in an LCPadLayout
            final LCPadLayout dropLayout = LCPadLayout.findLayout(this);

            if (dropLayout == null)
            {
                return;
            }

            if (dtde.isDataFlavorSupported(LCPadTransferable.FLAVOR))
            {
                try
                {
                    Transferable transferable = dtde.getTransferable();
                    LCPadTransferable padTransferable =
                        (LCPadTransferable) transferable.getTransferData(LCPadTransferable.FLAVOR);

                    final LCPad dragged = padTransferable.getLcPad();

                    // A pad dropped from its own frame is always moved back in, never copied.
                    if (dragged.isDetached())
                    {
                        dropAction = DnDConstants.ACTION_MOVE;
                    }

                    if (dropAction == DnDConstants.ACTION_COPY)
                    {
                        // Copies need the dragged type to allow copying, and relocatePad receives
                        // the pad itself together with the stored side and target.
                        if (dragged.canCopy())
                        {
                            final int side = this.side;
                            final JPanel panel = this.selectedPanel;

                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public final void run()
                                {
                                    dropLayout.relocatePad(dragged, panel, side);
                                    container.validateLayout();
                                }
                            });
                        }
                    }
                    else if (dragged != this && (!dragged.isDetached() || dragged.canAttach()))
                    {
                        final int side = this.side;
                        final JPanel panel = this.selectedPanel;

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public final void run()
                            {
                                // Remove from the other layout
                                LCPadLayout otherLCPadLayout = LCPadLayout.findLayout(dragged);

                                // When the pad comes from another layout it is removed there and
                                // inserted here, and both panels are validated; within one layout
                                // a single movePad call is enough.
                                if (otherLCPadLayout != null && otherLCPadLayout != dropLayout)
                                {
                                    otherLCPadLayout.removePad(dragged);
                                    dropLayout.insertPad(dragged, panel, side);

                                    dragged.getTitlebarPanel().refreshButtonPanel();

                                    otherLCPadLayout.getPanel().validate();
                                    dropLayout.getPanel().validate();
                                }
                                else
                                {
                                    dropLayout.movePad(dragged, panel, side);
                                    dropLayout.getPanel().validate();
                                }
                            }
                        });
                    }

                }
                catch (UnsupportedFlavorException e)
                {
                    logger.error("", e);
                }
                catch (IOException e)
                {
                    logger.error("", e);
                }
            }
            else if (dtde.isDataFlavorSupported(LCPadInfoTransferable.FLAVOR))
            {
                try
                {
                    Transferable transferable = dtde.getTransferable();
                    final LCPadInfoTransferable infoTransferable =
                        (LCPadInfoTransferable) transferable.getTransferData(
                            LCPadInfoTransferable.FLAVOR);

                    final LCPadInfo lcPadInfo = infoTransferable.getLcPadInfo();

                    int side = this.side;
                    JPanel panel = this.selectedPanel;

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public final void run()
                        {
                            // Dropping a pad info entry creates a new pad of that type next to the
                            // chosen target, using the properties carried by the drag.
                            container.createPad(lcPadInfo.getType(),
                                                infoTransferable.getProperties(), side, panel,
                                                dropLayout, false);

                            container.validateLayout();
                        }
                    });
                }
                catch (UnsupportedFlavorException e)
                {
                    logger.error("", e);
                }
                catch (IOException e)
                {
                    logger.error("", e);
                }
            }

            // Completion is reported as successful for any pad or pad info payload, including
            // those the branches above ignored.
            dtde.dropComplete(true);
        }
        else if (container instanceof MonsoonApplet)
        {
            ((MonsoonApplet) container).tryDropFileHere(dtde);
        }

        dropAction = dtde.getDropAction();
        // Clears the highlight after the deferred layout work has been queued.
        highlightDropTarget(null, null);
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }

    //! Close the pad if it's a constituent of an external frame or
    //! remove it from the parent layout if it's not.
    public final void close()
    {
        // A pad in its own frame closes the frame; otherwise the layout closes the pad. In both
        // cases the widgetclose action fires afterwards.
        if (getStandAlonePadFrame() != null)
        {
            StandAlonePadFrame standAlonePadFrame = getStandAlonePadFrame();
            standAlonePadFrame.close(true);
        }
        else
        {
            LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);
            if (lcPadLayout != null)
            {
                lcPadLayout.closePad(this);
                lcPadLayout.getPanel().validate();
            }

            getTitlebarPanel().refreshButtonPanel();
        }

        HtmlActionManager.getInstance().invokeAction(
            this, HtmlActionManager.HtmlAction.widgetclose, GuiUtil.getWidgetId(this));
    }

    //! Detaches the pad, or a copy of it, into an external frame.
    public void detach(boolean copy)
    {
        // The frame is centered over the main component, or placed at (0, 0) when no centered
        // location is available.
        Point location =
            GuiUtil.getCenteredLocation(this, GuiUtil.getMainComponent());

        detachAt(location == null ? 0 : location.x, location == null ? 0 : location.y, copy);
    }

    //! Detaches the pad at the specified location in the workspace.
    public void detachAt(int x, int y, boolean copy)
    {
        // The active workspace's browser pads are refreshed before the permission check, so this
        // runs even when the detach is then refused.
        LCPadContainer lcPadContainer = getLCPadContainer();

        if (lcPadContainer instanceof MonsoonApplet)
        {
            LCWorkspace workspace = ((MonsoonApplet) lcPadContainer).getWorkspaceManager().getActiveWorkspace();
            workspace.refreshBrowserPads();
        }

        // Moving a pad that is already detached is refused, but copying a detached pad is allowed.
        if (!canDetach() || !copy && isDetached())
        {
            return;
        }

        // Reset so that a copy, or a pad with no layout node, reports side -1 and no neighbour.
        sideBeforeDetach = -1;
        neighbourBeforeDetach = null;

        LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

        if (lcPadLayout != null)
        {
            if (!copy)
            {
                // Check which neighbour is this pad connected to
                LCPadLayoutNode node = lcPadLayout.findNode(this);

                if (node != null)
                {
                    int orientation = node.getOrientation();
                    Component leftC = node.getLeftComponent();
                    Component rightC = node.getRightComponent();

                    if (this == leftC)
                    {
                        // The side records where this pad sat next to its neighbour, using the
                        // codes 0 top, 1 right, 2 bottom, 3 left. A horizontal orientation maps to
                        // left/right, and any other value maps to top/bottom.
                        sideBeforeDetach = orientation == SplitterLayout.HORIZONTAL ? 3 : 0;

                        neighbourBeforeDetach = rightC;
                    }
                    else
                    {
                        sideBeforeDetach = orientation == SplitterLayout.HORIZONTAL ? 1 : 2;

                        neighbourBeforeDetach = leftC;
                    }
                }
            }

            // Remove from layout if necessary.
            if (!copy)
            {
                // Removal comes after the neighbour lookup, because findNode needs the pad still
                // inside the layout.
                lcPadLayout.removePad(this);
            }

            boolean undecorated = false;

            // A copy taken from a detached pad keeps its frame's undecorated setting.
            if (isDetached() && copy)
            {
                StandAlonePadFrame frame = getStandAlonePadFrame();

                if (frame != null)
                {
                    undecorated = frame.isUndecorated();
                }
            }

            // Starts at 900x600, and saved frame defaults then override both the size and the x
            // and y arguments; for example, a saved frame.x of 50 replaces the centered x.
            int width = 900, height = 600;

            LCSessionProperties padDefaults = PadUtils.getDefaultProperties(getType());

            if (padDefaults != null)
            {
                x = padDefaults.getInt("frame.x", x);
                y = padDefaults.getInt("frame.y", y);
                width = padDefaults.getInt("frame.width", width);
                height = padDefaults.getInt("frame.height", height);
            }

            // A copy puts a duplicate in the new frame and leaves this pad in place; a move frames
            // this pad itself.
            StandAlonePadFrame standAlonePadFrame =
                new StandAlonePadFrame(copy ? duplicate() : this, width, height, undecorated);

            standAlonePadFrame.setLocation(x, y);
            standAlonePadFrame.setVisible(true);

            // Validates the layout the pad was taken from, since lcPadLayout was found before the
            // removal.
            lcPadLayout.getPanel().validate();
        }
    }

    //! Moves the pad from its external frame back into the container's layout
    public void reattach()
    {
        // Does nothing unless the pad sits in a stand-alone frame. The frame is released before
        // insertion so the pad has no frame parent when the container puts it back.
        StandAlonePadFrame standAlonePadFrame = getStandAlonePadFrame();

        if (standAlonePadFrame != null)
        {
            // Release this panel from the external frame
            standAlonePadFrame.releaseFrame();

            // Attach it back to the container
            LCPadContainer lcPadContainer = getLCPadContainer();
            lcPadContainer.insertPadInLayout(this);
            titlebarPanel.refreshButtonPanel();

            // Validate the layout for 'this'
            LCPadLayout lcPadLayout = lcPadContainer.getLCPadLayout();

            if (lcPadLayout != null)
            {
                lcPadLayout.getPanel().validate();
            }
        }
    }

    /**
     * Gives the side codes 0 top, 1 right, 2 bottom, 3 left relative to neighbourBeforeDetach, or
     * -1 when nothing was recorded.
     */
    public int getSideBeforeDetach()
    {
        return sideBeforeDetach;
    }

    public Component getNeighbourComponentBeforeDetach()
    {
        return neighbourBeforeDetach;
    }

    //! Retrieves the external frame if this pad is contained in one
    public StandAlonePadFrame getStandAlonePadFrame()
    {
        Container container = getTopContainer();

        if (container instanceof StandAlonePadFrame)
        {
            return (StandAlonePadFrame) container;
        }
        else
        {
            return null;
        }
    }

    public boolean isDetached()
    {
        // Climbs until it meets a pad container or an external workspace window. The pad counts as
        // detached only when neither is found, which also holds for a pad with no parent; a pad
        // inside an external workspace window is attached.
        Container container = this;

        while (container != null && !(container instanceof LCPadContainer) &&
               !(container instanceof ExternalWorkspaceWindow))
        {
            container = container.getParent();
        }

        return container == null;
    }

    public final void restoreInLayout()
    {
        LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

        if (lcPadLayout != null)
        {
            lcPadLayout.adjustSplittersFor(this);
        }
    }

    public final void maximizeInLayout()
    {
        LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

        if (lcPadLayout != null)
        {
            lcPadLayout.resetSplitters(this);
        }
    }

    /**
     * Maximizes when the layout reports the pad unobstructed and restores otherwise; it does
     * nothing outside a layout.
     */
    public void toggleMaximizeInLayout()
    {
        LCPadLayout lcPadLayout = LCPadLayout.findLayout(this);

        if (lcPadLayout != null)
        {
            if (lcPadLayout.isPadUnobstructed(this))
            {
                maximizeInLayout();
            }
            else
            {
                restoreInLayout();
            }
        }
    }

    /**
     * Decides whether the pad follows symbol broadcasts; it gates the link group setup, setLinked,
     * isLinked and onSymbolChange.
     */
    public abstract boolean isLinkable();

    public boolean isLinkSource()
    {
        return false;
    }

    //! Sets the link group
    public void setLinkGroup(LinkGroup linkGroup)
    {
        // The group is mirrored to the titlebar so its link indicator stays in step.
        this.linkGroup = linkGroup;
        getTitlebarPanel().setLinkGroup(linkGroup);
    }

    //! Gets the current link group
    public LinkGroup getLinkGroup()
    {
        return linkGroup;
    }

    //! Sets the linked flag.
    public void setLinked(boolean b)
    {
        // Non-linkable pads ignore the call, so their flag and titlebar stay unchanged.
        if (isLinkable())
        {
            linked = b;
            getTitlebarPanel().setLinked(b);
        }
    }

    //! Gets the linked flag, indicating if the pad allows passing on
    //! symbol updates or not.
    public boolean isLinked()
    {
        // Always false for non-linkable pads, whatever the stored flag holds.
        return linked && isLinkable();
    }

    public boolean isShowTitle()
    {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
        getTitlebarPanel().setShowTitle(showTitle);
    }

    public void setShowFooter(boolean showFooter)
    {
        setFooterVisible(showFooter);
    }

    public boolean isShowIcon()
    {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon)
    {
        this.showIcon = showIcon;

        // The stored flag keeps the user's choice, while the titlebar shows the icon only when the
        // container's "showpadicons" setting is also on (default true).
        LCSessionProperties properties =
            state.getLcPadContainer().getDefaultSessionProperties();

        boolean showPadIcons = properties.getBoolean("showpadicons", true);
        getTitlebarPanel().setShowIcon(showPadIcons && showIcon);
    }

    /**
     * Gets the Pad info for this type from the container.
     */
    public LCPadInfo getPadInfo()
    {
        // Returns the container's info for padType; activate handles the case where this is null.
        LCPadContainer container = getLCPadContainer();
        return container.getPadInfo(padType);
    }

    /**
     * This copies the state of the pad out to the clipboard and
     * closes the pad - i.e. it's a 'cut' operation.
     */
    public final void copyToClipboard()
    {
        // Cut is a copy to the container clipboard followed by close; nothing happens when there
        // is no clipboard.
        MonsoonClipboard clipboard = getLCPadContainer().getClipboard();

        if (clipboard != null)
        {
            clipboard.set(getType(), getProperties());
            close();
        }
    }

    /**
     * This copies the state of the pad out to the clipboard but leaves
     * the pad in place.
     */
    public final void copyWithoutClose()
    {
        MonsoonClipboard clipboard = getLCPadContainer().getClipboard();

        if (clipboard != null)
        {
            clipboard.set(getType(), getProperties());
        }
    }

    /**
     * Produces an image of this pad and copies it to the system clipboard.
     */
    public final void copyImageToClipboard()
    {
        // Zero-sized pads are skipped. The pad is painted into an RGB image on the calling thread,
        // and only the system clipboard write runs on a new thread, with failures logged.
        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0)
        {
            return;
        }

        final BufferedImage image =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        try
        {
            paint(image.getGraphics());
        }
        catch (Exception e)
        {
            logger.error("", e);
        }

        new Thread(new Runnable()
        {
            public final void run()
            {
                try
                {
                    ImageSelection imageSelection = new ImageSelection(image);
                    Clipboard sysClipboard =
                        Toolkit.getDefaultToolkit().getSystemClipboard();

                    sysClipboard.setContents(imageSelection, null);
                }
                catch (Exception e)
                {
                    logger.error("", e);
                }
            }
        }).start();
    }

    /**
     * The printing flag is set only for the duration of super.print. The try/finally makes sure
     * the flag is cleared and the original background restored even if printing throws.
     */
    public void print(Graphics g)
    {
        printing = true;

        Color oldBg = getBackground();

        if (printerFriendly)
        {
            setBackground(PrintUtils.white);
        }

        try
        {
            super.print(g);
        }
        finally
        {
            printing = false;

            if (printerFriendly)
            {
                setBackground(oldBg);
            }
        }
    }

    /**
     * Hook run by the print command; subclasses fill it, for example through printTable or
     * printWithInfo.
     */
    public void printPad() { }

    public boolean isPrintable()
    {
        return true;
    }

    protected final void printTable(PrinterFriendlyTable table)
    {
        PrintUtils.printPadTable(this, table);
    }

    protected final void printWithInfo(PrintableComponent component, BorderPrintInfo info)
    {
        PrintUtils.printComponent(this, component, info);
    }

    protected final void printBordered(PrintableComponent component, BorderPrintInfo info)
    {
        PrintUtils.printComponentScaled(this, component, info);
    }

    /**
     * Installs a move-only drop target on the given component, driven by the symbol listener
     * below.
     */
    protected void addDropTarget(Component component)
    {
        DropTargetListener listener = createSymbolDropListener();

        new DropTarget(component, DnDConstants.ACTION_MOVE, listener, true);
    }

    /**
     * Symbol payloads are applied to this pad; any other drag is forwarded to the pad's own drop
     * handling, so pad docking still works over child components. A drop with an empty or refused
     * symbol does nothing.
     */
    protected final DropTargetListener createSymbolDropListener()
    {
        return new DropTargetListener()
        {
            public final void dragOver(DropTargetDragEvent e)
            {
                if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR))
                {
                    GuiUtil.forwardDragOver(LCPad.this, e);
                }
            }

            public final void drop(DropTargetDropEvent e)
            {
                Transferable transferable = e.getTransferable();
                SymbolTransferable symbolTransferable = SymbolTransferable.fromTransferable(transferable);

                if (symbolTransferable == null)
                {
                    GuiUtil.forwardDrop(LCPad.this, e);
                    return;
                }

                String symbol = symbolTransferable.getSymbol();

                if (!CommonUtils.isEmpty(symbol) && acceptsSymbol(symbol))
                {
                    setSymbolWithData(symbol, symbolTransferable.getAdditionalData());
                }
            }

            public final void dragEnter(DropTargetDragEvent e)
            {
                GuiUtil.forwardDragEnter(LCPad.this, e);
            }

            public final void dragExit(DropTargetEvent e)
            {
                GuiUtil.forwardDragExit(LCPad.this, e);
            }

            public final void dropActionChanged(DropTargetDragEvent e)
            {
                GuiUtil.forwardDropActionChanged(LCPad.this, e);
            }
        };
    }

    /**
     * Symbol acceptance is decided by the shared state for this pad type.
     */
    protected boolean acceptsSymbol(String symbol)
    {
        return state.acceptsSymbolForPad(symbol, getType());
    }

    /**
     * Both symbol setters lead to applySymbol, which subclasses can override to use the data.
     */
    protected void setSymbolWithData(String symbol, Object data)
    {
        applySymbol(symbol, data);
    }

    protected void setSymbolOnly(String symbol)
    {
        setSymbolWithData(symbol, null);
    }

    protected final void addSelfDropTarget()
    {
        addDropTarget(this);
    }

    /**
     * With a visible titlebar, focus goes to the symbol drop-down when it is present and visible,
     * and to the titlebar otherwise; with a hidden titlebar it goes to the content panel.
     */
    public void focusContent()
    {
        TitlebarPanel titlebar = getTitlebarPanel();

        if (titlebar != null && titlebar.isVisible())
        {
            if (!hasSymbolChooser())
            {
                titlebar.requestFocus();
            }
            else
            {
                LCComboBox symbolDropDown = titlebarPanel.getSymbolChooser().getSymbolDropDown();

                if (!symbolDropDown.isVisible())
                {
                    titlebar.requestFocus();
                }
                else
                {
                    symbolDropDown.requestFocus();
                }
            }
        }
        else
        {
            contentPanel.requestFocus();
        }
    }

    /**
     * The state parameter hides the field of the same name. A linkable pad follows a broadcast
     * when the broadcaster's group links with this pad's group and the symbol suits this type. An
     * active pad sets the symbol; a hibernated pad passes it to setHibernatedSymbol.
     */
    public void onSymbolChange(LiveChartState state)
    {
        LinkGroup broadcasterLinkGroup = state.getLinkGroup();

        boolean linked = isLinkable() && broadcasterLinkGroup != null
                                         && broadcasterLinkGroup.linksWith(this.linkGroup);

        if (linked)
        {
            if (state.acceptsSymbolForPad(state.getSymbol(), getType()))
            {
                if (!isHibernated())
                {
                    setSymbol(state.getSymbol());
                }
                else
                {
                    setHibernatedSymbol(state.getSymbol());
                }
            }
        }
    }

    /**
     * Empty listener callbacks that subclasses override when they care about these changes.
     */
    public void onPortfolioChange(LiveChartState state)
    {

    }

    public void onTimeZoneChange(LiveChartState state)
    {

    }

    public void onParameterChanged(LiveChartState state, String name, String modifier, String newValue)
    {

    }

    // Paste sides: 0 = top, 1 = right, 2 = bottom, 3 = left, 4 = inside, 5 = outside
    public Command createCommand(ActionInfo actionInfo)
    {
        // Returns null for actions this class does not handle, and for PAD_POP when nothing
        // applies. PAD_POP checks the pad's state when the command is created, while the other
        // commands check at execution time.
        switch (actionInfo)
        {
        case PAD_SHOWTITLE:
            return new Command()
            {
                public final void execute()
                {
                    setShowTitle(!isShowTitle());
                }
            };

        case PAD_SHOWICON:
            return new Command()
            {
                public final void execute()
                {
                    setShowIcon(!isShowIcon());
                }
            };

        case PAD_MAXRESTORE:
            return new Command()
            {
                public final void execute()
                {
                    if (!isDetached())
                    {
                        toggleMaximize();
                    }
                }
            };

        case PAD_SHOWTITLEBAR:
            return new Command()
            {
                public final void execute()
                {
                    setTitlebarVisible(!getTitlebarPanel().isVisible());
                }
            };

        case PAD_POP:
            LCSessionProperties props = getLCPadContainer().getDefaultSessionProperties();
            if (!isDetached() && canDetach())
            {
                // The mode defaults to "popcopy". "pop" and "popcopy" both match the first test
                // and move the pad; a mode of "copy" detaches a copy.
                String mode = props.getProperty("pads.titlebar.popoutaction", "popcopy");

                if ("pop".equalsIgnoreCase(mode) || "popcopy".equalsIgnoreCase(mode))
                {
                    return new Command()
                    {
                        public final void execute()
                        {
                            detach(false);
                        }
                    };
                }
                else if ("copy".equalsIgnoreCase(mode) || "popcopy".equalsIgnoreCase(mode))
                {
                    return new Command()
                    {
                        public final void execute()
                        {
                            detach(true);
                        }
                    };
                }
            }
            else if (isDetached() && canAttach())
            {
                return new Command()
                {
                    public final void execute()
                    {
                        reattach();
                    }
                };
            }
            break;

        case PAD_CUT:
            return new Command()
            {
                public final void execute()
                {
                    if (getLCPadContainer().getClipboard() != null)
                    {
                        copyToClipboard();
                    }
                }
            };

        case PAD_COPY:
            return new Command()
            {
                public final void execute()
                {
                    if (getLCPadContainer().getClipboard() != null)
                    {
                        copyWithoutClose();
                    }
                }
            };

        case PAD_PASTE_IN:
            return new Command()
            {
                public final void execute()
                {
                    // Each paste command checks clipboard content and the type rules only when it
                    // runs, then creates the pad next to this one using the side code from the
                    // list above; this one uses code 4, inside.
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (!isDetached() && container.canAddInside(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                                4, LCPad.this);
                        }
                    }
                }
            };

        case PAD_PASTE_LEFT:
            return new Command()
            {
                public final void execute()
                {
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (!isDetached() && container.canAddInside(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                                3, LCPad.this);
                        }
                    }
                }
            };

        case PAD_PASTE_RIGHT:
            return new Command()
            {
                public final void execute()
                {
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (!isDetached() && container.canAddInside(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                                1, LCPad.this);
                        }
                    }
                }
            };

        case PAD_PASTE_TOP:
            return new Command()
            {
                public final void execute()
                {
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (!isDetached() && container.canAddInside(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                                0, LCPad.this);
                        }
                    }
                }
            };

        case PAD_PASTE_BOTTOM:
            return new Command()
            {
                public final void execute()
                {
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (!isDetached() && container.canAddInside(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                                2, LCPad.this);
                        }
                    }
                }
            };

        case PAD_PASTE_OUT:
            return new Command()
            {
                public final void execute()
                {
                    // Pasting out uses side code 5 with no reference pad, and is gated by the
                    // detached-add rule instead of the inside rule.
                    LCPadContainer container = getLCPadContainer();
                    MonsoonClipboard clip = container.getClipboard();

                    if (clip != null && clip.hasContent())
                    {
                        String type = clip.getPadType();

                        if (container.canAddDetached(type))
                        {
                            container.createPad(type, clip.getPadProperties(),
                                               5, null);
                        }
                    }
                }
            };

        case PAD_COPYIMG:
            return new Command()
            {
                public final void execute()
                {
                    // Requires the container clipboard to exist even though the image goes to the
                    // system clipboard.
                    if (getLCPadContainer().getClipboard() != null && isPrintable())
                    {
                        copyImageToClipboard();
                    }
                }
            };

        case PAD_PRINT:
            return new Command()
            {
                public final void execute()
                {
                    if (isPrintable())
                    {
                        printPad();
                    }
                }
            };

        case PAD_CLOSE:
            return new Command()
            {
                public final void execute()
                {
                    if (canClose())
                    {
                        close();
                    }
                }
            };

        case PAD_DISPLAY_PROPS:
            return new Command()
            {
                public final void execute()
                {
                    showProperties();
                }
            };
        }

        return null;
    }

    /**
     * Uses the same test as toggleMaximizeInLayout, but reaches the layout without a null check;
     * the PAD_MAXRESTORE command calls it only for attached pads.
     */
    public void toggleMaximize()
    {
        LCPadLayout padLayout = LCPadLayout.findLayout(this);

        if (!padLayout.isPadUnobstructed(this))
        {
            restoreInLayout();
        }
        else
        {
            maximizeInLayout();
        }
    }

    /**
     * Run by the PAD_DISPLAY_PROPS command; each subclass supplies its own properties dialog.
     */
    public abstract void showProperties();

    public boolean supportsDisplayProps()
    {
        return true;
    }

    /**
     * Checks whether the character is a symbol key
     */
    public boolean isSymbolKey(char c)
    {
        // Tells which typed characters should open quick symbol entry, using the identifier
        // character rule.
        return CommonUtils.isIdentifierChar(c);
    }

    /**
     * Pre-fills the field with the typed character in upper case and puts the caret after it. It
     * records the current focus owner in the window so focus can return there, and centers the
     * window on this pad.
     */
    public void openQuickSymbol(char initialChar)
    {
        QuickSymbolWindow symbolWindow = new QuickSymbolWindow();
        symbolWindow.pad = this;
        symbolWindow.returnComponent = FocusManager.getCurrentManager().getFocusOwner();
        symbolWindow.symbolField.setText(String.valueOf(initialChar).toUpperCase());
        symbolWindow.pack();

        GuiUtil.centerComponentOn(symbolWindow, this);

        symbolWindow.symbolField.requestFocus();
        symbolWindow.symbolField.setCaretPosition(1);
        symbolWindow.setVisible(true);
    }

    public void setPrinterFriendly(boolean printerFriendly)
    {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly()
    {
        return printerFriendly;
    }

    public boolean isPrinting()
    {
        return printing;
    }

    //! Gets the description of the pad.
    public String getPadDescription()
    {
        // Built from the raw padType in lower case, so "Chart" becomes "chart".
        return padType.toLowerCase();
    }

    /**
     * Names the undo actions this pad's context accepts, which include the two recorded by the
     * default-properties methods above.
     */
    public boolean isSupported(UndoActionId id)
    {
        return id == UndoActionId.pad_apply_dflt_props
               || id == UndoActionId.pad_save_dflt_props
               || id == UndoActionId.pad_del_dflt_props;
    }

    public boolean applyUndo(UndoActionState action)
    {
        LCSessionProperties undoProps = action.getUndoProps();

        LCSessionProperties redoProps = action.getRedoProps();

        UndoActionId id = action.getId();

        switch (id)
        {
        case pad_apply_dflt_props:
            break;

        case pad_save_dflt_props:
            break;

        default:
            break;
        }

        return false;
    }

    public boolean applyRedo(UndoActionState action)
    {
        LCSessionProperties undoProps = action.getUndoProps();

        LCSessionProperties redoProps = action.getRedoProps();

        UndoActionId id = action.getId();

        switch (id)
        {
        case pad_apply_dflt_props:
            break;

        case pad_save_dflt_props:
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Fills the center slot while the pad is banned and shows the setBanned message centered on an
     * opaque label; refreshColors reapplies the default colors when setProperties runs.
     */
    final class BannedPanel extends JPanel
    {
        private JLabel messageLabel;

        private BannedPanel()
        {
            messageLabel = new JLabel(languageManager.getText("comp.lcpad.na"), SwingConstants.CENTER);

            setLayout(new BorderLayout(0, 0));

            messageLabel.setOpaque(true);
            refreshColors();

            add(messageLabel, BorderLayout.CENTER);
        }

        public final void setMessage(String message)
        {
            messageLabel.setText(message);
        }

        void refreshColors()
        {
            LCProperties properties = LCProperties.getInstance();

            messageLabel.setBackground(properties.getColor("DEFAULT_BGCOLOR"));
            messageLabel.setForeground(properties.getColor("DEFAULT_COLOR"));
        }
    }

    /**
     * Internal panel of a pad that paints a localized message in place of content.
     */
    public final class InternalPanel extends JPanel implements PrinterFriendlyComponent
    {
        /**
         * Chooses between the print-specific drawing and the normal drawing in printComponent;
         * normal painting ignores it.
         */
        private boolean printerFriendly;
        private String messageKey;

        public InternalPanel(String messageKey)
        {
            this.messageKey = messageKey;
        }

        public InternalPanel()
        {
            this(null);
        }

        public final String getMessageKey()
        {
            return messageKey;
        }

        public final void setMessageKey(String messageKey)
        {
            this.messageKey = messageKey;
        }

        /**
         * Draws the text for messageKey across the whole panel in the empty-workspace style
         * instead of painting child components.
         */
        protected final void paintComponent(Graphics g)
        {
            GuiUtil.drawEmptyWorkspace(g, getWidth(), getHeight(), languageManager.getText(messageKey));
        }

        protected final void printComponent(Graphics g)
        {
            if (printerFriendly)
            {
                GuiUtil.drawPrintEmptyWorkspace(g, getWidth(), getHeight(), languageManager.getText(messageKey));
            }
            else
            {
                GuiUtil.drawEmptyWorkspace(g, getWidth(), getHeight(), languageManager.getText(messageKey));
            }
        }

        public final void setPrinterFriendly(boolean printerFriendly)
        {
            this.printerFriendly = printerFriendly;
        }

        public final boolean isPrinterFriendly()
        {
            return printerFriendly;
        }
    }
}
