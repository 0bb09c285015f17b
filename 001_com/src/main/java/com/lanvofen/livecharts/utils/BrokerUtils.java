/*
 * Turns numeric broker ids into padded display strings through an id table, and looks up strings
 * in a mapping taken from the session. The table is filled by the static initializer and can be
 * replaced with loadBrokerMap. The session mapping is fetched on first use.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public final class BrokerUtils {
    private static Map mapping = null;
    private static final DecimalFormat brokerIdFormat = new DecimalFormat("#000");
    private static Map idMap = new HashMap();

    static {
        loadBrokerMap("1,1;2,2;3,3;4,4;5,5;6,6;7,7;8,8;9,9;10,10;11,11;12,12;13,13;14,14;15,15;16,16;" +
                "17,17;18,18;19,19;20,20;21,21;22,22;23,23;24,24;25,25;26,26;27,27;28,28;29,29;30,30;31,31;" +
                "32,32;33,33;34,34;35,35;36,36;37,37;38,38;39,39;40,40;41,41;42,42;43,43;44,44;45,45;46,46;47," +
                "47;48,48;49,49;50,50;51,51;52,52;53,53;54,54;55,55;56,56;57,57;58,58;59,59;60,60;61,61;62,62;" +
                "63,63;64,64;65,65;66,66;67,67;68,68;69,69;70,70;71,71;72,72;73,73;74,74;75,75;76,76;77,77;78," +
                "78;79,79;80,80;81,81;82,82;83,83;84,84;85,85;86,86;87,87;88,88;89,89;90,90;91,91;92,92;93,93;" +
                "94,94;95,95;96,96;97,97;98,98;99,99;100,100;101,101;102,102;105,103;109,104;110,105;111,106;" +
                "121,107;123,108;124,109;126,110;129,111;131,112;132,113;135,114;140,115;141,116;145,117;146,118;" +
                "150,119;151,120;154,121;156,122;157,123;161,124;200,125;201,126;203,127;204,128;205,129;207,130;" +
                "208,131;209,132;210,133;212,134;213,135;217,136;218,137;220,138;222,139;230,140;231,141;232,142;" +
                "233,143;234,144;235,145;246,146;247,147;250,148;252,149;253,150;256,151;257,152;261,153;292,154;299,155;");
    }

    /**
     * Replaces the whole table. Each "a,b" item stores b as the key and a as the value: "105,103"
     * makes 103 map to 105. A non-numeric item makes Integer.parseInt throw.
     */
    public static void loadBrokerMap(String mapText) {
        idMap.clear();
        String[] mapItems = CommonUtils.split(mapText, ";");
        for (int i = 0, mapItemsLength = mapItems.length; i < mapItemsLength; i++) {
            String mapItem =  mapItems[i];
            String[] pair = CommonUtils.split(mapItem, ",");
            idMap.put(Integer.parseInt(pair[1]), Integer.parseInt(pair[0]));
        }
    }

    /**
     * Zero gives an empty string. Otherwise the mapped value, or the id itself when unmapped, is
     * formatted to at least three digits: 7 gives "007", 103 gives "105", 1234 gives "1234".
     */
    public static String getBrokerIdAsString(int id) {
        return (id == 0) ? "" : brokerIdFormat.format(
                idMap.get(id) != null ? (Integer) idMap.get(id) : (long) id);
    }

    public static String getBrokerIdFromFirstPair(byte[] arr) {
        // If byte 0 is -2 the id is read from byte 1; otherwise, if byte 1 is -2, from byte 2. A
        // negative byte is read as unsigned, so -1 becomes 255.
        if (arr != null && (arr[0] == -2 || arr[1] == -2)) {
            byte val = arr[arr[0] == -2 ? 1 : 2];
            return getBrokerIdAsString(((val < 0) ? 256 + val : val));
        } else {
            return "";
        }
    }

    public static String getBrokerIdFromSecondPair(byte[] arr) {
        if (arr != null && (arr[0] == -2 || arr[1] == -2)) {
            // Same marker test as the first pair, with the id one byte further on: byte 2 or byte
            // 3.
            byte val = arr[arr[0] == -2 ? 2 : 3];
            return getBrokerIdAsString(((val < 0) ? 256 + val : val));
        } else {
            return "";
        }
    }

    /**
     * Fetches mapping 0 of provider 0 through the MappingSession facet of the current
     * LiveChartState session. While the result stays null, each lookup calls this again.
     */
    private synchronized static boolean loadMapping() {
        LiveChartState cs = LiveChartState.getInstance();
        MappingSession session = (MappingSession) cs.getSession().getFacet(MappingSession.class);
        MappingProvider provider = session.getMappingProviderFor(0);
        mapping = provider.getMappingFor(0);
        return mapping != null;

    }

    public static String getMappedValue(String value) {
        String mapped = null;
        // A null value returns null without loading the mapping.
        if ((value != null) && (mapping != null || loadMapping())) {
            mapped = (String) mapping.get(value);
        }
        return mapped;
    }

    public static String getMappedValueOrDefault(String value, String defValue) {
        String mapped = null;
        if ((value != null) && (mapping != null || loadMapping())) {
            mapped = (String) mapping.get(value);
        }
        return (mapped != null) ? mapped : defValue;
    }
}
