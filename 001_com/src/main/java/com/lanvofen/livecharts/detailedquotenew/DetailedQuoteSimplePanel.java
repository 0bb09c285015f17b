/*
 * Shows a detailed quote as a symbol header above a table of quote fields, both drawing on one
 * DetailedQuoteModel and one DetailedQuoteProperties that this panel creates and passes to them by
 * reference. setProperties copies session values into the shared properties, lets each child read
 * its own keys, then calls applyHeaderVisibility to restyle and show or hide the header;
 * saveProperties writes the same keys back. Key, mouse and motion listeners go to the panel and to
 * both children, so input over either child reaches the same handlers. disposePanel detaches the
 * children before releasing the model.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.List;

public final class DetailedQuoteSimplePanel
        extends LCPanel
{
    /**
     * Header type last applied by applyHeaderVisibility; starting at -1 makes the first call
     * differ from the 0 set on the properties in the constructor, so visibility is always set at
     * least once.
     */
    private int headerType;
    /**
     * Built with the properties object and the current session, then passed to both child panels,
     * so the header and the table work from the same quote data.
     */
    private DetailedQuoteModel model;
    /**
     * Single settings object passed by reference to the model and both child panels; setProperties
     * changes its fields in place and never replaces it, so every holder sees the new values.
     */
    private DetailedQuoteProperties properties;
    private DetailedQuotePermissions permissions;
    private BlackScholesSettings blackScholesSettings;
    private IDetailedQuoteFieldFormatter defaultFieldFormatter;
    private IDetailedQuoteFieldFormatter symbolFormatter;
    private DetailQuoteSymbolPanel symbolPanel;
    /**
     * Read by the shared key listener when an event arrives, not when the listener is built.
     */
    public DetailedQuoteFieldsPanel fieldsPanel;
    /**
     * Fixed at construction and only passed on to the model.
     */
    private boolean simpleLayout;

    public DetailedQuoteSimplePanel()
    {
        this(false);
    }

    public DetailedQuoteSimplePanel(boolean simpleLayout)
    {
        // Zero gaps keep the header in North flush against the fields table in Center.
        super(new BorderLayout(0, 0));
        this.headerType = -1;
        setOpaque(true);
        this.simpleLayout = simpleLayout;
        this.properties = new DetailedQuoteProperties();
        // Defaults are set before the model and children are built, since they receive this
        // object: header type 0 keeps the symbol header hidden until a session turns it on, and
        // the scroll bar starts off.
        this.properties.headerType = 0;
        this.properties.scrollBarEnabled = false;
        this.properties.externalDataProperties = null;

        this.permissions = new DetailedQuotePermissions();
        this.blackScholesSettings = new BlackScholesSettings();

        this.defaultFieldFormatter = new DefaultDetailedQuoteFieldFormatter();
        this.symbolFormatter = new DetailedQuoteSymbolFormatter();
        this.model = new DetailedQuoteModel(this.simpleLayout, LiveChartState.getInstance().getSession(), this.properties);
                
        // One listener object is shared by both children; its body reads fieldsPanel at event
        // time, which is why it can be attached to symbolPanel before fieldsPanel is assigned
        // below.
        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent event) {
                switch(event.getKeyCode()) {
                    // Escape clears the selection and marks the table dirty
                    // so it repaints without it.
                    case KeyEvent.VK_ESCAPE:
                        fieldsPanel.clearSelection();
                        fieldsPanel.markDirty();
                        return;
                    // Only Ctrl+B toggles best fit; a plain B falls through
                    // and is ignored.
                    case KeyEvent.VK_B:
                        if (event.isControlDown()) {
                            fieldsPanel.toggleBestFit();
                            return;
                        }
                    default:
                }
            }
        };

        // The header in North receives only the symbol formatter; the fields panel in Center
        // receives both formatters.
        this.symbolPanel = new DetailQuoteSymbolPanel(this.model, this.properties);
        this.symbolPanel.setSymbolFormatter(this.symbolFormatter);
        this.symbolPanel.addKeyListener(keyListener);
        this.add(this.symbolPanel, "North");

        this.fieldsPanel = new DetailedQuoteFieldsPanel(this.model, this.properties, this.permissions, this.blackScholesSettings);
        this.fieldsPanel.setFieldFormatter(this.defaultFieldFormatter);
        this.fieldsPanel.setSymbolFormatter(this.symbolFormatter);
        this.fieldsPanel.addKeyListener(keyListener);
        this.add(this.fieldsPanel, "Center");
        // With headerType still -1 and properties.headerType 0, this call hides the symbol panel
        // and applies the initial background and style.
        this.applyHeaderVisibility();
    }

    /**
     * Each listener is registered on this panel and on both children, so events over a child reach
     * it too; these come in addition to the shared key listener attached in the constructor.
     */
    @Override
    public final synchronized void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
        this.symbolPanel.addKeyListener(listener);
        this.fieldsPanel.addKeyListener(listener);
    }

    /**
     * Same forwarding as addKeyListener, for mouse events over either child.
     */
    @Override
    public final synchronized void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        this.symbolPanel.addMouseListener(listener);
        this.fieldsPanel.addMouseListener(listener);
    }

    @Override
    public final synchronized void addMouseMotionListener(MouseMotionListener listener) {
        super.addMouseMotionListener(listener);
        this.symbolPanel.addMouseMotionListener(listener);
        this.fieldsPanel.addMouseMotionListener(listener);
    }

    /**
     * Context items from the fields panel always come first; with a pad, print and defaults
     * entries, a separator and the display-properties entry follow, while without one only the
     * display-properties entry is added, called with the null pad. The menu opens at the event's
     * point inside the component that received it.
     */
    public final void showPopupMenu(LCPad pad, String label, MouseEvent event) {
        LCPopupMenu menu = new LCPopupMenu();
        if (pad != null) {
            this.populatePopupMenu(menu, label, event);
            menu.addPrintMenu(pad);
            menu.addDefaultsMenu(pad);
            menu.addSeparator();
            menu.addDisplayPropsMenu(pad);
        } else {
            this.populatePopupMenu(menu, label, event);
            menu.addDisplayPropsMenu(pad);
        }

        menu.show(event.getComponent(), event.getX(), event.getY());
    }

    /**
     * The fields panel fills the menu from the label and mouse event; showPopupMenu calls this
     * before adding its own entries.
     */
    public final void populatePopupMenu(LCPopupMenu menu, String label, MouseEvent event) {
        this.fieldsPanel.populateContextMenu(menu, label, event);
    }

    /**
     * Walks up the component hierarchy looking for an LCPad or a subclass of it.
     */
    protected final LCPad getParentForPopUpMenu() {
        return (LCPad) GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true);
    }

    public final String getSymbol() {
        return this.model.getSymbol();
    }

    /**
     * The symbol is set on the shared model that both children were given, not on the children
     * directly.
     */
    public final void setSymbol(String symbol) {
        this.model.setSymbol(symbol);
    }

    /**
     * Passed down so the header and table draw in the same printer-friendly mode as this panel.
     */
    @Override
    public final void setPrinterFriendly(boolean printerFriendly) {
        super.setPrinterFriendly(printerFriendly);
        this.symbolPanel.setPrinterFriendly(printerFriendly);
        this.fieldsPanel.setPrinterFriendly(printerFriendly);
    }

    /**
     * Only repaints; setFields(Collection) calls this after changing the fields.
     */
    public final synchronized void onAction() {
        this.repaint();
    }

    /**
     * Writes each display setting under a fixed short key; setProperties reads the same keys back,
     * so a key renamed here must be renamed there too. The children then append their own keys to
     * the same session object.
     */
    public final void saveProperties(LCSessionProperties sessionProperties) {
        sessionProperties.setColor("background", this.properties.background);
        sessionProperties.setInt("cellpadding", this.properties.cellPadding);
        sessionProperties.setFont("font", this.properties.font);
        sessionProperties.setColor("foreground", this.properties.foreground);
        sessionProperties.setColor("gridcolor", this.properties.gridColor);
        sessionProperties.setColor("labelcolor", this.properties.labelColor);
        sessionProperties.setColor("negchcolor", this.properties.negChangeColor);
        sessionProperties.setColor("poschcolor", this.properties.posChangeColor);
        sessionProperties.setColor("selectbg", this.properties.selectBg);
        sessionProperties.setColor("selectfg", this.properties.selectFg);
        sessionProperties.setBoolean("showfullprec", this.properties.showFullPrec);
        sessionProperties.setBoolean("showfullpriceprec", this.properties.showFullPricePrec);
        sessionProperties.setBoolean("showshortfield", this.properties.showShortField);
        sessionProperties.setBoolean("showgrid", this.properties.showGrid);
        sessionProperties.setBoolean("showlabels", this.properties.showLabels);
        sessionProperties.setBoolean("showmonthname", this.properties.showMonthName);
        sessionProperties.setBoolean("showinstrumentfields", this.properties.showInstrumentFields);
        sessionProperties.setBoolean("keepfieldpos", this.properties.keepFieldPos);
        sessionProperties.setColor("symbolcolor", this.properties.symbolColor);
        sessionProperties.setColor("aicolor", this.properties.aiColor);
        sessionProperties.setBoolean("rightalignval", this.properties.rightAlignVal);
        sessionProperties.setColor("zerochcolor", this.properties.zeroChangeColor);
        // Coloring is written only when set, so a session saved without one leaves any existing
        // coloring untouched on load.
        if (this.properties.coloring != null) {
            sessionProperties.setProperty("coloring", this.properties.coloring.toKeyString());
        }

        // only header types 0 and 1 are stored; anything else falls back to 0
        int type = this.properties.headerType;
        if (type != 0 && type != 1) {
            type = 0;
        }

        sessionProperties.setInt("headertype", type);
        sessionProperties.setBoolean("bsglobal", this.blackScholesSettings.isUseGlobalValues());
        // Black-Scholes model properties go under the "bsch." prefix, which setProperties strips
        // again with getSubProperties.
        sessionProperties.addAllWithPrefix(this.blackScholesSettings.getModel().getProperties(), "bsch.");
        sessionProperties.setBoolean("tablelook", this.properties.tableLook);
        sessionProperties.setBoolean("extdatapanel", this.properties.extDataPanel);
        // External data settings are converted by the factory reached through the live-chart state
        // and merged in without a prefix.
        sessionProperties.addAll(LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().toSessionProperties(this.properties.externalDataProperties));
        this.symbolPanel.saveProperties(sessionProperties);
        this.fieldsPanel.saveProperties(sessionProperties);
    }

    /**
     * Each key is applied only when present, so a partial session overrides just the settings it
     * names and leaves the rest as they were; the shared properties are updated before the
     * children read the session and before the restyle at the end.
     */
    public final void setProperties(LCSessionProperties sessionProperties) {
        if (sessionProperties.containsKey("background")) {
            this.properties.background = sessionProperties.getColor("background", this.properties.background);
        }

        if (sessionProperties.containsKey("cellpadding")) {
            this.properties.cellPadding = sessionProperties.getInt("cellpadding", this.properties.cellPadding);
        }

        if (sessionProperties.containsKey("font")) {
            this.properties.font = sessionProperties.getFont("font", this.properties.font);
        }

        if (sessionProperties.containsKey("foreground")) {
            this.properties.foreground = sessionProperties.getColor("foreground", this.properties.foreground);
        }

        if (sessionProperties.containsKey("gridcolor")) {
            this.properties.gridColor = sessionProperties.getColor("gridcolor", this.properties.gridColor);
        }

        if (sessionProperties.containsKey("labelcolor")) {
            this.properties.labelColor = sessionProperties.getColor("labelcolor", this.properties.labelColor);
        }

        if (sessionProperties.containsKey("negchcolor")) {
            this.properties.negChangeColor = sessionProperties.getColor("negchcolor", this.properties.negChangeColor);
        }

        if (sessionProperties.containsKey("poschcolor")) {
            this.properties.posChangeColor = sessionProperties.getColor("poschcolor", this.properties.posChangeColor);
        }

        String[] parts;
        if (sessionProperties.containsKey("selectbg")) {
            this.properties.selectBg = sessionProperties.getColor("selectbg", this.properties.selectBg);
        }

        if (sessionProperties.containsKey("selectfg")) {
            this.properties.selectFg = sessionProperties.getColor("selectfg", this.properties.selectFg);
        }

        if (sessionProperties.containsKey("showfullprec")) {
            this.properties.showFullPrec = sessionProperties.getBoolean("showfullprec", this.properties.showFullPrec);
        }

        if (sessionProperties.containsKey("showfullpriceprec")) {
            this.properties.showFullPricePrec = sessionProperties.getBoolean("showfullpriceprec", this.properties.showFullPricePrec);
        }

        if (sessionProperties.containsKey("showshortfield")) {
            this.properties.showShortField = sessionProperties.getBoolean("showshortfield", this.properties.showShortField);
        }

        if (sessionProperties.containsKey("showgrid")) {
            this.properties.showGrid = sessionProperties.getBoolean("showgrid", this.properties.showGrid);
        }

        if (sessionProperties.containsKey("showlabels")) {
            this.properties.showLabels = sessionProperties.getBoolean("showlabels", this.properties.showLabels);
        }

        if (sessionProperties.containsKey("showmonthname")) {
            this.properties.showMonthName = sessionProperties.getBoolean("showmonthname", this.properties.showMonthName);
        }

        if (sessionProperties.containsKey("showinstrumentfields")) {
            this.properties.showInstrumentFields = sessionProperties.getBoolean("showinstrumentfields", this.properties.showInstrumentFields);
        }

        if (sessionProperties.containsKey("keepfieldpos")) {
            this.properties.keepFieldPos = sessionProperties.getBoolean("keepfieldpos", this.properties.keepFieldPos);
        }

        if (sessionProperties.containsKey("symbolcolor")) {
            this.properties.symbolColor = sessionProperties.getColor("symbolcolor", this.properties.symbolColor);
        }

        if (sessionProperties.containsKey("aicolor")) {
            this.properties.aiColor = sessionProperties.getColor("aicolor", this.properties.aiColor);
        }

        if (sessionProperties.containsKey("rightalignval")) {
            this.properties.rightAlignVal = sessionProperties.getBoolean("rightalignval", this.properties.rightAlignVal);
        }

        if (sessionProperties.containsKey("zerochcolor")) {
            this.properties.zeroChangeColor = sessionProperties.getColor("zerochcolor", this.properties.zeroChangeColor);
        }

        String coloringValue;
        // Coloring is accepted only with one or two comma-separated parts: "a" gives primary a and
        // no secondary, "a,b" gives both, and "a,b,c" is skipped so the current coloring stays.
        if (sessionProperties.containsKey("coloring") && ((parts = CommonUtils.split(coloringValue = sessionProperties.getProperty("coloring", null), ",")).length == 1 || parts.length == 2)) {
            String primary = parts[0];
            String secondary = null;
            if (parts.length == 2) {
                secondary = parts[1];
            }

            this.properties.coloring = new FieldHighlightPolicy(primary, secondary);
        }

        // Unlike most keys, external data settings are copied with no presence check, into the
        // object held in externalDataProperties.
        LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().copyProperties(sessionProperties, this.properties.externalDataProperties);
        if (sessionProperties.containsKey("extdatapanel")) {
            this.properties.extDataPanel = sessionProperties.getBoolean("extdatapanel", this.properties.extDataPanel);
        }

        // The boolean "showheader" wins over "headertype" when both are present: true maps to 1
        // and false to 0. A stored headertype outside 0 and 1, such as 2, is read as 0.
        if (sessionProperties.containsKey("showheader")) {
            this.properties.headerType = sessionProperties.getBoolean("showheader", true) ? 1 : 0;
        } else if (sessionProperties.containsKey("headertype")) {
            int type = sessionProperties.getInt("headertype", 0);
            if (type != 0 && type != 1) {
                type = 0;
            }

            this.properties.headerType = type;
        }

        if (sessionProperties.containsKey("bsglobal")) {
            this.blackScholesSettings.setUseGlobalValues(sessionProperties.getBoolean("bsglobal", this.blackScholesSettings.isUseGlobalValues()));
        }

        // Passed on every load, even when the session has no "bsch." keys.
        this.blackScholesSettings.getModel().setProperties(sessionProperties.getSubProperties("bsch."));
        if (sessionProperties.containsKey("tablelook")) {
            this.properties.tableLook = sessionProperties.getBoolean("tablelook", this.properties.tableLook);
        }

        // Children read their own keys last, then the restyle picks up every change made above.
        this.symbolPanel.setProperties(sessionProperties);
        this.fieldsPanel.setProperties(sessionProperties);
        this.applyHeaderVisibility();
    }

    /**
     * Background, header layout and field style are reapplied on every call, but visibility
     * changes only when the header type differs from the one last applied: 1 shows the symbol
     * panel and any other value hides it. For example, loading showheader=true after construction
     * moves 0 to 1 and shows the header; a second identical load only restyles.
     */
    public final void applyHeaderVisibility() {
        this.setBackground(this.properties.background);
        this.symbolPanel.refreshLayout();
        this.fieldsPanel.applyStyle();
        if (this.headerType != this.properties.headerType) {
            this.headerType = this.properties.headerType;
            switch(this.headerType) {
                case 1:
                    this.symbolPanel.setVisible(true);
                    return;
                default:
                    this.symbolPanel.setVisible(false);
            }
        }
    }

    public final DetailedQuoteProperties getDetailedQuoteProperties() {
        return this.properties;
    }

    public final BlackScholesSettings getBlackScholesSettings() {
        return this.blackScholesSettings;
    }

    public final List getLabelValueList() {
        return this.fieldsPanel.getLabelValueList();
    }

    public final void resetFields() {
        this.fieldsPanel.refresh();
    }

    public final void setBestFit(boolean bestFit) {
        this.fieldsPanel.setBestFit(bestFit);
    }

    /**
     * Unlike the array overload, this one repaints right away through onAction.
     */
    public final void setFields(Collection fields) {
        this.fieldsPanel.setFields(fields);
        this.onAction();
    }

    public final void setFields(ActiveField[] fields) {
        this.fieldsPanel.setFields(fields);
    }

    /**
     * Children detach from the shared model before the model is released, and the Black-Scholes
     * model is disposed last.
     */
    public final void disposePanel() {
        this.symbolPanel.detach();
        this.fieldsPanel.detach();
        this.model.release();
        this.blackScholesSettings.getModel().dispose();
    }

    public final void refreshFields() {
        this.fieldsPanel.saveActiveInstrumentState();
    }
}
