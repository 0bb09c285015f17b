/*
 * Maps a symbol to a list of expanded symbols using format templates loaded from properties. load
 * fills a static rule map from "cefrules" and a list of suffixes from "cefnoexchg". expandCefs and
 * hasFormat then strip a listed suffix, look up the symbol's own template or the ALL_CEFS one, and
 * use it. load must run first, since the suffix list is only set there.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CEFMapper
{
    private static Map rules = new HashMap();
    private static String allCefsFormat;
    private static List noExchangeCefs;

    public static void load(Properties props)
    {
        String cefRules = props.getProperty("cefrules", "");
        String[] ruleList = CommonUtils.tokenize(cefRules, ";", true);
        for (String rule : ruleList)
        {
            String[] tkns = CommonUtils.splitWithDelimiters(rule, ",",true, true);
            // A rule needs at least a symbol and a format; shorter rules are skipped, and tokens
            // past the second are ignored.
            if (tkns.length >= 2)
            {
                rules.put(tkns[0], tkns[1]);
            }
        }

        // Add in a rule if needed for ALL_CEFS
        if (rules.get("ALL_CEFS") == null)
            rules.put("ALL_CEFS", "X<symbol>X");
        // The default template wraps the symbol in X, so "ABC" expands to "XABCX".
        allCefsFormat = (String)rules.get("ALL_CEFS");

        String noExchgStr = props.getProperty("cefnoexchg", "");
        String[] noExchgList = CommonUtils.tokenize(noExchgStr, ",", true);
        noExchangeCefs = Arrays.asList(noExchgList);

    }

    private static String stripExchangeSuffix(String basesymbol)
    {
        if (CommonUtils.isEmpty(basesymbol))
            return "";

        String ext = null;
        int i = basesymbol.lastIndexOf("-");
        if (i != -1)
        {
            ext = basesymbol.substring(i+1);
        }

        if (!CommonUtils.isEmpty(ext))
        {
            // With "Q" in the list, "ABC-Q" becomes "ABC". A trailing '-' leaves an empty suffix,
            // and the symbol is then unchanged.
            if (noExchangeCefs.contains(ext))
            {
                int rootLen = basesymbol.length() - ext.length() - 1;
                basesymbol = basesymbol.substring(0, rootLen);
            }
        }

        return basesymbol;
    }

    private static String lookupFormat(String cleanedSymbol)
    {
        String format = (String)rules.get(cleanedSymbol);
        if (format == null)
        {
            format = allCefsFormat;
        }
        return format;
    }

    public static List expandCefs(String symbol)
    {
        symbol = stripExchangeSuffix(symbol);
        String format = lookupFormat(symbol);


        List result = new ArrayList();
        if (!CommonUtils.isEmpty(format))
        {
            // The symbol is inserted literally, so any '$' or '\' in it is kept as is.
            format = format.replace("<symbol>", symbol);
            result.add(format);
        }

        return result;
    }

    public static boolean hasFormat(String symbol)
    {
        symbol = stripExchangeSuffix(symbol);
        String format = lookupFormat(symbol);
        // Returns false only when the template found is empty, for example when ALL_CEFS is
        // configured as an empty string and the symbol has no rule of its own.
        if (!CommonUtils.isEmpty(format))
            return true;
        return false;
    }
}
