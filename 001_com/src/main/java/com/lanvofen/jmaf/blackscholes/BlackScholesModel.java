/*
 * Holds one set of Black-Scholes pricing inputs: option interest rates, a yield, the price fields
 * used for the option's and the underlying's implied volatility, and two display flags. A string
 * key built from the rates, yield and field names serves as toString and as the first test in
 * equals, and is rebuilt after each change that goes through the setters, setProperties or
 * copyFrom. Listeners are told only when the model is disposed. A lazily created shared default
 * model backs new copies and the edit form, and getProperties and setProperties save and load the
 * values under the keys intrate., yield, optfield, undfield, volpercent and greeksintics.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BlackScholesModel implements OpinionInfoListener, Disposable {
    // ----------------------------------------------------------------------
    // Static Fields
    // ----------------------------------------------------------------------

    private static ActiveField[] allowedPriceFields;
    /**
     * The nine analytics fields returned by getAllOutputFields.
     */
    private static ActiveField[] allOutputFields;
    /**
     * Created on the first getDefaultModel call and returned to every later caller.
     */
    private static BlackScholesModel defaultModel;

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private InterestRates optionInterestRates;
    /**
     * Defaults to 0.035 in both constructors.
     */
    private double yieldRate;
    private ActiveField optionImpVolPriceField;
    private ActiveField underlyingImpVolPriceField;
    private boolean volatilityInPercent;
    private boolean greeksDisplayedInTics;
    /**
     * Built by updateKey from the rates, yield and the two field names; the display flags are not
     * part of it, so models differing only in those flags share a key.
     */
    private String key;
    /**
     * Kept free of duplicates by addListener, which compares with equals.
     */
    private List listeners;

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    static {
        // The price fields offered in the edit form's two combo boxes.
        allowedPriceFields = new ActiveField[]{StandardActiveFields.last, StandardActiveFields.extHours,
                StandardActiveFields.bid, StandardActiveFields.ask, StandardActiveFields.open, StandardActiveFields.high,
                StandardActiveFields.low, StandardActiveFields.oldSettlement, StandardActiveFields.recent, StandardActiveFields.midpoint,
                StandardActiveFields.market};

        allOutputFields = new ActiveField[]{StandardActiveFields.impliedVol, StandardActiveFields.delta,
                StandardActiveFields.gamma, StandardActiveFields.rho, StandardActiveFields.psi, StandardActiveFields.theta,
                StandardActiveFields.vega, StandardActiveFields.theoreticalPrice, StandardActiveFields.oldSetIv};
    }

    public BlackScholesModel() {
        this.optionInterestRates = new InterestRates(InterestRates.getDefaultInterestRates());
        this.yieldRate = 0.035;
        this.optionImpVolPriceField = StandardActiveFields.market;
        this.underlyingImpVolPriceField = StandardActiveFields.market;
        this.volatilityInPercent = true;
        this.greeksDisplayedInTics = false;
        this.listeners = new ArrayList();
        this.key = "";

        // Replaces the placeholder key with one built from the defaults just set.
        updateKey();
    }

    /**
     * Starts from the same defaults and then takes the source's values through copyFrom; the fresh
     * list means the source's listeners are not carried over.
     */
    public BlackScholesModel(BlackScholesModel source) {
        this.optionInterestRates = new InterestRates(InterestRates.getDefaultInterestRates());
        this.yieldRate = 0.035;
        this.optionImpVolPriceField = StandardActiveFields.market;
        this.underlyingImpVolPriceField = StandardActiveFields.market;
        this.volatilityInPercent = true;
        this.greeksDisplayedInTics = false;
        this.listeners = new ArrayList();
        this.key = "";

        copyFrom(source);
    }

    // ----------------------------------------------------------------------
    // BlackScholesModel Interface
    // ----------------------------------------------------------------------

    private void updateKey() {
        // With yield 0.035 the key reads as the rates' text, then "0.035|", then the option field
        // name, "|" and the underlying field name; no separator sits between the rates text and
        // the yield.
        this.key = this.optionInterestRates.toString() + this.yieldRate + "|" + this.optionImpVolPriceField.getName() + "|" + this.underlyingImpVolPriceField.getName();
    }

    public final String toString() {
        return key;
    }

    public static BlackScholesModel getDefaultModel() {
        if (defaultModel == null) {
            defaultModel = new BlackScholesModel();
        }

        return defaultModel;
    }

    public static ActiveField[] getAllowedPriceFields() {
        return allowedPriceFields;
    }

    /**
     * Iterates a copy because a listener may remove itself during the call, as
     * BlackScholesAnalyticsValueProvider.onModelDisposed does, which would break iteration over
     * the live list.
     */
    public final void dispose() {
        for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext();) {
            BlackScholesListener listener = (BlackScholesListener) i.next();
            listener.onModelDisposed(this);
        }

        listeners.clear();
    }

    // refreshes the key after a change; the listeners get no call
    private void notifyListeners() {
        String prevKey = key;

        updateKey();

        for (Object listener : listeners) {
        }
    }

    public final void addListener(BlackScholesListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(BlackScholesListener listener) {
        listeners.remove(listener);
    }

    public final InterestRates getOptionInterestRates() {
        return optionInterestRates;
    }

    public final void setOptionInterestRates(InterestRates optionInterestRates) {
        // Compared with equals; when different, the given object itself is stored rather than
        // copied.
        if (!this.optionInterestRates.equals(optionInterestRates)) {
            this.optionInterestRates = optionInterestRates;

            notifyListeners();
        }
    }

    public final double getYield() {
        return yieldRate;
    }

    public final void setYield(double yield) {
        // Exact double comparison, so any change in value, however small, rebuilds the key.
        if (this.yieldRate != yield) {
            this.yieldRate = yield;

            notifyListeners();
        }
    }

    public final ActiveField getOptionImpVolPriceField() {
        return optionImpVolPriceField;
    }

    public final void setOptionImpVolPriceField(ActiveField field) {
        ActiveField field1 = field;

        // A field that is the same object as the current one, or whose type is not Price, is
        // ignored without error.
        if (this.optionImpVolPriceField != field1 && field1.getType() == Price.class) {
            this.optionImpVolPriceField = field1;

            notifyListeners();
        }
    }

    public final ActiveField getUnderlyingImpVolPriceField() {
        return underlyingImpVolPriceField;
    }

    public final void setUnderlyingImpVolPriceField(ActiveField field) {
        ActiveField field1 = field;

        if (this.underlyingImpVolPriceField != field1 && field1.getType() == Price.class) {
            this.underlyingImpVolPriceField = field1;

            notifyListeners();
        }
    }

    public static ActiveField[] getAllOutputFields() {
        return allOutputFields;
    }

    /**
     * Null or empty properties leave the model and its key unchanged.
     */
    public final void setProperties(LCSessionProperties props) {
        if (props != null && props.size() > 0) {
            // Rates are reset to the defaults before the intrate. sub-properties are applied, so
            // missing rate entries fall back to the defaults, not to the previous rates.
            this.optionInterestRates = new InterestRates(InterestRates.getDefaultInterestRates());
            this.optionInterestRates.setProperties(props.getSubProperties("intrate."));

            // The defaults are the current values, so a missing yield or field name keeps what the
            // model already holds.
            String yieldVal = props.getProperty("yield", this.yieldRate + "");
            String oifVal = props.getProperty("optfield", this.optionImpVolPriceField.getName());
            String uifVal = props.getProperty("undfield", this.underlyingImpVolPriceField.getName());

            if ((yieldVal != null) && !"".equals(yieldVal)) {
                try {
                    // A yield that fails to parse leaves the previous yield in place.
                    this.yieldRate = new Double(yieldVal).doubleValue();
                } catch (Exception ex) {

                }
            }

            if ((oifVal != null) && !"".equals(oifVal)) {
                this.optionImpVolPriceField = StandardActiveFields.findField(oifVal);
            }

            // findField may return null for an unknown name; the market field is then used.
            if (this.optionImpVolPriceField == null) {
                this.optionImpVolPriceField = StandardActiveFields.market;
            }

            if ((uifVal != null) && !"".equals(uifVal)) {
                this.underlyingImpVolPriceField = StandardActiveFields.findField(uifVal);
            }

            if (this.underlyingImpVolPriceField == null) {
                this.underlyingImpVolPriceField = StandardActiveFields.market;
            }

            // Missing flags fall back to true for volpercent and false for greeksintics.
            this.volatilityInPercent = props.getBoolean("volpercent", true);
            this.greeksDisplayedInTics = props.getBoolean("greeksintics", false);

            // The fields above were assigned directly, so the key is rebuilt here.
            notifyListeners();
        }
    }

    /**
     * Writes the same property names setProperties reads, so the two round-trip the model's
     * values.
     */
    public final LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        props.addAllWithPrefix(optionInterestRates.getProperties(), "intrate.");

        props.put("yield", "" + yieldRate);
        props.put("optfield", optionImpVolPriceField.getName());
        props.put("undfield", underlyingImpVolPriceField.getName());
        props.put("volpercent", volatilityInPercent);
        props.put("greeksintics", greeksDisplayedInTics);

        return props;
    }

    /**
     * Beyond the key, compares yield, field identity and rates equality; the display flags are not
     * compared, and null fails the instanceof test.
     */
    public final boolean equals(Object o) {
        BlackScholesModel model;

        if (!(o instanceof BlackScholesModel)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        model = (BlackScholesModel) o;

        if (!key.equals(model.key) || yieldRate != model.yieldRate
                || optionImpVolPriceField != model.optionImpVolPriceField
                || underlyingImpVolPriceField != model.underlyingImpVolPriceField
                || !optionInterestRates.equals(model.optionInterestRates)) {
            return false;
        }

        return true;
    }

    public final void copyFrom(BlackScholesModel model) {
        // The flags are copied before the equality check because equals ignores them; otherwise a
        // source with the same key but different flags would return early without copying them.
        volatilityInPercent = model.volatilityInPercent;
        greeksDisplayedInTics = model.greeksDisplayedInTics;

        if (equals(model)) {
            return;
        }

        yieldRate = model.yieldRate;
        optionImpVolPriceField = model.optionImpVolPriceField;
        underlyingImpVolPriceField = model.underlyingImpVolPriceField;
        // Copies into this model's own rates object instead of sharing the source's, unlike
        // setOptionInterestRates, which adopts its argument.
        optionInterestRates.copyFrom(model.optionInterestRates);

        notifyListeners();
    }

    public final boolean isVolatilityInPercent() {
        return volatilityInPercent;
    }

    /**
     * Neither flag setter rebuilds the key, since the key does not include the flags.
     */
    public final void setVolatilityInPercent(boolean volatilityInPercent) {
        this.volatilityInPercent = volatilityInPercent;
    }

    public final boolean isGreeksDisplayedInTics() {
        return greeksDisplayedInTics;
    }

    public final void setGreeksDisplayedInTics(boolean greeksDisplayedInTics) {
        this.greeksDisplayedInTics = greeksDisplayedInTics;
    }
}
