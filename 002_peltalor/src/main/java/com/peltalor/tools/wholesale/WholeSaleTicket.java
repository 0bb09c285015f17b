/*
 * Abstract trade ticket window: subclasses supply the east panel, the trade button label and the
 * order specification. This class builds a foldable west panel with lots and live prices, a
 * central trade panel and a button row around them. Orders go through the FatFingerOrderHandler
 * created in init. The handler's hasOrderContext property and the trade panel's change events both
 * call updateTradeButton, which enables trading only when a tradable and a valid order context
 * exist. Window position, implied-price and west-panel choices are shared statically between
 * tickets, while side, tradable, handler state and the close-after checkbox are saved per ticket
 * in preferences.
 */
package com.peltalor.tools.wholesale;

import com.peltalor.api.OrderException;
import com.peltalor.api.Tradable;
import com.peltalor.api.PriceSource;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.eetrader.ui.ticket.TradePanel;
import com.peltalor.generalgui.branding.Branding;
import com.peltalor.generalgui.ui.comp.HelpEnabledWindowPane;
import com.peltalor.generalgui.ui.comp.LivePricePanel;
import com.peltalor.generalgui.ui.comp.LotsPanel;
import com.peltalor.generalgui.ui.comp.button.PatsButton;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.selector.TradableListTransferable;
import com.peltalor.generalgui.ui.settings.GUIDisplaySettings;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.shared.ComponentWhichCanHaveItsTradablesUpdated;
import com.peltalor.swingext.BasicAction;
import com.peltalor.swingext.DialogPane;
import com.peltalor.swingext.GuiUtils;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.swingext.desktop.DesktopContext;
import com.peltalor.swingext.desktop.ManagedWindow;
import com.peltalor.swingext.ButtonIcons;
import com.peltalor.util.Utils;
import com.peltalor.util.font.FontFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Basic ticket
 */
public abstract class WholeSaleTicket extends HelpEnabledWindowPane implements ComponentWhichCanHaveItsTradablesUpdated, ChangeListener {

    protected static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    protected final static ResourceBundle ticketBundle = ResourceBundle.getBundle("com.peltalor.eetrader.ui.ticket.ticket_ui_resources");
    protected final static GUIDisplaySettings displaySettings = GUISettings.getDisplaySettings();
    final static Color SELL_BG_COLOR = displaySettings.getColor(GUIDisplaySettings.SELL_BACKGROUND);
    final static Color SELL_FG_COLOR = displaySettings.getColor(GUIDisplaySettings.SELL_FOREGROUND);
    final static Color BUY_BG_COLOR = displaySettings.getColor(GUIDisplaySettings.BUY_BACKGROUND);
    final static Color BUY_FG_COLOR = displaySettings.getColor(GUIDisplaySettings.BUY_FOREGROUND);
    private final static Icon WEST_FOLDING_LEFT_ARROW = ButtonIcons.getIcon(bundle, "Popleft_image");
    private final static Icon WEST_FOLDING_RIGHT_ARROW = ButtonIcons.getIcon(bundle, "Popright_image");
    /**
     * One remembered top-left point per screen, shared by all tickets. restoreWindowLocation seeds
     * an entry with the screen origin, the open listener moves it on to the next cascade position,
     * and dispose stores the closing ticket's location there.
     */
    private final static Point[] lastLocation = new Point[GuiUtils.getScreenCount()];
    /**
     * Defaults for each new ticket, overwritten in dispose with the closing ticket's settings;
     * westPanelExpanded starts false.
     */
    private static boolean impliedPrices = GUISettings.getGeneralSettings().isImpliedPrices();
    private static boolean westPanelExpanded;
	private static final Logger logger = Logger.getLogger(WholeSaleTicket.class);

