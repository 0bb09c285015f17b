/*
 * A portfolio entry identified by an id that stores field values in a table keyed by ActiveField
 * and derives profit and loss figures from them. Writing any field, or passing a new valid price,
 * exposure or rate to one of the Adjusted readers, triggers recalculate, which refills the derived
 * market value, cost, profit/loss, gain, return and today's-change fields. loadFrom and
 * getSessionProperties convert the stored input fields and a nested list of collapsed positions to
 * and from session properties under "f<i>.n"/"f<i>.v" and "coll<i>." keys. clone copies the field
 * table and recursively clones the collapsed positions.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class PortfolioPosition implements IPortfolioPosition {
    /**
     * Shared by loadFrom and getSessionProperties, so saved dates and times parse back with the
     * same month/day/year and hour/minute layout.
     */
    private static final DateTimeFormat dateTimeFormat =
            new DateTimeFormat("MM/DD/YY", "HH:MM");

    private String id;
    /**
     * Holds both input fields and the derived fields written by recalculate; as a Hashtable it
     * rejects null keys and null values with NullPointerException.
     */
    private Hashtable values = new Hashtable();
    /**
     * The eleven input fields that getSessionProperties saves, in this order; derived fields are
     * not saved but are rebuilt on load because each writeField recalculates.
     */
    private static final ActiveField[] activeFields = {
        StandardActiveFields.PORTFOLIO_SHARES,
        StandardActiveFields.PORTFOLIO_LONG,
        StandardActiveFields.ENTRY_PRICE,
        StandardActiveFields.ENTRY_TIME,
        StandardActiveFields.ENTRY_COMMISION,
        StandardActiveFields.EXIT_PRICE,
        StandardActiveFields.EXIT_TIME,
        StandardActiveFields.EXIT_COMMISION,
        StandardActiveFields.VALUE_OF_PRICE_CHANGE,
        StandardActiveFields.PORTFOLIO_COMMENT,
        StandardActiveFields.USER_COMMENT,
    };

    public PortfolioPosition() {
    }

    public PortfolioPosition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Last price, exposure and rate passed to an Adjusted reader; NaN until a valid one arrives,
     * and read by recalculate.
     */
    private double avgPrice = Double.NaN;
    private double exposure = Double.NaN;
    private double rate = Double.NaN;

    public Object readFieldAdjusted(ActiveField fld, double price, double exposure, double rate) {
        updatePrices(price, exposure, rate);
        return readField(fld);
    }

    public Object readField(ActiveField fld) {
        return values.get(fld);
    }

    public int readIntFieldAdjusted(ActiveField fld, double price, double exposure, double rate) {
        updatePrices(price, exposure, rate);
        return readIntField(fld);
    }

    /**
     * Integer.MIN_VALUE stands for an absent field; a stored value that is not an Integer throws
     * ClassCastException at the cast.
     */
    public int readIntField(ActiveField fld) {
        final Object o = values.get(fld);
        if (o != null) {
            final Integer value = (Integer) o;
            return value;
        }
        return Integer.MIN_VALUE;
    }

    public double readDoubleFieldAdjusted(ActiveField fld, double price, double exposure, double rate) {
        updatePrices(price, exposure, rate);
        return readDoubleField(fld);
    }

    /**
     * Price and Double values are read as numbers; any other stored type gives NaN, the same as an
     * absent field.
     */
    public double readDoubleField(ActiveField fld) {
        final Object o = values.get(fld);
        if (o != null) {
            if (o instanceof Price) {
                final Price value = (Price) o;
                return value.getValue();
            }
            if (o instanceof Double) {
                final Double value = (Double) o;
                return value.doubleValue();
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    public void writeField(ActiveField fld, Object value) {
        values.put(fld, value);
        recalculate();
    }

    public void clearField(ActiveField fld) {
        values.remove(fld);
    }

    /**
     * Recalculates only when at least one argument is valid and differs from the stored value, and
     * then stores all three, so a valid new price passed with a NaN rate also sets the rate to NaN
     * and today's percent change becomes NaN.
     */
    private void updatePrices(double price, double exposure, double rate) {
        if ((Price.isValid(price) && avgPrice != price)
                || (Price.isValid(exposure) && exposure != this.exposure)
                || (Price.isValid(rate) && rate != this.rate)) {
            avgPrice = price;
            this.exposure = exposure;
            this.rate = rate;
            recalculate();
        }
    }

    /**
     * Exit price takes precedence over the current average price; when neither is valid nothing is
     * written and earlier derived values stay.
     */
    private void recalculate() {
        double amount = readDoubleField(StandardActiveFields.PORTFOLIO_SHARES);
        double buyPrice = readDoubleField(StandardActiveFields.ENTRY_PRICE);
        double sPrice = readDoubleField(StandardActiveFields.EXIT_PRICE);
        int sInt = readIntField(StandardActiveFields.PORTFOLIO_LONG);
        // A PORTFOLIO_LONG value of 1 is treated as short and flips the sign of the share amount.
        boolean isShort = Price.isDefined(sInt) && sInt == 1;
        if (isShort) { // short position
            amount = -amount;
        }
        try {
            if (Price.isValid(sPrice)) {
                double pointValue = readDoubleField(StandardActiveFields.VALUE_OF_PRICE_CHANGE);
                if (Double.isNaN(pointValue)) {
                    pointValue = 1;
                }
                double buyCommissions = readDoubleField(StandardActiveFields.ENTRY_COMMISION);
                if (Double.isNaN(buyCommissions)) {
                    buyCommissions = 0;
                }
                double sellCommissions = readDoubleField(StandardActiveFields.EXIT_COMMISION);
                if (Double.isNaN(sellCommissions)) {
                    sellCommissions = 0;
                }
                // Example, long 100 shares bought at 10 and exited at 12, point value 1,
                // commissions 5 and 5: pl = 2*100*1 - 10 = 190, market value 1200, cost 1010,
                // return 1200/1010 - 1, about 0.188.
                double pl = (sPrice - buyPrice) * amount * pointValue - (buyCommissions + sellCommissions);
                double marketValue = sPrice * amount * pointValue;
                double costBasis = buyPrice * amount * pointValue + buyCommissions + sellCommissions;
                double plPercentage = marketValue / costBasis - 1;
                double priceChange = (sPrice - buyPrice);
                // Example, short 100 bought at 10 and exited at 8 without commissions: amount
                // -100, market value -800, cost -1000, return 0.8 - 1 = -0.2 flipped to 0.2, and
                // gain -2 flipped to 2.
                if (amount < 0) { // short position
                    plPercentage = -plPercentage;
                    priceChange = -priceChange;
                }
                // Today's change is the signed amount times the stored exposure; its percentage
                // divides by the absolute amount times the stored rate, and either is NaN when an
                // input is missing.
                double todaysChange = (!Double.isNaN(amount) && !Double.isNaN(this.exposure))
                        ? amount * this.exposure
                        : Double.NaN;
                double todaysChangePercent = (!Double.isNaN(todaysChange) && !Double.isNaN(this.rate))
                        ? todaysChange / (Math.abs(amount) * this.rate)
                        : Double.NaN;
                // Market value is forced to NaN when the share count is absent.
                values.put(StandardActiveFields.MARKET_VALUE, Double.isNaN(amount) ? Double.NaN : marketValue);
                values.put(StandardActiveFields.COST, costBasis);
                values.put(StandardActiveFields.PROFIT_LOSS, pl);
                values.put(StandardActiveFields.GAIN, priceChange);
                values.put(StandardActiveFields.RETURN_PERCENT, plPercentage);
                values.put(StandardActiveFields.TODAYS_CHANGE, todaysChange);
                values.put(StandardActiveFields.PERCENT_TODAYS_CHANGE, todaysChangePercent);
            } else if (Price.isValid(avgPrice)) {
                double pointValue = readDoubleField(StandardActiveFields.VALUE_OF_PRICE_CHANGE);
                if (Double.isNaN(pointValue)) {
                    pointValue = 1;
                }
                double buyCommissions = readDoubleField(StandardActiveFields.ENTRY_COMMISION);
                if (Double.isNaN(buyCommissions)) {
                    buyCommissions = 0;
                }
                double pl = (avgPrice - buyPrice) * amount * pointValue - buyCommissions;
                double marketValue = avgPrice * amount * pointValue;
                double costBasis = buyPrice * amount * pointValue + buyCommissions;
                double plPercentage = marketValue / costBasis - 1;
                double todaysChange = (!Double.isNaN(amount) && !Double.isNaN(this.exposure))
                        ? amount * this.exposure
                        : Double.NaN;
                double todaysChangePercent = (!Double.isNaN(todaysChange) && !Double.isNaN(this.rate))
                        ? todaysChange / (Math.abs(amount) * this.rate)
                        : Double.NaN;
                double priceChange = (avgPrice - buyPrice);
                if (amount < 0) { // short position
                    plPercentage = -plPercentage;
                    priceChange = -priceChange;
                }
                values.put(StandardActiveFields.MARKET_VALUE, Double.isNaN(amount) ? Double.NaN : marketValue);
                values.put(StandardActiveFields.COST, costBasis);
                values.put(StandardActiveFields.PROFIT_LOSS, pl);
                values.put(StandardActiveFields.GAIN, priceChange);
                values.put(StandardActiveFields.RETURN_PERCENT, plPercentage);
                values.put(StandardActiveFields.TODAYS_CHANGE, todaysChange);
                values.put(StandardActiveFields.PERCENT_TODAYS_CHANGE, todaysChangePercent);
            }
        } catch (Exception e) {
            Debug.logUnwrapped(e);
            values.put(StandardActiveFields.PROFIT_LOSS, Double.NaN);
            values.put(StandardActiveFields.GAIN, Double.NaN);
            values.put(StandardActiveFields.RETURN_PERCENT, Double.NaN);
            values.put(StandardActiveFields.MARKET_VALUE, Double.NaN);
            values.put(StandardActiveFields.COST, Double.NaN);
            values.put(StandardActiveFields.TODAYS_CHANGE, Double.NaN);
            values.put(StandardActiveFields.PERCENT_TODAYS_CHANGE, Double.NaN);
        }
    }

    /**
     * Nothing is read unless an id is present; fields are matched by name, unknown names are
     * skipped, and existing values are not cleared first, so loading into a used instance merges.
     */
    public void loadFrom(LCSessionProperties props) {
        if (props.containsKey("id")) {
            id = props.getProperty("id");
            if (props.containsKey("fieldcount")) {
                int count = props.getInt("fieldcount", 0);
                for(int i = 0; i < count; i++) {
                    String name = props.getProperty("f" + i + ".n");
                    if (name != null) {
                        final ActiveField field = StandardActiveFields.findField(name);
                        if (field != null) {
                            final Class targetType = field.getType();
                            final String propertyName = "f" + i + ".v";
                            if (targetType == Integer.class) {
                                // Missing numeric values default to 0 and 0.0.
                                writeField(field, Integer.valueOf(props.getInt(propertyName, 0)));
                            } else if (targetType == Double.class) {
                                writeField(field, Double.valueOf(props.getDouble(propertyName, 0.0)));
                            } else if (targetType == DateTime.class) {
                                String text = props.getProperty(propertyName);
                                String[] splitText = CommonUtils.split(text, ",");
                                // A date value that does not split into exactly two parts, or
                                // fails to parse, is skipped without error.
                                if (splitText.length == 2) {
                                    try {
                                        final DateTime dateTime = DateTimeParser.parse(splitText[0], splitText[1], dateTimeFormat);
                                        writeField(field, dateTime);
                                    } catch (Exception ignore) {
                                    }
                                }
                            } else {
                                writeField(field, props.getProperty(propertyName));
                            }
                        }
                    }
                }
            }
            // The count covers only non-null children; when "collapsed" is absent, any existing
            // collapsed list is kept while the count drops to 0.
            collapsedCount = 0;
            if (props.getBoolean("collapsed", false)) {
                collapsedPositions = new ArrayList();
                int size = props.getInt("coll.size", 0);
                for(int i = 0; i < size; i++) {
                    if (props.containsKey("coll" + i + ".empty")) {
                        collapsedPositions.add(null);
                    } else {
                        PortfolioPosition p = new PortfolioPosition();
                        // Children load recursively through the same method, so nested collapsed
                        // lists are restored too.
                        p.loadFrom(props.getSubProperties("coll" + i + "."));
                        collapsedPositions.add(p);
                        collapsedCount++;
                    }
                }
            }
            // -1 when the key is absent, matching getSessionProperties, which omits -1.
            collapsingNumber = props.getInt("collnum", -1);
        }
    }
    
    public LCSessionProperties getSessionProperties() {
        LCSessionProperties properties = new LCSessionProperties();
        // A null id is written as an empty string, which Portfolio.applyProperties turns back into
        // a null slot on reload.
        properties.setProperty("id", CommonUtils.stringOrDefault(id, ""));
        // Incremented only for present fields, so indices stay contiguous, e.g. with only shares
        // and entry price set they become f0 and f1 and fieldcount is 2.
        int fidx = -1;
        for (ActiveField field : activeFields) {
            LCSessionProperties p = null;
            if (field != null) {
                Object value = values.get(field);
                // DateTime values become "date,time" text, the form loadFrom splits on a comma.
                if (value != null && value instanceof DateTime) {
                    DateTime date = (DateTime) value;
                    value = dateTimeFormat.formatDate(date) + "," + dateTimeFormat.formatTime(date);
                }
                if (value != null) {
                    p = new LCSessionProperties();
                    p.setProperty("n", field.getName());
                    p.setObject("v", value);
                }
            }
            if (p != null) {
                fidx++;
                properties.addAllWithPrefix(p, "f" + fidx + ".");
            }
        }
        properties.setInt("fieldcount", fidx + 1);
        // Null children are written as "coll<i>.empty" keys, so loadFrom restores them at the same
        // index.
        if (collapsedPositions != null) {
            properties.setBoolean("collapsed", true);
            int cidx = -1;
            properties.setInt("coll.size", collapsedPositions.size());
            for(Iterator it = collapsedPositions.iterator(); it.hasNext(); ) {
                cidx++;
                IPortfolioPosition p = (IPortfolioPosition)it.next();
                if (p != null) {
                    properties.addAllWithPrefix(p.getSessionProperties(), "coll" + cidx + ".");
                } else {
                    properties.setProperty("coll" + cidx + ".empty", "");
                }
            }
        }
        if (collapsingNumber != -1)
            properties.setInt("collnum", collapsingNumber);
        return properties;
    }

    /**
     * Nested positions, possibly with null entries; null means none, and a non-null list makes
     * getSessionProperties write the collapsed keys.
     */
    private List collapsedPositions = null;
    private int collapsedCount = 0;
    private int collapsingNumber = -1;

    public List getCollapsedPositions() {
        return collapsedPositions;
    }

    /**
     * The list is kept by reference, not copied; the count is recomputed and skips nulls, e.g. [a,
     * null, b] gives 2.
     */
    public void setCollapsedPositions(List cPoss) {
        collapsedPositions = cPoss;
        collapsedCount = 0;
        if (cPoss != null) {
            for (Iterator it = cPoss.iterator(); it.hasNext();) {
                IPortfolioPosition pos = (IPortfolioPosition) it.next();
                if (pos == null)
                    continue;
                collapsedCount++;
            }
        }
    }
    
    @Override
    public IPortfolioPosition clone() {
        // The clone gets its own field table, but the value objects in it are shared with this
        // position; collapsed children are cloned recursively.
        PortfolioPosition clone = new PortfolioPosition(id);
        clone.avgPrice = avgPrice;
        clone.exposure = exposure;
        clone.rate = rate;
        clone.values = new Hashtable();
        for(Iterator it = values.keySet().iterator(); it.hasNext(); ) {
            ActiveField field = (ActiveField)it.next();
            clone.values.put(field, values.get(field));
        }
        if (collapsedPositions != null) {
            clone.collapsedPositions = new ArrayList();
            for(Iterator it = collapsedPositions.iterator(); it.hasNext(); ) {
                IPortfolioPosition position = (IPortfolioPosition)it.next();
                clone.collapsedPositions.add(position == null ? null : position.clone());
            }
        }
        clone.collapsedCount = collapsedCount;
        clone.collapsingNumber = collapsingNumber;
        return clone;
    }

    public int getNumberOfCollapsedSymbols() {
        return collapsedCount;
    }

    public int getCollapsingNumber() {
        return collapsingNumber;
    }

    public void setCollapsingNumber(int v) {
        collapsingNumber = v;
    }
}
