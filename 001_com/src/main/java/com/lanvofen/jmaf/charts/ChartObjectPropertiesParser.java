/*
 * Tokenizes saved chart object lists and converts the comma-separated values inside items into
 * typed objects. The constructor does all the scanning in one pass, building one token per item
 * through the overridable parseToken, createToken and parseParameter chain and storing them.
 * hasMore, nextToken and getCurrentToken then walk the stored tokens with a cursor. The static
 * helpers split value strings at top-level commas only and convert each part by class, falling
 * back to defaults instead of throwing.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.StringToColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the strings charts save their objects in, and the values inside them.
 * <p>
 * A list is a comma separated sequence of items "[prefix]name(parameters)"; the bracketed prefix
 * and the parenthesised parameters are optional. Commas inside brackets or parentheses belong to
 * the item, so "PriceLevel(10,(1;2;3),solid,), [0,D]Line(a,b)" holds two items. Each item becomes
 * one token through parseToken, createToken and parseParameter, which subclasses override to build
 * their own token objects.
 * <p>
 * Values are comma separated too: the static parse methods read them by class (Boolean, Color,
 * ConstDateTime "mm/dd/yyyy hh:mm:ss", Double, Font, Integer, Long, String).
 */
public class ChartObjectPropertiesParser
{
    /**
     * The separator of values.
     */
    protected static final String delimiters = ",";

    /**
     * False when the input was malformed; the items before the fault are kept.
     */
    protected boolean valid = true;

    /**
     * Tokens in input order, filled only by the constructor.
     */
    private final List tokens = new ArrayList();
    /**
     * Index of the token the next hasMore will return.
     */
    private int nextIndex = 0;
    /**
     * Null before the first move and again after the last item.
     */
    private Object currentToken = null;

    /**
     * @param input the list to read; null or blank gives no items
     * @param throwOnError true to throw a ParseException on malformed input, false to only clear
     *                     valid
     */
    public ChartObjectPropertiesParser(final String input, final boolean throwOnError)
    {
        // A null input is read as empty, leaving a valid parser with no items.
        final String text = (input == null) ? "" : input;
        int pos = 0;
        final int len = text.length();
        while (pos < len) {
            // Blanks before an item are skipped; input that is blank to the end ends the list, so
            // "a, " holds one item.
            pos = skipBlanks(text, pos);
            if (pos >= len) {
                break;
            }
            final int itemStart = pos;
            String prefix = "";
            // A prefix is recognised only at the first non-blank character of an item.
            if (text.charAt(pos) == '[') {
                // findClose counts brackets and parentheses as one kind, so "[0,(1)]Line" keeps
                // the whole "[0,(1)]" as its prefix.
                final int close = findClose(text, pos);
                if (close < 0) {
                    fail(throwOnError, text);
                    // Scanning stops at the first fault; items after it are never read.
                    return;
                }
                prefix = text.substring(pos, close + 1);
                pos = close + 1;
            }
            final int nameStart = pos;
            // The name runs to the first '(' or ','. Blanks inside it stay, and the trim below
            // removes the outer ones.
            while (pos < len && text.charAt(pos) != '(' && text.charAt(pos) != ',') {
                pos++;
            }
            final String name = text.substring(nameStart, pos).trim();
            String parameters = "";
            if (pos < len && text.charAt(pos) == '(') {
                // The closing parenthesis is matched with nesting, so
                // "PriceLevel(10,(1;2;3),solid,)" ends at its last ')'.
                final int close = findClose(text, pos);
                if (close < 0) {
                    fail(throwOnError, text);
                    return;
                }
                parameters = text.substring(pos + 1, close);
                // Blanks after ')' are skipped so that "Line(a) , Next" still finds its comma.
                pos = skipBlanks(text, close + 1);
            }
            // Rejects an item with no name, as in ",x" or the empty item of "a,,b". Also rejects
            // any text other than a comma after the closing parenthesis, as in "Line(a)x".
            if (name.length() == 0 || (pos < len && text.charAt(pos) != ',')) {
                // The message shows the input from the faulty item on; tokens already added are
                // kept.
                fail(throwOnError, text.substring(itemStart));
                return;
            }
            // Prefix and parameters are joined with no separator: "[0,D]Line(a,b)" gives name
            // "Line" and raw input "[0,D]a,b".
            tokens.add(parseToken(prefix + parameters, name));
            // At the end of input this steps past the length and ends the loop, so a trailing
            // comma closes the list without error.
            pos++; // past the comma
        }
    }

    /**
     * Clears valid in both modes. With throwOnError the ParseException leaves the constructor, so
     * the caller gets no parser object at all.
     */
    private void fail(final boolean throwOnError, final String text)
    {
        valid = false;
        if (throwOnError) {
            throw new ParseException("Malformed chart object list: \"" + text + "\"");
        }
    }

