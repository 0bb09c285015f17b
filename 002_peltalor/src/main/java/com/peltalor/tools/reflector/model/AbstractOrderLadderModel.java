/*
 * Adapts a RflrModel into a five-column Swing table model for a price ladder: bid order state, bid
 * volume, price, offer volume and offer order state. Subclasses supply the row prices through
 * rebuildRows and getPriceAt. Model property changes reach propertyChange, which only records the
 * dirty columns or that a full rebuild is needed. Nothing reaches the table until refresh or
 * flushChanges sends the gathered events. getValueAt builds fresh cells on each call from the
 * model's volumes, anchors and edit selection. handleClick turns a click into toggling a moving
 * price, setting a bracket anchor, placing an order through a TradeInitiator or cancelling orders,
 * and order listeners learn whether the position has orders beyond the visible rows.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderException;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Tradable;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.OrderView;
import com.peltalor.api.Price;
import com.peltalor.api.Position;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.generalgui.ui.orders.TradeAction;
import com.peltalor.generalgui.ui.orders.TradeInitiator;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.shared.PriceUtils;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.tools.conditional.protection.ProtectionOrderType;
import com.peltalor.tools.reflector.trade.BidLimitInitiator;
import com.peltalor.tools.reflector.trade.BidStopInitiator;
import com.peltalor.tools.reflector.trade.OfferLimitInitiator;
import com.peltalor.tools.reflector.trade.OfferStopInitiator;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public abstract class AbstractOrderLadderModel extends AbstractTableModel implements PropertyChangeListener {
    
    private static Logger logger = Logger.getLogger(AbstractOrderLadderModel.class);
    
    /**
     * Column indices 0 to 4 from left to right; getColumnCount returns 5 to match, and markDirty
     * is fed these same indices rather than row numbers.
     */
    public static final int ORDER_STATE_BID_COLUMN = 0;
    public static final int ORDER_STATE_OFFER_COLUMN = 4;
    public static final int VOLUME_BID_COLUMN = 1;
    public static final int VOLUME_OFFER_COLUMN = 3;
    public static final int PRICE_COLUMN = 2;
    
    protected RflrModel model;
    /**
     * Copy-on-write, so the notify loops iterate a snapshot and a listener added during
     * notification does not disturb them.
     */
    private List<OrderListener> listeners = new CopyOnWriteArrayList<OrderListener>();
    
    // locked price on the bid side
    private Price bidLockedPrice;
    // locked price on the offer side
    private Price offerLockedPrice;
    
    // base price for the ladder when set
    protected Price anchorPrice;
    
    /**
     * Starts true so the first flushChanges builds the rows; resetDirty sets it again and
     * flushChanges clears it.
     */
    protected boolean needsRebuild = true;
    
    /**
     * Read once at construction, so later changes to the display setting do not reach this model.
     */
    private int pageSize = GUISettings.getDisplaySettings().getPageSize();
    
    /**
     * Registers with the model inside the base constructor, so this object is already a listener
     * before any subclass field initializers have run.
     */
    public AbstractOrderLadderModel(RflrModel model) {
        this.model = model;
        model.addPropertyChangeListener(this);
    }
    
    /**
     * Fires an update for one column across every row; with zero rows the range is 0 to -1.
     */
    private void fireColumnChanged(int col) {
       fireTableChanged(new TableModelEvent(this, 0,
                getRowCount() - 1, col));
    }
    
    /**
     * Moves the bid lock with shiftPrice(1); the offer lock moves only when no bid lock is set, so
     * at most one side moves per call.
     */
    public void raisePrice() {
        if (bidLockedPrice != null) {
            bidLockedPrice = PriceUtils.shiftPrice(1, bidLockedPrice,
                    model.getTradable());
            fireColumnChanged(ORDER_STATE_BID_COLUMN);
        }
        else if (offerLockedPrice != null) {
            offerLockedPrice = PriceUtils.shiftPrice(1, offerLockedPrice,
                    model.getTradable());
            fireColumnChanged(ORDER_STATE_OFFER_COLUMN);
        }
    }
    
    /**
     * Same choice of side as raisePrice, using a step of -1.
     */
    public void lowerPrice() {
        if (bidLockedPrice != null) {
            bidLockedPrice = PriceUtils.shiftPrice(-1, bidLockedPrice,
                    model.getTradable());
            fireColumnChanged(ORDER_STATE_BID_COLUMN);
        }
        else if (offerLockedPrice != null) {
            offerLockedPrice = PriceUtils.shiftPrice(-1, offerLockedPrice,
                    model.getTradable());
            fireColumnChanged(ORDER_STATE_OFFER_COLUMN);
        }
    }
    
    /**
     * Returns the row price, except in an order state column while price lock is on and that side
     * has a locked price. In that case row 0 shows the locked price and each lower row is one more
     * step of -1 from it, the direction lowerPrice moves. Example: locked price L at row 3 gives
     * shiftPrice(-3, L). Dome control skips the lock entirely.
     */
    public Price getDisplayPrice(int baseIndex, int column) {
        // in dome view the row price is returned unshifted
        if (((DefaultOrderHandler) model.getOrderHandler()).isDomeControlSelected()) {
            return getPriceAt(baseIndex);
        }
        if (column == ORDER_STATE_BID_COLUMN
                && model.isPriceLockEnabled()
                && bidLockedPrice != null) {
            return PriceUtils.shiftPrice(-baseIndex, bidLockedPrice, model.getTradable());
        }
        if (column == ORDER_STATE_OFFER_COLUMN
                && model.isPriceLockEnabled()
                && offerLockedPrice != null) {
            return PriceUtils.shiftPrice(-baseIndex, offerLockedPrice, model.getTradable());
        }
        return getPriceAt(baseIndex);
    }
    
    /**
     * Dirty range over column indices. A from value greater than the to value means nothing is
     * dirty, as after flushChanges sets 4 and 0; the fields also start that way because dirtyToRow
     * defaults to zero.
     */
    int dirtyFromRow = 4;
    int dirtyToRow;
    /**
     * Widens the range to include the index. Example: from the empty state 4..0, markDirty(1) then
     * markDirty(3) leaves the range 1..3.
     */
    private void markDirty(int row) {
        if (row < dirtyFromRow) {
            dirtyFromRow = row;
        }
        if (dirtyToRow < row) {
            dirtyToRow = row;
        }
    }
    
    /**
     * Full range plus needsRebuild, so the next flushChanges rebuilds the rows and fires a
     * whole-table update.
     */
    private void resetDirty() {
        dirtyFromRow = 0;
        dirtyToRow = 4;
        needsRebuild = true;       
    }
    
    /**
     * With a rebuild pending, rows and order flags are recomputed first. A single dirty index then
     * fires one column event, and any wider range, including the full range after a rebuild,
     * updates all rows. Example: only PRICE_COLUMN dirty gives 2..2 and one column event, while
     * 1..3 updates every row. The early return happens only when no rebuild is pending and the
     * range is empty.
     */
    public void flushChanges() {
        if (needsRebuild) {
            rebuildRows();
            updateOrderFlags();
        }
        else if (dirtyFromRow > dirtyToRow) {
            return;
        }
        if (dirtyFromRow == dirtyToRow) {
            fireColumnChanged(dirtyFromRow);
        }
        else {
            fireTableRowsUpdated(0, getRowCount()- 1);
        }
        // Back to the empty range 4..0 with no rebuild pending; only this reset is synchronized.
        synchronized (this) {
            dirtyFromRow = 4;
            dirtyToRow = 0;
            needsRebuild = false;
        }
    }
    
    /**
     * Only records what changed; flushChanges fires the table events later. Start-price changes
     * rebuild only on the sides the subclass enables, tick size always rebuilds, and lock events
     * capture row 0's price or clear the lock.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();
        if (prop.equals("START_BID_CHANGE") && isBidStartEnabled()) {
            resetDirty();
        }
        else if (prop.equals("START_OFFER_CHANGE")  && isOfferStartEnabled()) {
            resetDirty();
        }
        else if (prop.equals("BID_ORDER_STATE_LOCK")) {
            // Turning the lock on pins the bid order state column to the price now in row 0; the
            // new value must be a Boolean for the cast.
            bidLockedPrice = ((Boolean) evt.getNewValue()).booleanValue() ? getPriceAt(0) : null;
            markDirty(ORDER_STATE_BID_COLUMN);
        }
        else if (prop.equals("OFFER_ORDER_STATE_LOCK")) {
            offerLockedPrice = ((Boolean) evt.getNewValue()).booleanValue() ? getPriceAt(0) : null;
            markDirty(ORDER_STATE_OFFER_COLUMN);
        }
        else if (prop.equals("OFFER_ORDER_CHANGE")) {
            // Order flags are recomputed at once here, while the repaint waits for the next flush.
            updateOrderFlags();
            markDirty(ORDER_STATE_OFFER_COLUMN);
        }
        else if (prop.equals("BID_ORDER_CHANGE")) {
            updateOrderFlags();
            markDirty(ORDER_STATE_BID_COLUMN);
        }
        else if (prop.equals("ANCHOR_CHANGE")) {
            // Volume cells carry the anchor highlight, so an anchor change repaints both volume
            // columns.
            markDirty(VOLUME_BID_COLUMN);
            markDirty(VOLUME_OFFER_COLUMN);            
        }
        else if (prop.equals("LIMIT_ON_STOP_LIMIT_CHANGE")) {
            markDirty(ORDER_STATE_BID_COLUMN);
            markDirty(ORDER_STATE_OFFER_COLUMN);            
        }
        else if (prop.equals("BID_VOLUME_CHANGE")) {
            markDirty(VOLUME_BID_COLUMN);
        }
        else if (prop.equals("OFFER_VOLUME_CHANGE")) {
            markDirty(VOLUME_OFFER_COLUMN);
        }
        else if (prop.equals("LAST_CHANGE") || prop.equals("LAST_VOLUME")) {
            markDirty(PRICE_COLUMN);
        }
        else if (prop.equals("tickSize")) {
            resetDirty();
        }
    }
    
    
    /**
     * Selected cell and its edit, with -1 meaning none. editPrice is the price captured when a new
     * cell was selected, and editText is its display string cut to the contract's maximum edit
     * length.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;
    private String editText = null;
    private Price editPrice = null;
    
    /**
     * Set the selected cell, a price of null means edit cleared
     * @param row
     * @param column
     */
    public void setSelectedCell(int row, int column) {
        // Edit state is kept only while price or lots are locked; otherwise the edit price is
        // dropped and the selection fields stay as they were.
        if (model.isPriceOrLotsLocked()) {
            if (row < 0) {
                editPrice = null;
                selectedRow = row;
                selectedColumn = column;
                return;
            }
            // A row with no price clears the edit and repaints the previously selected cell, but
            // the selection itself does not move.
            Price price = getPriceAt(row);
            if (price == null) {
                editPrice = null;
                fireTableCellUpdated(selectedRow, selectedColumn);
            }
            // Selecting the same cell again keeps the current edit price and text.
            if (price != null && (row != selectedRow || column != selectedColumn)) {
                editPrice = price;
                editText = editPrice.toDisplayString();
                // truncate the edit text to the maximum edit length
                int orderSize = GUISettings.getContractSettings().getMaxEditLength(model.getTradable(), true);
                // A limit of -1 means no limit; otherwise the rightmost characters are kept.
                // Example: text of length 7 with a limit of 4 keeps substring(3, 7), the last four
                // characters.
                if (orderSize != -1 && orderSize < editText.length()) {
                    editText = editText.substring(editText.length() - orderSize, editText.length());
                }
                selectedRow = row;
                selectedColumn = column;
            }
        }
        else {
            editPrice = null;
        }
    }
    
    /**
     * True when this volume cell's price equals that side's anchor price: bid for
     * VOLUME_BID_COLUMN, offer otherwise. While an edit is active in this column, each row's price
     * is first shifted by the ticks between editPrice and the selected row's price, so the
     * highlight follows the edit's offset.
     */
    private boolean isMatchingOrderPrice(int row, int column) {
        Price price = getPriceAt(row);
        // handle edit highlight
        if (editPrice != null && selectedColumn == column && price != null) {
            Price selectedPrice = getPriceAt(selectedRow);
            price = PriceUtils.shiftPrice(editPrice.ticksFrom(selectedPrice), price, model.getTradable());
        }
        boolean isBid = column == VOLUME_BID_COLUMN;
        return model.getAnchorPrice(isBid) != null && price != null && price.ticksFrom(model.getAnchorPrice(isBid)) == 0;
    }
    
    /**
     * Builds a new cell object on every call, so highlight and flags never carry over between
     * calls.
     */
    public java.lang.Object getValueAt(int rowIndex, int columnIndex) {
        // return price from the model
        Price price = getPriceAt(rowIndex);
        Object o = null;
        Tradable tradable = model.getTradable();
        switch (columnIndex) {
            case ORDER_STATE_BID_COLUMN:
                o = getOrderStateCell(rowIndex, columnIndex);
                break;
            case VOLUME_BID_COLUMN:
                // Under TDEXPLUS the bid quantity is blanked only for PriceLadderModel, while the
                // offer quantity below is blanked only for DomeTableModel.
                int quantity = model.getBidVolume(price);
                if (this instanceof PriceLadderModel && tradable != null
                        && tradable.getExchange().getExchangeBehaviour() == Exchange.ExchangeBehaviour.TDEXPLUS) {
                    quantity = 0;
                }
                LadderCell cell = null;
                // Only the selected cell, while the model is editing, carries the edit price and
                // text, which handleClick reads back as the order price. The last argument is the
                // implied-price test.
                if (rowIndex == selectedRow && model.isEditing() && columnIndex == selectedColumn) {
                    cell = new LadderCell(quantity, editPrice, editText,
                            model.isBidPriceImplied(price));
                } else {
                    cell = new LadderCell(quantity, null, null,
                            model.isBidPriceImplied(price));
                }
                if (isMatchingOrderPrice(rowIndex, columnIndex)) {
                    cell.setHighlight(true, model.isAnchorValid());
                }
                // Bid and offer flags show only when nariyuki is enabled, since LadderCell reports
                // them only when marked.
                cell.setMarked(model.isNariyukiEnabled());
                cell.setBidFlag(model.isAtOverPrice(price));
                cell.setOfferFlag(model.isAtUnderPrice(price));
                o = cell;
                break;
            case PRICE_COLUMN:
                // Rendering a locked price cell clears this ladder's own anchorPrice as a side
                // effect; the model's bid and offer anchors are untouched.
                o = model.getPriceRow(price, getRoundingMode());
                if (o != null && ((PriceCell) o).isLocked()) {
                    // clear the anchor price when the price cell is locked
                    setAnchorPrice((Price) null);
                }
                break;
            case VOLUME_OFFER_COLUMN:
                quantity = model.getOfferVolume(price);
                //show no quantity on covered bid or offer in TDEXPLUS domes                
                if (this instanceof DomeTableModel
                        && tradable != null
                        && tradable.getExchange().getExchangeBehaviour() == Exchange.ExchangeBehaviour.TDEXPLUS) {
                    quantity = 0;
                }
                if (rowIndex == selectedRow && model.isEditing()
                        && columnIndex == selectedColumn) {
                    cell = new LadderCell(quantity, editPrice, editText,
                            model.isOfferPriceImplied(price));
                } else {
                    cell = new LadderCell(quantity, null, null,
                            model.isOfferPriceImplied(price));
                }
                if (isMatchingOrderPrice(rowIndex, columnIndex)) {
                    cell.setHighlight(true, model.isAnchorValid());
                }
                cell.setMarked(model.isNariyukiEnabled());
                cell.setBidFlag(model.isAtOverPrice(price));
                cell.setOfferFlag(model.isAtUnderPrice(price));
                o = cell;
                break;
            case ORDER_STATE_OFFER_COLUMN:
                o = getOrderStateCell(rowIndex, columnIndex);
                break;
        }
        return o;
    }
    
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case VOLUME_BID_COLUMN:
            return LadderCell.class;
        case PRICE_COLUMN:
            return PriceCell.class;
        case VOLUME_OFFER_COLUMN:
            return LadderCell.class;
        case ORDER_STATE_BID_COLUMN:
        case ORDER_STATE_OFFER_COLUMN:
            return OrderSummary.class;
        default:
            return null;
        }
        
    }
    
    /**
     * Picks the initiator by volume column and by limit or stop; any other column gives null, and
     * handleClick asks only for volume columns.
     */
    public TradeInitiator getInitiator(int columnIndex, boolean isLimit) {
        switch (columnIndex) {
        case VOLUME_BID_COLUMN:
            return isLimit ? BidLimitInitiator.INSTANCE : BidStopInitiator.INSTANCE;
        case VOLUME_OFFER_COLUMN:
            return isLimit ? OfferLimitInitiator.INSTANCE : OfferStopInitiator.INSTANCE;
        default:
            return null;
        }
    }
    
    public int getColumnCount() {
        return 5;
    }
    
    
    public abstract void rebuildRows();

    public abstract int getRowCount();

    public abstract Price getPriceAt(int rowIndex);

    protected abstract boolean isBidStartEnabled();

    protected abstract boolean isOfferStartEnabled();

    public abstract boolean isBidSide();
    
    public RflrModel getModel() {
        return model;
    }
    
    /**
     * A price click toggles whether that price is moving. A volume click either sets a bracket
     * anchor or places an order. A non-limit click on an order state cell cancels its orders.
     * Order errors are reported to the model, not thrown.
     */
    public void handleClick(int rowIndex, int columnIndex, boolean isLimit, boolean bracket, Component root) {
        // return price from the model
        Price price = getPriceAt(rowIndex);
        try {
            switch (columnIndex) {
                case PRICE_COLUMN: {
                    model.setPriceMoving(price, !model.isPriceMoving(price));
                    break;
                }
                case VOLUME_BID_COLUMN:
                case VOLUME_OFFER_COLUMN: {
                    // A first bracket click on a side with no anchor only records the clicked
                    // price as that side's anchor and clears the other side's; no order is sent.
                    if (columnIndex == VOLUME_BID_COLUMN && bracket && model.getAnchorPrice(true) == null) {
                        model.setAnchorOfferPrice(null);
                        model.setAnchorBidPrice(price);
                        break;
                    }
                    if (columnIndex == VOLUME_OFFER_COLUMN && bracket && model.getAnchorPrice(false) == null) {
                        model.setAnchorBidPrice(null);
                        model.setAnchorOfferPrice(price);
                        break;
                    }
                    // Going through getValueAt lets an active edit price override the row price.
                    LadderCell cell = (LadderCell) getValueAt(rowIndex, columnIndex);
                    // set price in case of an edit
                    if (cell != null && cell.getPrice() != null) {
                        price = cell.getPrice();
                    }
                    TradeInitiator action = getInitiator(columnIndex, isLimit);
                    TradeAction ta = null;
                    // A second bracket click pairs the anchor with the clicked price. If the
                    // exchange has no bracket order type, both anchors are cleared after the error
                    // is reported.
                    if (bracket && model.getAnchorPrice(columnIndex == VOLUME_BID_COLUMN) != null) {
                        if (model.getTradable().getExchange().getOrderType(TradeInitiator.BRACKET_ORDER_TYPE) == null) {
                            String error = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources").getString("BRACKET_not_supported");
                            model.reportError(error);
                            model.setAnchorBidPrice(null);
                            model.setAnchorOfferPrice(null);
                            break;
                        }
                        ta = action.createBracketAction(model.getOrderHandler(), model.getAnchorPrice(columnIndex == VOLUME_BID_COLUMN), price);
                    }
                    else {
                        // A protection order needs both flags. createProtectionOrder can throw,
                        // and the outer catch then reports the error without clearing the anchors.
                        if (model.isSecondaryFlag() && model.isAlternateFlag()) {
                             ta = action.createProtectionAction(model.getOrderHandler(), createProtectionOrder(model, action, price));
                        }
                        else {
                            ta = action.createAction(model.getOrderHandler(), price);
                        }

                    }
                    try {
                        ta.execute(DesktopController.getInstance().getMainFrame());
                    } catch (OrderException e) {
                        model.reportError(e.getLocalizedMessage());
                    }
                    // Anchors are cleared after the attempt, whether execute succeeded or threw.
                    model.setAnchorBidPrice(null);
                    model.setAnchorOfferPrice(null);
                    break;
                }
                case ORDER_STATE_BID_COLUMN:
                case ORDER_STATE_OFFER_COLUMN:
                    // A limit click on an order state cell does nothing.
                    if (!isLimit) {
                        OrderSummary orderList = (OrderSummary) getValueAt(rowIndex, columnIndex);
                        if (orderList != null) {
                            orderList.cancelAll(root);
                        }
                    }
                    break;
            }
        } catch (OrderException e) {
            model.reportError(e.getLocalizedMessage());
        }
    }
    
    /**
     * Builds the spec from the model's view state: the initiator's side, the selected account,
     * lots and reference, stop type and loss limit. Profit targets are then set in order; a count
     * above three still sets only three. It throws before building anything when the targets need
     * more lots than are selected.
     */
    public ProtectionOrderSpecification createProtectionOrder(RflrModel model,
            TradeInitiator action, Price price) throws OrderException {
        if (!hasSufficientLots()) {
            //you haven't got enough lots specified
            throw new OrderException
                    (ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources")
                    .getString("protect_oredr_volume_limit"));
        }
        ProtectionSettings settings = model.getViewState();
        ProtectionOrderSpecification spec = new ProtectionOrderSpecification(action
                .getSide(model.getOrderHandler()), model.getTradable(), model
                .getOrderHandler().getSelectedAccount(), model.getTradable()
                .getExchange().getOrderType(ProtectionOrderType.PROTECTION), price,
                model.getOrderHandler().getLots(), false, -1, model
                        .getOrderHandler().getReference(), settings.getStopType(),
                settings.getLossLimit());
        if (settings.getNumbOfProfitTargets() > 0) {
            spec.setProfitTarget1(settings.getProtection1());
            if (settings.getNumbOfProfitTargets() > 1) {
                spec.setProfitTarget2(settings.getProtection2());
                if (settings.getNumbOfProfitTargets() > 2) {
                    spec.setProfitTarget3(settings.getProtection3());
                }
            }
        }
        spec.setFrequency(settings.getFrequency());
        return spec;
    }
    
    
    
    /**
     * Get the order state at the specified rowIndex, the cells state may be modified for display at may not correspond to this rowIndex
     */
    public OrderSummary getOrderStateCell(int rowIndex, int columnIndex) {
        // Passing the display price rather than the row price lets a locked column keep showing
        // orders at its pinned prices.
        Price xrowPrice = getDisplayPrice(rowIndex, columnIndex);
        OrderSummary summary = model.getOrderStateHolder2(xrowPrice, columnIndex == ORDER_STATE_BID_COLUMN);
        return summary;
    }
    
    public void setAnchorPrice(Price price) {
        anchorPrice = price;
    }
    
    public Price getAnchorPrice() {
        return anchorPrice;
    }
    
    public abstract void setAnchorOffset(int newAnchor);
    
    /**
     * Tells each listener whether orders exist beyond the ladder's edge, passing this model as the
     * source.
     */
    public void notifyOrderAbove(boolean bid) {
        for (OrderListener listener : listeners) {
            listener.hasOrderAbove(bid, AbstractOrderLadderModel.this);
        }
    }

    public void notifyOrderBelow(boolean bid) {
        for (OrderListener listener : listeners) {
            listener.hasOrderBelow(bid, AbstractOrderLadderModel.this);    
        }
    }
    
    public void addOrderListener(OrderListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Nearest order price strictly above or below rowPrice for the selected account, or null when
     * there is no position or no such order.
     */
    public Price findNearestOrderPrice(boolean above, Price rowPrice) {
        Price nearest = null;
        Position position = model.getTradable().getPosition(
                model.getOrderHandler().getSelectedAccount());
        if (position == null) {
            return null;
        }
        return above ? findOrderAbove(position, rowPrice) : findOrderBelow(position, rowPrice); 
    }

    /**
     * Keeps the lowest price more than 1e-09 above rowPrice, among orders whose quantity, filled,
     * depth and open lots sum above zero. Example: row 100 with orders at 103, 101 and
     * 100.0000000001 returns 101, because the last is within the tolerance. On equal prices the
     * first one found is kept.
     */
    private Price findOrderAbove(Position position, Price rowPrice) {
        Price nearest = null;
        for (Iterator i = position.orderIterator(); i.hasNext();) {
            OrderView order = (OrderView) i.next();
            if (order.getPrice() != null
                    // compared with a tolerance of 1e-09
                    && order.getPrice().getValue() > 
                        1e-09 + rowPrice.getValue()
                    // only orders with a non-zero lot total
                    && order.getQuantity() + order.getFilledLots() +
                           order.getDepth() + order.getOpenLots() > 0) {
                nearest = nearest == null ? order.getPrice() : order.getPrice()
                        .getValue() >= nearest.getValue() ? nearest : order.getPrice();
            }
        }
        return nearest;
    }
    
    /**
     * Mirror of findOrderAbove that keeps the highest qualifying price below rowPrice. Example:
     * row 100 with orders at 97 and 99 returns 99.
     */
    private Price findOrderBelow(Position position, Price rowPrice) {
        Price nearest = null;
        for (Iterator i = position.orderIterator(); i.hasNext();) {
            OrderView order = (OrderView) i.next();
            if (order.getPrice() != null
                    // compared with a tolerance of 1e-09
                    && order.getPrice().getValue()  + 1e-09 < rowPrice.getValue()
                    // only orders with a non-zero lot total
                    && order.getQuantity() + order.getFilledLots() +
                            order.getDepth() + order.getOpenLots() > 0) {
                nearest = nearest == null ? order.getPrice() : order.getPrice()
                        .getValue() <= nearest.getValue() ? nearest : order.getPrice();
            }
        }
        return nearest;
    }

    /**
     * Looks for orders above row 0's price and below the last row's price. It returns without
     * notifying when there are no rows, an end row has no price, or the tradable, handler, account
     * or position is missing.
     */
    public void updateOrderFlags() {
        // get the nearest order price
        if (getRowCount() < 1) {
            return;
        }
        Price start = getPriceAt(0);
        Price end = getPriceAt(getRowCount() - 1);
        if (start == null || end == null) {
            return;
        }
        RflrModel model = getModel();
        if (model.getTradable() == null || model.getOrderHandler() == null) {
            return;
        }
        
        if (model.getOrderHandler().getSelectedAccount() == null) {
            return;
        }
        
        Position position = model.getTradable().getPosition(
                model.getOrderHandler().getSelectedAccount());
        if (position == null) {
            return;
        }
        // A ladder shorter than two pages checks only its own side: the bid side looks above row
        // 0, the other side below the last row. Example: pageSize 10 with 15 rows checks one side,
        // while 20 rows check both. Only this branch catches ConcurrentModificationException from
        // the order iterator.
        if (getRowCount() < 2 * pageSize) {
            try {
                if (isBidSide()) {
                    Price nearest = findOrderAbove(position, start);
                    notifyOrderAbove(nearest != null);
                }
                else {
                    Price nearest = findOrderBelow(position, end);
                    notifyOrderBelow(nearest != null);
                }
            }
            catch (ConcurrentModificationException ex) {
                logger.error(ex);
            }
        }
        // check both sides
        else {
            Price nearest = findOrderAbove(position, start);
            notifyOrderAbove(nearest != null);
            nearest = findOrderBelow(position, end);
            notifyOrderBelow(nearest != null);
        }
    }
    
    public void  onDataChanged(){}
    
    protected abstract Enum<?> getRoundingMode();
    /**
     * whether the total volume of the profit targets fits within the selected lots
     * @return
     */
    private boolean hasSufficientLots() {
        ProtectionSettings settings = model.getViewState();
        int target = 0;
        // Adds element 1 of each target's array for the first N targets, with N capped at three; a
        // total equal to the lots passes. Example: two targets of 3 and 2 need 5, so 4 selected
        // lots fail.
        if(settings.getNumbOfProfitTargets()>0){
            target+=settings.getProtection1()[1];
            if(settings.getNumbOfProfitTargets()>1){
                target+=settings.getProtection2()[1];
                if(settings.getNumbOfProfitTargets()>2){
                    target+=settings.getProtection3()[1];
                }
            }
        }
        return target<=model.getOrderHandler().getLots();
    }

    /**
     * Gates only refresh; propertyChange keeps marking changes while paused.
     */
    private boolean paused;

    /**
     * Stops the table events until resume.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Takes up the table events again, redrawing everything at the next refresh.
     */
    public void resume() {
        paused = false;
        resetDirty();
    }

    /**
     * Sends the changes gathered since the last refresh, unless paused.
     */
    public void refresh() {
        if (!paused) {
            flushChanges();
        }
    }

}
