/*
 * Builds the study factory for the Choppiness calculator: one period parameter that defaults to
 * 14, drawn as a red line. Each calculator it creates takes the study's current "period" property.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.Choppiness;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestChoppinessFactory extends SimpleDataSourceBasedStudyFactory {
	public TestChoppinessFactory() {
		super("CHOP", "comp.chart.study.chop", new int[] {14}, false,
				Color.red, CommonStudyPlotType.line, 2);
		setSerializedDesc35Template("[period],[color]");
	}

	@Override
	protected final String getDefaultParamStringTemplate() {
		return "[period]";
	}

	@Override
	protected final Object[] getDefaultParamStringValues() {
		return new Object[] { "14" };
	}

	@Override
	public final StudyCalculator createCalculator(CommonStudy study) {
		// The fallback of 14 matches the default parameter string, so a study with no stored
		// period behaves like a new one.
		return new Choppiness(study.getIntProperty("period", 14));
	}

	@Override
	public final boolean acceptsDataSources(ChartDataSource[] sources) {
		ChartDataSource[] sources1 = sources;
		int length = sources.length;
		for(int i = 0; i < length; i++) {
			ChartDataSource source;
			// Returns true only if every source is a RawDataLayerObject. An empty array also
			// passes, because the loop never runs.
			if(!((source = sources1[i]) instanceof RawDataLayerObject))
				return false;
		}
		
		return true;
	}
}
