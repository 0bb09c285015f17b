package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.BollingerBands;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

/**
 * <p/>
 * This factory creates Bollinger bands studies
 * <p/>
 * 
 */
public final class TestBollingerBandsFactory extends CommonStudyFactory
{
    public TestBollingerBandsFactory()
    {
        // The study takes one source and is placed as an overlay.
        super( "BOLL", "comp.chart.study.boll", 1, true, false, false, StudyPlacement.OVERLAY );
    }

    public final Study createStudy( Session session, ChartProperties properties, String studyName )
    {
        // The study can only be built from sources.
        throw new IllegalArgumentException();
    }

    public final Study createStudyFromSources( ChartDataSource[] sources, Session session,
                                               ChartProperties chartProperties, String studyName )
    {
        // The study uses the first source's format and time zone directly.
        final CommonStudy study = new CommonStudy( session, sources[ 0 ], sources[ 0 ].getFormatDef(),
                sources[ 0 ].getTimeZoneOffset(), chartProperties, studyName );

        study.setSerializedDesc35Template( "[aspect],[period],[dev],[hicolor],[macolor],[locolor]" );
        // Unlike the serialized template, the defaults template omits [aspect].
        study.setDefaultsDesc35Template( "[period],[dev],[hicolor],[macolor],[locolor]" );

        study.setName( getName() );

        // These are overlay studys
        study.setStudyDefinition( 1 );

        // Now we have to create the property set for the study
        study.setPropertyInfos( new CommonStudyPropertyInfo[]
        {
                new CommonStudyPropertyInfo( "period", Integer.class, "Period", 1.0, 1000.0, Integer.valueOf( 20 ) ),
                new CommonStudyPropertyInfo( "aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue ),
                new CommonStudyPropertyInfo( "dev", Double.class, "Standard Deviation", 0.0, 100.0,
                        Double.valueOf( 2.0 ) ),
                new CommonStudyPropertyInfo( "hicolor", Color.class, "Hi Color", Color.red ),
                new CommonStudyPropertyInfo( "hiplot", CommonStudyPlotType.class, "Hi Type", CommonStudyPlotType.line ),
                new CommonStudyPropertyInfo( "hiline", LineStrokeDef.class, "Hi Line Style", LineStrokeDef.THIN ),
                new CommonStudyPropertyInfo( "macolor", Color.class, "MA Color", Color.yellow ),
                new CommonStudyPropertyInfo( "maplot", CommonStudyPlotType.class, "Ma Type", CommonStudyPlotType.line ),
                new CommonStudyPropertyInfo( "maline", LineStrokeDef.class, "Ma Line Style", LineStrokeDef.THIN ),
                new CommonStudyPropertyInfo( "locolor", Color.class, "Lo Color", Color.green ),
                new CommonStudyPropertyInfo( "loplot", CommonStudyPlotType.class, "Lo Type", CommonStudyPlotType.line ),
                new CommonStudyPropertyInfo( "loline", LineStrokeDef.class, "Lo Line Style", LineStrokeDef.THIN ) } );

        study.setErgonomicNameTemplate( "[n] ([in].[p.aspect], [p.period], [p.dev])" );

        // The layout order (period, dev, aspect, then the three style rows) differs from the
        // property-info order.
        study.setPropertyInfoLayoutDesc( new String[] { "[n.period][c.period]", "[n.dev][c.dev]",
                "[n.aspect][c.aspect]", "Hi: [c.hicolor][c.hiplot][c.hiline]", "MA: [c.macolor][c.maplot][c.maline]",
                "Lo: [c.locolor][c.loplot][c.loline]" } );

        study.setStudyCalculatorFactory( new IStudyCalculatorFactory()
        {
            public final StudyCalculator createCalculator()
            {
                // Properties are read at creation, so each new calculator picks up the current
                // period, dev and aspect.
                return new BollingerBands( study.getFieldProperty( "aspect",
                        StandardFields.defaultValue ), study.getIntProperty( "period", 20 ), study.getDoubleProperty(
                        "dev", 2.0 ) );
            }
        } );

        // Each plot ties a BollingerBands output field to its own plot, color and line property
        // names, which must match the infos above.
        study.setPlotFactory( new CommonStudyPlotFactory(
                new CommonStudyPlotFactory.CommonStudyPlotInfo[]
                {
                        new CommonStudyPlotFactory.CommonStudyPlotInfo( "hiplot", BollingerBands.highField2, "hicolor",
                                "hiline" ),
                        new CommonStudyPlotFactory.CommonStudyPlotInfo( "maplot", BollingerBands.middleField,
                                "macolor", "maline" ),
                        new CommonStudyPlotFactory.CommonStudyPlotInfo( "loplot", BollingerBands.lowField2, "locolor",
                                "loline" ) } ) );

        return study;
    }

    @Override
    protected final String getDefaultParamStringTemplate()
    {
        return "[period], [dev]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues()
    {
        // These fill "[period], [dev]" in order, giving "20, 2.0" unless user defaults override
        // them.
        return new Object[] {
        "20",
        "2.0"
                };
    }

    public final boolean acceptsDataSources( ChartDataSource[] sources )
    {
        // At least one source is required, and the first must expose a default field.
        if( sources.length <= 0 || sources[ 0 ].getDefaultField() == null ) return false;
        return true;
    }
}
