/*
 * Keeps one default list of quote fields per instrument id 0 to 10 and maps numeric category codes
 * onto those ids. All state is static: the default arrays and sorted code lists are bundled into
 * InstrumentFieldsInfo records, gathered into categoryInfos by the static block, and searched by
 * code in getInstrumentIdForCategory and by id in getDefaultFieldsForIntrument, both of which fall
 * back to the entry at index 0. setDefaultFields can replace any record's list from session
 * properties, and because the records are shared, the replacement affects every later lookup in
 * the process.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Arrays;

public final class InstrumentFields {
    /**
     * Default field lists in display order; each array is handed to exactly one
     * InstrumentFieldsInfo below, which keeps the reference, so it is what
     * getDefaultFieldsForIntrument returns until setDefaultFields replaces it.
     */
    private static ActiveField[] stockDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.VOLUME,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.BID,
        StandardActiveFields.ASK,
        StandardActiveFields.BID_SIZE,
        StandardActiveFields.ASK_SIZE,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.OPEN,
        StandardActiveFields.TRADE_SIZE,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.OPEN_INTEREST,
        StandardActiveFields.EXT_HOURS,
        StandardActiveFields.DATE,
        StandardActiveFields.TIME,
        StandardActiveFields.CUSIP,
        StandardActiveFields.TRADE_EXCHANGE,
        StandardActiveFields.BID_EXCHANGE,
        StandardActiveFields.ASK_EXCHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.EPS,
        StandardActiveFields.PE,
        StandardActiveFields.MARKET_CAP,
        StandardActiveFields.BETA,
        StandardActiveFields.SHARES,
        StandardActiveFields.DIVIDEND,
        StandardActiveFields.ANNUAL_DIVIDEND,
        StandardActiveFields.DIVIDEND_YIELD,
        StandardActiveFields.ISSUE_DESCRIPTION
    };
    private static ActiveField[] futureDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.VOLUME,
        StandardActiveFields.OPEN_INTEREST,
        StandardActiveFields.BID,
        StandardActiveFields.ASK,
        StandardActiveFields.B_SIZE_X_A_SIZE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.CONTRACT_HIGH,
        StandardActiveFields.CONTRACT_HIGH_DATE,
        StandardActiveFields.CONTRACT_LOW,
        StandardActiveFields.CONTRACT_LOW_DATE,
        StandardActiveFields.DELIVERY,
        StandardActiveFields.DELIVERY_DATE,
        StandardActiveFields.EXPIRATION
    };
    private static ActiveField[] mutualFundDefaultFields = new ActiveField[]{
        StandardActiveFields.DATE,
        StandardActiveFields.CUSIP,
        StandardActiveFields.NAV,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE,
        StandardActiveFields.DESCRIPTION2
    };
    private static ActiveField[] optionDefaultFields = new ActiveField[]{
        StandardActiveFields.UNDERLYING,
        StandardActiveFields.LAST_CHANGE,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.CLOSE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.BID,
        StandardActiveFields.ASK,
        StandardActiveFields.BID_SIZE,
        StandardActiveFields.ASK_SIZE,
        StandardActiveFields.OPEN_INTEREST,
        StandardActiveFields.TRADE_SIZE,
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.DATE,
        StandardActiveFields.TIME,
        StandardActiveFields.STRIKE,
        StandardActiveFields.EXPIRATION,
        StandardActiveFields.OPTION_TYPE
    };
    private static ActiveField[] bondDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.CUSIP,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.VOLUME,
        StandardActiveFields.TRADE_SIZE,
        StandardActiveFields.BID_ASK,
        StandardActiveFields.B_SIZE_X_A_SIZE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE,
        StandardActiveFields.DIVIDEND,
        StandardActiveFields.X_DIV_DATE,
        StandardActiveFields.DIVIDEND_YIELD,
        StandardActiveFields.DIVIDEND_INTERVAL,
        StandardActiveFields.EPS,
        StandardActiveFields.PE,
        StandardActiveFields.BETA,
        StandardActiveFields.EXCHANGE
    };
    private static ActiveField[] indexDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE
    };
    private static ActiveField[] fundDefaultFields = new ActiveField[]{
        StandardActiveFields.DATE,
        StandardActiveFields.CUSIP,
        StandardActiveFields.NAV,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.MATURITY_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE,
        StandardActiveFields.DESCRIPTION2
    };
    private static ActiveField[] etfDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.CUSIP,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.VOLUME,
        StandardActiveFields.TRADE_SIZE,
        StandardActiveFields.BID_ASK,
        StandardActiveFields.B_SIZE_X_A_SIZE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE,
        StandardActiveFields.DIVIDEND,
        StandardActiveFields.X_DIV_DATE,
        StandardActiveFields.DIVIDEND_YIELD,
        StandardActiveFields.DIVIDEND_INTERVAL,
        StandardActiveFields.BETA,
        StandardActiveFields.EXCHANGE
    };
    private static ActiveField[] forexDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.CUSIP,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.YIELD,
        StandardActiveFields.COUPON,
        StandardActiveFields.MATURITY_DATE,
        StandardActiveFields.BID,
        StandardActiveFields.BID_YIELD,
        StandardActiveFields.BID_SIZE,
        StandardActiveFields.ASK,
        StandardActiveFields.ASK_YIELD,
        StandardActiveFields.ASK_SIZE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW
    };
    private static ActiveField[] mmfDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.CUSIP,
        StandardActiveFields.LAST,
        StandardActiveFields.CHANGE,
        StandardActiveFields.PERCENT_CHANGE,
        StandardActiveFields.VOLUME,
        StandardActiveFields.TRADE_SIZE,
        StandardActiveFields.BID_ASK,
        StandardActiveFields.B_SIZE_X_A_SIZE,
        StandardActiveFields.PREV_PRICE,
        StandardActiveFields.OPEN,
        StandardActiveFields.HIGH,
        StandardActiveFields.LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH,
        StandardActiveFields.FIFTY_TWO_WEEK_HIGH_DATE,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW,
        StandardActiveFields.FIFTY_TWO_WEEK_LOW_DATE,
        StandardActiveFields.DIVIDEND,
        StandardActiveFields.X_DIV_DATE,
        StandardActiveFields.DIVIDEND_YIELD,
        StandardActiveFields.DIVIDEND_INTERVAL,
        StandardActiveFields.BETA,
        StandardActiveFields.EXCHANGE
    };
    private static ActiveField[] cefDefaultFields = new ActiveField[]{
        StandardActiveFields.LAST_TRADE_TIME,
        StandardActiveFields.BID,
        StandardActiveFields.ASK,
        StandardActiveFields.EXCHANGE
    };
    /**
     * Empty code list: Arrays.binarySearch on it never finds anything, so the info holding it is
     * reached only as a fallback.
     */
    private static final int[] noInstrumentIds = new int[0];
    /**
     * Code lists must stay sorted ascending, as in {2, 3, 23} and {34, 38}, because
     * getInstrumentIdForCategory looks codes up with Arrays.binarySearch, whose result is
     * undefined on unsorted input.
     */
    private static final int[] stockIds = new int[]{2, 3, 23};
    private static final int[] futureIds = new int[]{7};
    private static final int[] optionIds = new int[]{5};
    private static final int[] mutualFundIds = new int[]{1};
    private static final int[] etfIds = new int[]{6};
    private static final int[] cefIds = new int[]{9};
    private static final int[] mmfIds = new int[]{34, 38};
    private static final int[] forexIds = new int[]{36};
    private static final int[] bondIds = new int[]{37};
    private static final int[] indexIds = new int[]{35};
    /**
     * Each info pairs an id with a code list and a default field array; ids run 0 to 10 with no
     * gaps, match the info's position in categoryInfos and form the range isInstrumentIdValid
     * accepts.
     */
    private static InstrumentFieldsInfo stockInfo = new InstrumentFieldsInfo(0, noInstrumentIds, stockDefaultFields);
    private static InstrumentFieldsInfo futureInfo = new InstrumentFieldsInfo(1, stockIds, futureDefaultFields);
    private static InstrumentFieldsInfo optionInfo = new InstrumentFieldsInfo(2, futureIds, mutualFundDefaultFields);
    private static InstrumentFieldsInfo mutualFundInfo = new InstrumentFieldsInfo(3, optionIds, optionDefaultFields);
    private static InstrumentFieldsInfo etfInfo = new InstrumentFieldsInfo(4, mutualFundIds, bondDefaultFields);
    private static InstrumentFieldsInfo cefInfo = new InstrumentFieldsInfo(5, etfIds, indexDefaultFields);
    private static InstrumentFieldsInfo mmfInfo = new InstrumentFieldsInfo(6, cefIds, fundDefaultFields);
    private static InstrumentFieldsInfo forexInfo = new InstrumentFieldsInfo(7, mmfIds, etfDefaultFields);
    private static InstrumentFieldsInfo bondInfo = new InstrumentFieldsInfo(8, forexIds, forexDefaultFields);
    private static InstrumentFieldsInfo mmInfo = new InstrumentFieldsInfo(9, bondIds, mmfDefaultFields);
    private static InstrumentFieldsInfo indexInfo = new InstrumentFieldsInfo(10, indexIds, cefDefaultFields);
    /**
     * Lookup order for both search methods; index 0 is the fallback, and index i also selects
     * fieldsConfigKeys[i] in setDefaultFields.
     */
    private static InstrumentFieldsInfo[] categoryInfos;
    /**
     * Session key suffixes parallel to categoryInfos; each is read with the "if." prefix.
     */
    private static String[] fieldsConfigKeys;

    /**
     * Accepts 0 through 10 inclusive, the ids of the eleven infos; -1 and 11 are rejected.
     */
    public static boolean isInstrumentIdValid(int instrumentId) {
        return instrumentId < 0 || instrumentId > 10 ? false : true;
    }

    /**
     * Returns the id of the first non-fallback info whose sorted code list contains the category,
     * or 0 when none does. For example, category 35 is found in indexIds, held by indexInfo, so
     * the result is 10; category 4 appears in no list and gives 0.
     */
    public static int getInstrumentIdForCategory(int category) {
        InstrumentFieldsInfo[] infos = categoryInfos;
        int length = infos.length;

        // the first entry is the generic fallback and has no categories of its own
        for(int i = 0; i < length; ++i) {
            InstrumentFieldsInfo info;
            // A result of zero or more is a binarySearch hit; a miss returns a negative insertion
            // point.
            if ((info = infos[i]) != stockInfo && Arrays.binarySearch(info.instrumentIds, category) >= 0) {
                return info.id;
            }
        }

        return 0;
    }

    /**
     * Linear search by id; an id with no matching info, such as 11 or -1, gets the fallback list
     * at index 0. The returned array is the one stored in the info, not a copy, so writing into it
     * changes the defaults for later callers.
     */
    public static ActiveField[] getDefaultFieldsForIntrument(int instrumentId) {
        InstrumentFieldsInfo[] infos = categoryInfos;
        int length = infos.length;

        for(int i = 0; i < length; ++i) {
            InstrumentFieldsInfo info;
            if ((info = infos[i]).id == instrumentId) {
                return info.defaultFields;
            }
        }

        return categoryInfos[0].defaultFields;
    }

    /**
     * Overrides default field lists from the session: for each index i it reads "if." plus
     * fieldsConfigKeys[i], for example "if.fields-f" for index 1, splits it at commas and replaces
     * categoryInfos[i].defaultFields with the fields that resolve. Absent or empty values, and
     * lists where no name resolves, leave the current defaults in place. Because the infos are
     * static, the new lists apply to every later lookup in the process.
     */
    public static void setDefaultFields(LCSessionProperties sessionProperties) {
        for(int i = 0; i < fieldsConfigKeys.length; ++i) {
            String value;
            // The "" default makes a missing key look empty, so it is skipped like an explicitly
            // empty value.
            if (!CommonUtils.isEmpty((Object) (value = sessionProperties.getProperty("if." + fieldsConfigKeys[i], "")))) {
                ArrayList fields = new ArrayList();
                String[] names = CommonUtils.splitByComma(value);
                String[] nameArray;
                int length = (nameArray = names).length;

                for(int j = 0; j < length; ++j) {
                    String name;
                    ActiveField field;
                    // Names that StandardActiveFields.findField does not know are dropped; the
                    // rest keep their order, and a name listed twice is added twice.
                    if ((field = StandardActiveFields.findField(name = nameArray[j])) != null) {
                        fields.add(field);
                    }
                }

                // A value made only of unknown names resolves to nothing, and the old list is kept
                // rather than replaced with an empty one.
                if (fields.size() > 0) {
                    categoryInfos[i].defaultFields = (ActiveField[])fields.toArray(new ActiveField[fields.size()]);
                }
            }
        }

    }

    static {
        // Runs after all static field initializers above because it comes later in the class, so
        // every info is already built; the order here fixes both the fallback at index 0 and which
        // config key overrides which info.
        categoryInfos = new InstrumentFieldsInfo[]{stockInfo, futureInfo, optionInfo, mutualFundInfo, etfInfo, cefInfo, mmfInfo, forexInfo, bondInfo, mmInfo, indexInfo};
        // Must keep the same length and order as categoryInfos, since setDefaultFields indexes
        // both with the same i.
        fieldsConfigKeys = new String[]{"fields", "fields-f", "fields-mf", "fields-so", "fields-s", "fields-i", "fields-mmf", "fields-etf", "fields-b", "fields-cef", "fields-forex"};
    }

    /**
     * Record for one entry of categoryInfos; id and instrumentIds are final, while defaultFields
     * stays mutable so setDefaultFields can swap in a session-supplied list.
     */
    static final class InstrumentFieldsInfo {
        final int id;
        final int[] instrumentIds;
        ActiveField[] defaultFields;

        public InstrumentFieldsInfo(int id, final int[] instrumentIds, final ActiveField[] defaultFields) {
            this.id = id;
            this.instrumentIds = instrumentIds;
            this.defaultFields = defaultFields;
        }
    }
}