    TradePanel tradePanel;
    OrderHandler orderHandler;
    /**
     * Side the next order is built for, kept in step with the panel colours and change button text
     * by updateSide.
     */
    Side buySell = Side.BUY;
    AbstractButton changeButton;
    AbstractButton tradeButton;
    AbstractButton cancelButton;
    protected LivePricePanel livePricePanel;
    protected LotsPanel lotsPanel;
    private JPanel westPanel;
    private AbstractButton westPanelToggle;
    /**
     * Set to true by loadPreferences and handed to CloseAfterTradePanel as it stands when
     * buildButtons runs.
     */
    protected boolean stateLoaded;
    protected CloseAfterTradePanel closeAfterTradePanel;

    public WholeSaleTicket() {

        // Layout must come first, because updateTradeButton uses tradeButton, which buildButtons
        // creates.
        buildLayout();
        updateTradeButton();
        restoreWindowLocation();
        
        configureWindow(false);

        setTitle(Branding.getWindowTitle());
    }


    /**
     * Copies the tradable, account, auto-lots flag and lot size from another handler into this
     * ticket's own handler; a null handler leaves the ticket unchanged.
     */
    public void applyOrderHandler(OrderHandler orderHandler) {
        if (orderHandler != null) {
            updateTradable(orderHandler.getSelectedTradable());
            this.orderHandler.setSelectedAccount(orderHandler.getSelectedAccount());
            this.orderHandler.setAutoLots(orderHandler.getAutoLots());
            this.orderHandler.setLots(orderHandler.getLots());
        }
    }


    @Override
    public void dispose() {

        super.dispose();

        tradePanel.removeChangeListener(this);

        // The closing position becomes the starting point for the next ticket opened on the same
        // screen.
        Point location = getLocation();
        lastLocation[GuiUtils.getScreenIndex(location)] = location;

        // Keeps this ticket's implied-price and west-panel choices as defaults for the next
        // ticket.
        impliedPrices = livePricePanel.isImpliedPrices();
        westPanelExpanded = westPanel.isVisible();
        
        // Told through the handler, the live price panel stops listening to the tradable's prices.
        orderHandler.setSelectedTradable(null);
        // The checkbox panel is disposed before the handler it was built with.
        closeAfterTradePanel.dispose();
        orderHandler.dispose();
    }


    @Override
    public boolean isFloatable() {

        return false;
    }


    @Override
    public void setTradable(Tradable tradable) {
        updateTradable(tradable);
    }


    @Override
    public void setTradables(ArrayList<Tradable> tradables) {
        // Only the first tradable in the list is used; an empty list changes nothing.
        if (tradables.size() > 0) {
            updateTradable(tradables.get(0));
        }
    }

    protected abstract JPanel createEastPanel();

    protected abstract String getTradeLabel();
    

    /**
     * Called on each trade click to build the order that placeOrder sends; its order type decides
     * whether FatFingerOrderHandler checks limits and flips the side.
     */
    protected abstract OrderSpecification createOrderSpec();


    @Override
    protected void init() {
    	// buildLayout wires the lots, live-price and close-after panels to orderHandler and adds
    	// tradePanel, so both must exist before the layout is built.
    	orderHandler = new FatFingerOrderHandler();
        orderHandler.addPropertyChangeListener("hasOrderContext", new OrderHandlerPropertyChangeListener());
        tradePanel = new TradePanel(ticketBundle, orderHandler, true);
    }


    protected void setBuySell(Side side) {
        updateSide(side, "ChangeToBuy", "ChangeToSell");
    }


    /**
     * The change button always names the opposite side. Example: setBuySell(SELL) gives the west
     * panel the sell background, the live prices the sell foreground and the button the
     * ChangeToBuy text.
     */
    protected void updateSide(Side side, String buy, String sell) {

        buySell = side;
        westPanel.setBackground(side == Side.BUY ? BUY_BG_COLOR : SELL_BG_COLOR);
        livePricePanel.setForeground(side == Side.BUY ? BUY_FG_COLOR : SELL_FG_COLOR);
        changeButton.setText(ticketBundle.getString(side == Side.BUY ? sell : buy));
    }

