/*
 * Prices an index option against its futures underlier, with a continuous dividend yield taken
 * from the model. Like the futures calculator, it caches time, rate, discount and yield terms on
 * the first run. On each call it then clears values, solves a live and a settlement implied
 * volatility by a bounded Newton iteration, and fills the price, greeks, rho and yield rho. Unlike
 * that calculator, time comes from the expiration date and the rate only from the model's own
 * rates. Early returns leave every output NaN.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;

import java.util.Calendar;

/**
 * Black Scholes calculations using an index option which has tradeable
 * futures underlier.
 */
final class IndicesBlackScholesCalculator extends BlackScholesCalculator {
    //Dividend yield
    private double div = Double.NaN;

    /**
     * The put flag is stored in volatilityInPercent, which sets callOrPut to -1 for puts and 1 for
     * calls.
     */
    public IndicesBlackScholesCalculator(final boolean putOption) {
        volatilityInPercent = putOption;
    }

    @Override
    public final void calculate(final ActiveRecord sourceRecord, final ActiveRecord underlierRecord,
                                final BlackScholesModel model, final BlackScholesValues values) {
        values.reset();
        final boolean firstRun = values.needFullRecalc;
        // Setup reruns whenever values.needFullRecalc is true. With no expiration it returns
        // before clearing the flag, so it is retried on the next call.
        if (firstRun) {
            optionPriceField = model.getOptionImpVolPriceField();
            underlyingPriceField = model.getUnderlyingImpVolPriceField();
            // The model yield is a percentage, so 2 becomes 0.02.
            div = model.getYield() / 100.0;
            final DateTime expiration = (DateTime) sourceRecord.readField(StandardActiveFields.expiration);
            if (expiration == null) {
                return;
            }
            expiration.truncateToDay();
            final DateTime now = new DateTime(Calendar.getInstance());
            // Both dates are cut to the day so the count below is whole. For an expiration ten
            // days ahead, dms is 864000000; adding a day and dividing gives 11, so T is 11/365,
            // and on the expiration day itself T is 1/365.
            now.truncateToDay();
            //Millisecond based expiration diff
            final long dms = expiration.millis - now.millis;
            //One day is added so that the expiration day itself is counted
            T = (((dms  + 86400000L) / 86400000L) / 365.0);
            // Only the model's rates are used here, with no fallback to other rate sets; the
            // exchange selects the rate, and the percentage is divided by 100.
            fairValue = model.getOptionInterestRates().getRateForExchange((String) sourceRecord.readField(StandardActiveFields.exchange)).getRate() / 100.0;
            callOrPut = (volatilityInPercent ? -1 : 1);
            // A adds three days on a Monday and one day otherwise, over 365.25.
            A = T + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 3 : 1) / 365.25;
            C = Math.sqrt(A);
            DOption = Math.sqrt(T);
            EXD = Math.exp(-fairValue * A);
            EXP = Math.exp(-fairValue * T);
            // Discount factor for the dividend yield over T, applied to every underlier term.
            USpeedOfUnder = Math.exp(-div * T);
            pdfPI = Math.sqrt(A / (2 * Math.PI));
            pdfOption = Math.sqrt(T / (2 * Math.PI));
            values.setNeedFullRecalc(false);
        }
        final double uImpUnderlier = sourceRecord.readDoubleField(StandardActiveFields.oldSettlement);
        final double uImpFuture = underlierRecord.readDoubleField(StandardActiveFields.oldSettlement);
        double ivOption = sourceRecord.readDoubleField(optionPriceField);
        final double ivFuture = underlierRecord.readDoubleField(underlyingPriceField);
        final double strike = sourceRecord.readDoubleField(StandardActiveFields.strike);
        // A zero or missing option price gives no values.
        if ((ivOption == 0) || Double.isNaN(ivOption)) {
            return;
        }
        //No values when the option price is below its intrinsic value
        if (Price.isValid(ivFuture) && ((callOrPut * (ivFuture - strike)) > ivOption)) {
            // Example: a put with futures at 95, strike 100 and price 4 has intrinsic value 5,
            // which exceeds 4, so no values are produced.
            return;
        }

        //Implied Volatility calculation
        //The initial calculation is an approximation, floored at 0.25
        double derivedIVOption = Math.max((ivOption / ivFuture) / pdfOption, 0.25);
        // Both starting guesses are floored at 0.25; the settlement guess is scaled by pdfPI,
        // which is built from A.
        double derivedIVFuture = Math.max((uImpUnderlier / uImpFuture) / pdfPI, 0.25);

