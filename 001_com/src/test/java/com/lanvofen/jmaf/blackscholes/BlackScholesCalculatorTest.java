/*
 * Checks the option values BlackScholesCalculator writes into a BlackScholesValues for calls and
 * puts on underliers of security type 1, 3 and 2, which the tests name stock, future and index. A
 * default 5 % rate is loaded once into InterestRates before any test, because calculate takes no
 * rate of its own. Each test then builds an option record and an underlying record, runs one
 * calculator chosen by type and put flag, and compares the result fields within a tolerance. The
 * term comes either from an expiration date one year out or from a days-to-expiry field of 365.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.session.manager.FixedQuoteSession.FixedRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.struct.LCSessionProperties;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * At-the-money options, spot or future 100, strike 100, one year, rate 5 %. The market price is
 * the one of a 20 % volatility and the settlement price the one of a 25 % volatility over the
 * settlement horizon (one more day, three on Mondays), so the implied volatility is 20 %, the
 * greeks are those of 20 % and the theoretical price that of 25 %. Expected values were worked
 * with the exact normal distribution.
 */
public class BlackScholesCalculatorTest {
    /**
     * Read once, when the class loads, from the default calendar. Each test with two settlement
     * expectations picks one by it, so the expectation follows the weekday of the run.
     */
    private static final boolean MONDAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;

    @BeforeClass
    public static void loadRates() {
        // One rate entry, flagged as the default, with its value in percent: "5" stands for the 5
        // % the expected values assume.
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("intrate.count", "1");
        props.setProperty("intrate.item0.id", "USD");
        props.setProperty("intrate.item0.name", "USD");
        props.setProperty("intrate.item0.isdef", "true");
        props.setProperty("intrate.item0.value", "5");
        InterestRates.load(props);
    }

    private static DateTime inOneYear() {
        DateTime expiration = new DateTime(Calendar.getInstance());
        // Truncated to midnight so that the time of day the test runs at does not shorten the term
        // below a whole year.
        expiration.truncateToDay();
        expiration.addDays(364); // the expiry day itself counts: 365 days
        return expiration;
    }

    /**
     * Builds a fresh calculator on every call, so no state carries over between tests. The type
     * code is narrowed to byte as createCalculator takes it, and the results are written into the
     * values object passed in.
     */
    private static BlackScholesValues calculate(int securityType, boolean put, FixedRecord option, FixedRecord underlying, BlackScholesModel model) {
        BlackScholesValues values = new BlackScholesValues();
        BlackScholesCalculator.createCalculator((byte) securityType, put).calculate(option, underlying, model, values);
        return values;
    }

    @Test
    public void stockCall() {
        // Only market, settlement, strike, expiry and exchange are set on the option. The stock
        // carries a zero dividend, so the result matches the no-dividend formula.
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 10.450583572185565)
                .put(StandardActiveFields.oldSettlement, MONDAY ? 12.395461537404891 : 12.355839710523078)
                .put(StandardActiveFields.strike, 100.0).put(StandardActiveFields.expiration, inOneYear())
                .put(StandardActiveFields.exchange, "NYS");
        FixedRecord stock = new FixedRecord().put(StandardActiveFields.market, 100.0)
                .put(StandardActiveFields.oldSettlement, 100.0).put(StandardActiveFields.dividend, 0.0);
        BlackScholesValues v = calculate(1, false, option, stock, new BlackScholesModel());

