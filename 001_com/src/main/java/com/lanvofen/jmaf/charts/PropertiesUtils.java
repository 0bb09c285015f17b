/*
 * Builds and merges chart object parameters from the shared ChartObjectDefaultProperties.
 * extractParameters starts from a copy of the starter values and applies three sources in order:
 * the theme, the user defaults and the given serialized string, each later one overriding.
 * buildParameterString picks tokens from the user default string and falls back to the given
 * values.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.study.StudyStringParser;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

public class PropertiesUtils {
    private static final Logger logger;
    private static final String separator;
    private static ChartObjectDefaultProperties defaultProperties;

    public static String getDefaultParameters(final String objectName, final int index, final Object value) {
        // The index argument is not used; token 0 is always taken. For example, a default string
        // "14, close" gives "14".
        return buildParameterString(objectName, new int[] { 0 }, new Object[] { value });
    }

    private static String buildParameterString(final String objectName, final int[] index, final Object[] defaultValues) {
        String result = null;
        final String defaultParameters = PropertiesUtils.defaultProperties.getDefault(objectName);
        if (!CommonUtils.isEmpty((Object) defaultParameters)) {
            try {
                // Tokens are split on the comma; an index past the last token throws, and the
                // catch falls back to the supplied values.
                final String[] defaultTokens = defaultParameters.split(PropertiesUtils.separator);
                for (final int index2 : index) {
                    // Picked tokens are joined with ", "; tokens after the first keep any leading
                    // spaces from the default string.
                    result = ((result == null) ? "" : (result + PropertiesUtils.separator + " ")) + defaultTokens[index2];
                }
            } catch (Exception err) {
                PropertiesUtils.logger.error("Error while extracting parameters for " + objectName, err);
                result = null;
            }
        }
        if (result == null) {
            try {
                // Values are joined with ", "; an empty defaultValues array leaves result null.
                for (final Object value : defaultValues) {
                    result = ((result == null) ? "" : (result + PropertiesUtils.separator + " ")) + value;
                }
            } catch (Exception err) {
                PropertiesUtils.logger.error("Error while extracting default parameters " + objectName, err);
                result = "";
            }
        }
        return result;
    }

    public static Object[] extractParameters(final String name, final String serializableProperties, final ChartDataSource dataSource, final Class[] themeParameters, final Class[] defaultParameters, final Class[] serializableParameters, final Object[] starterValues) {
        Object[] defaultValues = new Object[starterValues.length];
        // Working on a copy keeps the caller's starterValues array unchanged.
        System.arraycopy(starterValues, 0, defaultValues, 0, defaultValues.length);
        String properties = null;
        PropertiesUtils.logger.info("Extracting theme parameters for " + name);
        properties = PropertiesUtils.defaultProperties.getTheme(name);
        if (!CommonUtils.isEmpty((Object) properties)) {
            final Object[] tempValues = new Object[themeParameters.length];
            // Theme values fill the last themeParameters.length slots: five starter values and two
            // theme types give slots 3 and 4. themeParameters must not be longer than
            // starterValues.
            System.arraycopy(defaultValues, defaultValues.length - tempValues.length, tempValues, 0, tempValues.length);
            final Object[] parsedValues = ChartObjectPropertiesParser.parseWithDefaults(themeParameters, properties, tempValues);
            if (parsedValues != null) {
                // A null parse result keeps the values from the previous step.
                System.arraycopy(parsedValues, 0, defaultValues, defaultValues.length - tempValues.length, tempValues.length);
            }
        }
        PropertiesUtils.logger.info("Extracting user defined parameters for " + name);
        properties = PropertiesUtils.defaultProperties.getDefault(name);
        if (!CommonUtils.isEmpty((Object) properties)) {
            final Object[] tempValues = new Object[defaultParameters.length];
            // User defaults are aligned to the tail of the array in the same way, and the data
            // source's fields are passed when a data source is given.
            System.arraycopy(defaultValues, defaultValues.length - tempValues.length, tempValues, 0, tempValues.length);
            final Object[] parsedValues = StudyStringParser.parseParameters(defaultParameters, (dataSource == null) ? null : dataSource.getFields(), properties, tempValues);
            if (parsedValues != null) {
                System.arraycopy(parsedValues, 0, defaultValues, defaultValues.length - tempValues.length, tempValues.length);
            }
        }
        PropertiesUtils.logger.info("Extracting serialize parameters for " + name);
        properties = serializableProperties;
        if (!CommonUtils.isEmpty((Object) properties)) {
            // The serialized string is parsed over the whole array, and the parse result replaces
            // it outright.
            defaultValues = StudyStringParser.parseParameters(serializableParameters, (dataSource == null) ? null : dataSource.getFields(), properties, defaultValues);
        }
        PropertiesUtils.logger.info("END Extracting parameters for " + name);
        return defaultValues;
    }

    static {
        logger = Logger.getLogger(PropertiesUtils.class);
        // The separator is a single comma.
        separator = String.valueOf(',');
        PropertiesUtils.defaultProperties = ChartObjectDefaultProperties.getInstance();
    }
}