        //Newton's method, at most ten steps
        boolean enough = false;
        //Step values
        double stepInc;
        //Price derivative with respect to vol
        double deriv;
        //Log of price over strike plus drift
        double lnKS;
        //Option d1,d2
        double d1, d2;
        //Signed values of the above for calls and puts
        double NOpt1;
        double NFut1;
        //Stops once the option volatility step is small enough
        int tries = 1;
        // Each pass takes one Newton step for both volatilities, but only the option step decides
        // when to stop, so the settlement volatility may be less converged.
        while (tries <= 10) {
            //Implied vol from the current option price
            d1 = (lnKS = Math.log(ivFuture / strike) + (fairValue - div + (derivedIVOption * derivedIVOption / 2)) * T) / (derivedIVOption * DOption);
            d2 = d1 - (derivedIVOption * DOption);
            NOpt1 = callOrPut * d1;
            NFut1 = callOrPut * d2;
            stepInc = (ivOption - (callOrPut * (USpeedOfUnder * ivFuture * cumulativeNormal(NOpt1) - EXP * strike * cumulativeNormal(NFut1))));
            deriv = USpeedOfUnder * ivFuture * DOption * normalDensity(d1) / 100.0;
            // deriv is the vega per point, so this division gives a step in volatility units; the
            // clamp then keeps the step between minus half and twice the current volatility.
            stepInc = stepInc / deriv / 100;
            if (stepInc < 0) {
                stepInc = Math.max(stepInc, -derivedIVOption / 2);
            }
            else {
                stepInc = Math.min(stepInc, derivedIVOption * 2);
            }
            derivedIVOption += stepInc;
            enough = Math.abs(stepInc) < 1e-4;

            //Implied vol from the settlement prices
            d1 = (lnKS = Math.log(uImpFuture / strike) + (fairValue - div + (derivedIVFuture * derivedIVFuture / 2)) * A) / (derivedIVFuture * C);
            d2 = d1 - (derivedIVFuture * C);
            NOpt1 = callOrPut * d1;
            NFut1 = callOrPut * d2;
            // The settlement leg discounts the underlier by the yield over A and the strike by
            // EXD.
            final double xd = Math.exp(-div * A);
            stepInc = (uImpUnderlier - (callOrPut * (xd * uImpFuture * cumulativeNormal(NOpt1) - EXD * strike * cumulativeNormal(NFut1))));
            deriv = xd * uImpFuture * C * normalDensity(d1) / 100.0;
            stepInc = stepInc / deriv / 100;
            if (stepInc < 0) {
                stepInc = Math.max(stepInc, -derivedIVFuture / 2);
            }
            else {
                stepInc = Math.min(stepInc, derivedIVFuture * 2);
            }
            derivedIVFuture += stepInc;

            if (enough) {
                break;
            }
            tries++;
        }

        //The final values; the price uses the settlement volatility, the greeks the option volatility
        final double NOpu = (Math.log(ivFuture / strike) + (fairValue - div + (derivedIVFuture * derivedIVFuture / 2)) * T) / (derivedIVFuture * DOption);
        final double NFtu = NOpu - derivedIVFuture * DOption;
        NOpt1 = (Math.log(ivFuture / strike) + (fairValue - div + (derivedIVOption * derivedIVOption / 2)) * T) / (derivedIVOption * DOption);
        NFut1 = NOpt1 - derivedIVOption * DOption;
        values.price = callOrPut * (USpeedOfUnder * ivFuture * cumulativeNormal(callOrPut * NOpu) - EXP * strike * cumulativeNormal(callOrPut * NFtu));
        double deltaOpt = USpeedOfUnder * callOrPut * cumulativeNormal(callOrPut * NOpt1);
        values.delta = deltaOpt;
        values.gamma = USpeedOfUnder * normalDensity(NOpt1) / (ivFuture * derivedIVOption * DOption);
        // Theta is divided by 365 to give a per-day figure, and vega is per volatility point.
        values.theta = (callOrPut * ((div * ivFuture * USpeedOfUnder * cumulativeNormal(callOrPut * NOpt1)) - (fairValue * strike * EXP * cumulativeNormal(callOrPut * NFut1))) - (ivFuture * USpeedOfUnder * derivedIVOption * normalDensity(NOpt1) / (2 * DOption))) / 365.0;
        values.vega = USpeedOfUnder * ivFuture * DOption * normalDensity(NOpt1) / 100.0;
        // rho and yieldRho are per percentage point. yieldRho carries -callOrPut, so with positive
        // inputs it is negative for calls and positive for puts.
        values.rho = callOrPut * T * EXP * strike * cumulativeNormal(callOrPut * NFut1) / 100.0;
        values.yieldRho = -callOrPut * T * USpeedOfUnder * ivFuture * cumulativeNormal(callOrPut * NOpt1) / 100.0;
        values.optionVol = derivedIVOption;
        values.underlierVol = derivedIVFuture;
    }

}