        assertEquals(0.20, v.optionVol, 1e-4);
        // underlierVol is the volatility solved from oldSettlement, the 25 % one, while optionVol
        // comes from market.
        assertEquals(0.25, v.underlierVol, 1e-4);
        assertEquals(12.3360, v.price, 1e-3);
        assertEquals(0.636831, v.delta, 1e-4);
        assertEquals(0.018762, v.gamma, 1e-5);
        assertEquals(-0.017573, v.theta, 1e-5);
        assertEquals(0.375240, v.vega, 1e-4);
        assertEquals(0.532325, v.rho, 1e-4);
    }

    @Test
    public void futureCall() {
        // The term is given as 365 days to expiry instead of an expiration date, and the future
        // record carries no dividend field.
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 7.57708214642728)
                .put(StandardActiveFields.oldSettlement, MONDAY ? 9.497169589942443 : 9.474072752796951)
                .put(StandardActiveFields.strike, 100.0).put(StandardActiveFields.dte, 365)
                .put(StandardActiveFields.exchange, "CME");
        FixedRecord future = new FixedRecord().put(StandardActiveFields.market, 100.0)
                .put(StandardActiveFields.oldSettlement, 100.0);
        BlackScholesValues v = calculate(3, false, option, future, new BlackScholesModel());

        assertEquals(0.20, v.optionVol, 1e-4);
        assertEquals(9.4625, v.price, 1e-3);
        assertEquals(0.513500, v.delta, 1e-4);
        assertEquals(0.018880, v.gamma, 1e-5);
        assertEquals(-0.009307, v.theta, 1e-5);
        assertEquals(0.377593, v.vega, 1e-4);
        // The rho of an option on a future is minus the term times its price per rate point: -1 *
        // 7.5771 / 100 = -0.075771.
        assertEquals(-0.075771, v.rho, 1e-5);
    }

    @Test
    public void indexPutWithDividendYield() {
        BlackScholesModel model = new BlackScholesModel();
        // The dividend yield is given in percent, like the rate, so 2.0 stands for 2 %.
        model.setYield(2.0);
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 6.330080627549918)
                .put(StandardActiveFields.oldSettlement, MONDAY ? 8.252593028194305 : 8.235441782081352)
                .put(StandardActiveFields.strike, 100.0).put(StandardActiveFields.expiration, inOneYear())
                .put(StandardActiveFields.exchange, "CBO");
        FixedRecord index = new FixedRecord().put(StandardActiveFields.market, 100.0)
                .put(StandardActiveFields.oldSettlement, 100.0);
        // Type 2 with the put flag set; the yield comes from the model, not from the index record.
        BlackScholesValues v = calculate(2, true, option, index, model);

        assertEquals(0.20, v.optionVol, 1e-4);
        assertEquals(8.2268, v.price, 1e-3);
        assertEquals(-0.393348, v.delta, 1e-4);
        assertEquals(0.018951, v.gamma, 1e-5);
        assertEquals(-0.006284, v.theta, 1e-5);
        assertEquals(0.379012, v.vega, 1e-4);
        assertEquals(-0.456648, v.rho, 1e-4);
        // With T = 1 and S = 100, the yield sensitivity is minus delta: -1 * 100 * -0.393348 / 100
        // = 0.393348.
        assertEquals(0.393348, v.yieldRho, 1e-4);
    }

    @Test
    public void indexPsiScalesByTheUnderlierPrice() {
        BlackScholesModel model = new BlackScholesModel();
        model.setYield(2.0);
        // Strike 110 puts the put in the money, and a market of 12 stays above its intrinsic value
        // of 10, so values are defined. Only the ratio of psi to delta is checked, whatever
        // volatility 12 implies.
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 12.0)
                .put(StandardActiveFields.oldSettlement, 12.0).put(StandardActiveFields.strike, 110.0)
                .put(StandardActiveFields.expiration, inOneYear()).put(StandardActiveFields.exchange, "CBO");
        FixedRecord index = new FixedRecord().put(StandardActiveFields.market, 100.0)
                .put(StandardActiveFields.oldSettlement, 100.0);
        BlackScholesValues v = calculate(2, true, option, index, model);

        // psi = -T * S * delta / 100, with T = 1 and S = 100
        assertEquals(-v.delta, v.yieldRho, 1e-9);
    }

    @Test
    public void stockWithDividendIntervalButNoExDividendDate() {
        // Settlement equals market here, so the settlement horizon plays no part and only the
        // implied volatility is checked. A dividend interval without an ex-dividend date must
        // leave the zero-dividend result unchanged.
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 10.450583572185565)
                .put(StandardActiveFields.oldSettlement, 10.450583572185565)
                .put(StandardActiveFields.strike, 100.0).put(StandardActiveFields.expiration, inOneYear())
                .put(StandardActiveFields.exchange, "NYS");
        FixedRecord stock = new FixedRecord().put(StandardActiveFields.market, 100.0)
                .put(StandardActiveFields.oldSettlement, 100.0).put(StandardActiveFields.dividend, 0.0)
                .put(StandardActiveFields.dividendInterval, 91);
        BlackScholesValues v = calculate(1, false, option, stock, new BlackScholesModel());

        assertEquals(0.20, v.optionVol, 1e-4);
    }

    @Test
    public void aPriceBelowIntrinsicValueGivesNoValues() {
        // A call struck at 100 on a future at 105 is worth nearly its intrinsic 5 under any
        // volatility. No volatility reproduces a market of 4, so the calculator leaves price and
        // greeks NaN.
        FixedRecord option = new FixedRecord().put(StandardActiveFields.market, 4.0)
                .put(StandardActiveFields.oldSettlement, 4.0).put(StandardActiveFields.strike, 100.0)
                .put(StandardActiveFields.dte, 30).put(StandardActiveFields.exchange, "CME");
        FixedRecord future = new FixedRecord().put(StandardActiveFields.market, 105.0)
                .put(StandardActiveFields.oldSettlement, 105.0);
        BlackScholesValues v = calculate(3, false, option, future, new BlackScholesModel());
        assertTrue(Double.isNaN(v.price));
        assertTrue(Double.isNaN(v.delta));
    }
}
