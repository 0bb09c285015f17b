/*
 * Defines a volume histogram study for a raw data layer, owned by a multi-layer parent study. The
 * superclass is set up with gray histogram defaults and StandardFields.volume as the plot field.
 * Extra properties add up and down colors and a previous-close switch. The calculator exposes the
 * volume, open and close fields, and acceptance is limited to exactly one RawDataLayerObject
 * source.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.calc.SimpleFieldsCalculator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;

import java.awt.Color;

public final class TestVolumeFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Unlike the other factories shown, the name and label key come from the caller, and the
     * parent study and rewireable flag are kept on the instance.
     */
    public TestVolumeFactory(
            String name,
            String labelPropertyKey,
            boolean rewireable,
            MultiLayerStudy parentStudy)
    {
        super(
                name,
                labelPropertyKey,
                new int[0],
                false,
                Color.gray,
                CommonStudyPlotType.histogram,
                2
        );

        // Both assignments follow super(...) and fix the parent and rewireable behavior for the
        // factory's lifetime.
        this.multiLayerStudy = parentStudy;
        this.rewireable2 = rewireable;

        this.setAdditionalPropInfos(new CommonStudyPropertyInfo[]{
                new CommonStudyPropertyInfo("upcolor", Color.class, "Up Color", Color.green),
                new CommonStudyPropertyInfo("downcolor", Color.class, "Down Color", Color.red),
                new CommonStudyPropertyInfo("prevclose", Boolean.class, "Up/Down Color based on Previous Close", Boolean.valueOf(false)),
        });

        // Lays out the base color, the up and down colors, plot style and line, and the
        // previous-close checkbox on separate rows.
        this.setCustomPropInfoLayout(new String[]{
                "Default Color:[c.color]",
                "[n.upcolor][c.upcolor]",
                "[n.downcolor][c.downcolor]",
                "[k.common.style][c.plot][c.line]",
                "[c.prevclose]"
        });
        // Only the three colors are serialized by this template; prevclose, plot and line are not
        // listed.
        this.setSerializedDesc35Template("[color],[upcolor],[downcolor]");

        this.setPlotField(StandardFields.volume);
    }

    /**
     * Holds the constructor's rewireable argument and is the sole source of isRewireable's answer.
     */
    private boolean rewireable2;

    /**
     * Ignores the source and always returns the same format, so volume displays identically
     * whatever layer it comes from.
     */
    @Override
    public final LiveFormatDef getLiveFormatDef(ChartDataSource source) {
        return new SimpleLiveFormatDef(
                new FormatDefinition(0, 1, 1, true),
                0
        );
    }

    @Override
    public final boolean isRewireable() {
        return this.rewireable2;
    }

    /**
     * The constructor array and getFields list the same three fields in the same order: volume,
     * open, close.
     */
    @Override
    public final StudyCalculator createCalculator(final CommonStudy study) {
        return new SimpleFieldsCalculator(
                new TimeSeriesField[]{
                        StudyCalculator.volumeField,
                        StudyCalculator.openField,
                        StudyCalculator.closeField
                }
        ) {
            @Override
            public final TimeSeriesField[] getFields() {
                return new TimeSeriesField[]{this.volumeField, this.openField, this.closeField};
            }
        };
    }

    /**
     * The superclass check runs first. After it, exactly one source is allowed and it must be a
     * RawDataLayerObject, so two sources are rejected even when the first is a raw layer.
     */
    @Override
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        if (!super.acceptsDataSources(sources)) {
            return false;
        }

        // Only a single raw data layer can carry volume
        if (sources.length == 1 && sources[0] instanceof RawDataLayerObject) {
            return true;
        }

        return false;
    }
}
