package com.peltalor.tools.reflector.model;

import com.peltalor.api.OrderException;
import com.peltalor.api.PriceRounding;
import com.peltalor.api.Price;
import com.peltalor.generalgui.ui.orders.TradeAction;
import com.peltalor.generalgui.ui.orders.TradeInitiator;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.tools.reflector.RflrTool;

import java.awt.Component;
import java.util.ResourceBundle;

/**
 * Table model which displays standard order colums for the data in a market ladder, depending on
 * the mode.
 */
public class LadderTableModel extends AbstractOrderLadderModel {

    /**
     * 0 is the lower half, 1 the upper half and -1 the whole spread ladder.
     */
    private int mode = 0;

    private int levelCount = 0;

    private Price[] levels;

    private RflrTool tool;

    /** When true, the cells of the whole spread ladder are locked. */
    private boolean suppressed = false;

    /** Maximum number of rows allowed. */
    private static final int MAX_ROWS = 500;

    /**
     * Constructs a new model with the given delegate.
     * 
     * @param rflrModel The model for this panel (reflector).
     */
    public LadderTableModel(final RflrModel rflrModel) {
        super(rflrModel);
        tool = rflrModel.getTool();
    }

    /**
     * Mode can be set to either 0 for the lower half of spread ladder, 1 for the upper half of
     * spread ladder and -1 for whole spread ladder.
     * 
     * @param theMode The mode of the ladder.
     */
    public void setMode(final int theMode) {
        this.mode = theMode;
        levelCount = computeLevelCount();
        rebuildRows();
    }

    /**
     * Retrieves the current mode of this orders ladder.
     * 
     * @return The mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * If the ladder is suppressed then lock the cell, otherwise do nothing.
     * 
     * @param c The cell to be locked if required.
     */
    protected void lockIfSuppressed(final PriceCell c) {
        // Locking applies only to the whole spread ladder.
        if (mode == -1 && suppressed) {
            c.setLocked(true);
        }
    }

    /**
     * Recompute the prices shown by this ladder model.
     */
    @Override
    public void rebuildRows() {
        this.levelCount = computeLevelCount();
        Price start, end;
        start = getModel().getStartBidPrice();
        end = getModel().getStartOfferPrice();
        int i;
        // Lower half: levelCount + 1 prices, counting down from start + levelCount ticks to start
        // itself. For example, levelCount 3 gives start+3, +2, +1, start. A null start keeps the
        // previous levels.
        if (mode == 0 && start != null) {
            levels = new Price[levelCount + 1];
            for (i = 0; i < levelCount + 1; i++) {
                levels[i] = start.offset(this.levelCount - i);
            }
        }
        // Upper half: levelCount + 1 prices, counting down from one tick below end. For example,
        // levelCount 3 gives end-1, -2, -3, -4. A null end keeps the previous levels.
        if (mode == 1 && end != null) {
            levels = new Price[levelCount + 1];
            for (i = 0; i < levelCount + 1; i++) {
                levels[i] = end.offset(-i - 1);
            }
        }
        // Whole ladder: levelCount prices, from start + levelCount down to start + 1. For example,
        // levelCount 4 gives start+4 to start+1.
        if (mode == -1) {
            levels = new Price[levelCount];
            for (i = 0; i < levelCount; i++) {
                levels[i] = start.offset(this.levelCount - i);
            }
        }
        this.fireTableDataChanged();
    }

