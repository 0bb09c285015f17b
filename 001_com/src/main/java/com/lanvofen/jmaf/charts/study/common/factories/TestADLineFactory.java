package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.SimpleFieldsCalculator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

/**
 * This is a simple study factory for creating new types of common studies. In this case
 *  it creates a simple AD line.
 *
 */
public final class TestADLineFactory extends CommonStudyFactory
{
    public TestADLineFactory()
    {
        // The study takes no sources and is string based; it builds its own data source from a
        // symbol.
        super( "ADL", "comp.chart.study.adl", 0, true, true, false, StudyPlacement.SEPARATE_PANE );
    }

    /**
     * Not supported: this study acquires its own data source.
     */
    public final Study createStudyFromSources( ChartDataSource[] unusedSources, Session session,
                                                     ChartProperties chartProperties, String studyName )
    {
        // acceptsDataSources always returns false, so this path is rejected.
        throw new IllegalArgumentException();
    }

    /**
     * We specifically acuquire our own datasources
     */
    public final boolean acceptsDataSources( ChartDataSource[] datasources )
    {
        return false;
    }

    public final Study createStudy( Session session, ChartProperties properties, String studyName )
    {
        // Now create a SessionChartDataSource for the exchange we want
        SessionChartDataSource dataSource = new SessionChartDataSource( new RawSymbolName( "$ADD" ), session, properties );

        // Now we can create the new study
        final CommonStudy study =
            new CommonStudy( session, null, new SimpleLiveFormatDef( new FormatDefinition( 2, 1, 1 ), 0 ),
                             dataSource.getTimeZoneOffset(), properties, studyName );

        // Set the name from this factory
        study.setName( getName() );
        // The value 2 matches the SEPARATE_PANE placement passed to super; a value of 1 is used
        // for overlays.
        study.setStudyDefinition( 2 );

        // Define the study (the instrument type plus its style)
        study.setPropertyInfos( new CommonStudyPropertyInfo[]
        {
            new CommonStudyPropertyInfo( "type", RawSymbolName.class, "Type",
                                         new CommonStudyPropertyInfo.ValueDescPair[]
                                             {
                                                 new CommonStudyPropertyInfo.ValueDescPair( new RawSymbolName( "$ADD" ), "NYSE" ),
                                                 new CommonStudyPropertyInfo.ValueDescPair( new RawSymbolName( "$ADDQ" ), "NASDAQ" )
                                             }, new RawSymbolName( "$ADD" )  ),
            new CommonStudyPropertyInfo( "color", Color.class, "Color", Color.red ),
            new CommonStudyPropertyInfo( "plot", CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line ),
            new CommonStudyPropertyInfo( "line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN )
        } );

        study.setErgonomicNameTemplate( "[n] ([d.type])" );

        study.setPropertyInfoLayoutDesc( new String[] { "[n.type][c.type]",
                "[k.common.style][c.color][c.plot][c.line]" } );

        // Set up the calculator that integrates the A/D figures
        study.setStudyCalculatorFactory( new ADLineCalculatorFactory( this, study ) );

        study.setPlotFactory( new CommonStudyPlotFactory( new CommonStudyPlotFactory.CommonStudyPlotInfo[] {
            new CommonStudyPlotFactory.CommonStudyPlotInfo( "plot", StandardFields.defaultValue, "color", "line" )
        } ) );

        return study;
    }

    /**
     * Every call returns a new calculator bound to the same study.
     */
    static final class ADLineCalculatorFactory
        implements IStudyCalculatorFactory
    {
        /**
         * The calculator reads the "type" property from here.
         */
        final CommonStudy study;

        ADLineCalculatorFactory( com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory factory, CommonStudy study ) 
        {
            super();
            this.study = study;
        }

        public final StudyCalculator createCalculator()
        {
            return new ADLineCalculator( this );
        }

        /**
         * Produces a running sum of the close values of the symbol chosen by "type".
         */
        static final class ADLineCalculator extends StudyCalculator
        {
            private CommonStudySeries series;
            private com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory.ADLineCalculatorFactory factory;

            ADLineCalculator( com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory.ADLineCalculatorFactory factory )
            {
                super();
                this.factory = factory;
            }

            @Override
            public final void initialize( IStudyInitializationContext context )
            {
                // Create the series we need to integrate
                this.series = context.createSeriesFrom( context.getTimeSeries( factory.study.getSymbolProperty( "type",
                                                                                    new RawSymbolName( "$ADD" ) ).toString() ),
                                                        new SimpleFieldsCalculator( closeField ) );
            }

            @Override
            public final StudyCalcResult calculate( StudyCalculationContext calcContext )
            {
                StudyCalcResult prevResult;
                // There is no previous result on the first bar, and an invalid one counts as 0. Closes of
                // 100, -50, 30 therefore give 100, 50, 80.
                double prevADLine = Price.validOrZero( ( prevResult = calcContext.getCalcResult( -1 ) ) != null
                                                    ? prevResult.getDouble() : 0.0, 0.0 );

                // Add the current A/D figure
                double currentADLine = prevADLine + Price.validOrZero(
                        series.getNumericValue( closeField, calcContext.getDateTime() ), 0.0 );

                return new StudyCalcResult( currentADLine );
            }
        }
    }
}
