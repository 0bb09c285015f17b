/*
 * Declares what a study factory must supply: a name and description, how many chart data sources
 * it needs and whether it accepts a given set, where the study is placed, flags for aggregation
 * and rewiring, and two ways to build a Study, from explicit sources or from a session, chart
 * properties and parameters.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.session.Session;

public interface StudyFactory
{
    public String getName();

    public String getDescription();

    public int getDataSourceCount();

    public boolean acceptsDataSources( ChartDataSource dataSources[] );

    public boolean isAggregationCompatible();

    public Study createStudyFromSources( ChartDataSource dataSources[], Session session,
                                                ChartProperties chartProperties, String parameters );

    public StudyPlacement getStudyPlacement();

    public boolean isBasedOnStringAndAggregation();

    public boolean isRewireable();

    public Study createStudy( Session sess, ChartProperties chartProps,
                              String parameters );
}
