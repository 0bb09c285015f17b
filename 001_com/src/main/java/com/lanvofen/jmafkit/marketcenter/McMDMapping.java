/*
 * Provides two lookup tables. Table 0 maps broker ids to broker descriptions parsed from a tagged
 * text file fetched through the session. Table 1 maps exchange symbols to exchange codes taken
 * from properties, with built-in defaults. Table 0 loads asynchronously: loadMapping only requests
 * the file, and parseData later fills the table and notifies mapping listeners.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.util.common.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class McMDMapping extends McMapping {
    private Properties properties = null;

    /**
     * Static, so configureFileName changes the file for every instance created afterwards.
     */
    private static String brokerNamesFile = "tsxbrokernames.tab";

    /**
     * Array of exchange symbols.
     */
    private static final String [] exchangeSymbols = {
        "T", "V", "A", "C", "P", "O"
    };

    /**
     * Array of default exchange codes, one per exchange symbol.
     */
    private static final String [] exchangeCodes = {
        "TC", "VC", "AC", "XC", "PC", "OC"
    };

    /**
     * configureFileName
     *
     * Sets the name of the broker lookup file based on the
     * given properties.
     *
     * @param properties java.util.Properties
     */
    public static void configureFileName(Properties properties)
    {
        // A missing property keeps the current name, and an empty value is rejected, so the file
        // name never becomes empty.
        String value = properties.getProperty("filenames.mdmap", brokerNamesFile);
        if (value != null && "".equals(value) == false) {
            brokerNamesFile = value;
        }
    }

    public McMDMapping(McSession session, int id, Properties properties) {
        super(session, id);
        this.properties = properties;
    }

    /**
     * @see com.lanvofen.jmafkit.marketcenter.McMapping#loadMapping(int)
     */
    @Override
    protected final HashMap loadMapping(int mappingId) {

        // Broker Information Lookup Table
        if (mappingId == 0) {
            // Returns null for now; the table appears after the file arrives. requestFile skips
            // the request if one for this id is already pending.
            requestFile(mappingId, brokerNamesFile);
        }

        // Exchange ID Lookup Table
        else if (mappingId == 1) {
            Map exchIdMapping = new HashMap();
            for (int i = 0; i < exchangeSymbols.length; i++){
                // For example, symbol "T" reads property "map.exchid.t" and falls back to "TC".
                String exchangeCode = properties.getProperty(
                        "map.exchid." + exchangeSymbols[i].toLowerCase(), exchangeCodes[i]);
                exchIdMapping.put(exchangeSymbols[i], exchangeCode);
            }
            mappings.put(1, exchIdMapping);

            return (HashMap)mappings.get(1);
        }

        return null;
    }

    /**
     * @see com.lanvofen.jmafkit.marketcenter.McMapping#parseData(int, byte[])
     */
    @Override
    protected final void parseData(int mappingId, byte[] fileData) {
        Map mdmappingTable = new HashMap();

        if (mappingId == 0) {
            // Rewrites each record into key=value#. For example,
            // "<tsxbrokerid>7</tsxbrokerid><tsxbrokerdesc>Name</tsxbrokerdesc>\n" becomes
            // "7=Name#", which gives the token "7=Name".
            String str = new String(fileData);
            str = str.replaceAll("<tsxbrokerid>","");
            str = str.replaceAll("</tsxbrokerdesc>\n","#");
            str = str.replaceAll("</tsxbrokerdesc>\r\n","#");
            str = str.replaceAll("</tsxbrokerid><tsxbrokerdesc>","=");
            StringTokenizer tokens = new StringTokenizer(str, "#");

            while (tokens.hasMoreTokens()){
                String token = tokens.nextToken();
                int eqIndex = token.indexOf('=');
                // Tokens without '=' or with an empty key are skipped.
                if (eqIndex > 0) {
                    String key = token.substring(0, eqIndex);
                    String value = token.substring(eqIndex + 1);
                    // The key is parsed as an int (0 when it is not numeric) and reformatted with
                    // McSession.decimalFormat, so lookups must use that same format.
                    key = McSession.decimalFormat.format(CommonUtils.toInt(key, 0));
                    mdmappingTable.put(key, value);
                }
            }
            mappings.put(mappingId, mdmappingTable);

            notifyMappingListeners(mappingId);
        }
    }
}
