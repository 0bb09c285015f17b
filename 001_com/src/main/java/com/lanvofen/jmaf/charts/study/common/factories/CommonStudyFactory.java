package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p/>
 * This is an ABC for creating commom-based studies, and should be uses
 *  in conjunction with CommonStudy class. This class provides the default
 *  implementation for the basics of the functionality.
 * <p/>
 *
 */
public abstract class CommonStudyFactory implements StudyFactory
{
    /**
     * Shared by all factories; used to resolve descriptionKey each time getDescription is called.
     */
    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    private String name;
    private String descriptionKey;
    private int dataSourceCount = 0;
    private boolean aggregationCompatible = true;
    private boolean basedOnStringAndAggregation = true;
    private boolean rewireable = false;
    private StudyPlacement studyPlacement = StudyPlacement.SEPARATE_PANE;

    /**
     * Copied onto each study built by SimpleDataSourceBasedStudyFactory. It is null until
     * setSerializedDesc35Template is called.
     */
    protected String serializedDesc35Template = null;
    /**
     * When this is null or empty, studies fall back to serializedDesc35Template as their defaults
     * template.
     */
    protected String defaultsDesc35Template = null;

    /**
     * Passed into each CommonStudy that SimpleDataSourceBasedStudyFactory builds. It stays null
     * unless a subclass assigns it.
     */
    protected MultiLayerStudy multiLayerStudy = null;

    /**
     * Creates an instance of this class with the given properties.
     */
    public CommonStudyFactory( String name, String descriptionKey, int dataSourceCount,
                               boolean aggregationCompatible, boolean basedOnStringAndAggregation,
                               boolean rewireable, StudyPlacement studyPlacement )
    {
        this.name = name;
        this.descriptionKey = descriptionKey;
        this.dataSourceCount = dataSourceCount;
        this.aggregationCompatible = aggregationCompatible;
        this.basedOnStringAndAggregation = basedOnStringAndAggregation;
        this.rewireable = rewireable;
        this.studyPlacement = studyPlacement;
    }

    /**
     * Returns the name for the study to be created from this factory
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the localized description of the study, followed by its default
     *  parameters if there are any.
     */
    public String getDescription()
    {
        String desc = languageManager.getText( descriptionKey );
        String defaultParamString;
        // The suffix is added only when a non-empty parameter string exists. For example, "<desc>"
        // becomes "<desc> (14)".
        if( !CommonUtils.isEmpty( ( Object ) ( defaultParamString = getDefaultParamString() ) ) )
        {
            desc += " (" + defaultParamString + ")";
        }
        return desc;
    }

    /**
     * Returns the number of data sources needed for this study
     */
    public int getDataSourceCount()
    {
        return dataSourceCount;
    }

