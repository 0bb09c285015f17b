/*
 * Supplies the row prices for a price ladder as a fixed array of depth prices, rebuilt on demand.
 * In dome control mode the rows come from the tradable's book levels, filled from the bottom row
 * upward. Otherwise each row is a tick shift from the start offer price, or from the anchor once
 * an offset is set. getValueAt overlays a no-market marker and a nariyuki row on the base cells.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.Tradable;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Price;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.generalgui.ui.shared.PriceUtils;

public class PriceLadderModel extends AbstractOrderLadderModel {
    
    private boolean noMarket = false;
    int depth = 10;
    
    private Price ladder[];
    
    public PriceLadderModel(RflrModel model) {
        super(model);

    }

    /**
     * Rebuilds and fires a full data change at once, outside the dirty tracking of flushChanges.
     */
    public void setDepth(int depth) {
        this.depth = depth;
        rebuildRows();
        fireTableDataChanged();
    }

    /**
     * Matches on exact value with == against book levels 30 to 49; a null price is never implied.
     */
    private boolean isImpliedPrice( Tradable tradable, Price price){
        if(price!=null){
	
            for(int level= 30; level<50; level++){
                Price impliedPrice = tradable.getPrice(level, ((DefaultOrderHandler)getModel().getOrderHandler()).getImpliedPrices());
                if(impliedPrice!=null && impliedPrice.getValue()==price.getValue()){
                    return true;
                }
            }
        }
        return false;
    }
    
    public void rebuildRows() {
        // A fresh array of nulls; the early returns below leave every row empty and noMarket
        // unchanged.
        ladder = new Price[depth];
        Price priceAnchor = getModel().getStartOfferPrice();
        DefaultOrderHandler handler = (DefaultOrderHandler)getModel().getOrderHandler();
        if (handler.isDomeControlSelected()) {
            if (priceAnchor == null) {
                return;
            }
            Tradable tradable = model.getTradable();
            if (tradable == null) {
                return;
            }
            // Levels start at 50, with at most 20 read, and at most depth prices are stored, so
            // the index never drops below zero. Example: depth 5 with level 51 empty stores 50,
            // 52, 53 and 54 in rows 4 down to 1 and leaves row 0 null.
            int orderBooklevels = Math.min(depth, 20);
            int level = depth - 1;
            for (int i = 50; i < 50 + orderBooklevels; i++) {
                Price rowPrice = tradable.getPrice(i, handler.getImpliedPrices());
                if(isImpliedPrice(tradable,rowPrice)){
                    //dont add the implied from the covered prices row to the ladder here
                    continue;
                }
                if(rowPrice!=null && rowPrice.getVolume()>0){
                    // only add valid book levels to place orders against
                    ladder[level--] = rowPrice;
                }
            }
        }
        else { 
            if (anchorPrice != null) {
                priceAnchor = anchorPrice;
            }
            // Row i is depth - 1 - i steps from the anchor, so the last row holds the anchor.
            // Example: depth 10 puts a 9-step shift in row 0.
            for (int i = 0; i < depth; i++) {
                if (priceAnchor == null) {
                    ladder[i] = null;
                } else {
                    ladder[i] = PriceUtils.shiftPrice(depth - 1 - i, priceAnchor, model.getTradable());
                }
            }
        }
        noMarket = priceAnchor == null;
    }

    public int getRowCount() {
        return depth;
    }

    public Price getPriceAt(int rowIndex) {
        if (ladder == null || ladder.length == 0) {
            return null;
        }
        if (rowIndex < 0 || rowIndex >= ladder.length) {
            return null;
        }
        return ladder[rowIndex];
    }

    protected boolean isBidStartEnabled() {
        return false;
    }

    protected boolean isOfferStartEnabled() {
        return true;
    }
    
    /**
     * An offset of 0 clears the anchor so rows follow the start offer price again. With no start
     * offer price, any other offset leaves the anchor unchanged. The new anchor shows at the next
     * rebuild.
     */
    public void  setAnchorOffset(int newAnchor) {
        if (newAnchor == 0) {
            setAnchorPrice(null);
        } else {
            Price priceAnchor = getModel().getStartOfferPrice();
            if (priceAnchor != null) {
                setAnchorPrice(priceAnchor.offset(newAnchor));
            }
        }
    }

    @Override 
    protected RoundingMode2 getRoundingMode() {
        
        if (PriceUtils.hasSavedPrice(model.getTradable())) {
            return RoundingMode2.ROUND_UP;
        }
        return null;
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
       if (columnIndex == PRICE_COLUMN && noMarket && rowIndex == getRowCount() - 1) {
            return "No Market";
        }
        // With nariyuki on, row 0 becomes a special row: a priceless price cell with both flags,
        // and stop-flagged, marked volume cells holding the nariyuki volumes.
        if (!noMarket && model.isNariyukiEnabled() && rowIndex == 0) {
            if (columnIndex == PRICE_COLUMN) {
                PriceCell cell = new PriceCell(null, false, false, false, false, false,
                        false, false, false, 0, false, false, false, false, false, false);
                cell.setOfferFlag(true);
                cell.setBidFlag(true);
                return cell;
            }
            else if (columnIndex == VOLUME_BID_COLUMN || columnIndex == VOLUME_OFFER_COLUMN) {
                int quantity;
                if (columnIndex == VOLUME_BID_COLUMN) {
                    quantity = model.getNariyukiBidVolume();
                }
                else {
                    quantity = model.getNariyukiOfferVolume();
                }
                LadderCell cell = new LadderCell(quantity, null, null, false);
                cell.setStopFlag(true);
                cell.setMarked(true);
                return cell;
            }
        }
        return super.getValueAt(rowIndex, columnIndex);
    }
    
    public boolean isBidSide() {
        return true;
    }
}
