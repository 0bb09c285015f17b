/*
 * Creates correlation studies between two instruments picked by symbol. They sit in a separate
 * pane and have no chart source. createStudyFromSources throws and acceptsDataSources always
 * returns false, so createStudy is the only way to get one. The time zone offset comes from a
 * session data source opened for "$SPX", whatever legs are chosen later. Each leg has a symbol
 * property checked by SymbolValidator and an aspect property that picks one of seven standard
 * fields. Those four values and the period go to the Correlation calculator, whose defaultValue
 * field is drawn as a single plot.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.Correlation;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

public final class TestCorrelationFactory extends CommonStudyFactory {
	public TestCorrelationFactory() {
		super("CORR", "comp.chart.study.corr", 0, true,
				true, false, StudyPlacement.SEPARATE_PANE);
	}

	public final Study createStudy(Session session,
			ChartProperties chartProperties, String instId) {
        CommonStudy study;
        // The study itself has no source; the legs reach the calculator only as symbol strings.
        // The SessionChartDataSource built here serves only to supply a time zone offset.
        study = new CommonStudy(session, null, new SimpleLiveFormatDef(
				new FormatDefinition(4, 1, 1), 0), new SessionChartDataSource(new RawSymbolName("$SPX"), session, chartProperties).getTimeZoneOffset(),
            chartProperties, instId);
        
        study.setKeepOriginalFormatDef(true);
        study.setSerializedDesc35Template("[leg1],[quantity1],[leg2],[quantity2],[leg3],[quantity3],[color]");
        study.setDefaultsDesc35Template("[color]");
        study.setName(getName());
        study.setStudyDefinition(2);
        // These are the choices for both aspect properties. Each pairs a StandardFields value with
        // that field's own name as its label; defaultValue is listed first and is the default for
        // both aspects.
        CommonStudyPropertyInfo.ValueDescPair[] fields = 
        {
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.defaultValue, StandardFields.defaultValue.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.open, StandardFields.open.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.high, StandardFields.high.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.low, StandardFields.low.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.close, StandardFields.close.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.volume, StandardFields.volume.getName()),
			new CommonStudyPropertyInfo.ValueDescPair(StandardFields.openInterest, StandardFields.openInterest.getName()),
		};
        
        // One validator instance serves both leg properties, which works because it holds no
        // state.
        SymbolValidator validator = new SymbolValidator();
        // By default "$SPX" (leg 1) is compared with "SPY" (leg 2) over a period of 5, which is
        // allowed to range over 1..1000. The leg, aspect and period labels come from
        // languageManager, and each leg label is formatted with its leg number.
        CommonStudyPropertyInfo props[] = 
		{
				new CommonStudyPropertyInfo("leg1", RawSymbolName.class,
				languageManager.format("comp.chart.pd.instmpl", new Object[] {"1"}), new RawSymbolName("$SPX"),
				validator), new CommonStudyPropertyInfo("aspect1",
            TimeSeriesField.class, languageManager.getString("comp.chart.pd.aspect") + " 1", fields,
            StandardFields.defaultValue), new CommonStudyPropertyInfo("leg2",
            RawSymbolName.class, languageManager.format("comp.chart.pd.instmpl", new Object[] {"2"}), new RawSymbolName("SPY"),
            validator), new CommonStudyPropertyInfo("aspect2",
            TimeSeriesField.class, languageManager.getString("comp.chart.pd.aspect") + " 2", fields,
            StandardFields.defaultValue), new CommonStudyPropertyInfo(
            "period", Integer.class, languageManager.getString("comp.chart.pd.period"), 1.0, 1000.0,
            Integer.valueOf(5)), new CommonStudyPropertyInfo("color", Color.class,
            "Color", Color.red), new CommonStudyPropertyInfo("plot",
            CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style",
            LineStrokeDef.THIN)
        };
        study.setPropertyInfos(props);
        study.setErgonomicNameTemplate("[n] ([s.leg1].[p.aspect1], [s.leg2].[p.aspect2], [p.period])");
        study.setPropertyInfoLayoutDesc(
		new String[] {
				"[n.leg1][c.leg1][c.aspect1]",
				"[n.leg2][c.leg2][c.aspect2]",
				"[n.period][c.period]",
				"[k.common.style][c.color][c.plot][c.line]",
			}
		);
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                // All five properties are read each time a calculator is created, so edits apply
                // to the next calculator. Symbols are passed on through toString, and a missing
                // aspect falls back to defaultValue.
                Correlation correlation = new Correlation(
                		study.getSymbolProperty(
                    "leg1", (RawSymbolName)null).toString(),
                    study.getFieldProperty(
                    "aspect1", StandardFields.defaultValue), study
                        .getSymbolProperty("leg2", (RawSymbolName)null).toString(),
                        study.getFieldProperty("aspect2", StandardFields.defaultValue), study.getIntProperty("period", 5));
                return correlation;
            }
        });
        CommonStudyPlotFactory.CommonStudyPlotInfo plotInfo[] = 
        {
        		new CommonStudyPlotFactory.CommonStudyPlotInfo(
				"plot", StandardFields.defaultValue, "color",
				"line")
        };
        study.setPlotFactory(new CommonStudyPlotFactory(plotInfo));
        return study;		
	}

	public final Study createStudyFromSources(ChartDataSource[] sources,
			Session session, ChartProperties chartProperties, String instId) {
		throw new IllegalArgumentException();
	}

	@Override
	protected final String getDefaultParamStringTemplate() {
		return "[period]";
	}

	@Override
	protected final Object[] getDefaultParamStringValues() {
		return new Object[] { "5" };
	}

	public final boolean acceptsDataSources(ChartDataSource[] sources) {
		return false;
	}

	/**
	 * Accepts any value that CommonUtils.isEmpty does not report as empty. Because the constructor
	 * is private, instances are created only inside this factory.
	 */
	final class SymbolValidator implements CommonStudyPropertyInfo.ValueValidator {
		private SymbolValidator() {
		}

		public final boolean validate(Object obj) {
			if (!CommonUtils.isEmpty(obj))
				return true;
			else
				return false;
		}
	}

}