    @Override
    protected void savePreferences(Preferences preferences) throws BackingStoreException {

        super.savePreferences(preferences);

        // Stored as the side's string form; loadPreferences treats any value other than BUY's
        // string as SELL.
        preferences.put("BuySell", buySell.toString());
        Tradable tradable = orderHandler.getSelectedTradable();
        Preferences pref = preferences.node("OrderHandler");

        orderHandler.saveState(pref);
        
        // With no tradable selected, no Tradable key is written, so loading keeps the tradable the
        // ticket already has.
        if (tradable != null) {
            SessionContext.getInstance().rememberTradable(tradable.getExchangeName(), tradable.getContractName());
            preferences.put("Tradable", tradable.getId());
        }        
        preferences.putBoolean("LotsPanel", westPanel.isVisible());
        preferences.putBoolean("Implieds", livePricePanel.isImpliedPrices());
        // The checkbox state lives in its own child node, read back under the same name in
        // loadPreferences.
        Preferences closeAfterTradePanelPref =preferences.node("WholeSaleMiffid2Fields");
        closeAfterTradePanel.savePreferences(closeAfterTradePanelPref);
    }


    @Override
    protected void loadPreferences(Preferences preferences) throws BackingStoreException {

        // The price source is fetched up front and used to turn the stored tradable id back into a
        // tradable.
        PriceSource priceSource = SessionContext.getInstance().getSession().getPriceSource();
        super.loadPreferences(preferences);
        stateLoaded = true;
        Side side = Side.BUY;

        if (!preferences.get("BuySell", Side.BUY.toString()).equals(Side.BUY.toString())) {
            side = Side.SELL;
        }
        setBuySell(side);
        Preferences pref = preferences.node("OrderHandler");
        orderHandler.loadState(pref);
        
        String tradbleId = preferences.get("Tradable", null);
        if (tradbleId != null) {
            Tradable tradable = priceSource.getTradable(tradbleId);
            updateTradable(tradable);
        }
        // A missing Implieds entry falls back to the static value left by the last disposed
        // ticket.
        livePricePanel.setImpliedPrices(preferences.getBoolean("Implieds", impliedPrices));
        // The west panel starts hidden, so one toggle click shows it, flips its arrow and shifts
        // the window.
        if (preferences.getBoolean("LotsPanel", false)) {
            westPanelToggle.doClick();
        }
        Preferences closeAfterTradePanelPref =preferences.node("WholeSaleMiffid2Fields");
        closeAfterTradePanel.loadPreferences(closeAfterTradePanelPref);
    }


    /**
     * The trade panel and the handler must both hold a tradable, and the handler must report a
     * valid order context. If any part is missing, the trade button is disabled.
     */
    protected boolean isTradeReady() {

        if (tradePanel.getTradable() == null) {
            return false;
        }

        return orderHandler.hasValidOrderContext() && orderHandler.getSelectedTradable() != null;
    }


    protected void updateTradable(Tradable tradable) {

        orderHandler.setSelectedTradable(tradable);

        // The ticket is detached while the trade panel changes tradable and reattached afterwards,
        // so it listens again after each new tradable even if stateChanged had already removed it.
        tradePanel.removeChangeListener(this);
        tradePanel.setTradable(tradable);
        tradePanel.addChangeListener(this);
    }


    void updateTradeButton() {

        tradeButton.setEnabled(isTradeReady());
    }

    // ********** Setup methods **********

