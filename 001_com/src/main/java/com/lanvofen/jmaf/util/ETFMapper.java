/*
 * Maps a symbol to up to two related symbols built from templates in a static rule table. load
 * fills the table from the "etfrules" property, adds an "ALL_ETFS" default rule when none is
 * given, and reads the "etfnoexchg" list of exchange suffixes. getRelatedSymbols and
 * hasRelatedSymbols both strip such a suffix, look the symbol up with fallback to the default
 * rule, and then use its templates. load must run first, because the default rule and suffix list
 * are null until then. The map is shared static state, and load adds to it without clearing it.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Responsible for managing the rules that specify how to map a symbol to
 * a list of related symbols. These mappings are specified in the following format:
 *
 * <symbol>,<primary>,<secondary>;<symbol2>,<primary2>,...
 */
public final class ETFMapper
{

    /**
     * One rule's two templates; each "<symbol>" in them is replaced by the looked-up symbol.
     */
    final static class ETFRelatedSymbols
    {

        final String primaryTemplate;
        final String secondaryTemplate;

        ETFRelatedSymbols (String primaryTemplate, String secondaryTemplate)
        {
            this.primaryTemplate = primaryTemplate;
            this.secondaryTemplate = secondaryTemplate;
        }
    }

    /**
     * Keyed by symbol; a later rule for the same symbol replaces an earlier one, including across
     * load calls.
     */
    private static Map rules = new HashMap();
    private static ETFRelatedSymbols defaultSymbols;
    private static List noExchangeSuffixes;

    public static void load (Properties properties)
    {
        String etfSpecsString = properties.getProperty("etfrules", "");
        String[] rulesArray = CommonUtils.tokenize(etfSpecsString, ";", true);
        for (String rule: rulesArray) {
            // Rules that split into fewer than three parts are skipped, and parts after the third
            // are ignored.
            String[] components = CommonUtils.splitWithDelimiters(rule, ",", true, true);
            if (components.length >= 3)
                rules.put(components[0], new ETFRelatedSymbols(components[1], components[2]));
        }
        // For a symbol with no rule of its own, e.g. "QQQ", this default gives "$QQQ.IV" and
        // "$QQQ.NV".
        if (rules.get("ALL_ETFS") == null) rules.put("ALL_ETFS", new ETFRelatedSymbols("$<symbol>.IV", "$<symbol>.NV"));
        defaultSymbols = (ETFRelatedSymbols) rules.get("ALL_ETFS");

        String noExchStr = properties.getProperty("etfnoexchg", "");
        noExchangeSuffixes = Arrays.asList(CommonUtils.tokenize(noExchStr, ",", true));
    }

    private static String stripExchangeSuffix (String symbol)
    {
        if (CommonUtils.isEmpty(symbol)) return "";
        // Only the text after the last '-' counts as a suffix: with "X" listed, "ABC-X" becomes
        // "ABC", while "ABC-Y" and "ABC" stay unchanged; null or empty input becomes "".
        int idx = symbol.lastIndexOf("-");
        String suffix = null;
        if (idx != -1) {
            suffix = symbol.substring(idx + 1);
        }
        if (!CommonUtils.isEmpty(suffix) && noExchangeSuffixes.contains(suffix)) {
            symbol = symbol.substring(0, symbol.length() - suffix.length() - 1);
        }
        return symbol;
    }

    private static ETFRelatedSymbols findSymbols (String symbol)
    {
        ETFRelatedSymbols symbols = (ETFRelatedSymbols) rules.get(symbol);
        // Unknown symbols fall back to the ALL_ETFS rule.
        if (symbols == null) return defaultSymbols;
        return symbols;
    }

    /**
     * @return a list of String symbols related to the specified symbol, in the
     * following order: [primarySymbol, secondarySymbol]
     */
    public static List getRelatedSymbols (String inputSymbol)
    {
        inputSymbol = stripExchangeSuffix(inputSymbol);
        ETFRelatedSymbols symbolInfo = findSymbols(inputSymbol);

        // Empty templates are skipped, so the list holds zero, one or two entries, primary first.
        List l = new ArrayList();

        if (!CommonUtils.isEmpty(symbolInfo.primaryTemplate)) {
            String primarySymbol = symbolInfo.primaryTemplate.replace("<symbol>", inputSymbol);
            l.add(primarySymbol);
        }
        if (!CommonUtils.isEmpty(symbolInfo.secondaryTemplate)) {
            String secondarySymbol = symbolInfo.secondaryTemplate.replace("<symbol>", inputSymbol);
            l.add(secondarySymbol);
        }

        return l;
    }

    public static boolean hasRelatedSymbols (String etfSymbol)
    {
        etfSymbol = stripExchangeSuffix(etfSymbol);
        ETFRelatedSymbols symbolInfo = findSymbols(etfSymbol);
        // False only when the matched rule, or the default, has both templates empty.
        if (CommonUtils.isEmpty(symbolInfo.primaryTemplate) && CommonUtils.isEmpty(symbolInfo.secondaryTemplate)) return false;
        return true;
    }
}
