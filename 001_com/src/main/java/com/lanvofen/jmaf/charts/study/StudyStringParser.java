/*
 * Turns a parameter string into an array of typed values, one per entry of types, and falls back
 * to per-position defaults where tokens are missing or cannot be parsed. Field, symbol-name and
 * moving-average types are resolved here, and every other type goes to the inherited parseValue.
 * Instances read a study string token by token, taking a name or parameters from each StudyToken
 * created by createToken.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

public class StudyStringParser extends ChartObjectPropertiesParser
{
    private static final Logger logger = Logger.getLogger( StudyStringParser.class );

    public static Object[] parseParameters( Class types[], TimeSeriesField fields[], String parameters, Object defaultValues[] )
    {
        // Every validation failure is logged and returns null rather than a partial array, so
        // callers must check for null.
        if( types == null || types.length == 0 )
        {
            logger.error( "Types are empty." );
            return null;
        }

        if( CommonUtils.isEmpty( parameters ) )
        {
            logger.error( "Parameters are empty." );
            return null;
        }

        // Defaults are optional; when given they must line up one to one with types, and each
        // non-null default must be an instance of its type, while null defaults are allowed at any
        // position.
        if( defaultValues != null )
        {
            if( defaultValues.length != types.length )
            {
                logger.error( "Types and defaults length does not match [types:" + types.length + ", defaults:" + defaultValues.length + "]" );
                return null;
            }
            for( int ii = 0; ii < types.length; ii++ )
            {
                if( defaultValues[ ii ] != null )
                {
                    if( !types[ ii ].isAssignableFrom( defaultValues[ ii ].getClass() ) )
                    {
                        logger.error( "Types and defaults types does not match [type:" + types[ ii ] + ", default:" + defaultValues[ ii ].getClass() + "]" );
                        return null;
                    }
                }
            }
        }

        try
        {
            String tokens[];
            // A count mismatch is only logged at info level: extra tokens are ignored and missing
            // ones take their defaults, so with three types and two tokens the result is the two
            // parsed tokens plus the third default.
            if( ( tokens = CommonUtils.splitWithDelimiters( parameters, delimiters, true, true ) ).length != types.length )
            {
                logger.info( "Token count does not match expect fields count [token count: " + tokens.length + "; expected: " + types.length + "]" );
            }
            int minLength = Math.min( tokens.length, types.length );

            Object parsedParameters[] = new Object[ types.length ];
            for( int ii = 0; ii < parsedParameters.length; ii++ )
            {
                Object defaultValue = defaultValues == null ? null : defaultValues[ ii ];
                parsedParameters[ ii ] = ii < minLength ? parseParameter( types[ ii ], tokens[ ii ], defaultValue, fields ) : defaultValue;
            }

            return parsedParameters;
        }
        catch( Exception e )
        {
            // Any exception from splitting or parsing, including a failed cast, also yields null.
            logger.error( "Error while parsing parameters", e );
            return null;
        }
    }

    /**
     * TimeSeriesField, RawSymbolName and MovingAverageType get their own handling; all other types
     * are handed to parseValue with the same default.
     */
    private static Object parseParameter( Class type, String token, Object defaultValue, TimeSeriesField fields[] )
    {
        if ( type == TimeSeriesField.class )
        {
            TimeSeriesField field = null;
            if ( !CommonUtils.isEmpty( token ) && fields != null )
            {
                // Names match without regard to case, and the first match wins.
                for ( int ii = 0; ii < fields.length; ii++ )
                {
                    if ( fields[ ii ].getName().equalsIgnoreCase( token ) )
                    {
                        field = fields[ ii ];
                        break;
                    }
                }
                // An unknown name is logged and then falls back to the default, which may be null;
                // an empty token or a null fields array skips the lookup and the log.
                if ( field == null )
                {
                    logger.error( "Input field \"" + token + "\" is invalid or not aplicable for the current chart" );
                }
            }

            if ( field == null && defaultValue != null )
            {
                field = (TimeSeriesField)defaultValue;
            }
            return field;
        }
        else if ( type == RawSymbolName.class )
        {
            RawSymbolName symbolName = null;
            // An empty token is logged as an error even when a default covers it; any non-empty
            // token goes straight to the RawSymbolName constructor.
            if ( CommonUtils.isEmpty( token ) )
            {
                logger.error( "Empty RawSymbolName parameter" );
                if ( defaultValue != null )
                {
                    symbolName = (RawSymbolName)defaultValue;
                }
            }
            else
            {
                symbolName = new RawSymbolName( token );
            }
            return symbolName;
        }
        else if ( type == MovingAverageType.class )
        {
            MovingAverageType maType = null;
            if( !CommonUtils.isEmpty( token ) )
            {
                // Parse failures are caught here so one bad type name only falls back to the
                // default instead of making the whole parameter list null.
                try
                {
                    maType = MovingAverageType.parse( token );
                }
                catch( Exception e )
                {
                    logger.error( "Invalid moving average type parameter " + token );
                    maType = null;
                }
            }
            if ( maType == null && defaultValue != null )
            {
                maType = (MovingAverageType)defaultValue;
            }
            return maType;
        }
        else
        {
            return parseValue( type, token, defaultValue );
        }
    }

    public StudyStringParser( String params )
    {
        super( params, false );
        // The inherited valid flag, set by the superclass parse, must be true when asserts are
        // enabled.
        if ( Debug.assertsEnabled )
            Debug.assertTrue( valid );
    }

    /**
     * Each call consumes one token, so calling parseStudyName and then parseStudyParameters reads
     * two different tokens; both return null once tokens run out.
     */
    public final String parseStudyName()
    {
        StudyToken token = (StudyToken) nextToken();
        if ( token == null )
            return null;
        return token.getName();
    }

    public final String parseStudyParameters()
    {
        StudyToken token = (StudyToken) nextToken();
        if ( token == null )
            return null;
        return token.getParameters();
    }

    /**
     * Makes the base parser produce StudyToken objects, which both parse methods cast nextToken
     * results to.
     */
    @Override
    protected final Object createToken( String name, String params )
    {
        return new StudyToken( name, params, null );
    }
}
