package com.lanvofen.jmaf.blackscholes;

/**
 * Encapsulates the set of values that will be calculated by a Black Scholes calculation
 */
public final class BlackScholesValues {

    /**
     * Outputs start as NaN and are reset to NaN, so an early return from a calculator leaves NaN
     * for readers. Calculators write these fields directly.
     */
    public double price = Double.NaN;
    public double delta = Double.NaN;
    public double gamma = Double.NaN;
    public double theta = Double.NaN;
    public double vega  = Double.NaN;
    public double rho   = Double.NaN;
    public double yieldRho = Double.NaN;
    public double optionVol = Double.NaN;
    public double underlierVol = Double.NaN;
    //Indicates whether time-based inputs require a (relatively expensive) recalc
    boolean needFullRecalc = true;

    public final void setNeedFullRecalc(boolean needRecalc) {
        needFullRecalc = needRecalc;
    }

    public final void reset() {
        price = Double.NaN;
        delta = Double.NaN;
        gamma = Double.NaN;
        theta = Double.NaN;
        vega  = Double.NaN;
        rho   = Double.NaN;
        yieldRho = Double.NaN;
        optionVol = Double.NaN;
        underlierVol = Double.NaN;
        //The recalc flag is left untouched
    }
}
