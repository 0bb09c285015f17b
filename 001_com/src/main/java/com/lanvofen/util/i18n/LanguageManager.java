/*
 * Keeps one shared LanguageManager that holds the current locale and the ResourceBundle used for
 * every translation. initialize, reached directly or through getInstance and initDefault, picks
 * the locale and builds the bundle, either straight from the messages bundle or, when overrides
 * are given, by merging a classpath properties file, that bundle and the overrides into properties
 * text that createBundle parses back. Every lookup lower-cases the key and ends in lookup, and the
 * many alias methods only route to getText, getCommonText, lookup or format3. The static methods
 * synchronize on the class, while lookups read the bundle without locking.
 */
package com.lanvofen.util.i18n;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.ClassLoaderUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringInputStream;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * This class deals with locale and the loading of i18n message files that contain translations.
 * It offers methods to find and format messages.
 */
public class LanguageManager {
    private static final Logger LOG = Logger.getLogger(LanguageManager.class);
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
    private boolean initialized = false;
    private Locale locale = DEFAULT_LOCALE;
    private ResourceBundle bundle = null;

    /**
     * Static fields are set in textual order and the constructor fills these maps, so they must be
     * created before INSTANCE.
     */
    private static final Map countryToLocale = new HashMap();
    private static final Map localeToCountry = new HashMap();

    /**
     * Built while the class loads but left uninitialized, with a null bundle, until initialize
     * runs.
     */
    private static final LanguageManager INSTANCE = new LanguageManager();

