/*
 * Holds what one volume cell of the ladder shows: a quantity, an optional edit price and text, and
 * display flags. The flags cover highlight, enabled state and bid, offer and stop markers.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.Price;

public class LadderCell {
    private int quantity;
    private Price price;
    private String text;
    private boolean editable;
    private boolean highlighted;
    /**
     * Stays true unless setHighlight passes false, since the two are always set together.
     */
    private boolean enabled = true;
    private boolean bidFlag;
    private boolean offerFlag;
    private boolean stopFlag;
    private boolean marked;
   
    /**
     * editable receives the implied-price test from AbstractOrderLadderModel.getValueAt; price and
     * text are null except for the cell under edit.
     */
    public LadderCell(int quantity, Price price, String text, boolean editable) {
        this.quantity = quantity;
        this.price = price;
        this.text = text;
        this.editable = editable;
    }
    public int getQuantity() {
        return quantity;
    }
    public Price getPrice() {
        return price;
    }
    public String getText() {
        return text;
    }
    public boolean isEditable() {
        return editable;
    }
    public void setHighlight(boolean highlight, boolean enabled) {
        this.highlighted = highlight;
        this.enabled = enabled;
    }
    public boolean isHighlighted() {
        return highlighted;
    }
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * the bid, offer and stop flags only count when the cell is marked
     * @param b
     */
    public void setMarked(boolean b) {
        this.marked = b;
    }
    public boolean isMarked() {
        return marked;
    }
    public void setBidFlag(boolean b) {
        bidFlag = b;
    }
    /**
     * The raw flag is kept while unmarked, so marking the cell later makes it show.
     */
    public boolean isBidFlagged() {
        return marked && bidFlag;
    }
    public void setOfferFlag(boolean b) {
        offerFlag = b;
    }
    public boolean isOfferFlagged() { 
        return marked && offerFlag;
    }
    public void setStopFlag(boolean b) {
        stopFlag = b;
    }
    public boolean isStopFlagged() {
        return marked && stopFlag;
    }
}
