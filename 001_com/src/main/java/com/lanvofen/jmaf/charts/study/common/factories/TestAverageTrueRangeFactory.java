package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.AverageTrueRange;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestAverageTrueRangeFactory extends SimpleDataSourceBasedStudyFactory
{
    public TestAverageTrueRangeFactory()
    {
        // One period of 14 and no aspect. A studyDefinition of 2 puts it in a separate pane.
        super( "ATR", "comp.chart.study.atr", new int[] { 14 }, false,
               Color.orange, CommonStudyPlotType.line, 2 );
        setSerializedDesc35Template( "[period],[color]" );
    }

    @Override
    protected final String getDefaultParamStringTemplate()
    {
        return "[period]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues()
    {
        // This must match the period default of 14 so the description shows "(14)" unless a user
        // default overrides it.
        return new Object[] { 14 };
    }

    @Override
    public final StudyCalculator createCalculator( CommonStudy study )
    {
        return new AverageTrueRange( study.getIntProperty( "period", 14 ) );
    }

    @Override
    public final boolean acceptsDataSources( ChartDataSource[] datasources )
    {
        // Every source must be a RawDataLayerObject. An empty array passes, since the loop never
        // runs.
        for( int index = 0, until = datasources.length; index < until; index++ )
        {
            if( !( datasources[ index ] instanceof RawDataLayerObject ) )
            {
                return false;
            }
        }
        return true;
    }
}