    private LanguageManager() {
        countryToLocale.put("CN", "zh_CN");
        countryToLocale.put("TW", "zh_TW");
        localeToCountry.put("zh_CN", "CN");
        localeToCountry.put("zh_TW", "TW");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the singleton instance of this object, after ensuring initalization with the
     * default locale/language by calling the initDefault() static method.  If the singleton
     * is already initialized, then this method just returns the existing instance without
     * any further side effects.
     */
    public synchronized static LanguageManager getInstance() {
        // Only the first call, or the first after invalidate, builds a bundle, and it always uses
        // the default locale rather than the one last set.
        if (!INSTANCE.isInitialized()) {
            LanguageManager.initDefault();
        }
        return INSTANCE;
    }

    /**
     * Initializes the singleton with the language of the default locale.
     */
    public synchronized static void initDefault() {
        // Passes "en", the language of Locale.ENGLISH.
        initForLanguage(DEFAULT_LOCALE.getLanguage());
    }

    /**
     * Initializes using the given language code by delegating initialization to the two
     * arg call to initialize(String, Properties) with a null second argument.
     */
    private synchronized static void initForLanguage(String lang) {
        initialize(lang, (Properties) null);
    }

    /**
     * Initializes/re-initializes using the given locale string, unless already initialized
     * for that locale and no overrides are given.  Afterwards the color chooser texts in the
     * UIManager defaults are set from the translations.  The properties argument, when
     * provided, is a set of mappings from keys to literal translations which will act
     * as overrides of any translations in the default translation resource file for the
     * given locale.
     *
     * @param localeStr The string locale name like "en_CA".
     * @param overrides Optional explicit mappings for translations that are to be used
     *                  in place of those given in the default language translation file.
     */
    public static synchronized void initialize(String localeStr, Properties overrides) {
        LanguageManager instance = INSTANCE;
        // Rebuilds when uninitialized, when localeStr differs from the current locale's toString
        // text, or whenever overrides are given; a string that differs only in form, such as
        // "en_ca" against "en_CA", still triggers a rebuild.
        if (!instance.initialized || !localeStr.equals(instance.locale.toString()) || overrides != null) {
            LOG.trace("Init Lanugage Manager for (" + localeStr + ", " + overrides + ")");

            instance.initialized = true;
            instance.locale = CommonUtils.parseLocale(localeStr);

            // Cleared first so the check below can tell whether the override path produced a
            // bundle.
            instance.bundle = null;
            if (overrides != null) {
                // After merging, overrides win, then the exact locale's properties file, and the
                // bundle, with its parent-locale fallbacks, fills only keys that are still
                // missing.
                Properties mergedProperties     = instance.loadMessageProperties();
                ResourceBundle baseBundle       = ResourceBundle.getBundle("com.lanvofen.livecharts.resources.data.i18n.messages", instance.locale);
                for (Enumeration keys = baseBundle.getKeys(); keys.hasMoreElements(); ) {
                    String key = (String) keys.nextElement();
                    if (!mergedProperties.containsKey(key)) {
                        mergedProperties.setProperty(key, baseBundle.getString(key));
                    }
                }
                // putAll replaces any value from the file or the bundle with the override's value.
                mergedProperties.putAll(overrides);
                // createBundle returns null when the text cannot be read back, which sends control
                // to the plain bundle below.
                instance.bundle                 = instance.createBundle(mergedProperties);
            }
            if (instance.bundle == null) {
                // getBundle throws MissingResourceException when no messages bundle exists for the
                // locale or its fallbacks.
                instance.bundle = ResourceBundle.getBundle("com.lanvofen.livecharts.resources.data.i18n.messages", instance.locale);
            }

            // Both labels go through lookup, so their bundle keys must be lower case; the
            // recent-colors label becomes empty when its key is missing.
            UIManager.getDefaults().put("ColorChooser.swatchesNameText", instance.lookup("comp.colpick.swatches", "Swatches"));
            UIManager.getDefaults().put("ColorChooser.swatchesRecentText", instance.lookup("comp.colpick.recent", ""));
        }
    }

    /**
     * Returns the language+country locale string for a given country code, or the
     * country code itself if there is no specific mapping for it.
     */
    public static String localeForCountry(String code) {
        // "CN" maps to "zh_CN"; an unmapped code such as "DE" is returned unchanged.
        String localeStr = (String) countryToLocale.get(code);
        return (localeStr == null) ? code : localeStr;
    }

    /**
     * Returns the country code for a language+country locale string, or the
     * locale string itself if there is no specific mapping for it.
     */
    public static String countryForLocale(String localeStr) {
        // "zh_TW" gives "TW"; an unmapped string such as "fr_FR" is returned unchanged.
        String code = (String) localeToCountry.get(localeStr);
        return (code == null) ? localeStr : code;
    }

    /**
     * This method will do a translation on any object you pass it, first checking if the
     * object supports translation by being an instance of the I18nAware interface, and if
     * so then it delegates translation to I18nAware.  If it is not I18nAware, then simply
     * toString is applied and the un-translated String is returned.
     */
    public static String translateAny(Object anything) {
        // A null argument is not I18nAware, so it reaches toString and throws
        // NullPointerException.
        return (anything instanceof I18nAware) ? ((I18nAware) anything).translate() : anything.toString();
    }

   /**
    * Marks the manager as uninitialized, so that the next getInstance()
    * call initializes it again.
    */
    public final void invalidate() {
        // The current bundle and locale stay in place and keep answering lookups until the next
        // getInstance, which resets to the default locale.
        initialized = false;
    }

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Loads translations from a translations file for the currently
     * set locale and return its Properties contents.  Returns
     * an empty Properties object on load error or file not found.
     *
     * @return Properties mapping keys to translated text.
     */
    private Properties loadMessageProperties() {
        // Turns the bundle base name into a resource path, giving
        // com/lanvofen/livecharts/resources/data/i18n/messages_de_DE.properties for locale de_DE;
        // only that exact locale file is read, with no parent fallback.
        String commonPath = "com.lanvofen.livecharts.resources.data.i18n.messages".replace(".", "/");

        try {
            Properties properties = new Properties();
            String propertiesFileName = commonPath + "_" + locale.toString() + ".properties";

            Class clazz = ClassLoaderUtil.class;
            String name = propertiesFileName;
            Class callerClass = clazz;

            // Tries the thread's context class loader first, then the class loader of
            // ClassLoaderUtil.
            URL url = Thread.currentThread().getContextClassLoader().getResource(name);
            if (url == null)
                url = ClassLoaderUtil.class.getClassLoader().getResource(name);

            if (url == null && callerClass != null) {
                ClassLoader loader = callerClass.getClassLoader();

                if (loader != null) {
                    url = loader.getResource(name);
                }
            }

            // A missing file is not an error: the empty result leaves the merge to the bundle and
            // the overrides.
            if (url == null) {
                return properties;
            }

            // Properties.load reads a byte stream as ISO-8859-1, so other characters in the file
            // must be written as backslash-u escapes.
            properties.load(url.openStream());

            return properties;
        }
        catch (IOException e) {
            // Read failures are logged and then treated like a missing file.
            LOG.error("", e);
            return new Properties();
        }
    }

    private PropertyResourceBundle createBundle(Properties properties) {
        StringBuilder sb = new StringBuilder();

        // Writes each entry as a key=value line; only values are escaped, so a key containing =,
        // :, whitespace or a backslash would be parsed as a different key.
        for (Enumeration i = properties.keys(); i.hasMoreElements(); ) {
            String key = (String)i.nextElement();
            String value = (String)properties.get(key);
            sb.append(key).append("=").append(escapeProperty(value, false, true)).append('\n');
        }

        try {
            // Parsing the text back is how the merged Properties become a ResourceBundle;
            // escapeProperty leaves only printable ASCII in the values.
            return new PropertyResourceBundle(new StringInputStream(sb.toString()));
        }
        catch (IOException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * Returns the translation of the key, looked up in lower case for the
     * current locale, or if there is no translation for the key, just returns defaultVal.
     */
    public final String lookup(String key, String defaultVal) {
        // A null key returns null even when defaultVal is set.
        if (key == null) {
            return null;
        }

        // Keys are matched in lower case using the current locale's casing rules, so bundle keys
        // must be stored in lower case; defaultVal is returned as given, not lower-cased.
        key = key.toLowerCase(getLocale());

        try {
            // getString throws MissingResourceException for an unknown key, which turns into
            // defaultVal here.
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            return defaultVal;
        }
    }

    /**
     * Returns the translation of the message with the given key
     * to the string for the current locale used by the
     * language manager.  Returns the given key if the
     * message does not exist.
     *
     * @param key Key to be translated to another language
     */
    public final String getText(String key) {
        // getText("Menu.File") looks up "menu.file" but returns "Menu.File" unchanged when no
        // translation exists.
        return lookup(key, key);
    }

    /**
     * Returns the translation of the common string with the given key
     * to the string for the current locale used by the
     * language manager.  Returns the given key if the
     * string does not exist.
     *
     * @param key Key to be translated to another language
     */
    public final String getCommonText(String key) {
        // getCommonText("ok") looks up "common.ok" and falls back to plain "ok", without the
        // prefix.
        return lookup("common." + key, key);
    }

    /**
     * Formats a message already loaded from bundle to the string for the current locale used by the
     * language manager. If the message does not exist, returns the given key followed by the
     * parameters separated by spaces.
     *
     * @param key Key to be translated to another language
     * @param params An object array of parameters applied to formatting
     */
    public final String format3(String key, Object... params) {
        // A null default lets a missing pattern be told apart from a found one.
        String pattern = lookup(key, null);
        if (pattern != null) {
            // double single quotes so that they appear literally in the output
            pattern = pattern.replaceAll("'", "''");

            // Because every quote has been doubled, quotes can no longer protect braces, so each
            // {n} is always a placeholder; "Can't open {0}" with "a.txt" gives "Can't open a.txt".
            MessageFormat messageFormat = new MessageFormat(pattern);

            return messageFormat.format(params);
        }
        else {
            // format3("err.io", "a", 3) with no such key gives "err.io a 3", keeping the key's
            // original case.
            StringBuffer sb = new StringBuffer(key);
            for (Object param : params) {
                sb.append(" ").append(param);
            }
            return sb.toString();
        }
    }

    /**
     * Formats a common message already loaded from bundle to the string for the current locale used by the
     * language manager. If the message does not exist, returns the given key followed by the
     * parameters separated by spaces.
     *
     * @param key Key to be translated to another language
     * @param params an object array of parameters applied to formatting
     */
    public final String formatCommon(String key, Object... params) {
        // The fallback text here starts with the prefixed key, so a missing formatCommon("saved")
        // gives "common.saved" plus the parameters, unlike getCommonText.
        return format3("common." + key, params);
    }

    // Other names the callers use: full keys go to getText, short common words to
    // getCommonText, patterns to format3.

    public final String getString(String key) { return getText(key); }
    public final String getMessage(String key) { return getText(key); }
    public final String getLocalString(String key) { return getText(key); }
    public final String getLabel(String key) { return getCommonText(key); }
    public final String getWord(String key) { return getCommonText(key); }
    public final String getLiteral(String key) { return getCommonText(key); }
    public final String getButtonText(String key) { return getCommonText(key); }
    /**
     * Unlike I18nAware.translate(), this takes a key and adds the common. prefix as getCommonText
     * does.
     */
    public final String translate(String key) { return getCommonText(key); }
    public final String commonText(String key) { return getCommonText(key); }
    public final String getCommonString(String key) { return getCommonText(key); }
    public final String getMenuString(String key) { return getCommonText(key); }
    /**
     * defaultVal comes back as given when the lower-cased key is missing.
     */
    public final String getStringOrDefault(String key, String defaultVal) { return lookup(key, defaultVal); }
    /**
     * A call with only a key, getString("k"), picks the one-argument overload and goes to getText,
     * so it never passes through MessageFormat.
     */
    public final String getString(String key, Object... params) { return format3(key, params); }
    public final String getMessage(String key, Object... params) { return format3(key, params); }
    public final String format(String key, Object... params) { return format3(key, params); }
    public final String formatString(String key, Object... params) { return format3(key, params); }
    public final String formatMessage(String key, Object... params) { return format3(key, params); }
    public final String formatText(String key, Object... params) { return format3(key, params); }
    /**
     * The param's static type is Object, so even an array reaches format3 as a single parameter
     * instead of being spread into several.
     */
    public final String formatSingle(String key, Object param) { return format3(key, param); }
    public final String getFormattedString(String key, Object... params) { return format3(key, params); }
    public final String getFormattedText(String key, Object... params) { return format3(key, params); }
    public final String getFormattedMessage(String key, Object... params) { return format3(key, params); }
    public final String formatCommonString(String key, Object... params) { return formatCommon(key, params); }

    /**
     * Returns an array of translations for the given keys.
     */
    public final String[] getTexts(String... keys) {
        // An empty prefix leaves each key as given.
        return getTextsWithPrefix("", keys);
    }

    /**
     * Chosen only when an explicit String[] is passed; getTexts("a", "b") matches the varargs form
     * and looks up both as keys.
     */
    public final String[] getTexts(String prefix, String[] keys) {
        return getTextsWithPrefix(prefix, keys);
    }

    /**
     * Returns an array of translations for the given keys with the given prefix.
     */
    public final String[] getTextsWithPrefix(String prefix, String[] keys) {
        // Null counts as no prefix.
        if (prefix == null) {
            prefix = "";
        }

        // A non-empty prefix is trimmed and given a trailing dot: " menu " becomes "menu.", so key
        // "open" is looked up as "menu.open".
        if (!prefix.equals("")) {
            prefix = prefix.trim();

            if (!prefix.endsWith(".")) {
                prefix = prefix + ".";
            }
        }

        String[] translations = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            String key = prefix + keys[i];
            // Each missing key falls back to its prefixed form, such as "menu.open".
            translations[i] = lookup(key, key);
        }

        return translations;
    }

    /**
     * Returns an array of common translations for the given keys.
     */
    public final String[] getCommonTexts(String... keys) {
        // The prefix already ends with a dot, so the keys are appended as they are.
        return getTextsWithPrefix("common.", keys);
    }

    /**
     * Returns the language in which the application is currently running.
     */
    public String getLang() {
        // For locale zh_CN this gives "zh", while getLocaleString gives "zh_CN".
        return locale.getLanguage();
    }

    /**
     * Returns the locale in which the application is currently running.
     */
    public String getLocaleString() {
        return locale.toString();
    }

    /**
     * Returns the locale in which the application is currently running.
     *
     * @return The Locale object used by this manager's bundle.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Converts unicodes to encoded &#92;uxxxx and escapes
     * special characters with a preceding slash.  A space at the beginning
     * and characters outside the printable ASCII range are always escaped.
     *
     * @param str  the string to escape
     * @param escapeSpace not used
     * @param escapeUnicode not used
     * @return the escaped string
     * @throws NullPointerException if str is null
     */
    private static String escapeProperty(String str, boolean escapeSpace, boolean escapeUnicode) {
        int sz = str.length();
        // A negative result means the shift overflowed for a very long string, and the capacity is
        // clamped.
        int bufLen = sz << 1; // Expect unicode to be escaped
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        StringBuffer buffer = new StringBuffer(bufLen);
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            // handle unicode
            if (ch > 61 && ch < 127) {
                // Characters above 61 and below 127 are copied as they are, with only a backslash
                // doubled; 'a' copies unchanged, while '=', ':', space and digits go to the
                // switch.
                if (ch == '\\') {
                    buffer.append('\\');
                    buffer.append('\\');
                } else {
                    buffer.append(ch);
                }
                continue;
            }
            switch (ch) {
                case ' ' :
                    // Only a leading space gets a backslash, because a properties parser drops
                    // whitespace at the start of a value; inner spaces stay as they are.
                    if (i == 0) {
                        buffer.append('\\');
                    }
                    buffer.append(' ');
                    break;
                case '\t' :
                    buffer.append('\\');
                    buffer.append('t');
                    break;
                case '\n' :
                    buffer.append('\\');
                    buffer.append('n');
                    break;
                case '\r' :
                    buffer.append('\\');
                    buffer.append('r');
                    break;
                case '\f' :
                    buffer.append('\\');
                    buffer.append('f');
                    break;
                case '=' :
                case ':' :
                case '#' :
                case '!' :
                    // The parser removes the added backslash again, so "a=b" is written with a
                    // backslash before the = and read back as "a=b".
                    buffer.append('\\');
                    buffer.append(ch);
                    break;
                default :
                    // Control characters and everything above 126 become a backslash-u escape of
                    // four hex digits, high nibble first; 'é' (0xE9) becomes backslash-u 00E9.
                    if ((ch < 32) || (ch > 126)) {
                        buffer.append('\\');
                        buffer.append('u');
                        buffer.append(toHexDigit(ch >> 12 & 15));
                        buffer.append(toHexDigit(ch >> 8 & 15));
                        buffer.append(toHexDigit(ch >> 4 & 15));
                        buffer.append(toHexDigit(ch & 15));
                    } else {
                        buffer.append(ch);
                    }
            }
        }
        return buffer.toString();
    }

    /**
     * 0-15 to char 0-F
     *
     * @param nibble
     * @return char representation
     */
    private static char toHexDigit(int nibble) {
        // Masking keeps the index within 0 to 15; 0xE9 >> 4 & 15 is 14, which gives 'E'.
        return HEX_DIGITS[nibble & 15];
    }
    /**
     * Static fields are set in textual order, so this array is set after INSTANCE; that holds only
     * because the constructor never reaches escapeProperty.
     */
    private static final char HEX_DIGITS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
