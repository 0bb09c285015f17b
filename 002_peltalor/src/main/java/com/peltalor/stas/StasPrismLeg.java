/*
 * Leg definition of a prism strategy template, implementing PrismStrategyLeg. The public
 * constructor sets the leg number, tradable code, side, principal flag, both ratios and the order
 * type. The Tradable object is attached only after the leg arrives, through setTradable. The
 * offset ticks, both zone recalculation values and the rounding preference have no setters here,
 * so they keep their defaults of 0, 0, 0 and null.
 */
package com.peltalor.stas;

import com.peltalor.api.PrismConstants;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;

/**
 * A leg of a {@link StasPrismTemplate}. Its tradable travels as its code; the receiving session
 * resolves it ({@link #setTradable}).
 */
public class StasPrismLeg implements PrismStrategyLeg {

    private int legNumber;
    private String tradableCode;
    private StasSide side;
    private boolean principal;
    private int volumeRatio;
    /**
     * priceRatio is a double while volumeRatio is an int; the getters return both unchanged.
     */
    private double priceRatio;
    private int orderType;
    private int offsetTicks;
    private int hotZoneRecalc;
    private int coldZoneRecalc;
    private PrismConstants.VolumeRounding roundingPreference;
    /**
     * Transient, so getTradable returns null until the receiving session resolves the code and
     * calls setTradable.
     */
    private transient Tradable tradable;

    private StasPrismLeg() {
    }

    public StasPrismLeg(int legNumber, String tradableCode, StasSide side, boolean principal, int volumeRatio,
            double priceRatio, int orderType) {
        this.legNumber = legNumber;
        this.tradableCode = tradableCode;
        this.side = side;
        this.principal = principal;
        this.volumeRatio = volumeRatio;
        this.priceRatio = priceRatio;
        this.orderType = orderType;
    }

    @Override
    public int getLegNumber() {
        return legNumber;
    }

    @Override
    public String getTradableCode() {
        return tradableCode;
    }

    @Override
    public Tradable getTradable() {
        return tradable;
    }

    public void setTradable(Tradable tradable) {
        this.tradable = tradable;
    }

    /** A template's legs trade in the account of the order placed on the strategy. */
    @Override
    public TraderAccount getTraderAccount() {
        return null;
    }

    @Override
    public Side getBuySell() {
        // Anything other than SELL maps to BUY, including a null side, so a leg built with side
        // null reports Side.BUY.
        return side == StasSide.SELL ? Side.SELL : Side.BUY;
    }

    @Override
    public boolean isPrincipal() {
        return principal;
    }

    @Override
    public int getVolumeRatio() {
        return volumeRatio;
    }

    @Override
    public double getPriceRatio() {
        return priceRatio;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public int getOffsetTicks() {
        return offsetTicks;
    }

    @Override
    public int getHotZoneRecalc() {
        return hotZoneRecalc;
    }

    @Override
    public int getColdZoneRecalc() {
        return coldZoneRecalc;
    }

    @Override
    public PrismConstants.VolumeRounding getRoundingPreference() {
        return roundingPreference;
    }
}
