/*
 * Holds one target of a protection order as a trail amount kept as text plus a lot count, and
 * takes its text form from StasCodec.describe.
 */
package com.peltalor.stas;

/**
 * One profit target of a protection order: its distance from the fill price and its lots.
 */
public class StasProtectionLeg {

    private String trailAmount;
    private int lots;

    private StasProtectionLeg() {
    }

    public StasProtectionLeg(String trailAmount, int lots) {
        this.trailAmount = trailAmount;
        this.lots = lots;
    }

    @Override
    public String toString() {
        return StasCodec.describe(this);
    }
}
