package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static tables of default quote fields per instrument group, selectable by group id and by
 * numeric category.
 */
public final class InstrumentFields {
    private static ActiveField[] stockDefaultFields = new ActiveField[]{
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.H,
        StandardActiveFields.G,
        StandardActiveFields.s,
        StandardActiveFields.r,
        StandardActiveFields.N,
        StandardActiveFields.O,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.C,
        StandardActiveFields.P,
        StandardActiveFields.f,
        StandardActiveFields.g,
        StandardActiveFields.I,
        StandardActiveFields.l,
        StandardActiveFields.am,
        StandardActiveFields.K,
        StandardActiveFields.aw,
        StandardActiveFields.a,
        StandardActiveFields.b,
        StandardActiveFields.c,
        StandardActiveFields.an,
        StandardActiveFields.az,
        StandardActiveFields.aA,
        StandardActiveFields.bL,
        StandardActiveFields.aD,
        StandardActiveFields.aB,
        StandardActiveFields.ax,
        StandardActiveFields.av,
        StandardActiveFields.ay,
        StandardActiveFields.aX
    };
    private static ActiveField[] futureDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.H,
        StandardActiveFields.I,
        StandardActiveFields.s,
        StandardActiveFields.r,
        StandardActiveFields.bT,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.bc,
        StandardActiveFields.bd,
        StandardActiveFields.be,
        StandardActiveFields.bf,
        StandardActiveFields.ag,
        StandardActiveFields.U,
        StandardActiveFields.J
    };
    private static ActiveField[] mutualFundDefaultFields = new ActiveField[]{
        StandardActiveFields.am,
        StandardActiveFields.aw,
        StandardActiveFields.k,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.G,
        StandardActiveFields.f,
        StandardActiveFields.aQ,
        StandardActiveFields.g,
        StandardActiveFields.aR,
        StandardActiveFields.S
    };
    private static ActiveField[] optionDefaultFields = new ActiveField[]{
        StandardActiveFields.aW,
        StandardActiveFields.bS,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.E,
        StandardActiveFields.G,
        StandardActiveFields.s,
        StandardActiveFields.r,
        StandardActiveFields.N,
        StandardActiveFields.O,
        StandardActiveFields.I,
        StandardActiveFields.P,
        StandardActiveFields.Q,
        StandardActiveFields.am,
        StandardActiveFields.K,
        StandardActiveFields.X,
        StandardActiveFields.J,
        StandardActiveFields.aZ
    };
    private static ActiveField[] bondDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.aw,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.H,
        StandardActiveFields.P,
        StandardActiveFields.ah,
        StandardActiveFields.bT,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.f,
        StandardActiveFields.aQ,
        StandardActiveFields.g,
        StandardActiveFields.aR,
        StandardActiveFields.ax,
        StandardActiveFields.aS,
        StandardActiveFields.ay,
        StandardActiveFields.aV,
        StandardActiveFields.az,
        StandardActiveFields.aA,
        StandardActiveFields.aD,
        StandardActiveFields.Y
    };
    private static ActiveField[] indexDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.f,
        StandardActiveFields.g,
        StandardActiveFields.aQ,
        StandardActiveFields.aR
    };
    private static ActiveField[] fundDefaultFields = new ActiveField[]{
        StandardActiveFields.am,
        StandardActiveFields.aw,
        StandardActiveFields.k,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.G,
        StandardActiveFields.aO,
        StandardActiveFields.f,
        StandardActiveFields.g,
        StandardActiveFields.aQ,
        StandardActiveFields.aR,
        StandardActiveFields.S
    };
    private static ActiveField[] etfDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.aw,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.H,
        StandardActiveFields.P,
        StandardActiveFields.ah,
        StandardActiveFields.bT,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.f,
        StandardActiveFields.aQ,
        StandardActiveFields.g,
        StandardActiveFields.aR,
        StandardActiveFields.ax,
        StandardActiveFields.aS,
        StandardActiveFields.ay,
        StandardActiveFields.aV,
        StandardActiveFields.aD,
        StandardActiveFields.Y
    };
    private static ActiveField[] forexDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.aw,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.L,
        StandardActiveFields.aP,
        StandardActiveFields.aO,
        StandardActiveFields.s,
        StandardActiveFields.bb,
        StandardActiveFields.N,
        StandardActiveFields.r,
        StandardActiveFields.ba,
        StandardActiveFields.O,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q
    };
    private static ActiveField[] mmfDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.aw,
        StandardActiveFields.o,
        StandardActiveFields.ak,
        StandardActiveFields.an,
        StandardActiveFields.H,
        StandardActiveFields.P,
        StandardActiveFields.ah,
        StandardActiveFields.bT,
        StandardActiveFields.G,
        StandardActiveFields.C,
        StandardActiveFields.p,
        StandardActiveFields.q,
        StandardActiveFields.f,
        StandardActiveFields.aQ,
        StandardActiveFields.g,
        StandardActiveFields.aR,
        StandardActiveFields.ax,
        StandardActiveFields.aS,
        StandardActiveFields.ay,
        StandardActiveFields.aV,
        StandardActiveFields.aD,
        StandardActiveFields.Y
    };
    private static ActiveField[] cefDefaultFields = new ActiveField[]{
        StandardActiveFields.Q,
        StandardActiveFields.s,
        StandardActiveFields.r,
        StandardActiveFields.Y
    };
    /**
     * Every category array must stay in ascending order, because lookups use Arrays.binarySearch.
     * For example {2, 3, 23} works, but {23, 2, 3} could miss 2.
     */
    private static final int[] noInstrumentIds = new int[0];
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
     * Group ids 0 to 10 match each entry's position in categoryInfos.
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
     * Both arrays are filled in the static block below. Static initializers run in text order, so
     * every info object already exists when the array is built.
     */
    private static InstrumentFieldsInfo[] categoryInfos;
    private static String[] fieldsConfigKeys;

    /**
     * True only for 0 to 10 inclusive, the group ids held in categoryInfos.
     */
    public static boolean isInstrumentIdValid(int instrumentId) {
        return instrumentId < 0 || instrumentId > 10 ? false : true;
    }

    /**
     * Returns 0 when no group lists the category, so unknown categories get group 0's defaults.
     */
    public static int getInstrumentIdForCategory(int category) {
        InstrumentFieldsInfo[] infos = categoryInfos;
        int length = infos.length;

        // the first entry is the generic fallback and has no categories of its own
        for(int i = 0; i < length; ++i) {
            InstrumentFieldsInfo info;
            // Arrays.binarySearch returns a negative value when the category is absent.
            if ((info = infos[i]) != stockInfo && Arrays.binarySearch(info.instrumentIds, category) >= 0) {
                return info.id;
            }
        }

        return 0;
    }

    /**
     * Any id not found, including one outside 0 to 10, falls back to the first entry's defaults.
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
     * Overrides the shared static defaults, so the change applies to every panel in the process.
     */
    public static void setDefaultFields(LCSessionProperties sessionProperties) {
        for(int i = 0; i < fieldsConfigKeys.length; ++i) {
            String value;
            // Keys are "if." plus the name at the same position in fieldsConfigKeys. An empty or
            // absent value keeps that group's defaults.
            if (!CommonUtils.isEmpty((Object) (value = sessionProperties.getProperty("if." + fieldsConfigKeys[i], "")))) {
                ArrayList fields = new ArrayList();
                String[] names = CommonUtils.splitByComma(value);
                String[] nameArray;
                int length = (nameArray = names).length;

                for(int j = 0; j < length; ++j) {
                    String name;
                    ActiveField field;
                    // Field names that StandardActiveFields.findField does not resolve are dropped
                    // without error. Duplicates are kept.
                    if ((field = StandardActiveFields.findField(name = nameArray[j])) != null) {
                        fields.add(field);
                    }
                }

                // If none of the listed names resolve, the existing defaults stay rather than
                // becoming empty.
                if (fields.size() > 0) {
                    categoryInfos[i].defaultFields = (ActiveField[])fields.toArray(new ActiveField[fields.size()]);
                }
            }
        }

    }

    static {
        // The order matters: group id, position here and the matching config key index must stay
        // in step.
        categoryInfos = new InstrumentFieldsInfo[]{stockInfo, futureInfo, optionInfo, mutualFundInfo, etfInfo, cefInfo, mmfInfo, forexInfo, bondInfo, mmInfo, indexInfo};
        // Entry i configures categoryInfos[i]; for example "if.fields-f" sets the defaults of
        // categoryInfos[1]. Both arrays must stay the same length.
        fieldsConfigKeys = new String[]{"fields", "fields-f", "fields-mf", "fields-so", "fields-s", "fields-i", "fields-mmf", "fields-etf", "fields-b", "fields-cef", "fields-forex"};
    }

    static final class InstrumentFieldsInfo {
        final int id;
        final int[] instrumentIds;
        /**
         * Not final: setDefaultFields replaces it from session properties.
         */
        ActiveField[] defaultFields;

        public InstrumentFieldsInfo(int id, final int[] instrumentIds, final ActiveField[] defaultFields) {
            this.id = id;
            this.instrumentIds = instrumentIds;
            this.defaultFields = defaultFields;
        }
    }
}
