package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

/**
 * Base for the per-security-type calculators. Subclasses fill the result fields in calculate.
 */
public abstract class BlackScholesCalculator {
    protected ActiveField optionPriceField = StandardActiveFields.market;
    protected ActiveField underlyingPriceField = StandardActiveFields.market;
    protected boolean volatilityInPercent = false;

    protected double fairValue;
    protected int callOrPut;
    protected double delta;
    protected double gamma;
    protected double vega;
    protected double theta;
    protected double rho;
    protected double volga;
    protected double charm;
    protected double speed;
    protected double vanna;
    protected double color;
    /**
     * Time values cached by the futures and indices calculators between full recalculations:
     * T years to expiry, A the settlement horizon, C = sqrt(A), DOption = sqrt(T), EXP and EXD the
     * discount factors over T and A, USpeedOfUnder the dividend discount exp(-div * T), pdfPI and
     * pdfOption sqrt(A / 2pi) and sqrt(T / 2pi).
     */
    protected double T, A, C, DOption, USpeedOfUnder, EXP, EXD, pdfPI, pdfOption;

    private static double inverseSqrtTwoPi = (1.0 / Math.sqrt(2.0 * Math.PI));


    /**
     * Types 3, 1 and 2 map to the futures, stocks and indices calculators. Any other type yields
     * null, so callers must check.
     */
    public static BlackScholesCalculator createCalculator(byte securityType, boolean volatilityInPercent) {
        if (securityType == 3) {
            return new FuturesBlackScholesCalculator(volatilityInPercent);
        } else if (securityType == 1) {
            return new StocksBlackScholesCalculator(volatilityInPercent);
        } else if (securityType == 2) {
            return new IndicesBlackScholesCalculator(volatilityInPercent);
        } else {
            return null;
        }
    }


    public abstract void calculate(ActiveRecord optionInfo, ActiveRecord underlyingInfo,
                                   BlackScholesModel bsModel, BlackScholesValues result);


    /**
     * Polynomial approximation of the standard normal CDF. It computes the tail for |x| and
     * mirrors it, so N(-x) = 1 - N(x); for example, x = 1 gives about 0.8413. Zero returns exactly
     * 0.5 without evaluating the series.
     */
    public static double cumulativeNormal(double x) {
        if (x == 0.0) {
            return 0.5;
        }

        double v = 1.0 / (1.0 + 0.2316419 * Math.abs(x));
        double z = v * inverseSqrtTwoPi * Math.exp(-0.5 * x * x) *
                (0.319381530 + v * (-0.356563782 + v * (1.781477937 + v * (-1.821255978 + (1.330274429 * v)))));

        if (x >= 0.0) {
            return 1.0 - z;
        } else {
            return z;
        }
    }


    /**
     * At x = 0 this is about 0.3989.
     */
    public static double normalDensity(double x) {
        return inverseSqrtTwoPi * Math.exp(-0.5 * x * x);
    }


}
