/*
 * Creates crush spread studies from three instrument legs, each with a symbol and an integer
 * quantity. They sit in a separate pane and have no chart source. createStudyFromSources throws
 * and acceptsDataSources always returns false, so createStudy is the only way in. The time zone
 * offset comes from a session data source opened for "S 1!". Each leg's symbol is checked by its
 * own SymbolValidator bound to that leg's root. When a calculator is created, the three symbol and
 * quantity pairs go to CrushSpread, whose defaultValue field is drawn as one plot.
 */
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
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.CrushSpread;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestCrushSpreadFactory extends CommonStudyFactory
{

    public TestCrushSpreadFactory()
    {
        super("CRUSH", "comp.chart.study.crush", 0, true, true, false, StudyPlacement.SEPARATE_PANE);
    }

    public final Study createStudyFromSources(ChartDataSource sources[], Session session, ChartProperties chartProperties, String instId)
    {
        throw new IllegalArgumentException();
    }

    public final Study createStudy(Session session, ChartProperties chartProperties, String instId)
    {
        final CommonStudy study;
        study = new CommonStudy(session, null, new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), new SessionChartDataSource(new RawSymbolName("S 1!"), session, chartProperties).getTimeZoneOffset(), chartProperties, instId);
        study.setSerializedDesc35Template("[leg1],[quantity1],[leg2],[quantity2],[leg3],[quantity3],[color]");
        study.setDefaultsDesc35Template("[color]");
        study.setName(getName());
        study.setStudyDefinition(2);
        // The defaults are "S 1!" times 3, "BO 1!" times 2 and "SM 1!" times 1, with quantities
        // limited to 1..1000. Each leg's validator carries the matching root, so a leg can only
        // change to another symbol with the same root.
        CommonStudyPropertyInfo props[] = {
            new CommonStudyPropertyInfo("leg1", RawSymbolName.class, "Instrument #1", new RawSymbolName("S 1!"), new SymbolValidator("S")), new CommonStudyPropertyInfo("quantity1", Integer.class, "Quantity #1", 1.0D, 1000D, Integer.valueOf(3)), new CommonStudyPropertyInfo("leg2", RawSymbolName.class, "Instrument #2", new RawSymbolName("BO 1!"), new SymbolValidator("BO")), new CommonStudyPropertyInfo("quantity2", Integer.class, "Quantity #2", 1.0D, 1000D, Integer.valueOf(2)), new CommonStudyPropertyInfo("leg3", RawSymbolName.class, "Instrument #3", new RawSymbolName("SM 1!"), new SymbolValidator("SM")), new CommonStudyPropertyInfo("quantity3", Integer.class, "Quantity #3", 1.0D, 1000D, Integer.valueOf(1)), new CommonStudyPropertyInfo("color", Color.class, "Color", Color.red), new CommonStudyPropertyInfo("plot", CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN)
        };
        study.setPropertyInfos(props);
        study.setErgonomicNameTemplate("[n] ([s.leg1] * [p.quantity1], [s.leg2] * [p.quantity2], [s.leg3] * [p.quantity3])");
        study.setPropertyInfoLayoutDesc(new String[] {
            "[n.leg1][c.leg1][c.quantity1]", "[n.leg2][c.leg2][c.quantity2]", "[n.leg3][c.leg3][c.quantity3]", "[k.common.style][c.color][c.plot][c.line]"
        });
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {

            public final StudyCalculator createCalculator()
            {
                // All six properties are read each time a calculator is made, so edited legs and
                // quantities apply to the next calculator. The fallback quantities 3, 2 and 1
                // match the property defaults.
                CrushSpread spread = new CrushSpread(study.getSymbolProperty("leg1", (RawSymbolName)null).toString(), study.getIntProperty("quantity1", 3), study.getSymbolProperty("leg2", (RawSymbolName)null).toString(), study.getIntProperty("quantity2", 2), study.getSymbolProperty("leg3", (RawSymbolName)null).toString(), study.getIntProperty("quantity3", 1));
                return spread;
            }
        }
);
        CommonStudyPlotFactory.CommonStudyPlotInfo plotInfo[] = {
            new CommonStudyPlotFactory.CommonStudyPlotInfo("plot", StandardFields.defaultValue, "color", "line")
        };
        study.setPlotFactory(new CommonStudyPlotFactory(plotInfo));
        return study;
    }

    public final boolean acceptsDataSources(ChartDataSource sources[])
    {
        return false;
    }


    /**
     * Holds the root that a leg's symbol must start with, followed by a space.
     */
    final class SymbolValidator
        implements CommonStudyPropertyInfo.ValueValidator
    {

        public final boolean validate(Object obj)
        {
            // A null value counts as valid; only a non-null symbol goes through the prefix check.
            if(obj == null)
            {
                return true;
            } else
            {
                String str = obj.toString();
                // One leading "%" is dropped before the check, so "%S 1!" is tested as "S 1!".
                if(str.startsWith("%"))
                    str = str.substring(1);
                // The trailing space keeps short roots apart. With prefix "S", "S 1!" passes, but
                // "SM 1!" fails because it does not start with "S ", even though it starts with
                // "S".
                return str.startsWith((new StringBuilder()).append(prefix).append(" ").toString());
            }
        }

        private Object prefix;



        private SymbolValidator(Object prefix)
        {
            this.prefix = prefix;
        }
    }
}
