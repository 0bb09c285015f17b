package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.SimpleFieldsCalculator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.util.Price;

/**
 * Produces a running sum of the close values of the symbol chosen by "type".
 */
final class TestADLineFactory$1$1 extends StudyCalculator
{
    private CommonStudySeries series;
    private com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory$1 factory;

    TestADLineFactory$1$1( com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory$1 factory )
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
