package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <p/>
 * This class creates simple data source based studies. The studies it creates are only based on one
 * data source and have one plotted output.
 * <p/>
 *
 */
public abstract class SimpleDataSourceBasedStudyFactory extends CommonStudyFactory
{
    private boolean hasAspect = true;
    /**
     * The length decides the property names. Zero means no period, one means "period", and more
     * means "period1" up to "periodN". The array must not be null.
     */
    private int[] periods;
    private Color color;
    private CommonStudyPlotType plotType;
    private int studyDefinition;

    /**
     * This controls only whether the "plot" property info is offered. The plot factory still
     * refers to "plot".
     */
    private boolean canChangePlot = true;
    private boolean canChangeLine = true;

    /**
     * These are appended after the built-in property infos.
     */
    private CommonStudyPropertyInfo[] additionalPropInfos = null;
    /**
     * When set, this replaces the generated layout entirely, so it must list every row it wants
     * shown, including rows for additional infos.
     */
    private String[] customPropInfoLayout = null;

    /**
     * The output field for the single "plot". Changes take effect only for studies created
     * afterwards.
     */
    private TimeSeriesField plotField = StandardFields.defaultValue;

    /**
     * Creates an instance of this class with the given data points and for the given
     *  plot type.
     * @param studyDefinition   This constant is passed into each of the studies created
     *      by this factory; a value of 1 places the study as an overlay.
     */
    public SimpleDataSourceBasedStudyFactory( String name, String descriptionKey, int[] periods,
                                              boolean hasAspect, Color color, CommonStudyPlotType plotType, int studyDefinition )
    {
        // The study always takes one source, is aggregation compatible, is not string based and is
        // not rewireable. A studyDefinition of 1 places it as OVERLAY and any other value in
        // SEPARATE_PANE; ATR passes 2.
        super( name, descriptionKey, 1, true, false, false,
               studyDefinition == 1 ? StudyPlacement.OVERLAY:StudyPlacement.SEPARATE_PANE  );
        this.hasAspect = hasAspect;
        this.periods = periods;
        this.color = color;
        this.plotType = plotType;
        this.studyDefinition = studyDefinition;
    }

    public void setAdditionalPropInfos( CommonStudyPropertyInfo[] addInfos )
    {
        additionalPropInfos = addInfos;
    }

    public void setCustomPropInfoLayout( String[] layout )
    {
        customPropInfoLayout = layout;
    }

    public boolean acceptsDataSources( ChartDataSource[] sources )
    {
        // At least one source is required, and the first must expose a default field.
        if( sources.length <= 0 || sources[ 0 ].getDefaultField() == null ) return false;
        return true;
    }

    public abstract StudyCalculator createCalculator( CommonStudy study );

    public boolean isCanChangePlot()
    {
        return canChangePlot;
    }

    public void setCanChangePlot( boolean canChangePlot )
    {
        this.canChangePlot = canChangePlot;
    }

    public boolean isCanChangeLine()
    {
        return canChangeLine;
    }

    public void setCanChangeLine( boolean canChangeLine )
    {
        this.canChangeLine = canChangeLine;
    }

    public TimeSeriesField getPlotField()
    {
        return plotField;
    }

    public void setPlotField( TimeSeriesField plotField )
    {
        this.plotField = plotField;
    }