    private void buildLayout() {

        setLayout(new BorderLayout(3, 3));

        JPanel panel;
        JPanel southPanel = createButtonPanel();

        // Build the West components
        JPanel westOuter = new JPanel(new BorderLayout());
        westPanelToggle = new WestPanelAction().addTo(westOuter, BorderLayout.EAST);
        westPanel = new JPanel(new BorderLayout(3, 3));
        // Hidden at start; WestPanelAction shows it when clicked by the user, the open listener or
        // loadPreferences.
        westPanel.setVisible(false);
        westPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        lotsPanel = new LotsPanel();
        // Lot changes in the lots panel reach the handler through this listener.
        LotsPanel.OrderHandlerLotsPropertyListener listener = new LotsPanel.OrderHandlerLotsPropertyListener(orderHandler);
        lotsPanel.addPropertyChangeListener(listener);
        westPanel.add(lotsPanel, BorderLayout.NORTH);
        livePricePanel = new LivePricePanel();
        // A price picked in the live price panel is copied into the trade panel.
        livePricePanel.addPropertyChangeListener(new LivePricePanelPropertyChangeListener());
        livePricePanel.setOrderHandler(orderHandler);
        livePricePanel.setImpliedPrices(impliedPrices);
        westPanel.add(livePricePanel, BorderLayout.SOUTH);
        westOuter.add(westPanel);
        add(westOuter, BorderLayout.WEST);

        // Build the Center components
        JPanel east = new JPanel(new BorderLayout(3,3));
        // The subclass panel sits to the right of the trade panel, with the buttons below both.
        panel = createEastPanel();
        
        east.add(tradePanel, BorderLayout.CENTER);
        if (tradePanel != null) {
            tradePanel.addChangeListener(this);
        }
        east.add(panel, BorderLayout.EAST);
        east.add(southPanel, BorderLayout.SOUTH);
        
        add(east, BorderLayout.CENTER);
        refreshLayout();

        // Lets tradables be dropped anywhere on the ticket.
        new DropTarget(this, new DropTargetListenerImpl());
    }


    protected class OpenCloseAction extends AbstractAction {

        public OpenCloseAction() {

            super(ticketBundle.getString("Open"));
        }


        @Override
        public void actionPerformed(ActionEvent ae) {

            AbstractButton btn = (AbstractButton) ae.getSource();
            // The label names what the next click does: Close while selected, Open otherwise.
            btn.setText(btn.isSelected() ? ticketBundle.getString("Close") : ticketBundle.getString("Open"));
        }
    }

    /**
     * Build the button panel. Used by sub-classes. Includes the Change to buy/sell, Cancel and
     * Trade buttons and the close after trade panel.
     * @return the button panel
     */
    protected JPanel createButtonPanel() {

        return buildButtons(true, true);
    }


    protected JPanel buildButtons(boolean needTradeButton, boolean needChangeButton) {

        JPanel panel = new JPanel(new GridBagLayout());
        // Grid: column 0 holds the change button in row 0 and cancel in row 1, and column 1 holds
        // the trade button spanning both rows. Column 2 holds the close-after panel, anchored to
        // the bottom.
        GridBagConstraints gridBagCons = new GridBagConstraints(0, 0, 1, 1, 1, 1.0, GridBagConstraints.FIRST_LINE_START,
                                                                GridBagConstraints.BOTH, new Insets(1, 0, 1, 1), 0, 0);

        if (needChangeButton) {
            changeButton = new ChangeAction().addTo(panel, gridBagCons);
        }

        // gridy is advanced even without a change button, so cancel always sits in row 1.
        gridBagCons.gridy++;
        cancelButton = new CancelAction().addTo(panel, gridBagCons);
        gridBagCons.gridx = 1;
        gridBagCons.gridy = 0;
        gridBagCons.gridheight = 2;
        gridBagCons.insets = new Insets(1, 1, 1, 1);
        tradeButton = new TradeAction().addTo(panel, gridBagCons);
        PatsButton.applyStyle(tradeButton, null);
        // Large trade button font, bold only when the bold-font setting is on.
        tradeButton.setFont(FontFactory.getFont(Utils.useBoldFonts() ? Font.BOLD : Font.PLAIN, 40));
        gridBagCons.gridx++;
        gridBagCons.gridy = 0;
        gridBagCons.anchor = GridBagConstraints.SOUTH;
        closeAfterTradePanel = new CloseAfterTradePanel(orderHandler, true, stateLoaded);
        panel.add(closeAfterTradePanel, gridBagCons);
        return panel;
    }