    /**
     * <p/>
     * Utility method which checks if the first source of the given ChartDataSource[] array
     *  contains both the high and the low field.
     * <p/>
     */
    protected static boolean hasStandardFields( ChartDataSource[] dataSources )
    {
        // A null or empty array counts as lacking the fields. Only the first source is examined.
        if( dataSources == null || dataSources.length <= 0 ) return false;

        TimeSeriesField[] fields = dataSources[ 0 ].getFields();
        // Both high and low must be present; -1 from either lookup means that field is absent.
        if( ( ArrayUtil.indexOfIdentical( fields, StandardFields.high ) == -1 ) ||
            ( ArrayUtil.indexOfIdentical( fields, StandardFields.low ) == -1 ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the items in the study are aggregation compatible, false otherwise.
     */
    public final boolean isAggregationCompatible()
    {
        return aggregationCompatible;
    }

    /**
     * Returns true if the items in the study are based on string raw symbol name and aggregation scheme,
     * false otherwise.
     */
    public boolean isBasedOnStringAndAggregation()
    {
        return basedOnStringAndAggregation;
    }

    /**
     * Returns true if the study can be rewired to a different datasource, false otherwise
     */
    public boolean isRewireable()
    {
        return rewireable;
    }

    /**
     * Returns the StudyPlacement enum describing if the study should normally appear in
     * its own pane or inline with the source.
     */
    public StudyPlacement getStudyPlacement()
    {
        return studyPlacement;
    }

    /**
     * Gets the LiveFormatDef for the given source, or null to use the source's own format.
     */
    public LiveFormatDef getLiveFormatDef( ChartDataSource source )
    {
        // The default null makes SimpleDataSourceBasedStudyFactory use dataSource.getFormatDef().
        return null;
    }

    public void setSerializedDesc35Template( String template )
    {
        serializedDesc35Template = template;
    }

    public void setDefaultsDesc35Template( String template )
    {
        defaultsDesc35Template = template;
    }

    /**
     * Returns the description with parameters, of the defaults. The string may have
     *  bracketed sections, each of which has one default value per bracket.
     */
    protected String getDefaultParamStringTemplate()
    {
        // The default null makes getDefaultParamString return null, so getDescription adds no
        // suffix.
        return null;
    }

    protected Object[] getDefaultParamStringValues()
    {
        // When this is null, each bracket resolves to the user default or, failing that, to its
        // own key.
        return null;
    }

    /**
     * Each "[key]" in the template is filled from the user default saved under this factory's
     * name, then from getDefaultParamStringValues by position, then with the key itself. For
     * example, template "[period], [dev]" with values {"20","2.0"} and user default
     * "__V2|period=30" gives "30, 2.0".
     */
    protected String getDefaultParamString()
    {
        String defaultTemplate;

        if( CommonUtils.isEmpty( ( Object ) ( defaultTemplate = getDefaultParamStringTemplate() ) ) )
        {
            return null;
        }

        Object[] defaultValues = getDefaultParamStringValues();

        Map lookup = new HashMap();

        String userDefaultString = ChartObjectDefaultProperties.getInstance().getDefault( name );
        // The "__V2|" prefix is stripped so it is not parsed as a key of its own.
        if( userDefaultString != null && userDefaultString.startsWith( "__V2|" ) )
        {
            userDefaultString = userDefaultString.substring( "__V2|".length() );
        }

        String[] propPairs = CommonUtils.split( userDefaultString, "|" );
        for( int i = 0, until = propPairs.length; i < until; i++ )
        {
            String propPair = propPairs[ i ];
            String[] keyAndVal = CommonUtils.split( propPair, "=" );
            // A pair with more than one "=" is skipped. A bare key with no "=" maps to "".
            if( keyAndVal.length <= 0 || keyAndVal.length > 2 ) continue;
            lookup.put( keyAndVal[ 0 ], keyAndVal.length > 1 ? keyAndVal[ 1 ] : "" );
        }

        StringBuilder builder = new StringBuilder();
        // The delimiters come back as tokens, so "[" marks the next token as a key and "]" is
        // dropped.
        StringTokenizer replacer = new StringTokenizer( defaultTemplate, "[]", true );
        boolean wasLeftSep = false;
        for( int valIndex = 0; replacer.hasMoreTokens(); )
        {
            String token = replacer.nextToken();
            boolean isLeftSep = "[".equals( token );
            boolean isRightSep = "]".equals( token );

            if( wasLeftSep )
            {
                // Text token
                String key = token;
                String prop = ( String ) lookup.get( key );

                // The positional fallback counts bracketed keys only, so the second "[...]" uses
                // defaultValues[1] whatever text lies between the brackets.
                if( prop == null && defaultValues != null && valIndex < defaultValues.length )
                    prop = defaultValues[ valIndex ].toString();

                // Fall back to the key if the property is still null
                prop = CommonUtils.stringOrDefault( ( Object ) prop, key );

                builder.append( prop );
                valIndex++;
            }
            else
            {
                // Not part of bracket
                if( !isLeftSep && !isRightSep )
                {
                    // Literal text outside brackets, such as ", ", is copied through unchanged.
                    builder.append( token );
                }
            }

            wasLeftSep = isLeftSep;
        }

        return builder.toString();
    }
}