    private static int skipBlanks(final String text, int pos)
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * The index of the bracket closing the one at open, counting nested brackets and
     * parentheses; -1 if it is not closed.
     */
    private static int findClose(final String text, final int open)
    {
        // The scan starts at the opening character itself, making depth 1, and returns when depth
        // falls back to 0. For "(a,(b))c" opened at 0, that is 6.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '(' || c == '[') {
                depth++;
            }
            else if (c == ')' || c == ']') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the token of one item. rawInput is the prefix followed by the parameters, token the
     * name. By default this is createToken(name, rawInput).
     */
    protected Object parseToken(final String rawInput, final String token)
    {
        // Runs inside the constructor, before a subclass's own field initialisers, so an override
        // must not rely on them. A subclass that needs the prefix must take it off the front of
        // rawInput itself.
        return createToken(token, rawInput);
    }

    /**
     * By default this is parseParameter(name, params).
     */
    protected Object createToken(final String name, final String params)
    {
        return parseParameter(name, params);
    }

    /**
     * By default the parameters string itself.
     */
    protected Object parseParameter(final String name, final String value)
    {
        // Returns the raw string, so by default every token is a String.
        return value;
    }

    public final boolean isValid()
    {
        return valid;
    }

    /**
     * Moves to the next item: true if there was one, which getCurrentToken then returns.
     */
    public final boolean hasMore()
    {
        // Each call advances one item, so a caller must read getCurrentToken before calling again
        // or lose that item.
        if (nextIndex < tokens.size()) {
            currentToken = tokens.get(nextIndex++);
            return true;
        }
        // Once the end is reached, nextToken will not restart from the first item, because
        // nextIndex is no longer 0.
        currentToken = null;
        return false;
    }

    /**
     * The token of the current item; before the first hasMore it moves to the first item. Null
     * when there are no more items.
     */
    public final Object nextToken()
    {
        // Advances only when nothing has been read yet. After that, repeated calls return the same
        // item without moving.
        if (currentToken == null && nextIndex == 0) {
            hasMore();
        }
        return currentToken;
    }

    public final Object getCurrentToken()
    {
        return currentToken;
    }

    /**
     * Same value as getCurrentToken.
     */
    public final Object getParsedValue()
    {
        return currentToken;
    }

    // ------------------------------------------------------------------ values

    /**
     * Splits s after its first count values: [0] holds those values, [1] the rest or null.
     * Commas inside parentheses or brackets do not split.
     */
    public static String[] splitValues(final String s, final int count)
    {
        // Null gives two nulls, while a string with too few commas gives itself and null.
        if (s == null) {
            return new String[] { null, null };
        }
        final List commas = topLevelCommas(s);
        // A count below 1 or above the number of top-level commas leaves s whole: "a,b,c" with
        // count 3 gives "a,b,c" and null.
        if (count < 1 || count > commas.size()) {
            return new String[] { s, null };
        }
        // Count 2 on "a,(b,c),d" takes the top-level comma at 7, giving "a,(b,c)" and "d". Neither
        // side is trimmed.
        final int at = ((Integer) commas.get(count - 1)).intValue();
        return new String[] { s.substring(0, at), s.substring(at + 1) };
    }