    @Override
    public void stateChanged(ChangeEvent ce) {

        // Event triggered by a change to the tradable
        if (tradePanel.getTradable() != null) {
            tradePanel.removeChangeListener(this);
            updateTradeButton();
        }
    }


    private void restoreWindowLocation() {

        DesktopContext dc = DesktopController.getInstance().getActiveContext();
        if (dc != null) {
            ManagedWindow mw = dc.getActiveWindow();
            // Uses the screen of the active managed window, or passes null when there is none.
            int screen = GuiUtils.getScreenIndex(mw == null ? null : mw.getLocation());

            Rectangle screenBounds = GuiUtils.getScreenBounds(screen);
            Point newLocation = lastLocation[screen];
            // The first ticket on a screen starts at that screen's top-left corner.
            if (newLocation == null) {
                newLocation = new Point(screenBounds.x, screenBounds.y);
                lastLocation[screen] = newLocation;
            }
            // The window gets a copy, so moving it does not change the stored point; the open
            // listener updates that point itself.
            setLocation(new Point(newLocation));
            addWindowListener(new WindowListenerImpl(screenBounds, newLocation));
        }
    }

    // Controls

    protected final class CancelAction extends BasicAction {

        public CancelAction() {

            super(ticketBundle.getString("Cancel"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {

            closeTicket(false);
        }
    }
    
    
    /**
     * Runs after an order has been placed 
     * @param orderPlaced If an order was actually placed 
     * @param button The button that was clicked 
     */
    public void afterOrder(boolean orderPlaced, AbstractButton button) {
    	// Reset the pressed state
        button.getModel().setPressed(false);

        // Close after trade requested?
        if (closeAfterTradePanel.isCloseAfterTrade() && orderPlaced){
        	closeTicket(false);
        }
    }
    
    
    /**
     * Post an order 
     * @param e the action that happened 
     */
    public void placeOrder(ActionEvent e) {
		
    	// Stays false when the handler returns null or throws, so in those cases the ticket stays
    	// open.
    	boolean orderPlaced=false; 
    	
        OrderSpecification orderSpec = createOrderSpec();

        try {
            // The fat-finger handler returns null when its limit check fails, which counts as not
            // placed.
            orderPlaced = orderHandler.newOrder(orderSpec, true, this)!=null;
        } catch (OrderException ex) {
            DialogPane.showMessageDialog(GuiUtils.getParentWindow(this),
                                         new String[] {bundle.getString("PlaceOrderError"), ex.getLocalizedMessage()},
                                         bundle.getString("OrderErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }
        
        // Runs in every case, so the trade button's pressed state is always reset.
        afterOrder(orderPlaced, (AbstractButton) e.getSource());
    }

    
    public void toggleBuySell() {
        setBuySell(buySell == Side.BUY ? Side.SELL : Side.BUY);
    }

    // Actions

    protected class TradeAction extends BasicAction {
 
    	/**
         * Post label depends on type of ticket 
         */
        public TradeAction(){
        	
            super(getTradeLabel());
        }// of the constructor 


        @Override
        public void actionPerformed(ActionEvent e) {

        	placeOrder(e);
        }// actionPerformed
        
    } // of TradeAction	
    
    protected final class ChangeAction extends BasicAction {

        public ChangeAction() {

            // Starts with the ChangeToSell text, matching the default BUY side.
            super(ticketBundle.getString("ChangeToSell"));
        }


        @Override
        public void actionPerformed(ActionEvent e) {

            toggleBuySell();
        }
    }

    private final class WestPanelAction extends BasicAction {

        public WestPanelAction() {

            putValue(SMALL_ICON, WEST_FOLDING_LEFT_ARROW);
        }


        @Override
        public void actionPerformed(ActionEvent e) {

            AbstractButton btn = (AbstractButton) e.getSource();
            // The icon is chosen from the state before toggling: expanding shows the right arrow,
            // collapsing the left one.
            if (westPanel.isVisible()) {
                btn.setIcon(WEST_FOLDING_LEFT_ARROW);
            } else {
                btn.setIcon(WEST_FOLDING_RIGHT_ARROW);
            }
            westPanel.setVisible(!westPanel.isVisible());
            refreshLayout();

            // The window moves left by the panel width when it expands and right when it
            // collapses, so the central part keeps its place on screen, with x clamped at 0.
            // Example: at x = 100 with a 180-wide panel, expanding gives -80, clamped to 0.
            Dimension size = westPanel.getSize();
            Point location = getLocation();
            // adjust window location
            if (westPanel.isVisible()) {
                location.x -= size.width;
            } else {
                location.x += size.width;
            }
            if (location.x < 0) {
                location.x = 0;
            }
            setLocation(location);
        }

        @Override
        public AbstractButton addTo(Container comp, Object constraints) {

            AbstractButton button = super.addTo(comp, constraints);

            // Icon-only button with narrow side margins.
            button.setText("");
            Insets margin = button.getMargin();
            margin.left = 1;
            margin.right = 1;
            button.setMargin(margin);

            return button;
        }
    }

    // Listeners

    private class WindowListenerImpl extends WindowAdapter {

        private Rectangle screenBounds;
        private Point location;

        public WindowListenerImpl(Rectangle screenBounds, Point location) {

            this.screenBounds = screenBounds;
            this.location = location;
        }


        @Override
        public void windowOpened(WindowEvent we) {

            // Tries the slot one window width to the right. If that leaves the screen, it tries
            // the next row at the screen's left edge, then the screen origin. Example: on a
            // 1920x1080 screen, a 600x400 ticket at (1400,0) gives x 2000, which does not fit, so
            // the next slot is (0,400).
            Rectangle bounds = getBounds();
            bounds.x += bounds.width;
            if (!screenBounds.contains(bounds)) {
                bounds.y += bounds.height;
                bounds.x = screenBounds.x;
                if (!screenBounds.contains(bounds)) {
                    bounds.x = screenBounds.x;
                    bounds.y = screenBounds.y;
                }
            }

            // location is the shared lastLocation entry, so this sets where the next ticket on
            // this screen opens.
            location.setLocation(bounds.x, bounds.y);
            if (westPanelExpanded) {
                westPanelToggle.doClick();
            }

            requestFocus();

            // One-shot: the listener removes itself after the first open.
            removeWindowListener(this);
        }
    }

    protected final class OrderHandlerPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {

            // The trade button is refreshed whenever the handler's order context changes.
            if (pce.getPropertyName().equals("hasOrderContext")) {
                updateTradeButton();
            }
        }
    }

    private final class DropTargetListenerImpl implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
        }


        @Override
        public void dragOver(DropTargetDragEvent dtde) {
        }


        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }


        @Override
        public void dragExit(DropTargetEvent dte) {
        }


        @Override
        public void drop(DropTargetDropEvent event) {

            // The drop is accepted as a copy before reading and only the first tradable is used.
            // Failures are logged, and the drop is reported complete either way.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable tr = event.getTransferable();
            DataFlavor flavor = TradableListTransferable.PATS_TRADABLE_FLAVOUR;
            try {
                ArrayList<?> tradables = (ArrayList<?>) tr.getTransferData(flavor);
                if (tradables.size() > 0) {
                    setTradable((Tradable) tradables.get(0));
                }
            } catch (Exception e) {
            	logger.warn("Drop failed ", e);
            }
            event.dropComplete(true);
        }
    }

    private final class LivePricePanelPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {

            if (pce.getPropertyName().equals("priceSelected")) {
                // The selected price arrives as the event's new value.
                tradePanel.setPrice((Price) pce.getNewValue());
            }
        }
    }


     
}// of the class
