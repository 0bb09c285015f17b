package com.peltalor.tools.reflector.model;

import com.peltalor.api.Tradable;
import com.peltalor.api.PriceRounding;
import com.peltalor.api.Price;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.generalgui.ui.shared.PriceUtils;

/**
 * Ladder of depth rows, filled either from the tradable's depth prices or by stepping down one
 * tick per row from the start bid or the anchor.
 */
public class DomeTableModel extends AbstractOrderLadderModel {

    public static final String COPYRIGHT = "Copyright (c) Example Software Co 2000-2005";

    int depth = 10;

    private Price[] levels;

    /**
     * Constructs a new model.
     * 
     * @param model The model controlling this table.
     */
    public DomeTableModel(final RflrModel model) {
        super(model);
    }

    /**
     * Sets the number of allowed lots in the ladder.
     * 
     * @param depth Lots per ladder.
     */
    public void setDepth(final int depth) {
        // Rebuilds before firing, so listeners see levels sized to the new depth.
        this.depth = depth;
        rebuildRows();
        this.fireTableDataChanged();
    }

    /**
     * Recomputes the prices shown in the ladder.
     */
    @Override
    public void rebuildRows() {

        // Levels are reallocated before the early returns, so a missing tradable or start price
        // leaves every row null.
        levels = new Price[depth];
        Price start = null;
        start = getModel().getStartBidPrice();
        DefaultOrderHandler handler = (DefaultOrderHandler) getModel().getOrderHandler();
        if (handler.isDomeControlSelected()) {
            Tradable t = model.getTradable();
            if (t == null || start == null) {
                return;
            }
            int pos = 0;
            // At most 20 depth entries are read, from index 30 on; depth 10 reads 30 to 39. Null
            // or zero-volume entries are skipped and the rest are packed to the top, leaving
            // trailing rows null.
            int limit = Math.min(depth, 20);
            for (int i = 30; i < 30 + limit; i++) {
                Price pr = t.getPrice(i, handler.getImpliedPrices());
                if (pr != null && pr.getVolume() > 0)
                    levels[pos++] = pr;
            }
            return;

        } else {
            // An anchor, when set, replaces the start bid as the top row.
            if (anchorPrice != null) {
                start = anchorPrice;
            }
            if (start == null) {
                return;
            }
            // Row i is i ticks below the start; row 0 is the start itself.
            for (int i = 0; i < depth; i++) {
                levels[i] = PriceUtils.shiftPrice(-i, start, model.getTradable());
            }
        }
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // Always depth, even when fewer levels were filled.
        return this.depth;
    }

    /**
     * @see AbstractOrderLadderModel#getPriceAt(int)
     */
    @Override
    public Price getPriceAt(final int y) {
        if (this.levels == null || levels.length == 0 || y < 0 || y >= levels.length) {
            return null;
        }
        return this.levels[y];
    }

    /**
     * This model can always start a bid.
     * 
     * @see AbstractOrderLadderModel#isBidStartEnabled()
     */
    @Override
    protected boolean isBidStartEnabled() {
        return true;
    }

    /**
     * This model can never start an offer.
     * 
     * @see AbstractOrderLadderModel#isOfferStartEnabled()
     */
    @Override
    protected boolean isOfferStartEnabled() {
        return false;
    }

    /**
     * Moves the anchor the given number of levels below the start bid price.
     */
    @Override
    public void setAnchorOffset(final int levels) {

        if (levels == 0) {
            // Zero clears the anchor, so the start price is used.
            this.setAnchorPrice((Price) null);
        } else {
            Price start = getModel().getStartBidPrice();
            if (start != null) {
                Price price;
                price = start.offset(-levels);
                this.setAnchorPrice(price);
            }
        }
    }

    /**
     * @see AbstractOrderLadderModel#getRoundingMode()
     */
    @Override
    protected PriceRounding getRoundingMode() {
        // Rounds down only when the tradable has a saved price; otherwise no rounding mode is
        // used.
        return PriceUtils.hasSavedPrice(model.getTradable()) ? PriceRounding.ROUND_DOWN : null;
    }

    /**
     * @see AbstractOrderLadderModel#isBidSide()
     */
    @Override
    public boolean isBidSide() {
        return false;
    }

}