    /**
     * Returns the total number of rows this table model contains.
     * 
     * @return The number of prices in the ladder.
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {

        // Rows are capped at the tool's visible row count when that is positive. For example, 40
        // levels and 25 visible rows give 25 rows.
        int paneSize = tool != null ? tool.getVisibleRows() : levelCount;
        if (paneSize > 0) {
            return levelCount <= paneSize ? levelCount : paneSize;
        }
        return levelCount;
    }

    public int computeLevelCount() {
        // A ladder that is not spread-wide, or whose prices are missing or not ascending, has no
        // rows.
        if (!getModel().isSpreadWide()) {
            return 0;
        } else {
            Price start = getModel().getStartBidPrice();
            Price end = getModel().getStartOfferPrice();

            // Various methods may produce invalid prices, so assume
            // it is unsafe to continue!
            if (start == null || end == null) {
                return 0;
            } else
            // The prices are not in ascending order, so there is nothing to show.
            if (start.getValue() >= end.getValue()) {
                return 0;
            } else {
                // The whole ladder has one level fewer than a half. Both are capped at MAX_ROWS.
                if (mode == -1) {
                    return Math.min(end.ticksFrom(start) - 1, MAX_ROWS);
                }

                return Math.min(end.ticksFrom(start), MAX_ROWS);
            }
        }
    }

    /**
     * Retrieve a price from the cached set of levels.
     * 
     * @param y The row.
     */
    @Override
    public Price getPriceAt(final int y) {
        if (levels == null || y >= levels.length) {
            return null;
        }
        // paging action
        int pageRows = tool != null ? tool.getVisibleRows() : levelCount;
        int offset = 0;
        // The lower half pages from the end of the levels, nearest the start bid. For example, 40
        // levels and 25 visible rows give offset 15, so row 0 shows levels[15].
        if (mode == 0 && pageRows > 0) {
            offset = pageRows < levelCount ? levelCount - pageRows : 0;
        }
        if (y + offset < 0 || y + offset >= levels.length) {
            return null;
        } else {
            return levels[y + offset];
        }

    }

    /**
     * Bid can start only on the whole spread ladder while it is not suppressed.
     * 
     * @see AbstractOrderLadderModel#isBidStartEnabled()
     */
    @Override
    protected boolean isBidStartEnabled() {
        return mode == -1 && !suppressed;
    }

    /**
     * Offer can start only on the whole spread ladder while it is not suppressed.
     * 
     * @see AbstractOrderLadderModel#isOfferStartEnabled()
     */
    @Override
    protected boolean isOfferStartEnabled() {
        return mode == -1 && !suppressed;
    }

    @Override
    public void setAnchorOffset(int levels) {
        // This ladder does not support anchoring.

    }

    /**
     * Rounding mode depends on the alignment of this ladder table.
     * 
     * @see AbstractOrderLadderModel#getRoundingMode()
     */
    @Override
    protected PriceRounding getRoundingMode() {

        // Lower half rounds down, upper half rounds up, and the whole ladder uses no rounding
        // mode.
        switch (mode) {
        case 0:
            return PriceRounding.ROUND_DOWN;
        case 1:
            return PriceRounding.ROUND_UP;
        default:
            return null;
        }
    }

    /**
     * Chooses the initiator for the clicked side depending on the mode of the ladder.
     */
    private TradeInitiator chooseInitiator(boolean buy) {
        TradeInitiator source;
        // Each half uses a fixed initiator with the clicked side. The whole ladder picks 3 for a
        // buy click and 1 otherwise, always passing false.
        if (mode == 1) {
            source = this.getInitiator(VOLUME_OFFER_COLUMN, buy);

        } else if (mode == 0) {
            source = this.getInitiator(VOLUME_BID_COLUMN, buy);
        } else {
            if (buy) {
                source = this.getInitiator(VOLUME_OFFER_COLUMN, false);
            } else {
                source = this.getInitiator(VOLUME_BID_COLUMN, false);
            }
        }
        return source;
    }

