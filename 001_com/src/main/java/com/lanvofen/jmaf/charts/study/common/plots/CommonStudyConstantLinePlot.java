/*
 * Draws a study field as one horizontal line across the panel, at the latest value at or before
 * the end of the shown range. It also keeps the line colour tied to a named study colour property.
 * Options index 0 names the colour property and index 1 the stroke property. A colour set on the
 * plot goes to the study, while a change reported by the study is applied without being written
 * back. The drawing mode adds extras: a wider border underneath for modes 2 and 3, XOR painting
 * for mode 4, and printer-friendly colour for mode 5.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyPropertyListener;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public final class CommonStudyConstantLinePlot
        extends LinePlot implements IStudyPropertyListener
{
    //___________________________________________________________ State Members
    private CommonStudy study;
    private String[] options;
    /**
     * Fallback extent: width 4000 is the line length when no layer group is reachable, and height
     * 1 is the base width for the border stroke.
     */
    private Dimension lineSize = new Dimension(4000, 1);

    //______________________________________________________________ Connstructor
    public CommonStudyConstantLinePlot(CommonStudy study,
                                        TimeSeriesField field,
                                        String... options)
    {
        // The colour falls back to red when the property name is missing or the study holds no
        // value for it.
        super(
        new RenamedChartDataSource(study.getName(), study), study,
        field,
        (options != null && options.length > 0)
                ? study.getColorProperty(options[0], Color.red)
                : Color.red
        );
        this.options = options;
        // Registers only after options is set, since onPropertyChanged reads options on the first
        // notification.
        setCommonStudy(study);
        //read attrs
        if (options != null && options.length > 1) {//read stroke
            setStroke(study.getLineStrokeProperty(options[1], LineStrokeDef.THIN).toBasicStroke());
        }
    }

    //___________________________________________________________ Access Methods
    public final void setCommonStudy(CommonStudy study) {
        this.study = study;
        study.addPropertyListener(this);
    }

    @Override
    public final void setColor(Color color) {
        super.setColor(color);
        // Skipped while the super constructor runs, because study is still null then.
        if (study != null && options != null && options.length > 0) {
            study.setPropertyValue(options[0], color);
        }
    }
    public final void onPropertyChanged(String propertyName, Object value) {
        // Uses super.setColor so a study-originated change is not written back; an equal colour is
        // ignored.
        if (options.length > 0 && propertyName.equals(options[0])) {
            if ((value instanceof Color) && !getColor().equals(value)) {
                super.setColor((Color) value);
            }
        }
    }


    /**
     * Draws a horizontal line across the panel at the value found at or before the end date.
     * @param g Graphics context
     * @param timeMapper the mapper for x values (time).
     * @param valueMapper the mapper for y values.
     * @param from starting date
     * @param to ending date
     */
    @Override
    public final void draw(Graphics g,
            XCoordinateMapper timeMapper, YCoordinateMapper valueMapper,
            ConstDateTime from, ConstDateTime to, BarWidthSupplier2 barSizeObj, FormatDefinition fmt,
            int modeFull, Color colorPos, Color colorNeg)
    {
        // A hidden plot returns before touching any graphics state.
        if (!isVisible()) { return; }
        double value = Double.NaN;
        TimeSeriesIterator iter;
        // Takes the last point at or before to, so the line sits at the most recent value in view;
        // with no such point value stays NaN.
        if ((iter = this.timeSeries.getSmallerOrEqualIterator(to)) != null) {
            value = iter.getDoubleValue(field);
        }
        final double value_F = value;
        // Returning here, before XOR mode or any stroke is set, leaves the graphics context
        // exactly as it was received.
        if (Double.isNaN(value)) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;

        // modes 2 and 3 draw a wider border line underneath
        final boolean border = modeFull == 3 || modeFull == 2;

        // mode 4 paints in XOR mode
        if (modeFull == 4) {
            g.setXORMode(colorNeg);
        }

        // With a layer group the line spans the real panel width; otherwise the 4000 fallback is
        // used.
        int width_f = lineSize.width;
        Layer layer; LayerGroup lg;
        if ((layer = this.getLayer()) != null) {
            if ((lg = layer.getLayerGroup()) != null) {
                width_f = lg.getRealPanel().getWidth();
            }
        }

        // value_F is the same value as value, mapped once to a pixel row shared by the border and
        // the main line.
        int ypos = valueMapper.toYCoordinate(value_F);
        if (border) {
            Stroke tmp_st = g2.getStroke();
            // Border width is lineSize.height + 4, which is 5 pixels with the default height of 1,
            // drawn in colorPos so the main line sits on a wider band.
            g2.setStroke(new BasicStroke(lineSize.height + 4));
            g2.setColor(colorPos);
            g2.drawLine(0, ypos, width_f, ypos);
            g2.setStroke(tmp_st);
        }
        // The incoming stroke is saved so the plot's own stroke does not carry over to later
        // drawing; with no plot stroke the current one is kept.
        Stroke tmp = g2.getStroke();
        BasicStroke bs;
        if ((bs = this.getStroke()) != null) {
            g2.setStroke(bs);
        }
        
        // mode 5 uses printer-friendly colours
        g2.setColor
        (
            (modeFull != 5)
            ? getColor()
            : PrintUtils.toPrinterFriendlyColor(getColor())
        );
        g2.drawLine(0, ypos, width_f, ypos);
        
        g2.setStroke(tmp);
        
        // Switches back from XOR to normal painting so that later drawing on g is not XORed.
        if (modeFull == 4) {
            g.setPaintMode();
        }
    }

}
