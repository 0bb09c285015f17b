/*
 * Computes Black-Scholes values and two implied volatilities for a stock option, using its record
 * and its underlying's record. When values asks for a full recalculation, the calculator's fields
 * are filled with time-to-expiry terms, the exchange's interest rate and the present value of
 * expected dividends; later calls reuse them until a full recalculation is requested again. Each
 * call then uses Newton iteration to solve for the option's implied volatility from current
 * prices, and for a second volatility from the previous settlement prices. Price, Greeks and both
 * volatilities are written into values.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.DateUtil;

import java.util.Calendar;

final class StocksBlackScholesCalculator extends BlackScholesCalculator {
    public StocksBlackScholesCalculator(boolean opttype) {
		super();
		// true makes callOrPut -1 in calculate, giving the put form of the pricing formulas; false
		// gives 1, the call form.
		this.volatilityInPercent = opttype;
	}
	@Override
	public final void calculate(ActiveRecord activeRecord, ActiveRecord underlyingRecord, BlackScholesModel bsModel, BlackScholesValues values) {
        values.reset();
		if (values.needFullRecalc) {
			this.optionPriceField = bsModel.getOptionImpVolPriceField();
			underlyingPriceField  = bsModel.getUnderlyingImpVolPriceField();
			
			DateTime exp = (DateTime) activeRecord.readField(StandardActiveFields.expiration);
			
			// Without an expiry nothing is computed and needFullRecalc stays set, so the next call
			// tries again.
			if (exp == null) {
				return;
			}
			exp.truncateToDay();
			DateTime     now   = new DateTime(Calendar.getInstance());
			ConstDateTime   today = now;  
			
			now.truncateToDay();
			// Whole days to expiry, counting today, in 365-day years. Expiry today gives (0 +
			// 86400000) / 86400000 = 1 day, which is 1/365 ≈ 0.00274.
			this.delta = ((exp.millis - today.millis + 86400000L)/86400000L)/365.0;
			// The exchange's rate is in percent and is turned into a fraction here, so 5.0 becomes
			// 0.05.
			this.fairValue  = bsModel.getOptionInterestRates().getRateForExchange((String) activeRecord.readField(StandardActiveFields.exchange)).getRate()/100;
			this.callOrPut  = (this.volatilityInPercent ? -1 : 1);
			// Used with previous settlement prices: on Mondays 3 extra days are added, on other
			// days 1, in 365.25-day years. Example: 30 days to expiry on a Tuesday gives 30/365 +
			// 1/365.25.
			this.gamma       = this.delta + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 3 : 1) / 365.25;
			// theta, volga and vanna are the root, discount factor and scaled root for the gamma
			// horizon; rho, charm and color are the same terms for the delta horizon.
			this.theta       = Math.sqrt(this.gamma);
			this.rho         = Math.sqrt(this.delta);
			this.volga       = Math.exp(-this.fairValue * this.gamma);
			this.charm       = Math.exp(-this.fairValue * this.delta);
			this.vanna       = Math.sqrt(this.gamma/(2*Math.PI));
			this.color       = Math.sqrt(this.delta/(2*Math.PI));

			double dividend = underlyingRecord.readDoubleField(StandardActiveFields.dividend);
			int    months   = 0;
			
			{
				int divinterval = underlyingRecord.readIntField(StandardActiveFields.dividendInterval);
				divinterval = (Price.isDefined(divinterval) ? divinterval : 0);
				// The dividend interval in days is rounded to whole months, so 91 becomes
				// round(3.03) = 3. An undefined interval counts as 0 and turns off the payment
				// schedule.
				months = (int)Math.round(divinterval/30.0);
			}
			DateTime xdiv     = (DateTime) underlyingRecord.readField(StandardActiveFields.xDivDate);
			// Without a schedule or an ex-dividend date, today is used as the payment day, so a
			// single dividend is discounted by one day.
			DateTime nextpay  = (months == 0 || xdiv == null ? new DateTime(Calendar.getInstance()) : xdiv);
			
			nextpay.truncateToDay();
			// present value of the dividends paid until expiration
			this.vega    = ((nextpay.millis <= exp.millis && nextpay.millis >= today.millis) ? dividend*Math.exp(-this.fairValue*(nextpay.millis - today.millis + 86400000L)/(60*60*24*1000)/365) : 0);
			// Adds up to 19 further payments, each months after the previous one; only payments
			// dated between today and expiry add their discounted amount.
			for (int i = 1, ilen = (months == 0 || xdiv == null ? 0 : 19); i <= ilen; i++) {
				int month   = nextpay.getMonth()+months;
				// A month past 12 rolls into the next year: month 11 plus 3 gives 14, so the year
				// goes up by one and the month becomes 2.
				int year    = nextpay.getYear()+(month > 12 ? 1 : 0);

				month -= (month > 12 ? 12 : 0);
				int day = nextpay.getDay();
				// Days above 28 are clamped to the month length DateUtil gives for the target
				// month, so 31 in a 30-day month becomes 30.
				day = (day > 28 ? Math.min(DateUtil.getMonthLengthsFor(year)[month], day) : day);
				nextpay = new DateTime(year, month, day);
				double calc = (nextpay.millis > exp.millis || nextpay.millis < today.millis ? 0 : dividend*Math.exp(-this.fairValue*(nextpay.millis - today.millis + 86400000L)/(60*60*24*1000)/365));
				
				this.vega += calc;
			}
			values.setNeedFullRecalc(false);
		}
		
		final double H = 100;

		double close  = activeRecord.readDoubleField(StandardActiveFields.oldSettlement);
		double oclose = underlyingRecord.readDoubleField(StandardActiveFields.oldSettlement);
		double price  = activeRecord.readDoubleField(this.optionPriceField);
		double vprice = underlyingRecord.readDoubleField(underlyingPriceField);
		double strike = activeRecord.readDoubleField(StandardActiveFields.strike);
		double rawVprice = vprice;
		
		// Both underlying prices are reduced by the dividend present value before their logs
		// against the strike are taken.
		vprice -= this.vega;
		oclose -= this.vega;
		double X  = Math.log(vprice/strike);
		double X0 = Math.log(oclose/strike);

		// A zero or NaN option price leaves values as they were reset.
		if (price == 0 || Double.isNaN(price)) {
			return;
		}
		// Stops when the option trades below intrinsic value, judged on the unadjusted underlying
		// price. Example for a call: underlying 105, strike 100, price 4 gives 5 > 4, so the
		// method returns.
		if (Price.isValid(rawVprice) && this.callOrPut*(rawVprice - strike) > price) {
			return;
		}
		// Starting guesses, each at least 0.25.
		double currentIV = Math.max(price/vprice/this.color, 0.25);
		double previousIV = Math.max(close/oclose/this.vanna, 0.25);
		boolean done = false;
		
		// Newton iteration for the implied volatilities, with the step clamped
		for (int iter = 1, itermax = 10; iter <= itermax; iter++) {
			double D1 = (X + (this.fairValue + currentIV*currentIV/2)*this.delta)/(currentIV*this.rho);
			double D2 = D1 - currentIV*this.rho;
			// The two divisions by H cancel, so the step is the pricing error divided by
			// vprice*charm*rho*n(D1).
			double adj = (price - (this.callOrPut*vprice*cumulativeNormal(this.callOrPut*D1) - strike*this.callOrPut*this.charm*cumulativeNormal(this.callOrPut*D2)))/(vprice*this.charm*this.rho*normalDensity(D1)/H)/H;
			
			// Each step is clamped between minus half and twice the current volatility, so a
			// positive estimate stays positive.
			adj = (adj < 0) ? Math.max(adj, -currentIV/2) : Math.min(adj, 2*currentIV);
			currentIV += adj;
			// Convergence is judged on the option volatility only; the second volatility still
			// takes its step in the same pass. After at most 10 passes, the last estimates are
			// used even without convergence.
			done = (Math.abs(adj) < 1E-4);
			D1 = (X0 + (this.fairValue + previousIV*previousIV/2)*this.gamma)/(previousIV*this.theta);
			D2 = D1 - previousIV*this.theta;
			adj = (close - (this.callOrPut*oclose*cumulativeNormal(this.callOrPut*D1) - strike*this.volga*this.callOrPut*cumulativeNormal(this.callOrPut*D2)))/(oclose*this.volga*this.theta*normalDensity(D1)/H)/H;
			adj = (adj < 0) ? Math.max(adj, -previousIV/2) : Math.min(adj, 2*previousIV);
			previousIV += adj;
			if (done) {
				break;
			}
		}
		// D1 and D2 use previousIV and feed only values.price; NewD1 and NewD2 use currentIV and
		// feed the Greeks.
		double D1 = (X + (this.fairValue + previousIV*previousIV/2)*this.delta)/(previousIV*this.rho);
		double D2 = D1 - previousIV*this.rho;
		double NewD1 = (X + (this.fairValue + currentIV*currentIV/2)*this.delta)/(currentIV*this.rho);
		double NewD2 = NewD1 - currentIV*this.rho;
		
		values.price = this.callOrPut*vprice*cumulativeNormal(this.callOrPut*D1) - this.callOrPut*this.charm*strike*cumulativeNormal(this.callOrPut*D2);
		values.delta = this.callOrPut*cumulativeNormal(this.callOrPut*NewD1);
		values.gamma = normalDensity(NewD1)/(vprice*currentIV*this.rho);
		// Theta is per calendar day; vega and rho are scaled per percentage point through H.
		values.theta = -(vprice*currentIV*normalDensity(NewD1)/(2*this.rho)+this.callOrPut*this.fairValue*strike*this.charm*cumulativeNormal(this.callOrPut*NewD2))/365;
		values.vega = vprice*this.rho*normalDensity(NewD1)/H;
		values.rho = this.callOrPut*this.charm*this.delta*strike*cumulativeNormal(this.callOrPut*NewD2)/H;
		values.optionVol = currentIV;
		values.underlierVol = previousIV;
	}
}
