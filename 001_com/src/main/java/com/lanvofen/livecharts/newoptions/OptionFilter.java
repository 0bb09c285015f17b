/*
 * Holds one option-chain filter: the chosen expiration dates plus a strike-selection mode and each
 * mode's parameter. Starting values come from DefaultOptionFilter, which takes fixed fallbacks and
 * overrides them with pad properties for a filter type. The filter renders itself four ways: a
 * short text, a label without values, an HTML block and a strike-only text. It saves and loads
 * itself as LCSessionProperties, range-checking most integers on load. retainExpirations trims the
 * chosen dates to those present in a chain and refills the set when nothing is left. copy builds
 * an independent filter with the same settings.
 */
package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class OptionFilter
{
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Every method that renders text uses this format for expiration dates.
     */
    private static final DateTimeFormat dateFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");

    /**
     * The defaults object is shared, not cloned: the copy constructor passes the same instance.
     */
    private DefaultOptionFilter defaults;
    /**
     * Decides how retainExpirations refills an emptied set: true adds every chain date, false adds
     * only the chain's first date. It is saved under "initall".
     */
    private boolean allExpirations;
    /**
     * The constructor makes this a TreeSet, so iteration follows the set's natural ordering and
     * "first" in the descriptions is the lowest element. setExpirations swaps in the caller's set
     * as given.
     */
    private Set expirations;
    // 0 = all, 1 = in/near/out of the money range, 2 = price equal to,
    // 3 = percent from last, 4 = price from last, 5 = number of strikes
    private int strikeFilterType;
    // 0 = in, 1 = near, 2 = out of the money
    private int strikeRange;
    /**
     * Shown in parentheses by getStrike for the near-the-money range. loadProperties accepts
     * values from 0 to 100 only.
     */
    private int nearMoneyCount;
    private double strikePriceEqualTo;
    /**
     * loadProperties accepts values from 0 to 100 only.
     */
    private int strikePercentFromLast;
    private double strikePriceFromLast;
    /**
     * Unlike the other integers, loadProperties stores this value unchecked.
     */
    private int numberOfStrikes;

    public OptionFilter(DefaultOptionFilter defaults)
    {
        this.defaults = defaults;
        // The set must exist before resetFields runs, because resetFields clears it first.
        expirations = new TreeSet ();
        resetFields(true);
    }

    protected OptionFilter(OptionFilter copy)
    {
        // Chaining to the main constructor resets everything to the defaults, and each field is
        // then overwritten from the source. The new TreeSet receives the same DateTime references,
        // so adding or removing dates in one filter leaves the other's set unchanged.
        this (copy.defaults);
        expirations.addAll(copy.expirations);
        strikeFilterType = copy.strikeFilterType;
        strikeRange = copy.strikeRange;
        nearMoneyCount = copy.nearMoneyCount;
        strikePriceEqualTo = copy.strikePriceEqualTo;
        strikePercentFromLast = copy.strikePercentFromLast;
        strikePriceFromLast = copy.strikePriceFromLast;
        numberOfStrikes = copy.numberOfStrikes;
        allExpirations = copy.allExpirations;
    }

    public final DefaultOptionFilter getDefaults()
    {
        return defaults;
    }

    public final Set getExpirations()
    {
        // Returns the live set, so any change the caller makes changes this filter.
        return expirations;
    }

    public final void setExpirations(Set expirations)
    {
        this.expirations = expirations;
    }

    public final int getStrikeFilterType()
    {
        return strikeFilterType;
    }

    public final void setStrikeFilterType(int strikeFilterType)
    {
        this.strikeFilterType = strikeFilterType;
    }

    public final int getStrikeRange()
    {
        return strikeRange;
    }

    public final void setStrikeRange(int strikeRange)
    {
        this.strikeRange = strikeRange;
    }

    public final int getNearMoneyCount()
    {
        return nearMoneyCount;
    }

    public final void setNearMoneyCount(int nearMoneyCount)
    {
        this.nearMoneyCount = nearMoneyCount;
    }

    public final double getStrikePriceEqualTo()
    {
        return strikePriceEqualTo;
    }

    public final void setStrikePriceEqualTo(double strikePriceEqualTo)
    {
        this.strikePriceEqualTo = strikePriceEqualTo;
    }

    public final int getStrikePercentFromLast()
    {
        return strikePercentFromLast;
    }

    public final void setStrikePercentFromLast(int strikePercentFromLast)
    {
        this.strikePercentFromLast = strikePercentFromLast;
    }

    public final double getStrikePriceFromLast()
    {
        return strikePriceFromLast;
    }

    public final void setStrikePriceFromLast(double strikePriceFromLast)
    {
        this.strikePriceFromLast = strikePriceFromLast;
    }

    public final boolean isAllExpirationsInitially()
    {
        return allExpirations;
    }

    public final void setAllExpirationsInitially(boolean allExpirationsInitially)
    {
        this.allExpirations = allExpirationsInitially;
    }

    public final int getNumberOfStrikes()
    {
        return numberOfStrikes;
    }

    public final void setNumberOfStrikes(int numberOfStrikes)
    {
        this.numberOfStrikes = numberOfStrikes;
    }
    
    /**
     * Shows the first date, "..." when there are more, a bar, then the strike mode with its value.
     * Two dates with type 3 and 20 give "<first date>... | +/- 20%". An empty set gives just " | "
     * plus the strike part, and an unknown type adds nothing after the bar.
     */
    public final String getFilterDesc()
    {
        StringBuilder descText = new StringBuilder();

        int expsSize = expirations.size();
        if (expsSize > 0) {
            descText.append(dateFormat.formatDate(((DateTime) expirations.iterator().next()))); // just show first exp

            if (expsSize > 1) {
                descText.append("...");
            }
        }

        descText.append(" | ");

        switch (strikeFilterType) {
            case 0:
                descText.append(languageManager.getCommonText("all"));
                break;
            case 1:
                switch (strikeRange) {
                    case 0:
                        descText.append(languageManager.getCommonText("in"));
                        break;
                    case 1:
                        descText.append(languageManager.getCommonText("near"));
                        break;
                    case 2:
                        descText.append(languageManager.getCommonText("out"));
                        break;
                }
                break;
            case 2:
                descText.append("= ").append(strikePriceEqualTo);
                break;
            case 3:
                descText.append("+/- ").append(strikePercentFromLast).append("%");
                break;
            case 4:
                descText.append("+/- ").append(strikePriceFromLast);
                break;
            case 5:
                descText.append("#").append(numberOfStrikes);
                break;
        }
        return descText.toString();
    }

    /**
     * Same expiration part as getFilterDesc, but the strike part is only the mode's symbol without
     * its value, so type 4 gives "<date> | +/-".
     */
    public final String getFilterLabel()
    {
        StringBuilder descText = new StringBuilder();

        int expsSize = expirations.size();
        if (expsSize > 0) {
            descText.append(dateFormat.formatDate(((DateTime) expirations.iterator().next()))); // just show first exp
            if (expsSize > 1) {
                descText.append("...");
            }
        }
        descText.append(" | ");

        switch (strikeFilterType) {
            case 0:
                descText.append(languageManager.getCommonText("all"));
                break;
            case 1:
                switch (strikeRange) {
                    case 0:
                        descText.append(languageManager.getCommonText("in"));
                        break;
                    case 1:
                        descText.append(languageManager.getCommonText("near"));
                        break;
                    case 2:
                        descText.append(languageManager.getCommonText("out"));
                        break;
                }
                break;
            case 2:
                descText.append("=");
                break;
            case 3:
                descText.append("+/- %");
                break;
            case 4:
                descText.append("+/-");
                break;
            case 5:
                descText.append("#");
                break;
        }
        return descText.toString();
    }

    /**
     * Builds a bold "expirations" heading, one div per date in set order, a bold "strikes" heading
     * with a colon, and one div for the mode. Type 1 with a range outside 0 to 2 adds no mode div.
     */
    public final String getFilterHtmlDesc()
    {
        StringBuilder descText = new StringBuilder();

        descText.append("<div style='font-weight:bold;padding-bottom:4px;'>").append(languageManager.getText("comp.newoptions.expirs")).append("</div>");
        for (Iterator i = expirations.iterator(); i.hasNext();) {
            descText.append("<div>").append(dateFormat.formatDate((DateTime) i.next())).append("</div>");
        }

        descText.append("<div style='font-weight:bold;padding-top:4px;padding-bottom:4px;'>" + languageManager.getText("comp.newoptions.strikes") + ":</div>");

        switch (strikeFilterType) {
            case 0:
                descText.append("<div>").append(languageManager.getText("comp.newoptions.allstrikes")).append("</div>");
                break;
            case 1:
                switch (strikeRange) {
                    case 0:
                        descText.append("<div>").append(languageManager.getText("comp.newoptions.itm")).append("</div>");
                        break;
                    case 1:
                        descText.append("<div>").append(languageManager.getText("comp.newoptions.ntm")).append("</div>");
                        break;
                    case 2:
                        descText.append("<div>").append(languageManager.getText("comp.newoptions.ootm")).append("</div>");
                        break;
                }
                break;
            case 2:
                // The double is appended through StringBuilder's double formatting, so a price of
                // 50 shows as 50.0.
                descText.append("<div>").append(languageManager.getText("comp.newoptions.peqt").concat(" ")).append(strikePriceEqualTo).append("</div>");
                break;
            case 3:
                descText.append("<div>").append(languageManager.getText("comp.newoptions.prangefrl").concat(" ")).append(strikePercentFromLast).append("%</div>");
                break;
            case 4:
                descText.append("<div>").append(languageManager.getText("comp.newoptions.prange").concat(" ")).append(strikePriceFromLast).append("</div>");
                break;
            case 5:
                descText.append("<div>").append(languageManager.getText("comp.newoptions.strikesnum").concat(" ")).append(numberOfStrikes).append("</div>");
                break;
        }
        return descText.toString();
    }

    public final void reset()
    {
        resetFields(true);
    }

    /**
     * Always clears the expirations. With true, every field is copied from the defaults. With
     * false, modes 1, 3 and 5 are kept, and any other mode returns to the default type while all
     * numeric parameters stay. For example, type 2 with price 50.0 becomes the default type, still
     * holding 50.0.
     */
    public final void resetFields(boolean toDefaults)
    {
        expirations.clear();
        if (toDefaults) {
            DefaultOptionFilter f = defaults;
            allExpirations = f.defaultAllExpirations;
            strikeFilterType = f.defaultStrikeFilterType;
            strikeRange = f.defaultStrikeRange;
            nearMoneyCount = f.defaultNearMoneyCount;
            strikePriceEqualTo = f.defaultStrikePriceEqualTo;
            strikePercentFromLast = f.defaultStrikePercentFromLast;
            strikePriceFromLast = f.defaultStrikePriceFromLast;
            numberOfStrikes = f.defaultNumberOfStrikes;
        } else {
            // keep only strike filter types that don't depend on a specific price
            boolean isRange =  strikeFilterType == 1;
            boolean isPercentFromLast = strikeFilterType == 3;
            boolean isNumberOfStrikes = strikeFilterType == 5;
            if (!isRange && !isPercentFromLast && !isNumberOfStrikes) {
                strikeFilterType = defaults.defaultStrikeFilterType;
            }
        }
    }

    public final void retainExpirations(DateTime[] chainExps)
    {
        // A null chain leaves the selection untouched, while an empty array can empty it without a
        // refill.
        if (chainExps == null) return;
        Set expSet = new HashSet(Arrays.asList(chainExps));
        // retainAll matches dates through equals. With a selection of {D1, D3} and a chain [D2,
        // D3], the result is {D3}.
        expirations.retainAll(expSet);

        // Refills only when nothing survived. A selection of {D1} against [D2, D3] becomes {D2}
        // when allExpirations is false, or {D2, D3} when it is true.
        if (expirations.size() == 0 && chainExps.length > 0) {
            if (allExpirations) {
                expirations.addAll(Arrays.asList(chainExps));
            } else {
                expirations.add(chainExps[0]);
            }
        }
    }

    public final OptionFilter copy()
    {
        return new OptionFilter(this);
    }

    public final LCSessionProperties getProperties()
    {
        LCSessionProperties profile = new LCSessionProperties();
        StringBuffer expText = new StringBuffer();
        for (Iterator it = expirations.iterator(); it.hasNext();) {
            DateTime exp = (DateTime) it.next();
            // Each date becomes its milliseconds followed by a comma, so two dates give "m1,m2,".
            // The buffer is stored as an object under "exp" and read back through getProperty in
            // loadProperties.
            expText.append(exp.getTotalMilliseconds()).append(",");
        }
        profile.setObject("exp", expText);
        profile.setInt("type", strikeFilterType);
        profile.setInt("range", strikeRange);
        profile.setInt("near", nearMoneyCount);
        profile.setDouble("priceeq", strikePriceEqualTo);
        profile.setInt("percentlast", strikePercentFromLast);
        profile.setDouble("pricelast", strikePriceFromLast);
        profile.setInt("numstrikes", numberOfStrikes);
        profile.setBoolean("initall", allExpirations);
        return profile;
    }

    public final void loadProperties(LCSessionProperties profile, boolean skipExpirations)
    {
        // Passing true keeps the current dates. Otherwise the set is cleared even when no "exp"
        // key exists.
        if (!skipExpirations) {
            expirations.clear();
            if (profile.containsKey("exp")) {
                String[] expTexts = CommonUtils.split(profile.getProperty("exp"), ",");
                long expMSecs;
                int length = expTexts.length;
                for (int i = 0; i < length; ++i) {
                    // A piece that does not parse yields -1 and, like zero or a negative value,
                    // adds no date.
                    expMSecs = CommonUtils.toLong(expTexts[i], -1L);
                    if (expMSecs > 0) {
                        expirations.add(new DateTime(expMSecs));
                    }
                }
            }
        }
        // Each key is read only if present, so a missing key keeps the current value. Out-of-range
        // integers revert to the defaults: type 0 to 5, range 0 to 2, and near and percent 0 to
        // 100. For example, a saved type of 9 becomes the default type.
        if (profile.containsKey("type")) {
            DefaultOptionFilter f = defaults;
            strikeFilterType = profile.getInt("type", f.defaultStrikeFilterType);
            if (strikeFilterType < 0 || strikeFilterType > 5) {
                strikeFilterType = f.defaultStrikeFilterType;
            }
        }
        if (profile.containsKey("range")) {
            DefaultOptionFilter f = defaults;
            strikeRange = profile.getInt("range", f.defaultStrikeRange);
            if (strikeRange < 0 || strikeRange > 2) {
                strikeRange = f.defaultStrikeRange;
            }
        }
        if (profile.containsKey("near")) {
            DefaultOptionFilter f = defaults;
            nearMoneyCount = profile.getInt("near", f.defaultNearMoneyCount);
            if (nearMoneyCount < 0 || nearMoneyCount > 100) {
                nearMoneyCount = f.defaultNearMoneyCount;
            }
        }
        if (profile.containsKey("priceeq")) {
            // The price fields, number of strikes and "initall" are taken unchecked, falling back
            // to the current value.
            strikePriceEqualTo = profile.getDouble("priceeq", strikePriceEqualTo);
        }
        if (profile.containsKey("percentlast")) {
            DefaultOptionFilter f = defaults;
            strikePercentFromLast = profile.getInt("percentlast", f.defaultStrikePercentFromLast);
            if (strikePercentFromLast < 0 || strikePercentFromLast > 100) {
                strikePercentFromLast = f.defaultStrikePercentFromLast;
            }
        }
        if (profile.containsKey("pricelast")) {
            strikePriceFromLast = profile.getDouble("pricelast", strikePriceFromLast);
        }
        if (profile.containsKey("numstrikes")) {
            numberOfStrikes = profile.getInt("numstrikes", numberOfStrikes);
        }
        if (profile.containsKey("initall")) {
            allExpirations = profile.getBoolean("initall", allExpirations);
        }
    }

    public final void setProperties(LCSessionProperties props)
    {
        loadProperties(props, false);
    }

    /**
     * Joins the dates with ", " and removes only the last comma. Two dates d1 and d2 give "d1, d2
     * " with the trailing space left in, and an empty set gives "".
     */
    public final String getCommaSeparatedExpirations()
    {
        StringBuilder exps = new StringBuilder();
        for (Iterator it = expirations.iterator(); it.hasNext();) {
            DateTime exp = (DateTime) it.next();
            exps.append(dateFormat.formatDate(exp)).append(", ");
        }
        int terminalCommaIndex;
        if ((terminalCommaIndex = exps.lastIndexOf(",")) >= 0) {
            exps.deleteCharAt(terminalCommaIndex);
        }
        return exps.toString();
    }

    /**
     * Uses the same texts as the HTML block without markup, but the near range adds the count,
     * such as "<ntm text> (6)". It returns null for an unknown type or for type 1 with a range
     * outside 0 to 2.
     */
    public final String getStrike()
    {
        String displayText = null;
        switch (strikeFilterType) {
            case 0:
                displayText = languageManager.getText("comp.newoptions.allstrikes");
                break;
            case 1:
                switch (strikeRange) {
                    case 0:
                        displayText = languageManager.getText("comp.newoptions.itm");
                        break;
                    case 1:
                        displayText = languageManager.getText("comp.newoptions.ntm") + " (" + nearMoneyCount + ")";
                        break;
                    case 2:
                        displayText = languageManager.getText("comp.newoptions.ootm");
                        break;
                }
                break;
            case 2:
                displayText = languageManager.getText("comp.newoptions.peqt").concat(" ") + strikePriceEqualTo;
                break;
            case 3:
                displayText = languageManager.getText("comp.newoptions.prangefrl").concat(" ") + strikePercentFromLast + "%";
                break;
            case 4:
                displayText = languageManager.getText("comp.newoptions.prange").concat(" ") + strikePriceFromLast;
                break;
            case 5:
                displayText = languageManager.getText("comp.newoptions.strikesnum").concat(" ") + numberOfStrikes;
                break;
        }
        return displayText;
    }

    public static final class DefaultOptionFilter
    {
        boolean defaultAllExpirations;
        int defaultStrikeFilterType;
        int defaultStrikeRange;
        int defaultNearMoneyCount;
        double defaultStrikePriceEqualTo;
        int defaultStrikePercentFromLast;
        double defaultStrikePriceFromLast;
        int defaultNumberOfStrikes;

        public DefaultOptionFilter(String filterType)
        {
            defaultAllExpirations = getAllExpirationsInitially();
            defaultStrikeFilterType =  getStrikeFilterType();
            defaultStrikeRange =  getStrikeRange();
            defaultNearMoneyCount =  getNearMoneyCount();
            defaultStrikePriceEqualTo = getStrikePriceEqualTo();
            defaultStrikePercentFromLast = getStrikePercentFromLast();
            defaultStrikePriceFromLast = getStrikePriceFromLast();
            defaultNumberOfStrikes = getNumberOfStrikes();
            // The repository key is the string the factory returns from getFilterType.
            LCSessionProperties properties = LCPadRepository.getPadProperties(filterType);
            if (properties.containsKey("filter.initall")) {
                defaultAllExpirations = properties.getBoolean("filter.initall", defaultAllExpirations);
            }
            if (properties.containsKey("filter.type")) {
                defaultStrikeFilterType = properties.getInt("filter.type", defaultStrikeFilterType);
                // An out-of-range value reverts to the fixed fallback, not to a previously set
                // value, so "filter.type" = 7 yields 0.
                if (defaultStrikeFilterType < 0 || defaultStrikeFilterType > 5) {
                    defaultStrikeFilterType = getStrikeFilterType();
                }
            }
            if (properties.containsKey("filter.range")) {
                defaultStrikeRange = properties.getInt("filter.range", defaultStrikeRange);
                if (defaultStrikeRange < 0 || defaultStrikeRange > 2) {
                    defaultStrikeRange = getStrikeRange();
                }
            }
            if (properties.containsKey("filter.near")) {
                defaultNearMoneyCount = properties.getInt("filter.near", defaultNearMoneyCount);
                if (defaultNearMoneyCount < 0 || defaultNearMoneyCount > 100) {
                    defaultNearMoneyCount = getNearMoneyCount();
                }
            }
            if (properties.containsKey("filter.priceeq")) {
                // Falls back to the fixed method value rather than the field, which holds the same
                // value at this point.
                defaultStrikePriceEqualTo = properties.getDouble("filter.priceeq", getStrikePriceEqualTo());
            }
            if (properties.containsKey("filter.percentlast")) {
                defaultStrikePercentFromLast = properties.getInt("filter.percentlast", defaultStrikePercentFromLast);
                if (defaultStrikePercentFromLast < 0 || defaultStrikePercentFromLast > 100) {
                    defaultStrikePercentFromLast = getStrikePercentFromLast();
                }
            }
            if (properties.containsKey("filter.pricelast")) {
                defaultStrikePriceFromLast = properties.getDouble("filter.pricelast", defaultStrikePriceFromLast);
            }
            if (properties.containsKey("filter.numstrikes")) {
                defaultNumberOfStrikes = properties.getInt("filter.numstrikes", defaultNumberOfStrikes);
            }
        }

        /**
         * Fixed fallbacks: all-expirations off, all strikes, in-the-money range, 6 near strikes,
         * prices 0, 20 percent and 20 strikes. Being final, they cannot be overridden.
         */
        protected final boolean getAllExpirationsInitially() { return false; }
        protected final int getStrikeFilterType(){ return 0; }
        protected final int getStrikeRange(){ return 0; }
        protected final int getNearMoneyCount() { return 6; }
        protected final double getStrikePriceEqualTo() { return 0.0; }
        protected final int getStrikePercentFromLast() { return 20; }
        protected final double getStrikePriceFromLast() { return 0; }
        protected final int getNumberOfStrikes() { return 20; }
    }
}
