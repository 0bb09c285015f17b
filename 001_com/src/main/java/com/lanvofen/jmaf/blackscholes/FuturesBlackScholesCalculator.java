/*
 * Prices a futures option and its greeks with Black Scholes on the futures price. Time, rate and
 * discount terms are cached in the calculator on the first run and reused until
 * values.needFullRecalc is set again. Each run clears values and solves two implied volatilities
 * by a bounded Newton iteration: one from the live option and futures prices, one from their
 * settlement prices. It then prices with the settlement volatility and derives the greeks from the
 * live one. Any early return leaves every output NaN.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.Price;

import java.util.Calendar;

/**
 * Black Scholes model calculations for futures options
 */
final class FuturesBlackScholesCalculator extends BlackScholesCalculator {

    /**
     * The put flag is stored in volatilityInPercent, which on the first run sets callOrPut to -1
     * for puts and 1 for calls.
     */
    public FuturesBlackScholesCalculator(final boolean putOption) {
        volatilityInPercent = putOption;
    }

    @Override
    public final void calculate(final ActiveRecord sourceRecord, final ActiveRecord underlierRecord,
            final BlackScholesModel model, final BlackScholesValues values) {
        values.reset();
        // If dte is undefined the method returns before clearing the flag, so the setup is tried
        // again on the next call.
        final boolean firstRun = values.needFullRecalc;
        if (firstRun) {
            optionPriceField = model.getOptionImpVolPriceField();
            underlyingPriceField = model.getUnderlyingImpVolPriceField();

            //Days to expiration of the option
            final int dte = sourceRecord.readIntField(StandardActiveFields.dte);
            if (Price.isUndefined(dte)) {
                return;
            }
            // Example: dte 30 gives T of about 0.0822 years.
            T = (dte / 365.0);
            InterestRates activeRates;
            // Rates come from the model when it overrides them. Otherwise they come from the
            // default model, when that is a different model that overrides, and failing that from
            // the library defaults. The exchange picks the rate, and a rate of 5 becomes 0.05.
            if (!(activeRates = model.getOptionInterestRates()).getOverrideRates()) {
                BlackScholesModel gmodel;
                if ((gmodel = BlackScholesModel.getDefaultModel()) != model && gmodel.getOptionInterestRates().getOverrideRates()) {
                    activeRates = gmodel.getOptionInterestRates();
                }
                else {
                    activeRates = InterestRates.getDefaultInterestRates();
                }
            }
            fairValue = activeRates.getRateForExchange((String) sourceRecord.readField(StandardActiveFields.exchange)).getRate() / 100.0;
            callOrPut = (volatilityInPercent ? -1 : 1);
            // A extends T by three days on a Monday and by one day otherwise, over 365.25; for dte
            // 30 on a Tuesday A is about 0.0849.
            A = T + ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 3 : 1) / 365.25);
            C = Math.sqrt(A);
            DOption = Math.sqrt(T);
            EXD = Math.exp(-fairValue * A);
            EXP = Math.exp(-fairValue * T);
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
            // Example: a call with futures at 105, strike 100 and option price 3 has intrinsic
            // value 5, which exceeds 3, so no values are produced.
            return;
        }

        //Implied Volatility calculation
        //The initial calculation is an approximation, floored at 0.25
        double derivedIVOption = Math.max((ivOption / ivFuture) / pdfOption, 0.25);
        // Example: option price 2, futures 100 and T 0.25 give pdfOption about 0.1995 and a raw
        // guess near 0.10, so the floor raises it to 0.25. The settlement guess works the same way
        // but over A.
        double derivedIVFuture = Math.max((uImpUnderlier / uImpFuture) / pdfPI, 0.25);

        //Newton's method, at most ten steps
        boolean enough = false;
        //Step values
        double stepInc;
        //Price derivative with respect to vol
        double deriv;
        //Log of price over strike
        double lnKS;
        //Option d1,d2
        double d1, d2;
        //Signed values of the above for calls and puts
        double NOpt1;
        double NFut1;
        //Stops once the option volatility step is small enough
        int tries = 1;
        // Each pass takes one Newton step for both volatilities. Only the option step decides when
        // to stop, so after at most ten passes the settlement volatility may be less converged.
        while (tries <= 10) {
            //Implied vol from the current option price
            lnKS = Math.log(ivFuture / strike);
            d1 = (lnKS + derivedIVOption * derivedIVOption * T / 2) / (derivedIVOption * DOption);
            d2 = (lnKS - derivedIVOption * derivedIVOption * T / 2) / (derivedIVOption * DOption);
            NOpt1 = callOrPut * d1;
            NFut1 = callOrPut * d2;
            stepInc = (ivOption - EXP * (callOrPut * ivFuture * cumulativeNormal(NOpt1) - callOrPut * strike * cumulativeNormal(NFut1)));
            deriv = EXP * ivFuture * DOption * normalDensity(d1) / 100.0;
            // deriv is the vega per percentage point, so dividing the price gap by it and by 100
            // turns the gap into a step in volatility units.
            stepInc = stepInc / deriv / 100;
            // Steps may lose at most half or gain at most twice the current volatility; at 0.25
            // the step stays between -0.125 and 0.5, which keeps the volatility positive.
            if (stepInc < 0) {
                stepInc = Math.max(stepInc, -derivedIVOption / 2);
            }
            else {
                stepInc = Math.min(stepInc, derivedIVOption * 2);
            }
            derivedIVOption += stepInc;
            enough = Math.abs(stepInc) < 1e-4;

            //Implied vol from the settlement prices
            lnKS = Math.log(uImpFuture / strike);
            // The settlement leg uses A, its root C and EXD in place of T, DOption and EXP.
            d1 = (lnKS + derivedIVFuture * derivedIVFuture * A / 2) / (derivedIVFuture * C);
            d2 = (lnKS - derivedIVFuture * derivedIVFuture * A / 2) / (derivedIVFuture * C);
            NOpt1 = callOrPut * d1;
            NFut1 = callOrPut * d2;
            stepInc = (uImpUnderlier - EXD * (callOrPut * uImpFuture * cumulativeNormal(NOpt1) - callOrPut * strike * cumulativeNormal(NFut1)));
            deriv = EXD * uImpFuture * C * normalDensity(d1) / 100.0;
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
        lnKS = Math.log(ivFuture / strike);
        // NFtu and NFut1 are the d2 terms, each obtained as d1 less its volatility times DOption.
        final double NOpu = (lnKS + derivedIVFuture * derivedIVFuture * T / 2) / (derivedIVFuture * DOption);
        final double NFtu = NOpu - derivedIVFuture * DOption;
        NOpt1 = (lnKS + derivedIVOption * derivedIVOption * T / 2) / (derivedIVOption * DOption);
        NFut1 = NOpt1 - derivedIVOption * DOption;
        values.price = EXP * callOrPut * (ivFuture * cumulativeNormal(callOrPut * NOpu) - strike * cumulativeNormal(callOrPut * NFtu));
        double deltaOpt = EXP * callOrPut * cumulativeNormal(callOrPut * NOpt1);
        values.delta = deltaOpt;
        values.gamma = EXP * normalDensity(NOpt1) / (ivFuture * derivedIVOption * DOption);
        // Theta is divided by 365 to give a per-day figure, and vega is per volatility point;
        // yieldRho is not set here and stays NaN.
        values.theta = -EXP * (-fairValue * ivFuture * callOrPut * cumulativeNormal(callOrPut * NOpt1) + fairValue * strike * callOrPut * cumulativeNormal(callOrPut * NFut1) + ivFuture * normalDensity(NOpt1) * derivedIVOption / (2 * DOption)) / 365.0;
        values.vega = EXP * ivFuture * DOption * normalDensity(NOpt1) / 100.0;
        // rho is computed from T and the option price alone.
        values.rho = -T * ivOption / 100.0;
        values.optionVol = derivedIVOption;
        values.underlierVol = derivedIVFuture;
    }

}