    /**
     * Handle a single click on the given row of a market ladder. The bid side is the side the user
     * clicked on the ladder and the shift pressed indicates that an anchor or bracket action is
     * required.
     * 
     * @param y The row in the table
     * @param x The column in the table
     * @param bid The side of the click on the ladder (both columns)
     * @param shift Whether an anchor or bracket action is requested
     * @param source The source component for the click.
     */
    @Override
    public void handleClick(int y, int x, boolean bid, boolean shift, Component source) {
        RflrModel model = getModel();
        Price p = getPriceAt(y);
        TradeInitiator orderSource;
        switch (x) {
        case PRICE_COLUMN:

            // Centre column, default to Limit type.
            orderSource = chooseInitiator(bid);
            // With no anchor yet, shift sets the anchor for this half and clears the other, and
            // the whole ladder clears both. With an anchor, shift places an action at the clicked
            // price and then clears both anchors on every path.
            if (shift) {
                // Shift means place something.
                if (model.getAnchorPrice(false) == null) {
                    // Then we dont use the orders handler for them!
                    if (mode == 1) {
                        model.setAnchorBidPrice(null);
                        model.setAnchorOfferPrice(p);
                    } else if (mode == 0) {
                        model.setAnchorOfferPrice(null);
                        model.setAnchorBidPrice(p);
                    } else {
                        model.setAnchorOfferPrice(null);
                        model.setAnchorBidPrice(null);
                    }

                } else {

                    // On exchanges without order type 10010, an error is reported, both anchors
                    // are cleared and nothing is sent.
                    if (model.getTradable().getExchange()
                            .getOrderType(TradeInitiator.BRACKET_ORDER_TYPE) == null) {
                        ResourceBundle bundle = ResourceBundle.getBundle(
                                "com.peltalor.generalgui.ui.ui_resources");
                        model.reportError(bundle
                                .getString("BRACKET_not_supported"));
                        model.setAnchorBidPrice(null);
                        model.setAnchorOfferPrice(null);
                        return;
                    }

                    TradeAction action = orderSource.createAction(model
                            .getOrderHandler(), p);
                    try {
                        action.execute(DesktopController.getInstance()
                                .getMainWindow());
                    } catch (OrderException e) {
                        model.reportError(e.getLocalizedMessage());
                    }

                    // Must cancel anchor!
                    model.setAnchorBidPrice(null);
                    model.setAnchorOfferPrice(null);

                }
            } else if (model.isAlternateFlag() && model.isSecondaryFlag()) {
                try {
                    orderSource = chooseInitiator(bid);
                    TradeAction ta = orderSource.createProtectedAction(model.getOrderHandler(),
                            createProtectionOrder(model, orderSource, p));
                    ta.execute(DesktopController.getInstance().getMainWindow());
                } catch (OrderException e) {
                    model.reportError(e.getLocalizedMessage());
                }
            } else {
                // Place a plain order at the clicked price.
                try {
                    orderSource = chooseInitiator(bid);
                    TradeAction action = orderSource.createAction(model
                            .getOrderHandler(), p);
                    action.execute(DesktopController.getInstance().getMainWindow());
                } catch (OrderException e) {
                    model.reportError(e.getLocalizedMessage());
                }

            }

            break;
        default:
            // Every column except the centre price column is handled by the base class.
            super.handleClick(y, x, bid, shift, source);
        }

    }

    /**
     * Convert the value to a PriceCell if the column demands it.
     * 
     * @see AbstractOrderLadderModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int y, int x) {
        Price p = getPriceAt(y);
        Object value;
        switch (x) {
        case PRICE_COLUMN:
            // Rows outside the levels give a null price to getPriceRow.
            PriceCell cell = getModel().getPriceRow(p, getRoundingMode());
            // if required lock the cell
            lockIfSuppressed(cell);
            return cell;

        default:
            value = super.getValueAt(y, x);
        }

        return value;
    }

    /**
     * Set whether the cells of the whole spread ladder are locked; only changes while lots and
     * price are locked.
     * 
     * @param suppressed The new supression state.
     */
    public void setSuppressed(boolean suppressed) {
        // Ignored unless lots and price are locked. Only a real change marks the table for
        // rebuild, and it does not rebuild here.
        if (model.isLotsPriceLocked() && suppressed != this.suppressed) {
            this.suppressed = suppressed;
            this.needsRebuild = true;
        }
    }

    /** Always false for this ladder. */
    @Override
    public boolean isBidSide() {
        return false;
    }
}
