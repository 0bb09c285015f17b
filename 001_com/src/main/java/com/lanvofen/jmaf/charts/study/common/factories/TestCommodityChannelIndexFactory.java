/*
 * Creates commodity channel index studies that sit in their own pane. They are built only from
 * existing chart sources; the source-less createStudy throws. createStudyFromSources binds the
 * study to the first source and that source's time zone offset. It declares ten editable
 * properties (period, main plot style, and an upper and a lower level, each with its own color and
 * line style) and lays them out in four dialog rows. The calculator factory, the name template,
 * the layout strings and the plot infos all look properties up by name, so renaming one property
 * means renaming it in each of those places.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.CommodityChannelIndex;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestCommodityChannelIndexFactory extends CommonStudyFactory {
	public TestCommodityChannelIndexFactory() {
		super("CCI", "comp.chart.study.cci", 1, true, false,
				false, StudyPlacement.SEPARATE_PANE);
	}

	public final Study createStudy(Session session,
			ChartProperties chartProperties, String instId) {
		// This factory needs an input series, so the no-source path is refused and studies come
		// only through createStudyFromSources.
		throw new IllegalArgumentException();
	}

	public final Study createStudyFromSources(ChartDataSource[] sources,
			Session session, ChartProperties chartProperties, String instId) {
		CommonStudy study;
		// Only sources[0] is read, so the array must hold at least one source; any further sources
		// are ignored.
		study = new CommonStudy(session, sources[0], 
			new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0),
				sources[0].getTimeZoneOffset(), chartProperties, instId);
			
			study.setSerializedDesc35Template("[period],[upcolor],[downcolor],[color]");
			study.setName(getName());
			study.setStudyDefinition(2);
			// The period is limited to 1..1000 with a default of 20. The up and down levels are
			// limited to -1000..1000 and default to 100 and -100, each drawn with gray, thin
			// lines.
			CommonStudyPropertyInfo[] props = new CommonStudyPropertyInfo[] {
					new CommonStudyPropertyInfo("period", Integer.class,
							"Period", 1.0, 1000.0, Integer.valueOf(20)),
					new CommonStudyPropertyInfo("color", Color.class, "Color",
							Color.red),
					new CommonStudyPropertyInfo("plot", CommonStudyPlotType.class,
							"Plot Type", CommonStudyPlotType.histogram),
					new CommonStudyPropertyInfo("line", LineStrokeDef.class,
							"Line Style", LineStrokeDef.THICK),
					new CommonStudyPropertyInfo("up", Integer.class,
							"Up Level", -1000.0, 1000.0, Integer.valueOf(100)),
					new CommonStudyPropertyInfo("upcolor", Color.class,
							"Up Color", Color.gray),
					new CommonStudyPropertyInfo("upline", LineStrokeDef.class,
							"Up Line Style", LineStrokeDef.THIN),
					new CommonStudyPropertyInfo("down", Integer.class,
							"Down Level", -1000.0, 1000.0, Integer.valueOf(-100)),
					new CommonStudyPropertyInfo("downcolor", Color.class,
							"Down Color", Color.gray),
					new CommonStudyPropertyInfo("downline", LineStrokeDef.class,
							"Down Line Style", LineStrokeDef.THIN), };
			study.setPropertyInfos(props);
			study.setErgonomicNameTemplate("[n] ([in], [p.period])");
			study.setPropertyInfoLayoutDesc(
			new String[] {"[n.period][c.period]",
					"[k.common.style][c.color][c.plot][c.line]",
					"Overbought: [c.up][c.upcolor][c.upline]",
					"Oversold: [c.down][c.downcolor][c.downline]",});
			study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
				public final StudyCalculator createCalculator() {
					// The period is read each time a calculator is made rather than fixed when the
					// study is built, so an edited period applies to the next calculator. The
					// fallback of 20 matches the property default.
					return new CommodityChannelIndex(study.getIntProperty(
							"period", 20));
				}
			});
			// The first two entries pair the "up" and "down" level properties with their own color
			// and line-style keys. The last entry draws the calculator's defaultValue field using
			// the "plot", "color" and "line" properties.
			CommonStudyPlotFactory.CommonStudyPlotInfo[] plotInfos = 
				{
					new CommonStudyPlotFactory.CommonStudyPlotInfo(
						"upcolor", "upline", "up"),
					new CommonStudyPlotFactory.CommonStudyPlotInfo(
						"downcolor", "downline", "down"),
					new CommonStudyPlotFactory.CommonStudyPlotInfo(
						"plot", StandardFields.defaultValue, "color", "line")
				};
			study.setPlotFactory(new CommonStudyPlotFactory(plotInfos));
			return study;	
	}

	@Override
	protected final String getDefaultParamStringTemplate() {
		return "[period]";
	}

	@Override
	protected final Object[] getDefaultParamStringValues() {
		return new Object[] { "20" };
	}

	public final boolean acceptsDataSources(ChartDataSource[] sources) {
		return hasStandardFields(sources);
	}
}
