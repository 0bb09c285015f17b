/*
 * Static helpers shared across the program: string testing, splitting, joining and replacement;
 * lenient parsing of numbers, booleans, dates and locales that falls back to a caller default or
 * null instead of throwing; conversion of plain Java values into FreeMarker template models;
 * simple URL reads, posts and query-string parsing; and smaller jobs such as hex dumps, MD5 hex
 * digests, color strings and HTML-to-text stripping. The methods hold no state of their own. The
 * only mutable shared field is the LanguageManager fetched once in the static initializer, which
 * the time-zone sort reads for display names. isEmpty is the common emptiness test that the joins,
 * capitalize and several parsers build on. sneakyThrow lets the URL readers pass on IOException
 * without declaring it.
 */
package com.lanvofen.util.common;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.i18n.LanguageManager;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Raw Map, List and Collection types are used throughout, so unchecked warnings are silenced for
 * the whole class.
 */
@SuppressWarnings("unchecked")
public class CommonUtils {
    /**
     * Minutes in a day, 24 * 60 = 1440, the upper bound that isValidMinutesOfDay accepts.
     */
    private static final int MAX_MINUTES_IN_DAY = 24 * 60;
    /**
     * Common line limit for wrapped text.
     */
    private static final int MAX_WRAP_LENGTH = 100;

    /**
     * Set once when the class loads and read later by the time-zone comparator to choose the
     * locale for display names.
     */
    private static LanguageManager languageManager;

    static {
        // force logger initialization here
        Logger.getLogger(CommonUtils.class);

        // Fetched in the static block so it is already in place before any comparator runs.
        languageManager = LanguageManager.getInstance();
    }