    /**
     * The positions of the commas of s that are not inside parentheses or brackets.
     */
    private static List topLevelCommas(final String s)
    {
        final List commas = new ArrayList();
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Brackets and parentheses share one depth counter, as in findClose; a comma splits
            // only at depth 0.
            if (c == '(' || c == '[') {
                depth++;
            }
            else if (c == ')' || c == ']') {
                depth--;
            }
            else if (c == ',' && depth == 0) {
                commas.add(Integer.valueOf(i));
            }
        }
        return commas;
    }

    /**
     * Same as splitValues.
     */
    public static String[] split(final String s, final int count)
    {
        return splitValues(s, count);
    }

    /**
     * Same as splitValues.
     */
    public static String[] splitParameters(final String s, final int count)
    {
        return splitValues(s, count);
    }

    /**
     * The comma separated values of s, trimmed; commas inside parentheses or brackets do not
     * split.
     */
    static String[] splitAll(final String s)
    {
        final List parts = new ArrayList();
        int start = 0;
        for (final Iterator it = topLevelCommas(s).iterator(); it.hasNext();) {
            final int at = ((Integer) it.next()).intValue();
            parts.add(s.substring(start, at).trim());
            start = at + 1;
        }
        // The text after the last comma is always added, so "" gives one empty value and "a,"
        // gives "a" and "".
        parts.add(s.substring(start).trim());
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * One value per type read from s. A missing, empty or unreadable value takes its default
     * (null when defaults is null or shorter); extra values are ignored. A null s gives the
     * defaults.
     */
    public static Object[] parseWithDefaults(final Class[] types, final String s, final Object[] defaults)
    {
        final Object[] result = new Object[types.length];
        // A null s yields no values, so every slot takes its default.
        final String[] values = (s == null) ? new String[0] : splitAll(s);
        for (int i = 0; i < types.length; i++) {
            final Object defaultValue = (defaults != null && i < defaults.length) ? defaults[i] : null;
            // Types {Integer, Boolean}, s "x, yes" and defaults {7, true} give {7, true}. "x"
            // fails Integer.valueOf, and "yes" is neither true nor false.
            result[i] = (i < values.length) ? parseValue(types[i], values[i], defaultValue) : defaultValue;
        }
        return result;
    }

    public static Object[] parse(final Class[] types, final String s, final Object[] defaults)
    {
        return parseWithDefaults(types, s, defaults);
    }

    public static Object[] parse(final Class[] types, final String s)
    {
        return parseWithDefaults(types, s, null);
    }

    public static Object[] parseValues(final Class[] types, final String s, final Object[] defaults)
    {
        return parseWithDefaults(types, s, defaults);
    }

    public static Object[] parseProperties(final Class[] types, final String s, final Object[] defaults)
    {
        return parseWithDefaults(types, s, defaults);
    }

    /**
     * One value per type, null for a missing or unreadable one; null when s is null.
     */
    public static Object[] parseValues(final Class[] types, final String s)
    {
        // Unlike the three-argument forms, a null s gives null rather than an array. An empty s
        // gives an array of nulls, so callers can tell the two apart.
        return (s == null) ? null : parseWithDefaults(types, s, null);
    }

    public static Object[] parseParameters(final Class[] types, final String s)
    {
        return parseValues(types, s);
    }

    /**
     * Reads one value of the given class; an empty or unreadable token, or an unknown class,
     * gives defaultValue.
     */
    protected static Object parseValue(final Class type, final String token, final Object defaultValue)
    {
        if (token == null) {
            return defaultValue;
        }
        // Blanks around a value never matter, and a String value comes back trimmed.
        final String t = token.trim();
        if (t.length() == 0) {
            return defaultValue;
        }
        // Only RuntimeExceptions turn into the default; NumberFormatException and the
        // IllegalArgumentException thrown by parseDateTime are both of that kind.
        try {
            if (type == String.class) {
                return t;
            }
            if (type == Double.class) {
                return Double.valueOf(t);
            }
            if (type == Integer.class) {
                return Integer.valueOf(t);
            }
            if (type == Long.class) {
                return Long.valueOf(t);
            }
            if (type == Boolean.class) {
                if (t.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (t.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                // Values such as "1" or "yes" give the default, not false.
                return defaultValue;
            }
            if (type == Color.class) {
                return StringToColor.parseColor(t);
            }
            if (type == ConstDateTime.class || type == DateTime.class) {
                return parseDateTime(t);
            }
            if (type == Font.class) {
                return parseFont(t);
            }
        }
        catch (RuntimeException e) {
            return defaultValue;
        }
        // Reached for a class not handled above, such as Float, whose value is dropped for the
        // default.
        return defaultValue;
    }

    /**
     * Reads "mm/dd/yyyy" or "mm/dd/yyyy hh:mm[:ss]", the form of ConstDateTime.toDateTimeString.
     */
    static DateTime parseDateTime(final String s)
    {
        // Blank runs separate the date from the time; a third part is rejected below.
        final String[] dateAndTime = s.trim().split("\\s+");
        final String[] date = dateAndTime[0].split("/");
        if (date.length != 3 || dateAndTime.length > 2) {
            throw new IllegalArgumentException(s);
        }
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (dateAndTime.length == 2) {
            final String[] time = dateAndTime[1].split(":");
            if (time.length < 2 || time.length > 3) {
                throw new IllegalArgumentException(s);
            }
            hour = Integer.parseInt(time[0]);
            minute = Integer.parseInt(time[1]);
            // Seconds are 0 when only hh:mm is given.
            second = (time.length == 3) ? Integer.parseInt(time[2]) : 0;
        }
        // The parts go to DateTime as yyyy, mm, dd, hh, mm, ss, reordered from mm/dd/yyyy; nothing
        // here checks their ranges.
        return new DateTime(Integer.parseInt(date[2]), Integer.parseInt(date[0]), Integer.parseInt(date[1]), hour, minute, second);
    }

    /**
     * Reads "name;style;size" (style a number or PLAIN, BOLD, ITALIC, BOLDITALIC), or the
     * "name-style-size" form of Font.decode.
     */
    static Font parseFont(final String s)
    {
        // Exactly three ';' parts choose this form. Any other count goes to Font.decode, as in
        // "Dialog-BOLD-12".
        final String[] parts = s.split(";");
        if (parts.length != 3) {
            return Font.decode(s);
        }
        // Style names match in any case; anything else must be an integer style, such as 1 for
        // bold, or Integer.parseInt throws.
        final String style = parts[1].trim().toUpperCase();
        final int styleValue;
        if (style.equals("PLAIN")) {
            styleValue = Font.PLAIN;
        }
        else if (style.equals("BOLD")) {
            styleValue = Font.BOLD;
        }
        else if (style.equals("ITALIC")) {
            styleValue = Font.ITALIC;
        }
        else if (style.equals("BOLDITALIC")) {
            // Font style is a bit set, so BOLD | ITALIC is 3.
            styleValue = Font.BOLD | Font.ITALIC;
        }
        else {
            styleValue = Integer.parseInt(style);
        }
        // "Dialog; bold ;12" gives Dialog, Font.BOLD, size 12. A non-numeric size throws
        // NumberFormatException, which parseValue turns into the default.
        return new Font(parts[0].trim(), styleValue, Integer.parseInt(parts[2].trim()));
    }
}