    public final Study createStudyFromSources( ChartDataSource[] sources, Session session,
                                               ChartProperties chartProperties, String studyName )
    {
        ChartDataSource dataSource = sources[ 0 ];
        sources[ 0 ].getDefaultField();

        // Use the source's own format unless this factory supplies one
        LiveFormatDef formatDef = getLiveFormatDef( dataSource );
        if( formatDef == null )
        {
            formatDef = dataSource.getFormatDef();
        }

        // Create the study we will return
        final CommonStudy study = new CommonStudy( session, dataSource, formatDef,
                                                    dataSource.getTimeZoneOffset(), chartProperties, studyName, multiLayerStudy );

        // Set the name from this factory
        study.setName( getName() );

        study.setStudyDefinition( studyDefinition );

        // Set up the desc3.5 defaults
        study.setSerializedDesc35Template( serializedDesc35Template );
        // An empty defaults template falls back to the serialized one.
        study.setDefaultsDesc35Template( CommonUtils.isEmpty( ( Object ) defaultsDesc35Template ) ?
                                         serializedDesc35Template : defaultsDesc35Template );

        // Set up the ergonomic name template
        String ergonomicTemplate = "[n] ([in]";
        // For example, with an aspect and periods {12, 26} this yields "[n] ([in].[p.aspect],
        // [p.period1], [p.period2])".
        if( hasAspect )
        {
            ergonomicTemplate += ".[p.aspect]";
        }
        if( periods.length == 1 )
        {
            ergonomicTemplate += ", [p.period]";
        }
        else if( periods.length > 1 )
        {
            for( int i = 0; i < periods.length; i++ )
            {
                ergonomicTemplate += ", [p.period" + ( i + 1 ) + "]";

            }
        }
        ergonomicTemplate += ")";
        study.setErgonomicNameTemplate( ergonomicTemplate );

        // Create the PropertyInfo layout
        Collection propInfoList = new LinkedList();
        Collection propInfoLayoutList = new LinkedList();

        if( periods.length == 1 )
        {
            // The range is 1 to 1000, and the default comes from the constructor's periods.
            propInfoList.add( new CommonStudyPropertyInfo( "period", Integer.class,
                                                       "Period", 1.0, 1000.0, Integer.valueOf( periods[ 0 ] ) ) );
            propInfoLayoutList.add( "[n.period][c.period]" );
        }
        else if( periods.length > 1 )
        {
            for( int i = 0; i < periods.length; i++ )
            {
                propInfoList.add( new CommonStudyPropertyInfo( "period" + ( i + 1 ), Integer.class,
                                                               "Period" + ( i + 1 ), 1.0, 1000.0, Integer.valueOf( periods[ i ] ) ) );
                propInfoLayoutList.add( "[n.period" + ( i + 1 ) + "][c.period" + ( i + 1 ) + "]" );
            }
        }

        if( hasAspect )
        {
            propInfoList.add( new CommonStudyPropertyInfo( "aspect", TimeSeriesField.class,
                                                           "Aspect", StandardFields.defaultValue ) );
        }

        propInfoList.add( new CommonStudyPropertyInfo( "color", Color.class, "Color", color ) );

        if( canChangePlot )
        {
            propInfoList.add( new CommonStudyPropertyInfo( "plot", CommonStudyPlotType.class,
                                                            "Plot Type", plotType ) );
        }

        if( canChangeLine )
        {
            // Histograms default to a thick stroke; every other plot type defaults to thin.
            propInfoList.add( new CommonStudyPropertyInfo( "line", LineStrokeDef.class,
                                                            "Line Style",
                                                            plotType == CommonStudyPlotType.histogram ? LineStrokeDef.THICK : LineStrokeDef.THIN ) );
        }

        if( additionalPropInfos != null )
        {
            propInfoList.addAll( Arrays.asList( additionalPropInfos ) );
        }

        CommonStudyPropertyInfo[] propertyInfos =
            ( CommonStudyPropertyInfo[] ) propInfoList.toArray( new CommonStudyPropertyInfo[ propInfoList.size() ] );

        // Add all this information to the study
        study.setPropertyInfos( propertyInfos );

        // Do the prop info layout desc
        if( hasAspect )
        {
            propInfoLayoutList.add( "[n.aspect][c.aspect]" );
        }
        propInfoLayoutList.add( "[k.common.style][c.color][c.plot][c.line]" );

        if( customPropInfoLayout != null )
        {
            study.setPropertyInfoLayoutDesc( customPropInfoLayout );
        }
        else
        {
            study.setPropertyInfoLayoutDesc( ( String[] ) propInfoLayoutList.toArray( new String[ propInfoLayoutList.size() ] ) );
        }

        // Set up the default data that will define the calculation
        if( hasAspect )
        {
            // This overrides the StandardFields.defaultValue default with the source's own default
            // field.
            study.setPropertyValue( "aspect", dataSource.getDefaultField() );
        }

        // Set up the factory which creates the calculator
        study.setStudyCalculatorFactory( new IStudyCalculatorFactory()
        {
            public final StudyCalculator createCalculator()
            {
                return SimpleDataSourceBasedStudyFactory.this.createCalculator( study );
            }
        } );

        // The property names here ("plot", "color", "line") must match the infos defined above.
        study.setPlotFactory( new CommonStudyPlotFactory( new CommonStudyPlotFactory.CommonStudyPlotInfo[]
        {
            new CommonStudyPlotFactory.CommonStudyPlotInfo( "plot", plotField,
                                                            "color", "line", "upcolor", "downcolor", "prevclose" )
        } ) );

        return study;
    }

    public final Study createStudy( Session session, ChartProperties properties, String studyName )
    {
        return null;
    }
}
