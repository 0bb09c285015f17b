/*
 * Shows a live one-line quote strip for one symbol or expression, inside a tool that can be linked
 * to other tools. setSymbol releases the old data objects and attachSources obtains new ones,
 * either from an expression data source or from session facets. Field and status callbacks then
 * trigger repaints of DnDSymbolPanel, which draws every value into an offscreen buffer. When the
 * drawn text is wider than the panel, setDisplayWidth fixes a larger preferred width so the
 * surrounding ScrollingLine can scroll. reset, commit and refresh switch the live updates on and
 * off, while getProperties and setProperties save and restore the display settings and the symbol.
 */
package com.lanvofen.livecharts.quotes;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.LinkGroupable;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LineTool;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanel;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionProvider;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * SnapQuote displays a single line live quote for a symbol: the symbol, the
 * exchange, the last price, the net change, the percent change, the bid, the
 * ask, the volume and the last trade time.
 * 
 * The change and percent change use the zero color if the change is zero, the
 * positive color if it is above zero and the negative color if it is below zero.
 */

public final class SnapQuote
        extends LineTool
        implements ErgonomicNameListener, FormatDefinitionUpdateListener, StatusListener,
                   StatusSource, TimeZoneOffsetListener, ActiveRecordListener, LinkGroupable,
                   ExpressionShortcutGlobalListener, LCStateChangeListener, SymbolActionSourceProvider
{
    /**
     * Drop-down where the user types or picks a symbol; its onSymbolSelected override sends the
     * choice into setSymbol and may also broadcast it to linked tools.
     */
    private SymbolChooser       symbolChooser;
    /** Preferred size */
    private static final Dimension preferredSize = new Dimension(1, 20);
    /** Language resources */
    private static final LanguageManager lang = LanguageManager.getInstance();
    /** Ticker */
    private String symbol;
    /** Scrolling line holding the symbol panel */
    private ScrollingLine symbolLine;
    /** SnapQuote properties object */
    private SnapQuoteProperties properties = new SnapQuoteProperties();
    /** Toggle for hiding the exchange and the bid and ask sizes */
    private boolean hideExchange;
    /** Status holder */
    private CompositeStatus statusHolder = new CompositeStatus(this);
    /** Track update status */
    private boolean fieldsPending = false;
    /** ActiveRecord data source (optional) */
    private RecordDataSource dataSource;
    /** ActiveRecord */
    private ActiveRecord activeRecord;
    /** Format definition */
    private LiveFormatDef formatDef;
    /** Time zone offset */
    private TimeZoneOffset timeZoneOffset;
    /** Ergonomic name */
    private ErgonomicName ergonomicName;
    /** Record status */
    private int recordStatus = 0;
    /** Offscreen image in which symbol and field values are drawn */
    private BufferedImage buffer;
    /** link indicator */
    private LCLabel linkIcon;
    /**
     * Label shown in front of the symbol drop-down. refreshDisplay sets its visibility from
     * properties.showTitle, and a popup gesture on it opens a shorter context menu.
     */
    private LCLabel titleLabel;
    /** Group identifier that must match to cause symbol change event fire or respond to links */
    private LinkGroup linkGroup;
    /** Is this even alive */
    private boolean active = false;
    /** is linking supported */
    private boolean linkable = false;
    /**
     * A value of -1 means the symbol panel reports its normal preferred width. Any value of zero
     * or more, set through setDisplayWidth, replaces that width while keeping the height.
     */
    private int fixedWidth = -1;
    /**
     * Null when the action provider creates no panel, so every later use checks for null first.
     */
    private final SymbolActionPanel actionPanel;
    /**
     * Read once at construction. When true, a non-empty symbol that is chosen in the drop-down or
     * dropped onto the tool is also sent to linked tools through linkSymbol.
     */
    private final boolean goButtonLinks;

    /** Default constructor */
    public SnapQuote()
    {
        // Layout regions: WEST holds the chooser container, CENTER holds the scrolling symbol
        // line, and EAST holds the optional action panel.
        this.setLayout(new BorderLayout(0, 0));
        // A null buffer makes the first DnDSymbolPanel.paint allocate one at the panel's size.
        buffer = null;
        // New instances link with all groups. setProperties can replace the group only when the
        // tool is linkable.
        linkGroup = LinkGroup.linkall;

        // The custom UI fills the whole tool with the background, either as a gradient or as a
        // plain color. It reads properties at paint time, so a changed color shows on the next
        // repaint without reinstalling the UI.
        this.setUI(new BasicPanelUI()
        {
            public void paint(Graphics g, JComponent c)
            {
                int width = c.getWidth();
                int height = c.getHeight();
                Graphics2D g2d = (Graphics2D) g;
                if (properties.useGradient)
                {
                    // Vertical gradient from backgroundColor at y 0 to gradientColor at the bottom
                    // row (height - 1). Because it is acyclic, pixels past either end keep the end
                    // color.
                    GradientPaint gradient = new GradientPaint(0.0f, 0.0f, properties.backgroundColor,
                            0.0f, (height - 1), properties.gradientColor, false);
                    // The previous paint is saved and restored so that later painting with this
                    // Graphics does not inherit the gradient.
                    Paint oldPaint = g2d.getPaint();
                    g2d.setPaint(gradient);
                    g2d.fillRect(0, 0, width, height);
                    g2d.setPaint(oldPaint);
                }
                else
                {
                    // The plain fill saves and restores the color for the same reason the gradient
                    // branch restores its paint.
                    Color oldColor = g2d.getColor();
                    g2d.setColor(properties.backgroundColor);
                    g2d.fillRect(0, 0, width, height);
                    g2d.setColor(oldColor);
                }
                super.paint(g, c);
            }

        });
        this.setOpaque(true);

        // registered to be notified of symbol changes
        final LiveChartState liveState = LiveChartState.getInstance();
        // Registers for symbol-change callbacks (onSymbolChange). refresh is the only method here
        // that removes this registration.
        liveState.addListener(this);

        LCPadContainer lcContainer = liveState.getLcPadContainer();
        LCSessionProperties props = lcContainer.getDefaultSessionProperties();

        // The default value is "link", so a missing property yields true, and "LINK" also yields
        // true because the comparison ignores case. Any other text, such as "none", yields false,
        // and so does a missing properties object.
        goButtonLinks = (props != null && "link".equalsIgnoreCase(props.getProperty("snapquote.gobuttonaction", "link")));

        symbolChooser = new SymbolChooser()
        {
            public final void onSymbolSelected(String value, boolean selfInitiated)
            {
                // The symbol is applied locally before it is broadcast, so this tool already shows
                // it when the link notification goes out.
                setSymbol(value);
                if (goButtonLinks && !CommonUtils.isEmpty(value))
                {
                    liveState.linkSymbol(value, getLinkGroup());
                }
            }
        };
        // An empty entry is allowed. An empty symbol makes attachSources return without a record,
        // and paint then draws only the background and the status icon.
        symbolChooser.setEmptyValid(true);
        if (props != null)
        {
            // Lookup is enabled only when the session properties exist and the key is true;
            // otherwise it is left unset.
            symbolChooser.setLookup(props.getBoolean("symautocomplete.snapquote.lookup", false));
        }

        // Built before the listeners and the ScrollingLine that reference it. The field itself is
        // declared near DnDSymbolPanel.
        symbolPanel = new DnDSymbolPanel();
        symbolPanel.addMouseListener(new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent event)
            {
                // A left click anywhere on the quote moves keyboard focus to the symbol drop-down,
                // so the user can start typing a new symbol.
                if (event.getButton() == MouseEvent.BUTTON1)
                {
                    symbolChooser.getSymbolDropDown().requestFocus();
                }
            }

            public final void mousePressed(MouseEvent event)
            {
                // A right button press builds a new popup each time, so the checkbox states
                // reflect the current properties.
                if (event.getButton() == MouseEvent.BUTTON3)
                {
                    final Point pt = event.getPoint();
                    LCPopupMenu popup = new LCPopupMenu();

                    // Symbol-specific entries appear only when a symbol is set, each followed by a
                    // separator.
                    if (!CommonUtils.isEmpty(symbol))
                    {
                        popup.populateSymbolMenu((Set) null, symbol, (ActiveField) null);
                        popup.addSeparator();
                    }

                    LCPadContainer container = liveState.getLcPadContainer();
                    // Line tool menu items are added only when the pad container is a
                    // MonsoonApplet.
                    if (container instanceof MonsoonApplet)
                    {
                        ((MonsoonApplet) container).addLineToolMenuItems(popup, "snapquote");
                    }

                    popup.addCheckboxMenuItem(lang.getText("comp.snapquotes.showtitle"), null, -1, properties.showTitle, new Command()
                    {
                        public final void execute()
                        {
                            // Flips the flag and calls refreshDisplay, which applies the change to
                            // the title label and relays out the tool.
                            properties.showTitle = !properties.showTitle;
                            refreshDisplay();
                        }
                    });
                    popup.addCheckboxMenuItem(lang.getText("comp.snapquotes.showlabels"), null, -1, properties.showLabels, new Command()
                    {
                        public final void execute()
                        {
                            // Turning labels on or off changes the drawn width. refreshDisplay
                            // resets the fixed width so paint can measure it again.
                            properties.showLabels = !properties.showLabels;
                            refreshDisplay();
                        }
                    });

                    // Reads the help key from the current container each time the menu opens. An
                    // empty string is the default when the key is absent.
                    LCSessionProperties props = container.getDefaultSessionProperties();
                    popup.addHelpItem(props.getProperty("help.snapquote", ""));
                    popup.addSeparator();
                    popup.addMenuItem(lang.getCommonText("dispprops"), null, -1, new Command()
                    {
                        public final void execute()
                        {
                            // The dialog receives this tool so it can edit the live
                            // SnapQuoteProperties object returned by getSnapQuoteProperties.
                            SnapQuotePropertiesDialog dialog = new SnapQuotePropertiesDialog(SnapQuote.this);
                            GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(SnapQuote.this));
                            dialog.setVisible(true);
                        }
                    });

                    // The popup opens at the press point, in symbolPanel coordinates.
                    popup.show(symbolPanel, pt.x, pt.y);
                }
            }
        });

        // Left-aligned row with 2-pixel horizontal gaps, no vertical gap, and an empty border of 1
        // pixel above and below and 3 pixels left and right.
        JPanel symbolPanelContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        symbolPanelContainer.setOpaque(false);
        symbolPanelContainer.setBorder(new EmptyBorder(1, 3, 1, 3));
        // Clicks on empty space in the left area also focus the drop-down, matching the behavior
        // of the symbol panel.
        symbolPanelContainer.addMouseListener(new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent event)
            {
                if (event.getButton() == MouseEvent.BUTTON1)
                {
                    symbolChooser.getSymbolDropDown().requestFocus();
                }
            }
        });

        // add a reload button if enabled
        if (props.getBoolean("snapquote.loadbutton", false))
        {
            // Optional reload button, shown only when "snapquote.loadbutton" is true.
            LCLabel button = new LCLabel(ResourceManager.homeClStateIcon);
            button.setToolTipText(lang.getCommonText("reloadws"));
            button.setCursor(GuiUtil.handCursor);
            button.addMouseListener(new MouseAdapter()
            {
                public final void mousePressed(MouseEvent e)
                {
                    // Nothing happens if no MonsoonApplet ancestor is found.
                    MonsoonApplet applet = (MonsoonApplet) GuiUtil.findAncestorOfClassOrSubclass(SnapQuote.this, MonsoonApplet.class, true);
                    if (applet != null)
                    {
                        // The workspace reloads only after the user confirms with OK; any other
                        // answer leaves it untouched.
                        int retval = GuiUtil.showQuestionDialog(applet, lang.getCommonText("rusurerevertws"), false, ResourceManager.warningStateIcon.getIcon());
                        if (retval == JOptionPane.OK_OPTION)
                        {
                            applet.reloadWorkspace();
                        }
                    }
                }
            });
            symbolPanelContainer.add(button);
        }

        // Besides the exchange, this flag also hides the bid size and ask size when paint draws
        // the line.
        hideExchange = props.getBoolean("snapquote.hideexchange", false);
        // Read once. It controls whether the link icon exists, whether onSymbolChange follows
        // other tools, and whether setProperties applies a saved link group.
        linkable = props.getBoolean("snapquote.linkable", false);

        // add the link indicator
        if (linkable)
        {
            // linkIcon is created only here, so it stays null when the tool is not linkable.
            linkIcon = new LCLabel(ResourceManager.linkIcon);
            linkIcon.setCursor(GuiUtil.handCursor);
            linkIcon.setToolTipText(lang.getText("common.chlinktype"));
            LinkGroup.installLinkMenu(this, linkIcon, true);
            symbolPanelContainer.add(linkIcon);
        }

        // Title text followed by a colon and two spaces, which separate it from the drop-down.
        titleLabel = new LCLabel(lang.getText("comp.snapquotes.title").concat(":  "));
        titleLabel.addMouseListener(
                new MouseAdapter()
                {
                    public final void mouseClicked(final MouseEvent event)
                    {
                        // The popup gesture is checked on both click and release, so the menu
                        // opens whichever of the two events carries the gesture.
                        if (GuiUtil.isPopupGesture(event))
                        {
                            showPopup(event);
                        }
                    }

                    public final void mouseReleased(final MouseEvent event)
                    {
                        if (GuiUtil.isPopupGesture(event))
                        {
                            showPopup(event);
                        }
                    }

                    // A shorter menu than the one on the symbol panel: it has no symbol entries
                    // and no labels toggle.
                    private void showPopup(final MouseEvent e)
                    {
                        final Point pt = e.getPoint();
                        LCPopupMenu popup = new LCPopupMenu();

                        LCPadContainer container = liveState.getLcPadContainer();
                        if (container instanceof MonsoonApplet)
                        {
                            ((MonsoonApplet) container).addLineToolMenuItems(popup, "snapquote");
                        }

                        popup.addCheckboxMenuItem(lang.getText("comp.snapquotes.showtitle"), null, -1, properties.showTitle, new Command()
                        {
                            public final void execute()
                            {
                                properties.showTitle = !properties.showTitle;
                                refreshDisplay();
                            }
                        });
                        LCSessionProperties props = container.getDefaultSessionProperties();
                        popup.addHelpItem(props.getProperty("help.snapquote", ""));
                        popup.addSeparator();
                        popup.addMenuItem(lang.getCommonText("dispprops"), null, -1, new Command()
                        {
                            public final void execute()
                            {
                                SnapQuotePropertiesDialog dialog = new SnapQuotePropertiesDialog(SnapQuote.this);
                                GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(SnapQuote.this));
                                dialog.setVisible(true);
                            }
                        });

                        popup.show(titleLabel, pt.x, pt.y);
                    }

                });

        symbolPanelContainer.add(titleLabel);
        // The chooser's component is added after the title label, so the title appears to its
        // left.
        symbolPanelContainer.add(symbolChooser.createComponent(true));

        // Optional button that sends the drop-down's current value to linked tools.
        if (props != null && props.getBoolean("snapquote.linkbutton", false))
        {
            SmallButton linkButton = new SmallButton(ResourceManager.linkIcon);
            linkButton.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent e)
                {
                    // Uses the drop-down value rather than the applied symbol, so the text
                    // currently in the box is what gets linked.
                    Object val = symbolChooser.getSymbolDropDown().getValue();
                    if (!CommonUtils.isEmpty(val))
                    {
                        String sym = val.toString();
                        liveState.linkSymbol(sym, getLinkGroup());
                    }
                }
            });
            linkButton.setToolTipText(lang.getCommonText("sendtolw"));
            symbolPanelContainer.add(linkButton);
        }

        add(symbolPanelContainer, BorderLayout.WEST);

        // symbol display
        symbolLine = new ScrollingLine(symbolPanel);
        // ScrollingLine wraps the symbol panel. setDisplayWidth tells it to update its scroll
        // buttons when the panel is given a fixed width.
        add(symbolLine, BorderLayout.CENTER);

        // add support for action panel
        SymbolActionProvider actionProvider = new SymbolActionProvider(props.getProperty("snapquote.symbolactions", ""), this);
        // The EAST region stays empty when no panel is created.
        actionPanel = actionProvider.createPanel(5, 3, true);
        if (actionPanel != null)
        {
            add(actionPanel, BorderLayout.EAST);
        }

        // One listener serves two drop targets: the whole tool and the drop-down's editor.
        DropTargetAdapter dndListener = new DropTargetAdapter()
        {
            public final void drop(DropTargetDropEvent dropEvent)
            {
                // Only the symbol flavor is handled here. Drops of any other flavor go to the
                // parent container.
                if (dropEvent.isDataFlavorSupported(SymbolTransferable.FLAVOR))
                {
                    SymbolTransferable transferable = SymbolTransferable.fromTransferable(dropEvent.getTransferable());
                    // The drop is ignored if the transferable cannot be read as a symbol.
                    if (transferable == null)
                    {
                        // Invalid drag
                        return;
                    }

                    Object src = transferable.getSource();
                    // A drag that starts on this tool's own symbol panel and ends on the tool is
                    // ignored, so the tool does not re-apply its own symbol.
                    if (src == symbolPanel)
                    {
                        return;
                    }

                    // set the symbol
                    String s = transferable.getSymbol();
                    // Same sequence as a drop-down selection: apply the symbol locally, then link
                    // it if the go action links.
                    setSymbol(s);
                    if (goButtonLinks && !CommonUtils.isEmpty(s))
                    {
                        liveState.linkSymbol(s, getLinkGroup());
                    }
                }
                else
                {
                    // forward to parent
                    GuiUtil.forwardDrop(SnapQuote.this.getParent(), dropEvent);
                }
            }

            public final void dragEnter(DropTargetDragEvent e)
            {
                // Drag-enter is always forwarded to the parent, whatever the data flavor.
                GuiUtil.forwardDragEnter(SnapQuote.this.getParent(), e);
            }
        };
        // Add it to the entire panel
        new DropTarget(SnapQuote.this, DnDConstants.ACTION_COPY_OR_MOVE, dndListener, true);

        // Add it to the symbol box
        LCComboBox cn = symbolChooser.getSymbolDropDown();
        // The editor component gets its own drop target, so a symbol dropped onto the text field
        // reaches the same listener.
        Component c = cn.getEditor().getEditorComponent();
        new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, dndListener, true);

        // register for expression shortcut global changes
        ExpressionShortcutsManager.getInstance().addListener(this);
    }

    /**
     * Draws text at x, centered vertically within this tool's height, and returns its width for
     * the caller to add to x. For example, height 20, max ascent 12 and max descent 3 give a
     * baseline of (20 + 12 - 3) / 2 = 14.
     */
    private int drawLabel(Graphics g, String text, Font font, Color color, int x)
    {
        final int h = getHeight();
        final FontMetrics fm = g.getFontMetrics(font);
        final int baseline = (h + fm.getMaxAscent() - fm.getMaxDescent()) / 2;

        g.setColor(color);
        g.setFont(font);
        GuiUtil.setActiveTextAntialiasing(((Graphics2D) g));
        // The text is drawn at the font's own baseline, so it is centered whatever fonts
        // properties.font and properties.boldFont hold.
        g.drawString(text, x, baseline);

        return fm.stringWidth(text);
    }

    /**
     * Sets the link group and updates the link icon
     */
    public final void setLinkGroup(final LinkGroup linkGroup)
    {
        // The icon is updated immediately, using the new group's icon.
        this.linkGroup = linkGroup;
        linkIcon.setIcon(linkGroup.getIcon());
    }

    /**
     * Gets the link group
     */
    public final LinkGroup getLinkGroup()
    {
        return linkGroup;
    }

    /**
     * Gets symbol
     */
    public final String getSymbol()
    {
        return symbol;
    }

    /**
     * Sets the symbol for this SnapQuote and activates it for live updates
     */
    public final void setSymbol(String s)
    {
        // Shortcuts are expanded before the comparison, so the expanded text is what gets compared
        // and stored.
        s = ExpressionShortcutsManager.expandShortcut(s);
        // A null current symbol counts as empty, so setSymbol("") on a tool with no symbol does
        // nothing.
        String oldSymbol = CommonUtils.stringOrDefault(symbol, "");
        if (!oldSymbol.equals(s))
        {
            // release previous record
            releaseSources();

            // The symbol is stored after the release and before attachSources, which reads it.
            symbol = s;
            // Keeps the drop-down text in step when the symbol arrives from a link, a drop or
            // restored properties.
            symbolChooser.getSymbolDropDown().setSymbolText(s);
            // Clears any fixed width so the panel shrinks back for the new symbol. paint widens it
            // again if the new text needs more room.
            setDisplayWidth(-1);
            // lock a new record if available
            attachSources();
        }
    }

    /**
     * Called when the fields have been updated and need to be redrawn
     */
    public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
    {
        // The first batch after reset always repaints because fieldsPending starts false. Later
        // batches repaint only if they contain one of the listed fields; for example, a batch with
        // none of them returns without repainting.
        boolean needUpdate = !fieldsPending;
        for (int i = 0, len = fields.length; i < len; i++)
        {
            ActiveField field = fields[i];
            // The ten fields drawn by paint, apart from the symbol itself.
            if (field == StandardActiveFields.exchange ||
                    field == StandardActiveFields.last ||
                    field == StandardActiveFields.change ||
                    field == StandardActiveFields.percentChange ||
                    field == StandardActiveFields.bid ||
                    field == StandardActiveFields.bidSize ||
                    field == StandardActiveFields.ask ||
                    field == StandardActiveFields.askSize ||
                    field == StandardActiveFields.volume ||
                    field == StandardActiveFields.lastTradeTime)
            {
                needUpdate = true;
                break;
            }
        }
        // Set on every call. Only reset clears it again.
        fieldsPending = true;
        if (!needUpdate)
        {
            return;
        }
        // Repaints the whole tool, which includes the symbol panel and its buffered line.
        repaint();
    }

    /**
     * Formats a field value, does null checking and returns the "na" text if there is no value
     */
    private String formatField(final ActiveField field)
    {
        LiveChartState liveState = LiveChartState.getInstance();
        String value = null;
        // Formatting requires the record, the field and all three helper objects. If any is
        // missing, for example before attachSources runs or after an expression source failed, the
        // result is the "na" text.
        if (activeRecord != null && field != null && ergonomicName != null && formatDef != null && timeZoneOffset != null)
        {
            // properties.showFullPricePrecision is passed on to the formatter unchanged.
            value = ActiveFieldFormatter.formatFieldFully(
                        activeRecord, field, ergonomicName, formatDef.getFormatDefinition(),
                        true, true, true, false, false,
                        liveState.getTimeZone(), timeZoneOffset, properties.showFullPricePrecision
                    );
        }
        // A null or empty formatted value is also replaced with the localized "na" text.
        return CommonUtils.nonEmptyStringOrDefault(value, lang.getCommonText("na"));
    }

    /**
     * Ergonomic name update listener
     */
    public final void onErgonomicNameChanged(ErgonomicName ergonomicName)
    {
        // The new name is only stored; it appears on the next repaint.
        this.ergonomicName = ergonomicName;
    }

    public final void onFormatDefinitionUpdated(LiveFormatDef formatDef)
    {
    }

    /**
     * Time Zone offset update listener
     */
    public final void onTimeZoneOffsetChanged(TimeZoneOffset timeZoneOffset)
    {
        // Stored like the ergonomic name and used by formatField on the next repaint.
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Status interface
     */
    public final int getStatus()
    {
        // The status methods delegate to statusHolder, which attachSources registers as the status
        // listener of the format definition, time zone offset and ergonomic name.
        return statusHolder.getStatus();
    }

    public final OpinionInfoListener getStatusDescription()
    {
        return statusHolder.getStatusDescription();
    }

    public final void addStatusListener(StatusListener l)
    {
        statusHolder.addStatusListener(l);
    }

    public final void removeStatusListener(StatusListener l)
    {
        statusHolder.removeStatusListener(l);
    }

    /**
     * Releases sources and sets them to null
     */
    private void releaseSources()
    {
        // Each source first loses the listeners that attachSources added and is then disposed.
        if (formatDef != null)
        {
            formatDef.removeFormatDefinitionUpdateListener(this);
            formatDef.removeStatusListener(statusHolder);
            formatDef.dispose();
        }
        if (timeZoneOffset != null)
        {
            timeZoneOffset.removeTimeZoneOffsetListener(this);
            timeZoneOffset.removeStatusListener(statusHolder);
            timeZoneOffset.dispose();
        }
        if (ergonomicName != null)
        {
            ergonomicName.removeErgonomicNameListener(this);
            ergonomicName.removeStatusListener(statusHolder);
            ergonomicName.dispose();
        }
        if (activeRecord != null)
        {
            activeRecord.removeActiveRecordListener(this);
            // The record's status listener is this tool, not statusHolder, matching the
            // registration in attachSources.
            activeRecord.removeStatusListener(this);
            activeRecord.dispose();
        }
        // dataSource exists only for expression symbols, so this branch runs only for those.
        if (dataSource != null)
        {
            dataSource.dispose();
            dataSource = null;
        }

        // Every reference is cleared, so the activeRecord != null guard in attachSources allows
        // attaching again.
        formatDef = null;
        timeZoneOffset = null;
        ergonomicName = null;
        activeRecord = null;
        dataSource = null;
    }

    /** Remove all listeners and release data */
    public final void refresh()
    {
        // Removes the shortcut and symbol-change registrations and releases all data. reset
        // reattaches data sources but does not add these registrations back.
        ExpressionShortcutsManager.getInstance().removeListener(this);
        active = false;
        releaseSources();
        LiveChartState.getInstance().removeListener(this);
    }

    /** Suppress this monitor and release data */
    public final void commit()
    {
        // Turns live updates off but keeps the registrations. setSymbol still stores new symbols,
        // and attachSources does nothing until reset.
        active = false;
        releaseSources();
    }

    /** Is this monitor suppressed */
    public final boolean isHibernated()
    {
        return (!active);
    }

    /** Resume this monitor and lock onto data */
    public final void reset()
    {
        // Does nothing if already active. Otherwise it clears fieldsPending, so the first field
        // batch repaints, and attaches sources for the current symbol.
        if (active)
        {
            return;
        }
        active = true;
        fieldsPending = false;
        attachSources();
    }

    /** shortcut map updated */
    public final void shortcutsChanged(Set changedKeys)
    {
        // toggles the symbol to force a refresh of the shortcuts
        String oldSymbol = getSymbol();
        // Switching to "" and back makes setSymbol see a change both times. The first call
        // releases the old sources, and the second expands the shortcut again and reattaches. If
        // the symbol was already empty, the first call changes nothing.
        setSymbol("");
        setSymbol(oldSymbol);
    }

    /** Locks onto real-time record for symbol */
    private void attachSources()
    {
        // Needs an active tool and a non-empty symbol. An existing record means sources are
        // already attached, and attaching again would register duplicate listeners.
        if (!active || CommonUtils.isEmpty(symbol))
        {
            return;
        }

        if (activeRecord != null)
        {
            return;
        }

        Session session = LiveChartState.getInstance().getSession();
        // A symbol starting with "=", or one that names a known shortcut, is treated as an
        // expression. The expression is uppercased and trimmed before the data source is created.
        if (symbol.startsWith("=") || ExpressionShortcutsManager.getInstance().isShortcutName(symbol))
        {
            String expression = symbol.toUpperCase().trim();
            dataSource = ExpressionRecordFactory.createDataSource(session, expression, true);
            // If no data source is created, all four references stay null. formatField then shows
            // "na" and paint keeps zeroColor.
            if (dataSource != null)
            {
                activeRecord = dataSource.getRecord();
                formatDef = dataSource.getFormatDef();
                timeZoneOffset = dataSource.getTimeZoneOffset();
                ergonomicName = dataSource.getErgonomicName();
            }
        }
        else
        {
            // create the symbol name
            RawSymbolName rawName = new RawSymbolName(symbol);
            // For a plain symbol, the format definition, time zone offset and ergonomic name come
            // from the symbol properties facet, and the record comes from the active record facet.
            SymbolPropertiesSession propertiesSession = (SymbolPropertiesSession)
                    session.getFacet(SymbolPropertiesSession.class);
            formatDef = propertiesSession.getFormatDefinitionFor(new RawSymbolName(symbol));
            timeZoneOffset = propertiesSession.getTimeZoneOffsetFor(rawName);
            ergonomicName = propertiesSession.getErgonomicNameFor(rawName);
            activeRecord = ((ActiveRecordSession) session.getFacet(ActiveRecordSession.class)).getActiveRecordFor(rawName);
        }

        // Listeners are added only to the objects that were obtained; releaseSources later removes
        // them in the same way.
        if (formatDef != null)
        {
            formatDef.addFormatDefinitionUpdateListener(this);
            formatDef.addStatusListener(statusHolder);
        }
        if (timeZoneOffset != null)
        {
            timeZoneOffset.addTimeZoneOffsetListener(this);
            timeZoneOffset.addStatusListener(statusHolder);
        }
        if (ergonomicName != null)
        {
            ergonomicName.addErgonomicNameListener(this);
            ergonomicName.addStatusListener(statusHolder);
        }
        if (activeRecord != null)
        {
            activeRecord.addActiveRecordListener(this);
            activeRecord.addStatusListener(this);
        }
    }

    /** Status setting callbacks */
    public final void onStatusSet(StatusSource src, int status)
    {
        // All three status callbacks store the latest status and repaint, so paint draws the
        // matching status icon.
        recordStatus = status;
        repaint();
    }

    public final void onStatusCleared(StatusSource src, int status)
    {
        recordStatus = status;
        repaint();
    }

    public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus)
    {
        recordStatus = newStatus;
        repaint();
    }

    public final int getRecordStatus()
    {
        return recordStatus;
    }

    /**
     * True only between a successful attachSources and the next releaseSources.
     */
    public final boolean isActiveRecordDefined()
    {
        return (activeRecord != null);
    }

    /**
     * Basic line drawing interface
     */
    public final Dimension getPreferredSize()
    {
        // Always returns the same 1 by 20 size, whatever the symbol or settings.
        return preferredSize;
    }

    /**
     * Access to persistable properties
     */
    public final LCSessionProperties getProperties()
    {
        // Builds a new property set whose keys match those read by setProperties. A null symbol is
        // saved as an empty string.
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("symbol", CommonUtils.stringOrDefault(symbol, ""));
        props.setFont("font", properties.font);
        props.setFont("boldfont", properties.boldFont);
        props.setColor("bg", properties.backgroundColor);
        props.setColor("bg2", properties.gradientColor);
        props.setBoolean("gradient", properties.useGradient);
        props.setColor("fg", properties.textColor);
        props.setColor("zero", properties.zeroColor);
        props.setColor("pos", properties.upColor);
        props.setColor("neg", properties.downColor);
        props.setBoolean("title", properties.showTitle);
        props.setBoolean("labels", properties.showLabels);
        props.setBoolean("showfullpriceprec", properties.showFullPricePrecision);
        props.setObject("linkgroup", linkGroup);
        return props;
    }

    public final void setProperties(LCSessionProperties props)
    {
        // Only keys that are present overwrite current values. The regular font is capped at size
        // 16 by limitFontSize; the bold font is not capped.
        if (props.containsKey("font"))
        {
            properties.font = GuiUtil.limitFontSize(props.getFont("font", properties.font), 16.0F);
        }
        if (props.containsKey("boldfont"))
        {
            properties.boldFont = props.getFont("boldfont", properties.boldFont);
        }
        if (props.containsKey("bg"))
        {
            properties.backgroundColor = props.getColor("bg", properties.backgroundColor);
        }
        if (props.containsKey("bg2"))
        {
            properties.gradientColor = props.getColor("bg2", properties.gradientColor);
        }
        if (props.containsKey("gradient"))
        {
            properties.useGradient = props.getBoolean("gradient", properties.useGradient);
        }
        else
        {
            // Without a "gradient" key, the gradient is enabled unless GuiUtil.isCloseTo reports
            // the two background colors close at tolerance 0.
            properties.useGradient = !GuiUtil.isCloseTo(properties.backgroundColor, properties.gradientColor, 0);
        }
        if (props.containsKey("fg"))
        {
            properties.textColor = props.getColor("fg", properties.textColor);
        }
        if (props.containsKey("zero"))
        {
            properties.zeroColor = props.getColor("zero", properties.zeroColor);
        }
        if (props.containsKey("pos"))
        {
            properties.upColor = props.getColor("pos", properties.upColor);
        }
        if (props.containsKey("neg"))
        {
            properties.downColor = props.getColor("neg", properties.downColor);
        }
        if (props.containsKey("title"))
        {
            properties.showTitle = props.getBoolean("title", properties.showTitle);
        }
        if (props.containsKey("labels"))
        {
            properties.showLabels = props.getBoolean("labels", properties.showLabels);
        }
        if (props.containsKey("showfullpriceprec"))
        {
            properties.showFullPricePrecision = props.getBoolean("showfullpriceprec", properties.showFullPricePrecision);
        }
        // A saved group is applied only to linkable tools. "linkgroup" wins over "linked". A
        // "linked" value of true, which is also its default, maps to linkall, and false maps to
        // nolink.
        if ((props.containsKey("linkgroup") || props.containsKey("linked")) && linkable)
        {
            LinkGroup lg;
            if (props.containsKey("linkgroup"))
            {
                lg = LinkGroup.parseGroup(props.getProperty("linkgroup"));
            }
            else
            {
                lg = (props.getBoolean("linked", true) ? LinkGroup.linkall : LinkGroup.nolink);
            }
            this.setLinkGroup(lg);
        }

        // The symbol is applied last, after the display settings. The drop-down text is set first
        // so it shows the symbol even when setSymbol finds no change.
        if (props.containsKey("symbol"))
        {
            String s = props.getProperty("symbol");
            symbolChooser.getSymbolDropDown().setSymbolText(s);
            setSymbol(s);
        }
        // Runs even when no key was present, so the title and layout always match the current
        // properties.
        refreshDisplay();
    }

    public final void refreshDisplay()
    {
        // The title uses the application's title bar font rather than properties.font; only its
        // color follows textColor.
        this.titleLabel.setFont(LCProperties.getInstance().getFont("TITLEBAR_FONT"));
        this.titleLabel.setForeground(properties.textColor);
        this.titleLabel.setVisible(properties.showTitle);

        // The icon is refreshed only when it exists and is visible.
        if (linkIcon != null && linkIcon.isVisible())
        {
            linkIcon.setIcon(getLinkGroup().getIcon());
        }

        if (actionPanel != null)
        {
            actionPanel.setLabelsColor(properties.textColor);
            actionPanel.setLabelsFont(properties.font);
        }

        // Clears the fixed width before validate and repaint, so paint can measure the line again
        // with the new fonts and labels.
        setDisplayWidth(-1);
        validate();
        repaint();

        notifyListeners();
    }

    public final void onSymbolChange(final LiveChartState liveState)
    {
        // Non-linkable tools ignore symbol changes from other tools. A linkable tool follows only
        // when its group links with the group of the change.
        if (linkable)
        {
            final LinkGroup ourLinkGroup = getLinkGroup();
            if (ourLinkGroup.linksWith(liveState.getLinkGroup()))
            {
                setSymbol(liveState.getSymbol());
            }
        }
    }

    public final void onPortfolioChange(final LiveChartState liveState)
    {
    }

    public final void onTimeZoneChange(final LiveChartState liveState)
    {
    }

    public final void onParameterChanged(LiveChartState cs, String key, String oldValue, String newValue)
    {
    }

    public final void focusSymbolInput()
    {
        // Focuses the drop-down and selects all of its text, so typing replaces the current
        // symbol.
        LCComboBox box = symbolChooser.getSymbolDropDown();
        box.requestFocus();
        box.getEditor().selectAll();
    }

    public final SnapQuoteProperties getSnapQuoteProperties()
    {
        return properties;
    }

    /**
     * Returns the symbol action source for this component
     */
    public final SymbolActionSource getSymbolActionSource()
    {
        // Builds a new source on each call from the current symbol, which may be null.
        return new SymbolActionSource(symbol);
    }

    /** properties may still be null while the superclass constructor runs */
    public final Color getForeground()
    {
        if (properties != null)
        {
            return properties.textColor;
        }
        return super.getForeground();
    }

    /** properties may still be null while the superclass constructor runs */
    public final Color getBackground()
    {
        if (properties != null)
        {
            return properties.backgroundColor;
        }
        return super.getBackground();
    }

    /**
     * Returns the gradient end color; unlike getBackground, it has no null guard for properties.
     */
    public final Color getBackground2()
    {
        return properties.gradientColor;
    }

    public final boolean isGradient()
    {
        return properties.useGradient;
    }

    /* DnD */
    private DnDSymbolPanel symbolPanel;

    /**
     * Inner panel that draws the quote line and acts as a drag source for the current symbol.
     */
    final class DnDSymbolPanel extends JPanel implements DndComponent
    {
        /**
         * Fixed at construction to the enclosing SnapQuote; getPreferredSize reads its fixedWidth.
         */
        private SnapQuote owner;

        public DnDSymbolPanel()
        {
            super();
            owner = SnapQuote.this;
            // Registers a copy-only drag gesture, handled by the shared SymbolDndListener, which
            // uses getTransferableAt to obtain the payload.
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(
                    this,
                    DnDConstants.ACTION_COPY, SymbolDndListener.getInstance());
        }

        /**
         * Draws the background, the labels and values, and the status icon into the shared buffer,
         * then copies the buffer to the screen in one step.
         */
        public final void paint(Graphics g)
        {
            SnapQuote snapQuote = SnapQuote.this;
            // Takes the larger of the preferred and actual widths, so after setDisplayWidth
            // enlarges the panel the buffer covers the full line.
            int w = Math.max(snapQuote.symbolPanel.getPreferredSize().width, snapQuote.symbolPanel.getWidth());
            int h = snapQuote.symbolPanel.getHeight();
            // A new buffer is made only when its size no longer matches; otherwise the existing
            // image is reused.
            if (snapQuote.buffer == null || snapQuote.buffer.getWidth() != w || snapQuote.buffer.getHeight() != h)
            {
                snapQuote.buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            }
            // Two Graphics objects are taken from the buffer: bg draws text through drawLabel, and
            // bg2d fills the background.
            Graphics bg = snapQuote.buffer.getGraphics();
            Graphics2D bg2d = (Graphics2D) snapQuote.buffer.getGraphics();

            if (snapQuote.properties.useGradient)
            {
                Paint oldPaint = bg2d.getPaint();
                bg2d.setPaint(new GradientPaint(0.0f, 0.0f, snapQuote.properties.backgroundColor,
                        0.0f, (h - 1), snapQuote.properties.gradientColor, false));
                bg2d.fillRect(0, 0, w, h);
                bg2d.setPaint(oldPaint);
            }
            else
            {
                Color oldColor = bg2d.getColor();
                bg2d.setColor(snapQuote.properties.backgroundColor);
                bg2d.fillRect(0, 0, w, h);
                bg2d.setColor(oldColor);
            }
            bg.setFont(snapQuote.properties.boldFont);

            // Text starts at x 10, to the right of the status icon drawn at x 0.
            int x = 10;
            // With no symbol, only the background and the status icon are drawn and x stays 10.
            if (!CommonUtils.isEmpty(snapQuote.symbol))
            {
                // Draw the header label
                if (snapQuote.properties.showLabels)
                {
                    String label = StandardActiveFields.symbol.getDisplayName().concat(":");
                    // Each piece advances x by its width plus a gap: 2 after a label or value, 6
                    // after a group, 4 after the last price. For example, with labels off, a
                    // symbol 30 pixels wide moves x from 10 to 42.
                    x += snapQuote.drawLabel(bg, label, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                //Draw Symbol
                String symbolText = snapQuote.formatField(StandardActiveFields.symbol);
                x += snapQuote.drawLabel(bg, symbolText, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 2;

                // With hideExchange on, the exchange is left out, and so are the bid and ask sizes
                // further down.
                if (!snapQuote.hideExchange)
                {
                    String xlabel = '(' + snapQuote.formatField(StandardActiveFields.exchange) + ')';
                    x += snapQuote.drawLabel(bg, xlabel, snapQuote.properties.font, snapQuote.properties.textColor, x) + 6;
                }
                if (snapQuote.properties.showLabels)
                {
                    String labell = StandardActiveFields.last.getDisplayName().concat(":");
                    x += snapQuote.drawLabel(bg, labell, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                String last = snapQuote.formatField(StandardActiveFields.last);
                x += snapQuote.drawLabel(bg, last, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 4;

                // The color of the change and percent change is chosen here. For example, a change
                // of 0.5 gives upColor and -0.25 gives downColor. A change of 0, a NaN, or no
                // record keeps zeroColor, since NaN is neither above nor below zero.
                Color textColor = snapQuote.properties.zeroColor;
                if (snapQuote.activeRecord != null)
                {
                    double changeVal = snapQuote.activeRecord.readDoubleField(StandardActiveFields.change);
                    if (changeVal > 0)
                    {
                        textColor = snapQuote.properties.upColor;
                    }
                    else if (changeVal < 0)
                    {
                        textColor = snapQuote.properties.downColor;
                    }
                }
                if (snapQuote.properties.showLabels)
                {
                    String labelc = StandardActiveFields.change.getDisplayName().concat(":");
                    // The "Change:" label keeps textColor; only the two values use the chosen
                    // color.
                    x += snapQuote.drawLabel(bg, labelc, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                String change = snapQuote.formatField(StandardActiveFields.change);
                x += snapQuote.drawLabel(bg, change, snapQuote.properties.boldFont, textColor, x) + 2;

                String pc = '(' + snapQuote.formatField(StandardActiveFields.percentChange) + ')';
                // The percent change shares the color of the net change, based on the sign of the
                // change field alone.
                x += snapQuote.drawLabel(bg, pc, snapQuote.properties.boldFont, textColor, x) + 6;

                if (snapQuote.properties.showLabels)
                {
                    String labelb = StandardActiveFields.bid.getDisplayName().concat(":");
                    x += snapQuote.drawLabel(bg, labelb, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                String bid = snapQuote.formatField(StandardActiveFields.bid);
                x += snapQuote.drawLabel(bg, bid, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 2;

                if (!snapQuote.hideExchange)
                {
                    String bidSize = '(' + snapQuote.formatField(StandardActiveFields.bidSize) + ')';
                    x += snapQuote.drawLabel(bg, bidSize, snapQuote.properties.font, snapQuote.properties.textColor, x) + 6;
                }
                if (snapQuote.properties.showLabels)
                {
                    String labela = StandardActiveFields.ask.getDisplayName().concat(":");
                    x += snapQuote.drawLabel(bg, labela, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                String ask = snapQuote.formatField(StandardActiveFields.ask);
                x += snapQuote.drawLabel(bg, ask, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 2;

                if (!snapQuote.hideExchange)
                {
                    String askSize = '(' + snapQuote.formatField(StandardActiveFields.askSize) + ')';
                    x += snapQuote.drawLabel(bg, askSize, snapQuote.properties.font, snapQuote.properties.textColor, x) + 6;
                }
                if (snapQuote.properties.showLabels)
                {
                    String labelv = StandardActiveFields.volume.getDisplayName().concat(":");
                    x += snapQuote.drawLabel(bg, labelv, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }

                String volume = snapQuote.formatField(StandardActiveFields.volume);
                // Volume and trade time are followed by wider gaps of 6 pixels, like the end of
                // each group.
                x += snapQuote.drawLabel(bg, volume, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 6;

                if (snapQuote.properties.showLabels)
                {
                    String labeld = StandardActiveFields.lastTradeTime.getDisplayName().concat(":");
                    x += snapQuote.drawLabel(bg, labeld, snapQuote.properties.font, snapQuote.properties.textColor, x) + 2;
                }
                String time = snapQuote.formatField(StandardActiveFields.lastTradeTime);
                x += snapQuote.drawLabel(bg, time, snapQuote.properties.boldFont, snapQuote.properties.textColor, x) + 6;
            }

            // Draw the status icon
            int lineheight = 3;
            // The status icon is drawn last, at x 0 and y 3, so it appears on top of the
            // background's left edge.
            GuiUtil.drawStatusIcon(bg, 0, lineheight, snapQuote.recordStatus);

            // Draw the buffer
            g.drawImage(snapQuote.buffer, 0, 0, snapQuote);

            // Let the container know we now need more space to display everything
            if (x > w)
            {
                // If the text ran past the buffer, the panel is widened to x. For example, w 300
                // and a final x of 412 fix the width at 412. On the next paint w becomes at least
                // 412, so the line fits and this branch stops firing.
                snapQuote.setDisplayWidth(x);
            }
        }

        public final Dimension getPreferredSize()
        {
            // With no fixed width, the normal preferred size is returned; otherwise only the width
            // is replaced.
            Dimension dim = super.getPreferredSize();
            if (owner.fixedWidth < 0)
            {
                return dim;
            }
            return new Dimension(owner.fixedWidth, dim.height);
        }

        public final Object getTransferableAt(final Point location)
        {
            // The payload is the current symbol, or an empty string, with this panel as its
            // source. The drop listener compares that source to ignore drops onto the same tool.
            return new SymbolTransferable(
                    CommonUtils.stringOrDefault(owner.getSymbol(), ""),
                    -1, this);
        }

    }

    /**
     * Stores the width and resizes the panel to its new preferred size at once. The scroll buttons
     * are updated only for a fixed width, not when the width is reset with -1.
     */
    private void setDisplayWidth(int width)
    {
        fixedWidth = width;
        symbolPanel.setSize(symbolPanel.getPreferredSize());
        if (width >= 0)
        {
            symbolLine.updateScrollButtons();
        }
    }

}
