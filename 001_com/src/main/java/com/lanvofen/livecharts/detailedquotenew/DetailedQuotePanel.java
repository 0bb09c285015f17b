/*
 * Builds a quote display from a symbol strip at the top and a content area that holds an optional
 * header panel and the fields panel, with all three sharing one DetailedQuoteModel and one
 * DetailedQuoteProperties object. Session settings come in through setProperties, which copies
 * each key that is present into the shared properties, forwards the settings to each sub-panel and
 * ends with refreshLayout; storeProperties writes the same keys back out. refreshLayout restyles
 * every part on each call but moves the header only when the header type has changed. The header
 * panel exists only after setHeaderChartEnabled(true), and release detaches the sub-panels and
 * frees the model.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCScrollBarUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class DetailedQuotePanel extends LCPanel implements PrintableComponent {
    /**
     * Shared by the symbol, header and fields panels; it is created by createModel, so subclasses
     * can supply their own model.
     */
    DetailedQuoteModel model;
    private DetailedQuoteProperties properties;
    private DetailedQuotePermissions permissions;
    private BlackScholesSettings blackScholesSettings;
    private IDetailedQuoteFieldFormatter fieldFormatter;
    private IDetailedQuoteFieldFormatter symbolFormatter;
    private DetailQuoteSymbolPanel symbolPanel;
    private DetailQuoteHeaderPanel headerPanel;
    /**
     * Set only by setupScrollPane when scroll bars are enabled, so it is null while the panel has
     * never used scroll bars.
     */
    LCScrollPane scrollPane;
    DetailedQuoteFieldsPanel fieldsPanel;
    private MouseListener mouseListener;
    private KeyListener keyListener;
    private JPanel contentPanel;

    /**
     * Starts at -1, which matches no header type, so the first refreshLayout always applies symbol
     * visibility and header placement.
     */
    private int headerType = -1;
    /**
     * Passed into the model by createModel and fixed for the life of the panel.
     */
    protected final boolean sessionFlag;

    public DetailedQuotePanel(boolean sessionFlag) {
        this(sessionFlag, null);
    }

    public DetailedQuotePanel(boolean sessionFlag, DetailedQuoteProperties properties) {
        super(new BorderLayout(0, 0));
        setOpaque(true);
        this.sessionFlag = sessionFlag;

        // Without caller properties, a fresh default set is used with header type 3 and scroll
        // bars on; DetailedQuoteProperties on its own leaves scroll bars off.
        if (properties == null) {
            properties = new DetailedQuoteProperties();
            properties.headerType = 3;
            properties.scrollBarEnabled = true;
            properties.externalDataProperties = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().getDefaultProperties();
        }

        this.properties = properties;
        this.permissions = new DetailedQuotePermissions();
        this.blackScholesSettings = new BlackScholesSettings();
        this.fieldFormatter = new DefaultDetailedQuoteFieldFormatter();
        this.symbolFormatter = new DetailedQuoteSymbolFormatter();
        // createModel reads properties and sessionFlag, so it must run after both fields are
        // assigned.
        this.model = createModel();

        this.symbolPanel = new DetailQuoteSymbolPanel(this.model, this.properties);
        this.symbolPanel.setSymbolFormatter(this.symbolFormatter);
        add(symbolPanel, BorderLayout.NORTH);

        this.contentPanel = new JPanel(new BorderLayout(0, 0));
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder());
        this.contentPanel.setOpaque(true);

        add(contentPanel, BorderLayout.CENTER);

        // The fields panel must exist before setupScrollPane, which either wraps it in a scroll
        // pane or adds it directly.
        this.fieldsPanel = new DetailedQuoteFieldsPanel(this.model, this.properties, this.permissions, this.blackScholesSettings);
        this.fieldsPanel.setFieldFormatter(this.fieldFormatter);
        this.fieldsPanel.setSymbolFormatter(this.symbolFormatter);
        setupScrollPane();
        // A new popup is built on each trigger: the fields panel's items come first, then the pad
        // items and pad settings when the panel sits inside an LCPad, and then the common items.
        mouseListener = new MouseAdapter() {
            @Override
            public final void mouseReleased(MouseEvent event) {
                if (GuiUtil.isPopupTrigger(event)) {
                    LCPad pad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(DetailedQuotePanel.this, LCPad.class, true);
                    LCPopupMenu menu = new LCPopupMenu();
                    fieldsPanel.populateContextMenu(menu, pad != null ? pad.getPadInfo().getLabel() : null, event);
                    if (pad != null) {
                        menu.addPadItems(pad);
                        menu.addPadSettingsItems(pad);
                        menu.addSeparator();
                    }
                    menu.addCommonItems(pad);
                    menu.show(event.getComponent(), event.getX(), event.getY());
                }
            }
        };
        keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent event) {
                switch (event.getKeyCode()) {
                    // Escape
                    case KeyEvent.VK_ESCAPE:
                        // Editing is cancelled before the selection is cleared, and the method
                        // returns so no other key handling follows.
                        fieldsPanel.cancelEditing();
                        fieldsPanel.clearSelection();
                        return;
                    // Ctrl+B toggles best fit.
                    case KeyEvent.VK_B:
                        if (event.isControlDown()) {
                            fieldsPanel.toggleBestFit();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        symbolPanel.addMouseListener(mouseListener);
        symbolPanel.addKeyListener(keyListener);
        if (headerPanel != null) {
            headerPanel.addMouseListener(mouseListener);
            headerPanel.addKeyListener(keyListener);
        }
        fieldsPanel.addMouseListener(mouseListener);
        fieldsPanel.addKeyListener(keyListener);
        // Because headerType is still -1 here, this first call always places the header and sets
        // the symbol strip's visibility.
        refreshLayout();
    }

    /**
     * Removes the header before it is re-added, so a change of placement moves it instead of
     * adding it twice; a null placement only removes it, and without a header panel nothing
     * happens.
     */
    private void placeHeader(String placement) {
        if (headerPanel == null) return;
        contentPanel.remove(headerPanel);
        if (placement != null) {
            contentPanel.add(headerPanel, placement);
        }
        contentPanel.validate();
    }

    /**
     * Callers must first take fieldsPanel out of its current holder, because this method adds it
     * again, either inside a new scroll pane or straight into the centre of the content panel.
     */
    private void setupScrollPane() {
        if (properties.scrollBarEnabled) {
            // Both scroll bars are replaced with MyScrollBar so that scrolling steps follow the
            // field cell height.
            this.scrollPane = new LCScrollPane(this.fieldsPanel) {
                @Override
                public final JScrollBar createHorizontalScrollBar() {
                    return new MyScrollBar(SwingConstants.HORIZONTAL);
                }

                @Override
                public final JScrollBar createVerticalScrollBar() {
                    return new MyScrollBar(SwingConstants.VERTICAL);
                }
            };
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setOpaque(true);
            scrollPane.getViewport().setOpaque(true);
            contentPanel.add(scrollPane, BorderLayout.CENTER);
        } else {
            contentPanel.add(fieldsPanel, BorderLayout.CENTER);
        }
    }

    protected Command getDisplayPropertiesCommand() {
        return new Command() {
            public final void execute() {
                onAction();
            }
        };
    }

    public final void onAction() {
        // The active instrument state is saved before the dialog opens, so the dialog works from
        // the current state.
        fieldsPanel.saveActiveInstrumentState();
        createPropertiesDialog().showRelativeTo(this);
    }

    public DetailedQuotePropertiesDialog createPropertiesDialog() {
        return new DetailedQuotePropertiesDialog(this);
    }

    public IDetailedQuoteFieldFormatter getFieldFormatter() {
        return this.fieldFormatter;
    }

    public IDetailedQuoteFieldFormatter getSymbolFormatter() {
        return this.symbolFormatter;
    }

    protected DetailedQuoteModel createModel() {
        return new DetailedQuoteModel(this.sessionFlag, LiveChartState.getInstance().getSession(), this.properties);
    }

    /**
     * Read from the default session properties and handed to the header panel; it is empty when
     * the key is absent.
     */
    protected String getSymbolActions() {
        return LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty("detailedquote.symbolactions", "");
    }

    public String getSymbol() {
        return this.model.getSymbol();
    }

    public void setSymbol(String symbol) {
        this.model.setSymbol(symbol);
    }

    /**
     * Creates the header only once and only when it is enabled; passing false never removes an
     * existing header. The header is added on the west side directly, and refreshLayout moves it
     * only when headerType later changes.
     */
    public void setHeaderChartEnabled(boolean enabled) {
        if ((enabled) && (!isHeaderChartEnabled())) {
            this.headerPanel = new DetailQuoteHeaderPanel(this.model, this.properties, getSymbolActions());
            this.headerPanel.setFieldFormatter(this.fieldFormatter);
            this.headerPanel.addMouseListener(this.mouseListener);
            this.headerPanel.addKeyListener(this.keyListener);
            this.contentPanel.add(this.headerPanel, BorderLayout.WEST);
        }
    }

    public JComponent getComponent() {
        return this;
    }

    public Dimension getComponentPrintSize() {
        return getSize();
    }

    /**
     * Outside print time the panel paints as it does on screen. At print time, a target that
     * matches the component size uses the normal print; any other size lays out each part by hand
     * inside the print area.
     */
    public final void printComponent2(Graphics graphics, PrintingContext context, boolean printTime) {
        if (!printTime) {
            paint(graphics);
            return;
        }

        int totalWidth = context.getPrintDimension().width;
        int totalHeight = context.getPrintDimension().height;
        graphics.setClip(0, 0, totalWidth, totalHeight);
        if ((totalWidth == getWidth()) && (totalHeight == getHeight())) {
            print(graphics);
        } else {
            // Example: a 600x400 target with a 20-pixel symbol strip and a type 3 header 150 wide
            // paints the header at (0,20) as 150x380 and the fields at (150,20) as 450x380. With
            // type 2 and a header 50 high, the fields go to (0,70) as 600x330.
            int additionalHeight = symbolPanel.isVisible() ? symbolPanel.getSize().height : 0;
            int xOff = 0;
            int yOff = 0;
            int height = totalHeight - additionalHeight;
            if (additionalHeight > 0) {
                graphics.translate(0, 0);
                symbolPanel.paintContent(graphics, totalWidth, additionalHeight, printTime);
            }
            if (isHeaderPanelVisible()) {
                int width;
                int theHeight;
                // Types 2 and 4 lay the header across the full width above the fields; every other
                // visible type puts it on the left, no wider than the target.
                if ((this.properties.headerType == 2) || (this.properties.headerType == 4)) {
                    width = totalWidth;
                    theHeight = this.headerPanel.getSize().height;
                    yOff = theHeight;
                } else {
                    width = Math.min(this.headerPanel.getSize().width, totalWidth);
                    theHeight = height;
                    xOff = width;
                }
                // Each translate is undone after its part is painted, so every offset is measured
                // from the print origin.
                graphics.translate(0, additionalHeight);
                this.headerPanel.paintContent(graphics, width, theHeight, printTime);
                graphics.translate(0, -additionalHeight);
            }
            graphics.translate(xOff, yOff + additionalHeight);
            this.fieldsPanel.paintContent(graphics, totalWidth - xOff, height - yOff, printTime);
            graphics.translate(-xOff, -(yOff + additionalHeight));
        }
        // The border is black when the panel is printer friendly and BORDER_COLOR otherwise.
        graphics.setColor((printTime) &
                (isPrinterFriendly()) ? PrintUtils.black : LCProperties.getInstance().getColor("BORDER_COLOR"));
        graphics.drawRect(0, 0, totalWidth, totalHeight);
    }

    @Override
    public void setPrinterFriendly(boolean printFriendly) {
        // The setting is passed to every sub-panel; the header panel gets it only when it exists.
        super.setPrinterFriendly(printFriendly);
        this.symbolPanel.setPrinterFriendly(printFriendly);
        if (isHeaderChartEnabled()) {
            this.headerPanel.setPrinterFriendly(printFriendly);
        }
        this.fieldsPanel.setPrinterFriendly(printFriendly);
    }

    public final synchronized void refresh() {
        repaint();
    }

    /**
     * Writes the keys that setProperties reads back. The coloring rule is written only when it is
     * not null, and the sub-panels then add their own keys, with the fields last.
     */
    protected final void storeProperties(LCSessionProperties properties) {
        properties.setColor("background", this.properties.background);
        properties.setInt("cellpadding", this.properties.cellPadding);
        properties.setFont("font", this.properties.font);
        properties.setColor("foreground", this.properties.foreground);
        properties.setColor("gridcolor", this.properties.gridColor);
        properties.setColor("labelcolor", this.properties.labelColor);
        properties.setColor("negchcolor", this.properties.negChangeColor);
        properties.setColor("poschcolor", this.properties.posChangeColor);
        properties.setColor("selectbg", this.properties.selectBg);
        properties.setColor("selectfg", this.properties.selectFg);
        properties.setBoolean("showfullprec", this.properties.showFullPrec);
        properties.setBoolean("showfullpriceprec", this.properties.showFullPricePrec);
        properties.setBoolean("showshortfield", this.properties.showShortField);
        properties.setBoolean("showgrid", this.properties.showGrid);
        properties.setBoolean("showlabels", this.properties.showLabels);
        properties.setBoolean("showmonthname", this.properties.showMonthName);
        properties.setBoolean("showinstrumentfields", this.properties.showInstrumentFields);
        properties.setBoolean("keepfieldpos", this.properties.keepFieldPos);
        properties.setColor("symbolcolor", this.properties.symbolColor);
        properties.setColor("aicolor", this.properties.aiColor);
        properties.setBoolean("rightalignval", this.properties.rightAlignVal);
        properties.setColor("zerochcolor", this.properties.zeroChangeColor);
        if (this.properties.coloring != null) {
            properties.setProperty("coloring", this.properties.coloring.toKeyString());
        }
        if (isHeaderChartEnabled()) {
            properties.setInt("headertype", this.properties.headerType);
            this.headerPanel.saveProperties(properties);
        } else {
            // Without a header chart only the simple header types are stored
            int headerType2 = (this.properties.headerType == 0) || (this.properties.headerType == 1) ? this.properties.headerType : 0;
            // Example: header type 3 with no header panel is stored as 0.
            properties.setInt("headertype", headerType2);
        }
        properties.setBoolean("bsglobal", this.blackScholesSettings.isUseGlobalValues());
        // The Black-Scholes model settings get the prefix "bsch." so that setProperties can
        // recover them with getSubProperties.
        properties.addAllWithPrefix(this.blackScholesSettings.getModel().getProperties(), "bsch.");
        properties.setBoolean("tablelook", this.properties.tableLook);
        properties.setBoolean("extdatapanel", this.properties.extDataPanel);
        properties.addAll(LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().toSessionProperties(this.properties.externalDataProperties));
        this.symbolPanel.saveProperties(properties);
        if (isHeaderChartEnabled()) {
            this.headerPanel.saveProperties(properties);
        }
        this.fieldsPanel.saveFieldsTo(properties);
    }

    /**
     * Each key is applied only when it is present, so a partial set leaves the other settings
     * unchanged; the current value also serves as the fallback for each getter.
     */
    public void setProperties(LCSessionProperties sessionProperties) {
        if (sessionProperties.containsKey("scrollbar")) {
            boolean scrollBarEnabled = sessionProperties.getBoolean("scrollbar", this.properties.scrollBarEnabled);
            if (scrollBarEnabled != this.properties.scrollBarEnabled) {
                // Before the scroll mode switches, fieldsPanel is taken out of its current holder,
                // whether that is the scroll pane and its viewport or the content panel, because
                // setupScrollPane adds it again.
                if (this.properties.scrollBarEnabled) {
                    if (this.scrollPane != null) {
                        this.contentPanel.remove(this.scrollPane);
                        this.scrollPane.getViewport().remove(this.fieldsPanel);
                    }
                } else {
                    this.contentPanel.remove(this.fieldsPanel);
                }
                this.properties.scrollBarEnabled = scrollBarEnabled;
                setupScrollPane();
            }
        }
        // This key is handled before showmonthname: turning it off forces showMonthName to false,
        // and a showmonthname key in the same set is then ignored.
        if (sessionProperties.containsKey("enableshowmonth")) {
            this.properties.enableShowMonth = sessionProperties.getBoolean("enableshowmonth", this.properties.enableShowMonth);
            if (!this.properties.enableShowMonth) {
                this.properties.showMonthName = false;
            }
        }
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
        if ((sessionProperties.containsKey("showmonthname")) && (this.properties.enableShowMonth)) {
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
        // The value is split on commas: one part gives a join rule only, and two parts give a join
        // rule and a mask rule, so "netchange,change" gives "netchange" and "change". Any other
        // count leaves the coloring unchanged.
        if (sessionProperties.containsKey("coloring")) {
            String coloring = sessionProperties.getProperty("coloring", null);
            String[] ruleStrings = CommonUtils.split(coloring, ",");
            if ((ruleStrings.length == 1) || (ruleStrings.length == 2)) {
                String joinRule = ruleStrings[0];
                String maskRule = ruleStrings.length == 2 ? ruleStrings[1] : null;
                this.properties.coloring = new FieldHighlightPolicy(joinRule, maskRule);
            }
        }
        // External data settings are copied on every call, whether or not any of their keys are
        // present.
        LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().copyProperties(sessionProperties, this.properties.externalDataProperties);
        if (sessionProperties.containsKey("extdatapanel")) {
            this.properties.extDataPanel = sessionProperties.getBoolean("extdatapanel", this.properties.extDataPanel);
        }
        // The older showheader key takes precedence over headertype: true gives type 1 and false
        // gives type 0. Without a header panel, a headertype other than 0 or 1 becomes 0, so 4
        // turns into 0.
        if (sessionProperties.containsKey("showheader")) {
            this.properties.headerType = (sessionProperties.getBoolean("showheader", true) ? 1 : 0);
        } else if (sessionProperties.containsKey("headertype")) {
            if (isHeaderChartEnabled()) {
                this.properties.headerType = sessionProperties.getInt("headertype", 0);
            } else {
                int headerType2 = sessionProperties.getInt("headertype", 0);
                headerType2 = (headerType2 == 0) || (headerType2 == 1) ? headerType2 : 0;
                this.properties.headerType = headerType2;
            }
        }
        if (sessionProperties.containsKey("bsglobal")) {
            this.blackScholesSettings.setUseGlobalValues(sessionProperties.getBoolean("bsglobal", this.blackScholesSettings.isUseGlobalValues()));
        }
        // The "bsch." sub-properties are applied on every call, even when none are present.
        this.blackScholesSettings.getModel().setProperties(sessionProperties.getSubProperties("bsch."));
        if (sessionProperties.containsKey("tablelook")) {
            this.properties.tableLook = sessionProperties.getBoolean("tablelook", this.properties.tableLook);
        }
        // The sub-panels are updated only after the shared properties have been set.
        this.symbolPanel.setProperties(sessionProperties);
        if (isHeaderChartEnabled()) {
            this.headerPanel.setProperties(sessionProperties);
        }
        this.fieldsPanel.setProperties(sessionProperties);
        // After a font change, a header that is not simple is reset and resized.
        if (sessionProperties.containsKey("font")) {
            updateHeaderFont();
        }
        refreshLayout();
    }

    /**
     * Colors and styles are reapplied on every call. The symbol strip's visibility and the header
     * placement change only when headerType differs from the value applied last time.
     */
    public final void refreshLayout() {
        setBackground(this.properties.background);
        if (this.scrollPane != null) {
            this.scrollPane.setBackground(this.properties.background);
            this.scrollPane.getViewport().setBackground(this.properties.background);
        }
        this.contentPanel.setBackground(this.properties.background);
        this.symbolPanel.refreshLayout();
        if (headerPanel != null) {
            this.headerPanel.configure();
        }
        this.fieldsPanel.applyStyle();
        this.model.updateDirectionColor();
        if (this.headerType == this.properties.headerType) {
            return;
        }
        this.headerType = this.properties.headerType;
        // Header type: 0 hides the symbol panel, 1 shows only the symbol panel, 2-4 also place the header panel
        switch (this.headerType) {
            case 0:
                this.symbolPanel.setVisible(false);
                placeHeader(null);
                break;
            case 1:
                this.symbolPanel.setVisible(true);
                placeHeader(null);
                break;
            case 4:
                this.symbolPanel.setVisible(true);
                placeHeader("North");
                break;
            case 3:
                this.symbolPanel.setVisible(true);
                placeHeader("West");
                break;
            case 2:
                this.symbolPanel.setVisible(true);
                placeHeader("North");
        }
    }

    /**
     * True only when a header panel exists and the type is 2, 3 or 4, which are the types that
     * place it.
     */
    private boolean isHeaderPanelVisible() {
        if (this.headerPanel == null) {
            return false;
        }
        if (this.properties.headerType == 4) {
            return true;
        }
        if (this.properties.headerType == 3) {
            return true;
        }
        if (this.properties.headerType == 2) {
            return true;
        }
        return false;
    }

    /**
     * Type 0 does not count as simple, so updateHeaderFont also resizes an existing header for
     * types 0, 2, 3 and 4.
     */
    private boolean isHeaderSimple() {
        if (this.headerPanel == null) {
            return true;
        }
        if (this.properties.headerType == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the header's resetAndResize result, or false when the header is simple.
     */
    public final boolean updateHeaderFont() {
        if (!isHeaderSimple()) {
            return headerPanel.resetAndResize();
        }
        return false;
    }

    public DetailedQuoteProperties getDetailedQuoteProperties() {
        return this.properties;
    }

    public BlackScholesSettings getBlackScholesSettings() {
        return this.blackScholesSettings;
    }

    public boolean isHeaderChartEnabled() {
        return this.headerPanel != null;
    }

    public final void refreshFields() {
        this.fieldsPanel.refresh();
    }

    /**
     * The sub-panels are detached before the model is released and the Black-Scholes model is
     * disposed.
     */
    public final void release() {
        this.symbolPanel.detach();
        if (headerPanel != null) {
            this.headerPanel.detach();
        }
        this.fieldsPanel.detach();
        this.model.release();
        this.blackScholesSettings.getModel().dispose();
    }

    public final void addRecordListener(ActiveRecordListener listener) {
        this.model.addRecordListener(listener);
    }

    /**
     * Both unit and block increments are one cell height when vertical and 80 pixels when
     * horizontal; owner refers to the enclosing panel.
     */
    final class MyScrollBar extends JScrollBar {
        private DetailedQuotePanel owner = DetailedQuotePanel.this;

        public MyScrollBar(int alignment) {
            super(alignment);
            setUI(new LCScrollBarUI(DetailedQuotePanel.this.scrollPane));
        }

        @Override
        public final void setVisible(boolean flag) {
            super.setVisible(flag);
        }

        /**
         * The direction is ignored; for example, with a cell height of 18, a vertical click and a
         * vertical page step both move 18 pixels.
         */
        private int getIncrement(int direction) {
            DetailedQuoteFieldsPanel fieldsPanel = this.owner.fieldsPanel;
            this.owner.scrollPane.getViewport().getVisibleRect();
            int alignment = getOrientation();
            return (alignment == SwingConstants.VERTICAL) ? fieldsPanel.getCellHeight() : 80;
        }

        @Override
        public final int getUnitIncrement(int direction) {
            return getIncrement(direction);
        }

        @Override
        public final int getBlockIncrement(int direction) {
            return getIncrement(direction);
        }
    }
}
