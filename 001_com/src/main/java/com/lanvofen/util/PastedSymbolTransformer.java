/*
 * Turns text pasted into an input field into an array of symbols. extractSymbols first picks one
 * of five layouts: lines carrying the placeholder sequence between tabs, lines fully matched by a
 * configured rule, any text containing a tab, multi-line comma-delimited text, or plain text. It
 * then pulls symbols out in the way that layout needs. Rules live in a static set that loadRules
 * fills from a property, and extractSymbols reads that set both to detect the rule layout and to
 * rewrite extracted records, so loadRules must run first for rules to apply. hasDelimitedRows and
 * splitRows serve the comma-column layout.
 */
package com.lanvofen.util;

import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PastedSymbolTransformer
{
    /**
     * Pairs of a match pattern and a replacement pattern. The set stays null until loadRules runs,
     * and while it is null extractSymbols skips all rule handling.
     */
    private static Set ruleSet = null;
    // a symbol column is followed by a tab, the replacement character read as single bytes, and a tab
    private static final Pattern placeholderPattern = Pattern.compile("(.+)\\t\u00ef\u00bf\u00bd\\t");

    /**
     * Replaces any earlier rules with a fresh set, so a call with null properties or without the
     * property leaves an empty set rather than null. Rules in the property value are separated by
     * "<;>", and each holds a match pattern and a replacement separated by "<,>". An entry without
     * "<,>" is skipped, and elements after the second are ignored. An invalid expression throws
     * PatternSyntaxException and leaves the rules added before it in the set.
     */
    public static void loadRules(Properties configProperties)
    {
        ruleSet = new HashSet();
        String rules;
        if (configProperties != null && (rules = configProperties.getProperty("thomsonOne.rules")) != null)
        {
            String[] ruleStrings;
            int ruleCount;
            int ruleIndex;
            for (ruleIndex = 0,
                         ruleCount = (ruleStrings = rules.split("<;>")).length; ruleIndex < ruleCount; ++ruleIndex)
            {
                String rule;
                String[] ruleElements;
                if ((ruleElements = (rule = ruleStrings[ruleIndex]).split("<,>")).length > 1)
                {
                    Pattern tickerRegExpr = Pattern.compile(ruleElements[0]);
                    Pattern symbolRegExpr = Pattern.compile(ruleElements[1]);
                    ruleSet.add(new Pair(tickerRegExpr, symbolRegExpr));
                }
            }
        }
    }

    /**
     * Checks if the data is comma or tab delimited into different columns.
     *
     * @param data the data - in pasted format - to check whether they have columns
     * @return boolean true if the data is comma or tab delimited
     */
    public static boolean hasDelimitedRows(String data)
    {
        String[] symbolArray;
        // A single line never counts, even with commas: "AAA,BBB" returns false here, and
        // extractSymbols then reads it as plain text that its own comma split handles.
        if ((symbolArray = CommonUtils.split(data, "\n")).length > 1)
        {
            String[] rows;
            int rowCount;
            int rowIndex;
            String symbol;
            int columnSeparatorPosition;
            for (rowIndex = 0,
                         rowCount = (rows = symbolArray).length; rowIndex < rowCount; ++rowIndex)
            {
                // Lines starting with "#" are comments and never make the data count as delimited.
                if (!(symbol = rows[rowIndex]).startsWith("#"))
                {
                    columnSeparatorPosition = symbol.indexOf(',');
                    if (columnSeparatorPosition >= 0)
                    {
                        return true;
                    }

                    columnSeparatorPosition = symbol.indexOf('\t');
                    if (columnSeparatorPosition >= 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param symbols - symbol(s) as they are pasted into the input field
     * @return the values of each row, split by commas and tabs
     */
    public static String[][] splitRows(String symbols)
    {
        String[] rows;
        // Rows come from splitting on the newline; each row is then split on comma and tab.
        String[][] rowValues = new String[(rows = com.lanvofen.util.common.CommonUtils.splitWithDelimiters(symbols, "\n", true, false)).length][];
        for (int rowInd = 0; rowInd < rowValues.length; ++rowInd)
        {
            String[] rawValues;
            rawValues = com.lanvofen.util.common.CommonUtils.splitWithDelimiters(rows[rowInd], ",\t", true, true);
            List validatedDataList = new LinkedList();
            for (int i = 0; i < rawValues.length; ++i)
            {
                String rowValue;
                // An empty value is kept unless it is the last of its row, so inner empty cells
                // keep later values in their columns while a trailing empty cell is dropped.
                if (!CommonUtils.isEmpty((Object) (rowValue = rawValues[i])) || i < rawValues.length - 1)
                {
                    validatedDataList.add(rowValue);
                }
            }
            List validatedData = validatedDataList;
            rowValues[rowInd] = (String[]) validatedData.toArray(new String[validatedData.size()]);
        }
        return rowValues;
    }

    public static String[] extractSymbols(String symbols)
    {
        final int PASTED_SYMBOL_PLAIN = 1;
        final int PASTED_SYMBOL_THOMSON_ONE = 2;
        final int PASTED_SYMBOL_WIND = 3;
        final int PASTED_SYMBOL_CURRENT_CONTRACTS = 4;
        final int PASTED_DATA_WITH_COLUMNS = 5;

        int pastedFormat = 0;
        String pastedData;
        if (!CommonUtils.isEmpty((Object) (pastedData = symbols)))
        {
            // The placeholder layout wins over all others and is found anywhere in the text, not
            // only on the first line.
            if (placeholderPattern.matcher(pastedData).find())
            {
                pastedFormat = PASTED_SYMBOL_THOMSON_ONE;
            }
            else
            {
                if (ruleSet != null)
                {
                    String[] pastedSymbols;
                    int i = 0;
                    // One line that is fully matched (matches, not find) by any rule's first
                    // pattern is enough to pick the rule layout; both loops stop at the first hit.
                    for (int l = (pastedSymbols = CommonUtils.split(pastedData, "\n")).length; i < l; ++i)
                    {
                        String singleSymbol = pastedSymbols[i];
                        Iterator it = ruleSet.iterator();
                        Pair rule;
                        Matcher matcher;
                        while (it.hasNext())
                        {
                            if ((matcher = ((Pattern) (rule = (Pair) it.next()).getA()).matcher(singleSymbol)).matches())
                            {
                                pastedFormat = PASTED_SYMBOL_WIND;
                                break;
                            }
                        }
                        if (pastedFormat == PASTED_SYMBOL_WIND)
                        {
                            break;
                        }
                    }
                }
                if (pastedFormat == 0)
                {
                    // Any tab present at this point selects the tab-column layout, so
                    // tab-delimited data never reaches hasDelimitedRows.
                    if (pastedData.indexOf("\t") != -1)
                    {
                        pastedFormat = PASTED_SYMBOL_CURRENT_CONTRACTS;
                    }
                    else if (hasDelimitedRows(pastedData))
                    {
                        pastedFormat = PASTED_DATA_WITH_COLUMNS;
                    }
                    else
                    {
                        pastedFormat = PASTED_SYMBOL_PLAIN;
                    }
                }
            }
        }

        List symbolList = new ArrayList();
        switch (pastedFormat)
        {
            case 0:
                //skip
                break;

            case PASTED_SYMBOL_PLAIN:
                //1st split by enters - separate lines, then by tabs - columns
                String[] enteredSymbols;
                // The comma split runs only when the first split gave a single element that is not
                // a "#" comment, so "AAA, BBB" becomes "AAA" and "BBB" after trimming, while text
                // with several lines is never split on commas.
                if ((enteredSymbols = CommonUtils.split(pastedData, "\n\t")).length == 1 &&
                    !enteredSymbols[0].startsWith("#"))
                {
                    //this can be also comma delimited
                    enteredSymbols = CommonUtils.split(enteredSymbols[0], ",");
                }
                int i = 0;
                for (int l = enteredSymbols.length; i < l; ++i)
                {
                    symbolList.add(enteredSymbols[i].trim());
                }
                break;

            case PASTED_SYMBOL_THOMSON_ONE:
            case PASTED_SYMBOL_WIND:
                List rowList;
                // rowList and rawData refer to the same list, so the trimmed lines added in the
                // rule layout are the records the second loop processes.
                List rawData = (rowList = new ArrayList());
                String[] lines;
                int lineCount;
                int lineIndex;
                for (lineIndex = 0,
                             lineCount = (lines = CommonUtils.split(pastedData, "\n")).length; lineIndex < lineCount; ++lineIndex)
                {
                    String singleColumn;
                    if (pastedFormat == PASTED_SYMBOL_THOMSON_ONE)
                    {
                        String line;
                        // Six tabs in a row mark a comment cell, and the placeholder between tabs
                        // marks a symbol cell; both are swapped for markers before splitting on
                        // tabs. For example "IBM\t" + placeholder + "\t" becomes
                        // "IBM[{#SYMBOL#}]\t" and yields "IBM".
                        String[] temp = (line = (line = lines[lineIndex]).replaceAll("\t\t\t\t\t\t", "[{#COMMENT#}]\t").replaceAll("\t\u00ef\u00bf\u00bd\t", "[{#SYMBOL#}]\t")).split("\t");
                        int cl = 0;
                        for (int count = temp.length; cl < count; ++cl)
                        {
                            String tempLine;
                            int commentInd;
                            if ((commentInd = (tempLine = temp[cl]).indexOf("[{#COMMENT#}]")) != -1)
                            {
                                // Comment cells are kept with a leading "#" unless one is already
                                // present; cells carrying neither marker are dropped.
                                rawData.add((tempLine.startsWith("#") ? "" : "#") +
                                            tempLine.substring(0, commentInd));
                            }
                            else
                            {
                                int symbInd;
                                if ((symbInd = tempLine.indexOf("[{#SYMBOL#}]")) != -1)
                                {
                                    rawData.add(tempLine.substring(0, symbInd));
                                }
                            }
                        }
                    }
                    else
                    {
                        rowList.add((singleColumn = lines[lineIndex]).trim());
                    }
                }

                lineIndex = 0;
                // Each non-empty record is rewritten by the first rule whose pattern matches it in
                // full. The set is a HashSet, so when several rules match, which one wins is not
                // defined.
                for (lineCount = (rawData = rawData).size(); lineIndex < lineCount; ++lineIndex)
                {
                    String singleRecord;
                    if (!CommonUtils.isEmpty((Object) (singleRecord = (String) rawData.get(lineIndex))))
                    {
                        if (ruleSet != null)
                        {
                            String transformedColumn = null;
                            Iterator it = ruleSet.iterator();
                            Pair rule;
                            Matcher matcher;
                            while (it.hasNext())
                            {
                                if ((matcher = ((Pattern) (rule = (Pair) it.next()).getA()).matcher(singleRecord)).matches())
                                {
                                    // The second pattern's source text serves as the replacement
                                    // string, so it can refer to groups of the first pattern as
                                    // $1, $2 and so on.
                                    transformedColumn = matcher.replaceAll(((Pattern) rule.getB()).pattern());
                                    break;
                                }
                            }
                            // transformedColumn is still null when no rule matched, and it is
                            // passed together with the original record to stringOrDefault.
                            symbolList.add(CommonUtils.stringOrDefault((Object) transformedColumn, singleRecord));
                        }
                        else
                        {
                            symbolList.add(singleRecord);
                        }
                    }
                }

                break;

            case PASTED_SYMBOL_CURRENT_CONTRACTS:
                //symbol in the first column, further columns separated by tabs
                String[] separateRows = CommonUtils.split(pastedData, "\n");
                for (int j = 0; j < separateRows.length; j++)
                {
                    String symRow = separateRows[j].trim();
                    // A row whose untrimmed text starts with "Symbol" is skipped as a header. For
                    // other rows only the text before the first tab is kept, so "AAA\t12.5\t3"
                    // gives "AAA".
                    if (!separateRows[j].startsWith("Symbol"))
                    {
                        int tabInd;
                        if ((tabInd = symRow.indexOf("\t")) != -1)
                        {
                            symRow = symRow.substring(0, tabInd);
                        }
                        symbolList.add(symRow);
                    }
                }
                break;

            case PASTED_DATA_WITH_COLUMNS:
                //the case when text is delimited by commas
                String[][] splitRow;
                if ((splitRow = splitRows(pastedData)) == null)
                {
                    break;
                }

                // Every non-empty cell of every row becomes a symbol, so the columns are flattened
                // row by row.
                for (int j = 0; j < splitRow.length; ++j)
                {
                    if (splitRow[j] != null)
                    {
                        for (int k = 0; k < splitRow[j].length; ++k)
                        {
                            if (!CommonUtils.isEmpty((Object) splitRow[j][k]))
                            {
                                symbolList.add(splitRow[j][k]);
                            }
                        }
                    }
                }
        }

        // Returns null rather than an empty array when nothing was collected, which includes input
        // that CommonUtils.isEmpty rejects, since the format then stays 0.
        return symbolList.size() > 0 ? (String[]) symbolList.toArray(new String[symbolList.size()]) : null;
    }
}
