/*
 * Builds a study, drawn in its own pane, that plots three lines (+DI, -DI and ADX) from one
 * DirectionalMovementIndex calculator driven by a single period property. createStudyFromSources
 * sets up a CommonStudy with property descriptors, a layout, a calculator factory and a plot
 * factory, and all of them refer to the same property keys. The period is read when
 * createCalculator runs, so each new calculator uses the value current at that moment.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.DirectionalMovementIndex;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestDirectionalMovementIndexFactory extends CommonStudyFactory {

  public TestDirectionalMovementIndexFactory() {
    // StudyPlacement.SEPARATE_PANE puts the study in its own pane instead of over the source data.
    super("DMI", "comp.chart.study.dmi", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
  }

  @Override
  protected final String getDefaultParamStringTemplate() {
    return "[period]";
  }

  @Override
  protected final Object[] getDefaultParamStringValues() {
    // The single value "14" fills the one placeholder and matches the period default in the
    // descriptor below.
    return new Object[] {"14"};
  }

  public final boolean acceptsDataSources(ChartDataSource[] dataSources) {
    return hasStandardFields(dataSources);
  }

  public final Study createStudyFromSources(final ChartDataSource[] dataSources, Session session, ChartProperties chartProperties, String params) {
    ChartDataSource dataSource = dataSources[0];
    // Only the first source is used, and it supplies the time zone offset. The number format is
    // fixed here rather than taken from the source.
    final CommonStudy study = new CommonStudy(session, dataSource, new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), 
        dataSource.getTimeZoneOffset(), chartProperties, params);

    // The serialized form keeps the period and the three colors, but not the plot types or line
    // styles.
    study.setSerializedDesc35Template("[period],[pdicolor],[mdicolor],[adxcolor]");
    study.setName(getName());
    study.setStudyDefinition(2);
    study.setErgonomicNameTemplate("[n] ([in], [p.period])");
    // Period is an Integer limited to 1 through 1000 with default 14, and each line has its own
    // color, plot type and stroke.
    study.setPropertyInfos(new CommonStudyPropertyInfo[] {
        new CommonStudyPropertyInfo("period", Integer.class, "Period", 1.0, 1000.0, 14),        
        new CommonStudyPropertyInfo("pdicolor", Color.class, "PDI Color", Color.cyan),
        new CommonStudyPropertyInfo("pdiplot", CommonStudyPlotType.class, "PDI Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("pdiline", LineStrokeDef.class, "PDI Line Style", LineStrokeDef.THIN),
        new CommonStudyPropertyInfo("mdicolor", Color.class, "MDI Color", Color.red),
        new CommonStudyPropertyInfo("mdiplot", CommonStudyPlotType.class, "MDI Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("mdiline", LineStrokeDef.class, "MDI Line Style", LineStrokeDef.THIN),
        new CommonStudyPropertyInfo("adxcolor", Color.class, "ADX Color", Color.green),
        new CommonStudyPropertyInfo("adxplot", CommonStudyPlotType.class, "ADX Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("adxline", LineStrokeDef.class, "ADX Line Style", LineStrokeDef.THIN),
    });
    // The layout rows name the keys declared above, so renaming a key means updating these
    // strings, the templates and the plot infos as well.
    study.setPropertyInfoLayoutDesc(new String[] {
        "[n.period][c.period]",
        "+DI:[c.pdicolor][c.pdiplot][c.pdiline]",
        "-DI:[c.mdicolor][c.mdiplot][c.mdiline]",
        "ADX:[c.adxcolor][c.adxplot][c.adxline]",
    });

    study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
      public StudyCalculator createCalculator() {
        return new DirectionalMovementIndex(study.getIntProperty("period", 14));
      }
    });
    // Each entry binds a plot-type key, one DirectionalMovementIndex output field, a color key and
    // a line key, which gives three separately styled lines.
    study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[] {
        new CommonStudyPlotFactory.CommonStudyPlotInfo("pdiplot", DirectionalMovementIndex.plusDiField, "pdicolor", "pdiline"),
        new CommonStudyPlotFactory.CommonStudyPlotInfo("mdiplot", DirectionalMovementIndex.minusDiField, "mdicolor", "mdiline"),
        new CommonStudyPlotFactory.CommonStudyPlotInfo("adxplot", DirectionalMovementIndex.adxField, "adxcolor", "adxline"),
    }));
    return study;
  }

  public final Study createStudy(Session session, ChartProperties chartProperties, String serializedDesc) {
    // Returns null for any serialized description. In the code shown, this study is built only
    // through createStudyFromSources.
    return null;
  }

}