    /**
     * Null counts as empty, and so does any object whose toString is only whitespace, so "  " and
     * a StringBuilder holding spaces both give true.
     */
    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }

    /**
     * Only null gets the default; an empty or blank string is returned as it is, unlike
     * nonEmptyStringOrDefault.
     */
    public static String stringOrDefault(Object obj, String defaultString) {
        return obj != null ? obj.toString() : defaultString;
    }


    /**
     * Uses the isEmpty rule, so null, "" and "   " all yield the default, while " a " is returned
     * untrimmed.
     */
    public static String nonEmptyStringOrDefault(Object obj, String defaultString) {
        return !isEmpty(obj) ? obj.toString() : defaultString;
    }

    // Other names the callers use for the helpers of this class.

    public static String toStringOrDefault(Object obj, String defaultString) {
        // Same result as stringOrDefault, kept under a second name.
        return stringOrDefault(obj, defaultString);
    }

    /**
     * The pad type an action id or instance type names: the part before any query ("?") and
     * before the instance suffix ("."), e.g. "chart.2?sym=X" gives "chart".
     */
    public static String toPadId(String id) {
        // Null passes through; otherwise the id is trimmed first, so " chart.2 " gives "chart".
        if (id == null) {
            return null;
        }
        // The query is cut before the dot is looked for, so a dot inside the query, as in
        // "pad?x=1.5", does not shorten the pad type.
        String padId = substringBefore(id.trim(), "?");
        return substringBefore(padId, ".");
    }

    /**
     * Returns the whole string when the separator is absent; an empty separator is found at 0 and
     * yields "". Both arguments must be non-null.
     */
    public static String substringBefore(String str, String separator) {
        int pos = str.indexOf(separator);
        return pos < 0 ? str : str.substring(0, pos);
    }

    /**
     * Capitalizes the first letter in the supplied string.
     *
     * @param s the string to capitalize
     * @return the string with the first letter capitalized
     */
    public static String capitalize(String s) {
        // Blank strings such as "  " are returned unchanged because isEmpty trims; the uppercasing
        // uses the default locale.
        if (!CommonUtils.isEmpty(s)) {
            String capitalized = s.substring(0, 1).toUpperCase();
            // For a one-character string the result is just the uppercased letter.
            if (s.length() > 1) {
                capitalized += s.substring(1);
            }
            s = capitalized;
        }
        return s;
    }

    /**
     * Splits a String delimited with a comma into an array of Strings.
     *
     * @param str the string to split
     * @return an array of strings
     */
    public static String[] splitByComma(String str) {
        // Empty fields are dropped and tokens are not trimmed: "a,,b " gives "a" and "b ".
        return tokenize(str, ",", false);
    }

    /**
     * Splits a String delimited with delims into an array of delimited Strings.
     *
     * @param str   the string to split
     * @param delim the string delimiters
     * @return an array of strings
     */
    public static String[] split(String str, String delim) {
        // Each character of delim is a separate delimiter, not a sequence: split("a-b_c", "-_")
        // gives three tokens.
        return tokenize(str, delim, false);
    }

    /**
     * Takes a string and a delimiters and tokenizes it, trimming whitespace if asked.
     *
     * @param str   the string to split
     * @param delim the string delimiters
     * @return an array of strings
     */
    public static String[] tokenize(String str, String delim, boolean trimTokens) {
        // Null input gives an empty array rather than null, so callers can loop without a check.
        if (str == null) {
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(str, delim);
        // countTokens sizes the array exactly; the tokenizer does not return delimiters here, so
        // runs of delimiters never produce empty tokens.
        String[] tokens = new String[st.countTokens()];
        int cnt = 0;
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if (trimTokens) {
                // Trimming happens after splitting, so a field of only spaces, as in "a, ,b",
                // becomes an empty token rather than being dropped.
                token = token.trim();
            }
            tokens[cnt++] = token;
        }
        return tokens;
    }

    /**
     * Splits a String into trimmed component substrings. When retainDelimits is set, a leading,
     * trailing or repeated delimiter yields an empty token; otherwise empty tokens are skipped.
     * <p/>
     * Example: "a,,b" -> "a","","b"
     *
     * @param str            the string to split
     * @param delim          the string delimiter
     * @param useTrim        not used, tokens are always trimmed
     * @param retainDelimits should empty tokens between delimiters be returned?
     */
    public static String[] splitWithDelimiters(String str, String delim, boolean useTrim,
                                                  boolean retainDelimits) {
        // Without retainDelimits this is tokenize with trimming, so "a,,b" yields only "a" and
        // "b".
        if (!retainDelimits) {
            return tokenize(str, delim, true);
        }
        if (str == null) {
            return new String[0];
        }
        // The third argument makes the tokenizer return each delimiter character as its own token,
        // which is what lets the loop see two delimiters in a row.
        StringTokenizer st = new StringTokenizer(str, delim, true);
        List<String> tokenList = new LinkedList<String>();
        // Starting as true makes a leading delimiter produce an empty first token: ",a" gives ""
        // and "a".
        boolean previousTokenWasDelimiter = true;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // The test runs on the untrimmed token, so a whitespace delimiter such as " " is still
            // recognised before trim turns it into "".
            boolean currentTokenIsDelimiter = delim.indexOf(token) >= 0;
            token = token.trim();
            if (currentTokenIsDelimiter) {
                // Only a delimiter that directly follows another delimiter adds "". Tracing
                // "a,,b": "a" is added, the first comma adds nothing, the second adds "", then
                // "b".
                if (previousTokenWasDelimiter) {
                    tokenList.add("");
                }
            } else {
                tokenList.add(token);
            }
            previousTokenWasDelimiter = currentTokenIsDelimiter;
        }
        // Treat last token as an empty token if it is a key delimiter
        if (previousTokenWasDelimiter) {
            tokenList.add("");
        }
        return tokenList.toArray(new String[tokenList.size()]);
    }

    /**
     * Null or blank elements by the isEmpty rule are skipped and get no delimiter, so {"a", null,
     * " ", "b"} with ',' gives "a,b"; a null array gives "".
     */
    public static String join(Object[] objs, char delim) {
        Object obj;
        StringBuffer outBuffer = new StringBuffer();
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (!CommonUtils.isEmpty(obj = objs[i])) {
                    if (outBuffer.length() > 0) {
                        outBuffer.append(delim);
                    }
                    outBuffer.append(obj.toString());
                }
            }
        }
        return outBuffer.toString();
    }

    /**
     * Same skipping rule as the array form; each kept element is appended through its string form.
     */
    public static String join(Collection objs, char delim) {
        StringBuilder outBuffer = new StringBuilder();
        if (objs != null) {
            for (Object obj : objs) {
                if (!CommonUtils.isEmpty(obj)) {
                    if (outBuffer.length() > 0) {
                        outBuffer.append(delim);
                    }
                    outBuffer.append(obj);
                }
            }
        }
        return outBuffer.toString();
    }

    /**
     * Each int is boxed before the isEmpty test, and a boxed int never prints blank, so every
     * value is written, 0 included: {1, 0, 2} gives "1,0,2".
     */
    public static String join(int[] nums, char delim) {
        Integer num;
        StringBuffer outBuffer = new StringBuffer();
        if (nums != null) {
            for (int i = 0; i < nums.length; i++) {
                if (!CommonUtils.isEmpty(num = nums[i])) {
                    if (outBuffer.length() > 0) {
                        outBuffer.append(delim);
                    }
                    outBuffer.append(num.toString());
                }
            }
        }
        return outBuffer.toString();
    }

    /**
     * With compareReferences, elements must be the same object; otherwise equals decides. Two null
     * elements match, and two null arrays count as equal.
     */
    public static boolean arraysEqual(Object[] arr1, Object[] arr2, boolean compareReferences) {
        if (arr1 == null || arr2 == null) {
            // Exactly one null array gives false.
            return arr1 == null && arr2 == null;
        }
        int length = arr1.length;
        if (length != arr2.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            Object obj1 = arr1[i];
            Object obj2 = arr2[i];
            if (obj1 == null && obj2 != null
                || obj1 != null && obj2 == null) { // one side is null, the other is not
                return false;
            }
            // Past the check above, both elements are null or both are non-null; the obj1 != null
            // guard lets a null pair pass without calling equals.
            if ((compareReferences) ? arr1[i] != arr2[i] : obj1 != null && !arr1[i].equals(arr2[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean arraysEqual(Object[] arr1, Object[] arr2) {
        // Defaults to identity comparison, so two arrays holding equal but distinct strings are
        // not equal here.
        return arraysEqual(arr1, arr2, true);
    }

    public static boolean contains(Collection coll, Object needle) {
        // A null collection contains nothing rather than throwing.
        return coll != null ? coll.contains(needle) : false;
    }

    /**
     * Returns a mutable HashSet, unlike Collections.singleton, so callers may add to it; a null
     * element is stored as a member.
     */
    public static Set singletonSet(Object element) {
        Set singleSet = new HashSet();
        singleSet.add(element);
        return singleSet;
    }

    /**
     * Matches the literal text, not a regular expression, unlike String.replaceAll.
     */
    public static String replaceAll(String input, String nonReWildCards, String replaceWith) {
        int pos;
        int from = 0;
        // Each pass resumes after the inserted text, so a replacement is never rescanned.
        // Replacing "ab" with "b" turns "aab" into "ab", as replaceAllCopy does.
        while ((pos = input.indexOf(nonReWildCards, from)) >= 0) {
            // Each match builds a new string from the part before it, the replacement and the part
            // after it.
            StringBuilder sb = new StringBuilder();
            sb.append(input.substring(0, pos));
            sb.append(replaceWith);
            sb.append(input.substring(pos + nonReWildCards.length()));
            input = sb.toString();
            from = pos + replaceWith.length();
        }
        return input;
    }


    /**
     * Nothing is internationalized to "true" or "false", so this might return correct values, but
     * there is no validation whatsoever. For example, <code>toBoolean("fal se", true)</code> would
     * return true.
     *
     * @param b            the boolean string to interpret as a boolean
     * @param defaultValue default value for interpretation exception
     * @return the boolean or if interpretation is unsuccessful, the defaultValue
     */
    public static boolean toBoolean(String b, boolean defaultValue) {
        // Only the exact lowercase words, after trimming, are recognised: "true" and " false "
        // work, while "TRUE" and null fall back to defaultValue.
        if (b != null) {
            b = b.trim();
            if ("true".equals(b)) {
                return true;
            } else if ("false".equals(b)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Null input returns defaultValue at once, and an unparseable string leaves it in place, since
     * the ParseException is swallowed.
     */
    public static DateTime parseDateTime(String dateOrTime, DateFormat pattern, DateTime defaultValue) {
        if (dateOrTime == null) {
            return defaultValue;
        } else {
            DateTime dateTime = defaultValue;
            long millis;
            try {
                // The format may be shared between threads and DateFormat keeps parse state, so
                // parsing holds the format's lock; only the millisecond value leaves the block.
                synchronized (pattern) {
                    Date date;
                    date = pattern.parse(dateOrTime);
                    millis = date.getTime();
                }
                // Calendar uses the default time zone, so the zone and DST offsets added below are
                // the ones in effect at the parsed instant.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(millis);
                // shift from the 1970 epoch to the DateTime epoch and apply the local zone and DST offsets
                dateTime = new DateTime(cal.getTimeInMillis() + 62135596800000L + cal.get(Calendar.ZONE_OFFSET)
                                        + cal.get(Calendar.DST_OFFSET));
            } catch (ParseException e) {
                // ignored
            }
            return dateTime;
        }
    }

    /**
     * Accepts 1 through 1440 inclusive, so 0 gives false and 1440 gives true; only the minutes
     * argument decides the result.
     */
    public static boolean isValidMinutesOfDay(int minutes, int ignored1, int ignored2) {
        return minutes > 0 && minutes <= MAX_MINUTES_IN_DAY;
    }


    /**
     * The string form is parsed as it is, without trimming, so " 5" and "5.0" give false, while
     * toInt(" 5", d) gives 5.
     */
    public static boolean isInteger(Object float_OrString) {
        if (float_OrString == null) {
            return false;
        }
        try {
            // isNotNull on the boxed result is always true, so whether parseInt succeeds decides
            // the answer.
            return isNotNull(Integer.parseInt(float_OrString.toString()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    /**
     * Unlike isInteger this trims first; values outside the int range or with a fraction return
     * defaultVal.
     */
    public static int toInt(Object float_OrString, int defaultVal) {
        if (float_OrString == null) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(float_OrString.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Same test as isInteger, but for the long range.
     */
    public static boolean isLong(Object float_OrString) {
        if (float_OrString == null) {
            return false;
        }
        try {
            return isNotNull(Long.parseLong(float_OrString.toString()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Trims first, like toInt; values outside the long range return defaultVal.
     */
    public static long toLong(Object float_OrString, long defaultVal) {
        if (float_OrString == null) {
            return defaultVal;
        }
        try {
            return Long.parseLong(float_OrString.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Locale-independent check: "1.5" is true and "1,5" is false; Double.parseDouble also accepts
     * forms such as "NaN" and "1e3".
     */
    public static boolean isDouble(Object float_OrString) {
        return isDoubleValue(float_OrString, /* locale */ false);
    }

    /**
     * Whether Double.parseDouble succeeds decides; it ignores surrounding whitespace, so " 1.5 "
     * counts as a double.
     */
    private static boolean isDoubleValue(Object float_OrString, boolean locale) {
        if (float_OrString == null) {
            return false;
        }
        try {
            String str = float_OrString.toString();
            return isNotNull(Double.parseDouble(str));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Not localized, so "1,5" gives defaultVal.
     */
    public static double toDouble(Object float_OrString, double defaultVal) {
        return toDouble(float_OrString, defaultVal, /* localized */ false);
    }

    /**
     * When localized, the default-locale NumberFormat parses first and its Number is turned back
     * into a plain string; in a German default locale "1,5" becomes 1.5. NumberFormat.parse reads
     * a leading prefix and stops at the first character it cannot use, so "12abc" gives 12.
     */
    public static double toDouble(Object float_OrString, double defaultVal, boolean localized) {
        if (float_OrString == null) {
            return defaultVal;
        }
        try {
            String str = float_OrString.toString();
            if (localized) {
                NumberFormat format = NumberFormat.getInstance();
                Number number = format.parse(str);
                str = number.toString();
            }
            // Double.parseDouble ignores surrounding whitespace, so unlike the int and long
            // parsers no trim is needed.
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        } catch (ParseException e) {
            return defaultVal;
        }
    }

    /**
     * Null prints as "". Output that is not localized ignores the fraction bounds and uses
     * Double's own string form, so 2 prints "2.0" and large values use exponent notation such as
     * "1.0E10".
     */
    private static String formatNumber(Double number, int minFraction, int maxFraction, boolean localized) {
        if (number == null) {
            return "";
        }

        if (localized) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            // The format is cloned before its digit bounds change, so the instance obtained from
            // getNumberInstance is not altered.
            if (minFraction != nf.getMinimumFractionDigits() || maxFraction != nf.getMaximumFractionDigits()) {
                nf = (NumberFormat)nf.clone();
                nf.setMinimumFractionDigits(minFraction);
                nf.setMaximumFractionDigits(maxFraction);
            }
            return nf.format(number);
        } else {
            return String.valueOf(number);
        }
    }

    public static String formatDouble(Double number, boolean localized) {
        // When localized, one to ten fraction digits in the default locale: 2 prints "2.0" and
        // 1/3 prints "0.3333333333".
        return formatNumber(number, 1, 10, localized);
    }


    /**
     * Zero fraction digits when localized, so 1234567 prints with grouping, as "1,234,567" in an
     * English locale.
     */
    public static String formatLong(Long number, boolean localized) {
        return formatNumber(new Double(number.longValue()), 0, 0, localized);
    }

    /**
     * Entries with a null value are left out, keys become their toString, and values go through
     * toTemplateModel, so nested maps and lists become nested hashes and lists.
     */
    private static SimpleHash toTemplateHash(Map raw) {
        SimpleHash hash = new SimpleHash();
        if (raw != null) {
            for (Object item : raw.entrySet()) {
                Map.Entry entry = (Map.Entry)item;
                Object v = entry.getValue();
                if (v != null) {
                    TemplateModel tm = toTemplateModel(v);
                    hash.put(entry.getKey().toString(), tm);
                }
            }
        }

        return hash;
    }

    /**
     * Elements are converted in order, and each result, null included, is passed to add so
     * positions follow the source list.
     */
    private static SimpleList toTemplateList(List raw) {
        SimpleList list = new SimpleList();

        for (Object item : raw) {
            TemplateModel tm = toTemplateModel(item);
            list.add(tm);
        }

        return list;
    }

    /**
     * Dispatches on the runtime type. A NaN Double, and an Integer or Long equal to its MIN_VALUE,
     * are treated as having no value and give null, as does null input; any other type falls back
     * to its toString.
     */
    public static TemplateModel toTemplateModel(Object value) {
        // strings
        if (value instanceof String) {
            return new SimpleScalar((String)value);

            // others
        } else if (value instanceof Map) {
            return toTemplateHash((Map)value);
        } else if (value instanceof List) {
            return toTemplateList((List)value);
        } else if (value instanceof Double) {
            if (!((Double)value).isNaN()) {
                return new SimpleScalar(value.toString());
            } else {
                return null;
            }
        } else if (value instanceof Integer) {
            if (((Integer)value).intValue() != Integer.MIN_VALUE) {
                return new SimpleScalar(value.toString());
            } else {
                return null;
            }
        } else if (value instanceof Long) {
            if (((Long)value).longValue() != Long.MIN_VALUE) {
                return new SimpleScalar(value.toString());
            } else {
                return null;
            }
        } else if (value instanceof DateTime) {
            // A DateTime prints as a date alone when truncated to day precision, and as date and
            // time otherwise, using the patterns given here.
            DateTimeFormat dtf = new DateTimeFormat("MM/DD/YY", "HH:MM:SS AM");
            DateTime dateTime = (DateTime)value;
            if (dateTime.isTruncatedToDayPrecision()) {
                return new SimpleScalar(dtf.formatDate(dateTime));
            } else {
                return new SimpleScalar(dtf.format(dateTime));
            }
        } else if (value != null) {
            return new SimpleScalar(value.toString());
        }

        return null;
    }

    /**
     * Only a '?' after the first character cuts the string, so "a?b" gives "a" while "?b" is
     * returned whole; url must be non-null.
     */
    public static String stripQuery(String url) {
        // strip the query part of the url
        int p;
        if ((p = url.indexOf('?')) > 0) {
            url = url.substring(0, p);
        }

        return url;
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes "+"; if encoding fails the input is returned
     * unchanged.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Decodes UTF-8 and turns "+" into a space; malformed escapes return the input untouched
     * rather than throwing.
     */
    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s; // probably contains a stray % like "50% off"
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Everything after the first '?' is the query, or the whole string when there is none. Pairs
     * split on '&' and then on '=' with trimming; a key without '=' maps to "", only values are
     * URL-decoded, and a later duplicate key overwrites an earlier one. Example: "u?a=1&b&a=x%20y"
     * gives a="x y" and b="".
     */
    public static Map parseQueryString(String queryStringOptionallyWithUrl) {
        int q;
        if ((q = queryStringOptionallyWithUrl.indexOf('?')) >= 0) {
            queryStringOptionallyWithUrl = queryStringOptionallyWithUrl.substring(q + 1);
        }

        Map map = new HashMap();
        String[] pairs = CommonUtils.split(queryStringOptionallyWithUrl, "&");
        for (String pair : pairs) {
            String[] kv = CommonUtils.tokenize(pair, "=", /*trimTokens*/true);
            String k = kv.length > 0 ? kv[0] : null;
            String v = kv.length > 1 ? kv[1] : "";

            if (!isEmpty(k)) {
                if (kv.length > 1) {
                    v = CommonUtils.urlDecode(v);
                }
                map.put(k, v);
            }
        }

        return map;
    }

    /**
     * The query string, when present, is sent as the POST body to the URL without it, so for
     * "u?a=1" the body "a=1" goes to "u"; with no '?' the request is a plain read. The response is
     * decoded with the platform default charset and returned one line per entry without line
     * terminators.
     */
    public static List postForLines(String urlWithQuery) throws IOException {
        // no content to post if url doesn't specify a querystring
        int q = urlWithQuery.indexOf("?");
        boolean hasQS = q != -1;

        String stripped = hasQS ? urlWithQuery.substring(0, q) : urlWithQuery;
        String qs = hasQS ? urlWithQuery.substring(q + 1, urlWithQuery.length()) : null;

        // connect to url and send post data
        URL url = new URL(stripped);
        URLConnection conn = url.openConnection();
        conn.setUseCaches(false);
        OutputStreamWriter osw = null;
        if (hasQS) {
            // setDoOutput must be set before getOutputStream, and the body is written and flushed
            // before getInputStream so the request goes out with it.
            conn.setDoOutput(true);
            osw = new OutputStreamWriter(conn.getOutputStream());
            osw.write(qs);
            osw.flush();
        }

        // parse the response into lines
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        List lines = new ArrayList();
        String line;
        while ((line = rd.readLine()) != null) {
            lines.add(line);
        }

        // osw exists only when a body was written, hence the same hasQS test.
        if (hasQS) {
            osw.close();
        }
        rd.close();

        return lines;
    }



    /**
     * Reads the whole response as text in the platform default charset; an IOException escapes
     * unchecked through sneakyThrow.
     */
    @SuppressWarnings({"NestedAssignment"})
    public static StringBuffer readUrlContent(URL url) {
        return readStream(url, /*binary*/ false);
    }

    /**
     * Reads in chunks of 4096 chars. If the thread is interrupted between chunks, reading stops
     * and null is returned instead of partial content.
     */
    private static StringBuffer readStream(URL url, boolean binary) {
        StringBuffer result = new StringBuffer();
        try {
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            Reader reader = new InputStreamReader(is);
            char[] buff = new char[4096];
            int read = 0;
            while ((read = reader.read(buff)) != -1) {
                // Thread.interrupted clears the flag, so it is set again before returning and
                // callers can still see the interrupt.
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                result.append(buff, 0, read);
            }
            is.close();
        } catch (IOException ioe) {
            // sneakyThrow rethrows the IOException itself; the throw keyword is there only so the
            // compiler sees the method end.
            throw sneakyThrow(ioe);
        }
        return result;
    }

    /**
     * Opens the connection and closes the stream without reading, which is enough to issue the
     * request; a failure is logged and then rethrown unchecked.
     */
    public static void pingUrl(URL url) {
        try {
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            is.close();
        } catch (IOException ioe) {
            Debug.logUnwrapped(ioe);
            throw sneakyThrow(ioe);
        }
    }

    /**
     * A malformed URL is reported through the declared MalformedURLException; read errors come out
     * unchecked, as in readUrlContent.
     */
    public static StringBuffer fetchUrlContent(String url) throws MalformedURLException {
        return readStream(new URL(url), /*binary*/ false);
    }


    /**
     * Case-insensitive substring match on os.name, so "Windows 10" matches.
     */
    public static boolean isWindowsOS() {
        String os = getOS();
        return (os != null && os.toLowerCase().indexOf("win") >= 0);
    }

    public static boolean isMacOS() {
        String os = getOS();
        // Requires "mac " with a trailing space after lowercasing, as in "Mac OS X".
        return (os != null && os.toLowerCase().startsWith("mac "));
    }

    /**
     * Null when the property is absent, which both OS checks guard for.
     */
    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static boolean isCtrlSpace(KeyEvent ke) {
        // Null-safe; true for the space key with Control held, whatever other modifiers are also
        // down.
        return ke != null && ke.getKeyCode() == KeyEvent.VK_SPACE && ke.isControlDown();
    }

    public static boolean isDownArrow(KeyEvent ke) {
        return ke != null && ke.getKeyCode() == KeyEvent.VK_DOWN;
    }

    /**
     * Starts from the current UTC time and adds the default zone's raw and DST offsets, giving
     * local wall-clock time as "HH:mm:ss" with each field padded to two digits, e.g. "09:05:07".
     */
    public static String getCurrentTime() {
        DateTime dateTime = DateTime.getCurrentUTCTime();
        dateTime.setTo(dateTime.getTotalMilliseconds()
                       + Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                       + Calendar.getInstance().get(Calendar.DST_OFFSET));
        DecimalFormat df = new DecimalFormat("00");
        return new StringBuilder().append(df.format(dateTime.getHour())).append(':')
                .append(df.format(dateTime.getMinute())).append(':')
                .append(df.format(dateTime.getSecond()))
                .toString();
    }

    /**
     * Each match is either a single word longer than wrapLen, kept whole, or a run of at most
     * wrapLen characters ending at whitespace or at the end of the text, with the trailing
     * whitespace kept. With wrapLen 5, "aa bb cc" gives "aa bb " and "cc". The dot does not match
     * a line break.
     */
    public static String[] wrapText(String text, int wrapLen) {
        //matches to first word short enough to fit
        String pattern = "(\\S\\S{" + wrapLen + ",}|.{1,"
                         + wrapLen + "})(\\s+|$)";
        Pattern p = Pattern.compile(pattern);
        List brokenLines = new LinkedList();
        Matcher m = p.matcher(text);
        while (m.find()) {
            //get longest possible line
            String match = m.group();
            brokenLines.add(match);
        }
        return (String[])brokenLines.toArray(new String[brokenLines.size()]);
    }

    /**
     * Builds a fixed list of zones sorted by raw offset from west to east, with equal offsets
     * ordered by display name. Raw offset ignores daylight saving, so the order is the same all
     * year; an id the JDK does not know yields GMT rather than null.
     */
    public static TimeZone[] getAvailableTimeZones() {

            List allowedTimeZones = new ArrayList();
            allowedTimeZones.add(TimeZone.getTimeZone("US/Hawaii"));
            allowedTimeZones.add(TimeZone.getTimeZone("US/Alaska"));
            allowedTimeZones.add(TimeZone.getTimeZone("US/Pacific"));
            allowedTimeZones.add(TimeZone.getTimeZone("US/Mountain"));
            allowedTimeZones.add(TimeZone.getTimeZone("US/Central"));
            allowedTimeZones.add(TimeZone.getTimeZone("America/Mexico_City"));
            allowedTimeZones.add(TimeZone.getTimeZone("US/Eastern"));
            allowedTimeZones.add(TimeZone.getTimeZone("Canada/Atlantic"));
            allowedTimeZones.add(TimeZone.getTimeZone("America/Sao_Paulo"));
            allowedTimeZones.add(TimeZone.getTimeZone("America/Santiago"));
            allowedTimeZones.add(TimeZone.getTimeZone("America/Buenos_Aires"));
            allowedTimeZones.add(TimeZone.getTimeZone("Europe/London"));
            allowedTimeZones.add(TimeZone.getTimeZone("Europe/Paris"));
            allowedTimeZones.add(TimeZone.getTimeZone("Europe/Athens"));
            allowedTimeZones.add(TimeZone.getTimeZone("Israel"));
            allowedTimeZones.add(TimeZone.getTimeZone("Africa/Johannesburg"));
            allowedTimeZones.add(TimeZone.getTimeZone("Europe/Moscow"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Baghdad"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Dubai"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Karachi"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Calcutta"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Bangkok"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Chongqing"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Hong_Kong"));
            allowedTimeZones.add(TimeZone.getTimeZone("Asia/Tokyo"));
            allowedTimeZones.add(TimeZone.getTimeZone("Australia/Sydney"));
            allowedTimeZones.add(TimeZone.getTimeZone("Pacific/Auckland"));
            Collections.sort(allowedTimeZones, new Comparator() {
                public int compare(Object object_one, Object object_two) {
                    TimeZone tz1 = (TimeZone)object_one;
                    TimeZone tz2 = (TimeZone)object_two;

                    int offset1 = tz1.getRawOffset();
                    int offset2 = tz2.getRawOffset();

                    if (offset1 > offset2) {
                        return 1;
                    } else if (offset1 < offset2) {
                        return -1;
                    }
                    // offsets are equal compare against displayName
                    Locale locale = languageManager.getLocale();
                    String displayName_one = tz1.getDisplayName(locale);
                    String displayName_two = tz2.getDisplayName(locale);
                    return displayName_one.compareTo(displayName_two);
                }
            });
            return (TimeZone[])allowedTimeZones.toArray(new TimeZone[allowedTimeZones.size()]);
    }

    /**
     * Standard offset of the default zone in milliseconds, without daylight saving, widened from
     * the int that getRawOffset returns.
     */
    public static long getRawUTCOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Letters and digits in the Unicode sense plus $, #, = and %; underscore and dot do not count
     * here.
     */
    public static boolean isIdentifierChar(char ch) {
        return Character.isLetter(ch) || Character.isDigit(ch) || ch == '$' || ch == '#'
               || ch == '=' || ch == '%';
    }


    /**
     * Lowercase hex of the MD5 digest of the string's bytes in the platform default charset, 32
     * characters long. Each byte is masked to 0..255 and given a leading zero below 16, so 0x0A
     * prints "0a". If MD5 is unavailable the result is "" instead of an exception.
     */
    public static String md5Hex(String data) {
        byte[] digest;
        String out = "";
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data.getBytes());
            digest = md.digest();
            for (byte b : digest) {
                String str = Integer.toHexString(0xFF & b);
                if (str.length() == 1) {
                    out += "0" + str;
                } else {
                    out += str;
                }
            }
        } catch (NoSuchAlgorithmException ex) {
        }
        return out;
    }

    /**
     * Uses Swing's HTML parser to keep only the text content, with tags dropped and no line breaks
     * added; if parsing throws IOException, a non-greedy regex strips everything between angle
     * brackets instead.
     */
    public static String htmlToText(String html) {
        Html2Text parser = new Html2Text();
        Reader in = new StringReader(html);
        try {
            parser.parse5(in);
        } catch (IOException e) {
            // best shot - strip any lingering anchors or whatever via a regexp
            return html.replaceAll("\\<.*?\\>", "");
        }
        return parser.getText();

    }

    /**
     * Collects the character data the Swing parser reports. parse5 must run before getText,
     * because it creates the buffer. With keepLineBreaks, <br> and <p> become newlines; the
     * default constructor, which htmlToText uses, adds none.
     */
    static final class Html2Text extends HTMLEditorKit.ParserCallback {
        private StringBuilder text;
        private boolean lineBreaks = false; // replace <br/> or <p/> with \n for people who want to preformat.

        public Html2Text() {
        }
        public Html2Text(boolean keepLineBreaks) {
            lineBreaks = keepLineBreaks;
        }

        /**
         * Each call starts a fresh buffer, so one instance can be reused; the true argument tells
         * the parser to ignore charset directives in the markup.
         */
        public void parse5(Reader in) throws IOException {
            text = new StringBuilder();
            ParserDelegator delegator = new ParserDelegator();
            delegator.parse(in, this, true);
        }

        @Override
        public void handleText(char[] text, int position) {
            this.text.append(text);
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int position) {
            if (lineBreaks) {
                if (tag.equals(HTML.Tag.BR) ||  tag.equals(HTML.Tag.P)) {
                    text.append('\n');
                }
            }
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int position) {
            if (lineBreaks) {
                if (tag.equals(HTML.Tag.BR)  || tag.equals(HTML.Tag.P)) {
                    text.append('\n');
                }
            }
        }

        public String getText() {
            return text.toString();
        }
    }

	/**
	 * Unlike the char-delimited joins, null and blank elements are kept, and null prints as
	 * "null". The separator is added only once output is non-empty, so leading elements that print
	 * as "" get none: ["", "a"] with "," gives "a".
	 */
	public static String join(Iterable collection, String separator) {
		Iterator i = collection.iterator();
		StringBuilder s = new StringBuilder();
		while (i.hasNext()) {
			if (s.length() > 0) {
				s.append(separator);
			}
			s.append(i.next());
		}
		return s.toString();
	}


    /**
     * Lowercase hex left-padded with zeros to padToLength; longer values are not cut, so (255, 1)
     * gives "ff" and (10, 4) gives "000a". A negative int prints as eight hex digits in two's
     * complement.
     */
    public static String toHexPadded(int i, int padToLength) {
        String hex;
        if ((hex = Integer.toHexString(i)).length() >= padToLength) {
            return hex;
        } else {
            StringBuffer padding = new StringBuffer();
            for (int j = hex.length(); j < padToLength; j++) {
                padding.append("0");
            }
            padding.append(hex);
            return padding.toString();
        }
    }

    /**
     * Two hex digits per channel with alpha dropped, so pure red gives "#ff0000".
     */
    public static String colorToHex(java.awt.Color color) {
        return "#"
               + toHexPadded(color.getRed(), 2)
               + toHexPadded(color.getGreen(), 2)
               + toHexPadded(color.getBlue(), 2);

    }

    /**
     * Accepts "#rrggbb" or a bare hex string. After a '#' only the next six characters are kept,
     * so an alpha suffix in "#rrggbbaa" is ignored. Color.decode reads the added "0x" prefix as
     * hex, and text it cannot parse gives null.
     */
    public static java.awt.Color parseColor(String cssColor) {
	    cssColor = (cssColor.startsWith("#") ? cssColor.substring(1, Math.min(cssColor.length(), 7)) : cssColor);
	    cssColor = "0x" + cssColor;

        java.awt.Color color = null;
        try {
            color = java.awt.Color.decode(cssColor);
        } catch (NumberFormatException e) {
            // ignore
        }

        return color;
    }



    /**
     * Modifier names and the key name joined by "+", e.g. "Ctrl+S", with no "+" when there are no
     * modifiers; the names come from the AWT toolkit. A null stroke gives "".
     */
    public static String keyStrokeText(KeyStroke ks) {
        if (ks == null) {
            return "";
        }
        String modifiers = KeyEvent.getKeyModifiersText(ks.getModifiers());
        String keystroke =  modifiers + (isEmpty(modifiers) ? "" : "+") + KeyEvent.getKeyText(ks.getKeyCode());
        return keystroke;
    }

    /**
     * Edits the buffer directly and resumes after each inserted text, so replacement text is never
     * searched again: replacing "a" with "aa" in "aa" gives "aaaa" and stops. Any null argument
     * leaves the buffer untouched.
     */
    public static void replaceAllInPlace(StringBuffer inStringBuffer, String oldString, String newString) {
        if (inStringBuffer != null && oldString != null && newString != null) {
            int startIndex = 0;
            while (startIndex < inStringBuffer.length()) {
                int loc = inStringBuffer.indexOf(oldString, startIndex);
                if (loc != -1) {
                    inStringBuffer.replace(loc, loc + oldString.length(), newString);
                    startIndex = loc + newString.length();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Works on a copy, so origString is left as it is.
     */
    public static String replaceAllCopy(String origString, String oldString, String newString) {
        StringBuffer out = new StringBuffer(origString);
        replaceAllInPlace(out, oldString, newString);
        return out.toString();
    }

    /**
     * Sixteen bytes per row; data.length >> 4 counts the full rows, and a final short row is drawn
     * when bytes remain. For 20 bytes there is one full row at offset 0000 and a 4-byte row at
     * 0010.
     */
    public static String hexDump(byte[] data) {
        int id = 0;

        StringBuilder result = new StringBuilder();

        for (int x = 0, numLines = data.length >> 4; x < numLines; x++, id += 0x10) {
            appendHexRow(result, data, id, 0x10);
        }

        int left = data.length - id;
        if (left > 0) {
            appendHexRow(result, data, id, left);
        }
        return result.toString();
    }

    /**
     * Row layout: a four-digit hex offset and a colon, sixteen two-digit byte columns with an
     * extra space after the eighth, then the same bytes as characters between bars. Missing
     * columns in a short row are padded with spaces so the character column lines up.
     */
    private static void appendHexRow(StringBuilder result, byte[] data,
                                     int i, int l) {
        StringBuilder temp = new StringBuilder();

        // header
        result.append(CommonUtils.toHexPadded(i, 4)).append(":");

        // row
        for (int j = 0; j < 0x10; j++) {
            if (j >= l) {
                result.append("   ");
                temp.append(" ");
            } else {
                // Java bytes are signed, so v runs from -128 to 127; adding 0x100 to negatives
                // gives the unsigned 0..255 for the hex column, so -1 prints "ff".
                int v = data[i + j];
                result.append(" ").append(CommonUtils.toHexPadded(v < 0 ? v + 0x100 : v, 2));

                // ascii
                if (v >= 0x00 && v < 0x20) {
                    temp.append(".");
                } else {
                    temp.append((char)v);
                }
            }
            if (j == 7) {
                result.append(" ");
            }
        }

        // footer
        result.append("  |").append(temp).append("|\n");
    }
    /**
     * Parse an ISO8601-ish date/time string
     *
     * @param dateOrTime - can be in MM/DD/YYYY, MM.DD.YYYY, YYYY-MM-DD or YYYYMMDD format, optionally
     *                   followed by a space and HH:mm:ss
     * @return null on failure, else milliseconds
     */
    public static String parseToMillisString(String dateOrTime) {
        // The millisecond count from DateTime.getTotalMilliseconds as a decimal string, or null
        // when the input cannot be parsed.
        final DateTime date = parseDateString(dateOrTime);
        if (date != null) {
            return String.valueOf(date.getTotalMilliseconds());
        }
        return null;
    }

    /**
     * The date part is split on '/', '-' or '.', tested in that order; with none of them an
     * 8-digit YYYYMMDD is assumed. Dashes read as year, month, day, while slashes and dots read as
     * month, day, year. Any exception, null input included, gives null.
     */
    public static DateTime parseDateString(String dateOrTime) {
        try {
            int t;
            String tleft = dateOrTime;
            String tright = null;

            // parse out time
            if ((t = dateOrTime.indexOf(' ')) != -1) {
                tleft = dateOrTime.substring(0, t);
                tright = dateOrTime.substring(t + 1);
            }
            int hh = 0;
            int mm = 0;
            int ss = 0;
            if (tright != null) {
                // nextToken throws when a field is missing, so a time with only hours and minutes
                // fails as a whole and yields null.
                StringTokenizer ttokens = new StringTokenizer(tright, ":");
                hh = Integer.parseInt(ttokens.nextToken());
                mm = Integer.parseInt(ttokens.nextToken());
                ss = Integer.parseInt(ttokens.nextToken());
            }

            // parse out date
            int month;
            int day;
            int year;
            if (tleft.indexOf('/') != -1) {
                StringTokenizer dtokens = new StringTokenizer(tleft, "/");
                month = Integer.parseInt(dtokens.nextToken());
                day = Integer.parseInt(dtokens.nextToken());
                year = Integer.parseInt(dtokens.nextToken());
            } else if (tleft.indexOf('-') != -1) {
                StringTokenizer dtokens = new StringTokenizer(tleft, "-");
                year = Integer.parseInt(dtokens.nextToken());
                month = Integer.parseInt(dtokens.nextToken());
                day = Integer.parseInt(dtokens.nextToken());
            } else if (tleft.indexOf('.') != -1) {
                StringTokenizer dtokens = new StringTokenizer(tleft, ".");
                month = Integer.parseInt(dtokens.nextToken());
                day = Integer.parseInt(dtokens.nextToken());
                year = Integer.parseInt(dtokens.nextToken());
            } else {
                // With no separator the first four characters are the year, the next two the month
                // and the rest the day; shorter input throws and yields null.
                year = Integer.parseInt(tleft.substring(0, 4));
                month = Integer.parseInt(tleft.substring(4, 6));
                day = Integer.parseInt(tleft.substring(6));
            }

            return new DateTime(year, month, day, hh, mm, ss);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes every whitespace run anywhere in the text, not only at the ends.
     */
    public static String removeWhitespace(String text) {
        return text.replaceAll("\\s+", "");
    }

    /**
     * verifies allowed chars for subject-to-conditions
     *
     * @param inC - charactor to verify
     * @return boolean - return true if charactor is valid and false otherwise.
     * Allowed are all alphanumeric plus space and the following special chars: ~ ` ! @ # $ % ^ & * ( ) _ -
     * + { } [ ] ; ' : < > , . / ? =
     */
    public static boolean isValidChar(char inC) {
        boolean isValidChar = false;

        // Character.isLetterOrDigit accepts letters and digits from any script, not only ASCII;
        // characters such as the double quote, backslash and pipe are outside the listed set.
        if (Character.isLetterOrDigit(inC) || " ~`!@#$%^&*()_-+{}[];':<>,./?=".indexOf(inC) >= 0) {
            isValidChar = true;
        }
        return isValidChar;
    }

    /**
     * Builds a Locale from a string like "en_US"; without an underscore the whole string is the language.
     */
    public static Locale parseLocale(String localeString) {
        // Everything after the first underscore becomes the country, so "en_US_POSIX" gives
        // country "US_POSIX" rather than a variant.
        String language = localeString;
        String country = "";
        int p;
        if ((p = localeString.indexOf('_')) != -1) {
            language = localeString.substring(0, p);
            country = localeString.substring(p + 1);
        }
        return new Locale(language, country);
    }

    /**
     * Returns the first non-empty message along the cause chain, or null if there is none.
     */
    public static String getErrorMessage(Throwable t) {
        // Walks the cause chain outward from t, and blank messages count as absent by the isEmpty
        // rule; t must be non-null.
        do {
            String msg = t.getMessage();
            if (!isEmpty(msg)) {
                return msg;
            }
            t = t.getCause();
        } while (t != null);
        return null;
    }

    /**
     * Returns a param with HTML entities escaped.
     */
    public static String escapeHtml(String str) {
        // Ampersands are replaced first so the entities added for < and > are not escaped again;
        // quotes are left as they are.
        if (str == null) {
            return null;
        } else {
            String out = str.replace("&", "&amp;");
            out = out.replace("<", "&lt;");
            out = out.replace(">", "&gt;");
            return out;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so callers need not declare the checked
        // exception, while the original exception object is thrown unchanged at run time.
        throw (T) thrown;
    }

}
