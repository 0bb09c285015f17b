/*
 * Draws a filled line chart of (x, y) points as a Swing component. A model maps the data source's
 * points into a pixel polygon that fits the area inside the frame and margins. The component fills
 * the area beneath that polygon, may stroke it and mark each point, and writes a label that
 * depends on the source's status. Screen painting and printing both go through printComponent2 and
 * differ only in whether printer-friendly colours may apply. The chart registers itself with its
 * model and repaints on onChanged. Its look lives in a ChartProperties object that setProperties
 * and getProperties map to session-property keys. Inner classes supply a default model that caches
 * pixels and a default data source kept sorted by x.
 */
package com.lanvofen.jmaf.genericchart;

import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Generic LineChart OpinionControl which allows drawing all kinds of
 * graphs (y = f(x)).
 */
public class Chart extends JComponent
        implements ChartModelListener, PrintableComponent {

    /**
     * Used only to trace each point-to-pixel mapping in updatePixels when trace logging is on.
     */
    private final static Logger logger = Logger.getLogger(Chart.class);

    // undocumented: customizing messages
    private boolean titleFromPoints = true;
    /**
     * When titleFromPoints is true this is a MessageFormat pattern filled with the mapped point
     * count; null or empty gives no title part in the label.
     */
    private String title = null;
    /**
     * Shown in the label while the data source status is 1; appended in brackets when a title is
     * also present.
     */
    private String downloadingMessage = null;
    /**
     * Shown in the label while the data source status is 2, in the same way as downloadingMessage.
     */
    private String errorMessage = null;

    // undocumented: margins of the chart area
    private int topMargin = 0;
    /**
     * Pixel gaps between the frame and the plotted curve; they can shrink at paint time when
     * scaleToFit is on.
     */
    private int leftMargin = 0;
    private int bottomMargin = 0;
    private int rightMargin = 0;

    /**
     * Switched on only by resetLayout; margins then shrink in proportion once the picture is
     * narrower or lower than five times their sum.
     */
    private boolean scaleToFit = false;

    /**
     * Read only on the printing path, so on-screen painting always uses the configured colours.
     */
    private boolean printerFriendly = false;

    ////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////

    private ChartProperties chartProperties = new ChartProperties();
    /**
     * Current model; setModel registers this chart as its listener, and every constructor sets it,
     * so it is not null after construction.
     */
    private ChartDataListener model;

    public Chart() {
        this(null, null);
    }

    public Chart(ChartDataSource dataSource) {
        this(null, dataSource);
    }

    public Chart(ChartDataListener model) {
        this(model, null);
    }

    /**
     * With no model given, a DefaultChartModel is built over the given source, or over a new empty
     * DefaultChartDataSource; applyBackground then makes the Swing background match
     * chartProperties.
     */
    private Chart(ChartDataListener model, ChartDataSource dataSource) {
        if (model == null) {
            if (dataSource != null) {
                model = new DefaultChartModel(dataSource);
            } else {
                model = new DefaultChartModel();
            }
        }

        setModel(model);

        applyBackground();
    }

    /**
     * The list goes to the default source's setPoints, which copies the points as sorted elements
     * and ignores a null list.
     */
    public Chart(List points) {
        this();
        getModel().getDataSource().setPoints(points);
    }

    ////////////////////////////////////////////////////////////////////////
    // library methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Sets a new data source for this OC.
     */
    public void setDataSource(ChartDataSource dataSource) {
        // The old model is detached first; the new DefaultChartModel wraps the given source, and
        // setModel registers this chart with it.
        if (model != null) {
            model.detach();
        }
        setModel(new DefaultChartModel(dataSource));
    }

    /**
     * Always null, so Swing never draws a border; the chart draws its own frame in printComponent2
     * when axisVisible is set.
     */
    public Border getBorder() {
        return null;

    }

    /**
     * Ignored on purpose, so getBorder stays null.
     */
    public void setBorder(Border border) {
        // don't care: we create our own
    }

    /**
     * Children are never painted; everything visible comes from printComponent2.
     */
    protected void paintChildren(Graphics g) {
        // don't allow painting children
    }

    /**
     * Screen path: the print dimension is the current size and isPrinting is false, so
     * printer-friendly colours never apply here.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        PrintingContext pc = new PrintingContext();
        pc.setPrintDimension(new Dimension(this.getSize()));
        printComponent2(g, pc, false);
    }

    protected void printChildren(Graphics g) {
        // don't allow printing children
    }

    /**
     * Print path: passes isPrinting as true, so printerFriendly takes effect.
     */
    protected void printComponent(Graphics g) {
        super.printComponent(g);
        PrintingContext pc = new PrintingContext();
        pc.setPrintDimension(new Dimension(this.getSize()));
        printComponent2(g, pc, true);
    }

    public JComponent getComponent() {
        return this;
    }

    /**
     * The print size is the current on-screen size, so the printout matches the laid-out
     * component.
     */
    public Dimension getComponentPrintSize() {
        return this.getSize();
    }

    /**
     * Set whether we should print using printerFriendly colors
     */
    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    /**
     * Get whether we should print using printerFriendly colors
     */
    public boolean isPrinterFriendly() {
        return this.printerFriendly;
    }

    public final void printComponent2(Graphics g,
                                      PrintingContext pc,
                                      boolean isPrinting) {
        // This local shadows the field; it is true only while printing with printerFriendly set.
        boolean printerFriendly = isPrinting && this.printerFriendly;
        int controlWidth = getWidth();
        int controlHeight = getHeight();

        // The drawing works on a copy, so hints, paints and composites set below do not change the
        // caller's Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // draw background
        g2d.setColor(printerFriendly ? PrintUtils.white :
                chartProperties.backgroundColor);
        g2d.fillRect(0, 0, controlWidth, controlHeight);

        // When the frame is shown, the picture starts inside it: a 200x100 control with a 2-pixel
        // frame gives x = y = 2 and a 196x96 picture.
        int x = 0;
        int y = 0;
        if (chartProperties.axisVisible) {
            x += chartProperties.upLineWidth;
            y += chartProperties.upLineWidth;
        }

        int pictureWidth = controlWidth - (2 * x);
        int pictureHeight = controlHeight - (2 * y);

        // With no room, only the background fill has been done.
        if ((pictureHeight <= 0) || (pictureWidth <= 0)) {
            return; // no room to draw anything
        }

        // borders
        int renderTopBorder = topMargin;
        int renderLeftBorder = leftMargin;
        int renderBottomBorder = bottomMargin;
        int renderRightBorder = rightMargin;
        // Example: left and right margins of 10 with a picture width of 80, which is under 100,
        // give aspect 0.8 and rendered borders of 8 each. With zero margins the tests are false,
        // because the picture sizes are positive here, so there is no division by zero.
        if (scaleToFit) {
            if (pictureWidth < (5 * (leftMargin + rightMargin))) {
                double aspect = ((double) pictureWidth) /
                        ((double) (5 * (leftMargin + rightMargin)));
                renderLeftBorder = (int) (leftMargin * aspect);
                renderRightBorder = (int) (rightMargin * aspect);
            }
            if (pictureHeight < (5 * (topMargin + bottomMargin))) {
                double aspect = ((double) pictureHeight) /
                        ((double) (5 * (topMargin + bottomMargin)));
                renderTopBorder = (int) (topMargin * aspect);
                renderBottomBorder = (int) (bottomMargin * aspect);
            }
        }

        // The origin moves past the rendered margins, and the picture loses them from its size.
        x += renderLeftBorder;
        y += renderTopBorder;
        pictureWidth -= (renderLeftBorder + renderRightBorder);
        pictureHeight -= (renderTopBorder + renderBottomBorder);

        // Below 3 pixels in either direction nothing but the background and frame-free area is
        // drawn.
        if (pictureHeight < 3 || pictureWidth < 3) {
            return; // not enough room to wite down
        }

        // The frame is four strips of upLineWidth pixels: top, bottom, left and right, in upColor,
        // or black when printer friendly.
        if (chartProperties.axisVisible &&
                chartProperties.upLineWidth > 0) {
            g2d.setColor(printerFriendly ?
                    PrintUtils.black : chartProperties.upColor);
            int right = getWidth() - chartProperties.upLineWidth;
            int bottom = getHeight() - chartProperties.upLineWidth;
            g2d.fillRect(0, 0, getWidth(), chartProperties.upLineWidth);
            g2d.fillRect(0, bottom, getWidth(), getHeight());
            g2d.fillRect(0, chartProperties.upLineWidth, chartProperties.upLineWidth,
                    bottom);
            g2d.fillRect(right, chartProperties.upLineWidth, getWidth(), bottom);
        }

        // The model maps its points into this rectangle; an empty polygon skips the curve
        // entirely, but the label may still be drawn.
        Polygon polygon = model.computePolygon(x, y, pictureWidth, pictureHeight);
        if (polygon.npoints > 0) {
            Composite oldCompositeRule = null;
            Paint oldPaintColor = null;
            if (!printerFriendly) {
                // gridSpacing works as a transparency percentage: 25 gives alpha 0.75, and 0
                // leaves the fill opaque. The previous composite is kept so it can be restored
                // after the fill.
                if (chartProperties.gridSpacing != 0) {
                    oldCompositeRule = g2d.getComposite();
                    g2d.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER,
                            (float) (1 - (((double) chartProperties.gridSpacing) / 100))));
                }
                // The condition reduces to gridVisible being true with textColor different from
                // gridBackgroundColor. In that case a vertical, non-cyclic gradient fills the
                // area, from textColor at y 0 to gridBackgroundColor at the lowest plotted point
                // plus the bottom margin.
                if (chartProperties.gridVisible &&
                        (!chartProperties.gridVisible ||
                                !chartProperties.textColor.equals(
                                        chartProperties.gridBackgroundColor))) {

                    // get the maximum y point and make a gradient filling color
                    int maxYpoint = polygon.ypoints[0];
                    for (int ypoint : polygon.ypoints) {
                        maxYpoint = Math.max(maxYpoint, ypoint);
                    }

                    oldPaintColor = g2d.getPaint();
                    GradientPaint gradientColor = new GradientPaint(0, 0, chartProperties.textColor,
                            0, maxYpoint + renderBottomBorder,
                            chartProperties.gridBackgroundColor, false);
                    g2d.setPaint(gradientColor);
                } else {
                    g2d.setColor(chartProperties.textColor);
                }
            } else {
                // Printer-friendly output fills with a fixed light gray and no transparency.
                g2d.setColor(PrintUtils.lightGray235);
            }
            // The Polygon constructor copies the arrays, so the changes below leave polygon
            // untouched. The area is closed down to the bottom edge, including the bottom margin,
            // and back to the first point's height one pixel left of x. Example: points (10,50)
            // and (90,20) with a bottom edge of 100 add (90,99), (9,99) and (9,50); the whole
            // shape then shifts one pixel right and down.
            Polygon fillpolygon = new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
            fillpolygon.addPoint(polygon.xpoints[polygon.npoints - 1], y + pictureHeight + renderBottomBorder - 1);
            fillpolygon.addPoint(x - 1, y + pictureHeight + renderBottomBorder - 1);
            fillpolygon.addPoint(x - 1, polygon.ypoints[0]);
            fillpolygon.translate(1, 1);
            g2d.fillPolygon(fillpolygon);

            // Both are restored before the line and markers, so those are drawn opaque and in
            // solid colours.
            if (oldCompositeRule != null) { // reset old composite
                g2d.setComposite(oldCompositeRule);
            }
            if (oldPaintColor != null) { // reset old gradient paint color
                g2d.setPaint(oldPaintColor);
            }

            // Thickness comes from drawing the polyline downLineWidth times, one pixel apart,
            // centred on the curve. With width 3 the offset is 1, so the lines are drawn at -1, 0
            // and +1; the polygon ends at +2, and translate(0, 1 - 3) returns it to 0.
            if (chartProperties.volumeVisible) {
                g2d.setColor(printerFriendly ? PrintUtils.black :
                        chartProperties.downColor);
                int offset = chartProperties.downLineWidth / 2;
                polygon.translate(0, -offset);
                for (int j = 0; j < chartProperties.downLineWidth; j++) {
                    g2d.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
                    polygon.translate(0, 1);
                }
                polygon.translate(0, offset - chartProperties.downLineWidth);
            }

            // The antialiased flag turns on round markers centred on each point: markerSize 6
            // gives offset 3, so each circle spans from point - 3 to point + 3.
            if (chartProperties.antialiased && !printerFriendly) {
                g2d.setColor(chartProperties.markerColor);
                int offset = chartProperties.markerSize / 2;
                for (int j = 0; j < polygon.npoints; j++) {
                    g2d.fillOval(polygon.xpoints[j] - offset,
                            polygon.ypoints[j] - offset,
                            chartProperties.markerSize,
                            chartProperties.markerSize);
                }
            }
        }

        // text output
        int pointCount = (polygon != null ? polygon.npoints : 0);
        ChartDataSource modelData = getModel().getDataSource();
        int status = modelData.getStatus();

        String label = null;
        // A title appears only when the legend is visible, the title is non-empty and the source
        // holds at least one point.
        if (chartProperties.legendVisible &&
                !CommonUtils.isEmpty((Object) title) &&
                getModel().getDataSource().size() > 0) {
            if (titleFromPoints) {
                // The count is passed as a String, so it is inserted without number grouping. For
                // example, "Points: {0}" with 1234 mapped points gives "Points: 1234".
                MessageFormat mf = new MessageFormat(title);
                label = mf.format(
                        new String[]{Integer.toString(pointCount)});
            } else {
                label = title;
            }
        }

        // status 1: downloading, status 2: error
        if (status == 1 &&
                !CommonUtils.isEmpty((Object) downloadingMessage)) {
            // Example: title "Points: 7" with downloading message "loading" gives "Points: 7
            // (loading)"; with no title the message stands alone. Other status values leave the
            // label unchanged.
            label = CommonUtils.isEmpty((Object) label) ? downloadingMessage :
                    label + " (" + downloadingMessage + ")";
        } else if (status == 2 &&
                !CommonUtils.isEmpty((Object) errorMessage)) {
            label = CommonUtils.isEmpty((Object) label) ? errorMessage :
                    label + " (" + errorMessage + ")";
        }

        if (!CommonUtils.isEmpty((Object) label)) {
            g2d.setColor(printerFriendly ? PrintUtils.black :
                    chartProperties.lineColor);
            g2d.setFont(chartProperties.labelFont);
            FontMetrics fm = g2d.getFontMetrics();
            int l = fm.stringWidth(label);
            int h = fm.getHeight();
            // The placement code comes from the title.position property. If the label is wider or
            // taller than the picture less labelSpacing on both sides, it is forced to 8, which
            // falls to the default top-left case; any code outside 0 to 7 also lands there.
            int lablePlacement = chartProperties.labelPadding;
            if ((l > pictureWidth - (2 * chartProperties.labelSpacing)) ||
                    (h > pictureHeight - (2 * chartProperties.labelSpacing))) {
                // label does not fit: fall back to the top left corner
                lablePlacement = 8;
            }
            // The distance from the edge includes the frame when it is shown: spacing 4 with a
            // 2-pixel frame gives 6, so a top-left label has its baseline at 6 plus the font
            // height.
            int offset = chartProperties.labelSpacing +
                    (chartProperties.axisVisible ?
                            chartProperties.upLineWidth : 0);
            // The x and y variables are reused here as the text position. y is a baseline, so the
            // top placements add the font height h, and right-aligned placements subtract the
            // label width l.
            switch (lablePlacement) {
                default: // top left
                    x = offset;
                    y = offset + h;
                    break;
                case 6: // bottom left
                    x = chartProperties.labelSpacing;
                    y = pictureHeight - offset;
                    break;
                case 4: // bottom right
                    x = pictureWidth - offset - l;
                    y = pictureHeight - offset;
                    break;
                case 2: // top right
                    x = pictureWidth - offset - l;
                    y = offset + h;
                    break;
                case 0: // center
                    x = (pictureWidth - l) / 2;
                    y = (pictureHeight + h) / 2;
                    break;
                case 3: // right
                    x = pictureWidth - offset - l;
                    y = (pictureHeight + h) / 2;
                    break;
                case 7: // left
                    x = offset;
                    y = (pictureHeight + h) / 2;
                    break;
                case 1: // top
                    x = (pictureWidth - l) / 2;
                    y = offset + h;
                    break;
                case 5: // bottom
                    x = (pictureWidth - l) / 2;
                    y = pictureHeight - offset;
                    break;
            }
            // A label whose baseline or right end falls outside the picture size is not drawn, and
            // this happens silently.
            if ((y < pictureHeight) && (x + l < pictureWidth)) {
                g2d.drawString(label, x, y);
            }
        }

        g2d.dispose();
    }

    /**
     * Registers this chart with the model so that model changes reach onChanged; a null model
     * throws NullPointerException at addListener.
     */
    public void setModel(ChartDataListener model) {
        this.model = model;
        model.addListener(this);
    }

    public ChartDataListener getModel() {
        return model;
    }

    /**
     * The four range setters pass straight to the model, which decides which index span
     * computePolygon maps.
     */
    public void setRangeLast(int k) {
        model.setRangeLast(k);
    }

    public void setRangeFirst(int k) {
        model.setRangeFirst(k);
    }

    public void setRangeCount(int k1, int k2) {
        model.setRangeCount(k1, k2);
    }

    public void setRange(int k1, int k2) {
        model.setRange(k1, k2);
    }

    /**
     * Sets the property set for this OC
     *
     * @param properties a property set created according to
     *                   documentation
     */
    public void setProperties(LCSessionProperties properties) {
        // looks
        if (properties.containsKey("background")) {
            // Each key is read only when present, and the current value is also the default, so
            // absent keys keep what is set. Key names differ from field names: for example,
            // foreground1 maps to textColor and border.thick maps to upLineWidth.
            chartProperties.backgroundColor =
                    properties.getColor("background",
                            chartProperties.backgroundColor);
        }
        if (properties.containsKey("foreground1")) {
            chartProperties.textColor =
                    properties.getColor("foreground1",
                            chartProperties.textColor);
        }
        if (properties.containsKey("foreground2")) {
            chartProperties.gridBackgroundColor =
                    properties.getColor("foreground2",
                            chartProperties.gridBackgroundColor);
        }
        if (properties.containsKey("gradient")) {
            chartProperties.gridVisible =
                    properties.getBoolean("gradient",
                            chartProperties.gridVisible);
            // The colour keys are read first, so this test sees the new colours. If both gradient
            // ends are equal, the second becomes textColor brightened by 80 when textColor is
            // dark, otherwise darkened by 80, so the gradient stays visible. The check runs only
            // when the gradient key is present.
            if (chartProperties.gridVisible &&
                    (chartProperties.textColor.equals(
                            chartProperties.gridBackgroundColor))) {
                chartProperties.gridBackgroundColor =
                        GuiUtil.isDarkColor(chartProperties.textColor) ?
                                GuiUtil.brighten(chartProperties.textColor, 80) :
                                GuiUtil.darken(chartProperties.textColor, 80);
            }
        }
        if (properties.containsKey("transparency")) {
            // Percentage from 0 to 100, turned into alpha as 1 - value / 100 when the curve is
            // filled.
            chartProperties.gridSpacing =
                    properties.getInt("transparency",
                            chartProperties.gridSpacing);
        }
        if (properties.containsKey("border.visible")) {
            chartProperties.axisVisible =
                    properties.getBoolean("border.visible",
                            chartProperties.axisVisible);
        }
        if (properties.containsKey("border.color")) {
            chartProperties.upColor =
                    properties.getColor("border.color",
                            chartProperties.upColor);
        }
        if (properties.containsKey("border.thick")) {
            chartProperties.upLineWidth =
                    properties.getInt("border.thick",
                            chartProperties.upLineWidth);
        }
        if (properties.containsKey("line.visible")) {
            chartProperties.volumeVisible =
                    properties.getBoolean("line.visible",
                            chartProperties.volumeVisible);
        }
        if (properties.containsKey("line.color")) {
            chartProperties.downColor =
                    properties.getColor("line.color",
                            chartProperties.downColor);
        }
        if (properties.containsKey("line.thick")) {
            chartProperties.downLineWidth =
                    properties.getInt("line.thick",
                            chartProperties.downLineWidth);
        }
        if (properties.containsKey("title.visible")) {
            chartProperties.legendVisible =
                    properties.getBoolean("title.visible",
                            chartProperties.legendVisible);
        }
        if (properties.containsKey("title.font")) {
            chartProperties.labelFont =
                    properties.getFont("title.font",
                            chartProperties.labelFont);
        }
        if (properties.containsKey("title.color")) {
            chartProperties.lineColor =
                    properties.getColor("title.color",
                            chartProperties.lineColor);
        }
        if (properties.containsKey("title.position")) {
            // Label placement code from 0 to 8, interpreted by the switch in printComponent2.
            chartProperties.labelPadding =
                    properties.getInt("title.position",
                            chartProperties.labelPadding);
        }

        // Keys under the range. prefix go to the model; this call happens even when no such keys
        // exist.
        model.setProperties(
                properties.getSubProperties("range."));

        // The background colour may have changed above, so the Swing background is synced again.
        applyBackground();
    }

    /**
     * Writes the same fifteen keys that setProperties reads, plus the model's keys under range.,
     * so the result can be passed back to setProperties.
     */
    public LCSessionProperties getProperties() {
        LCSessionProperties p = new LCSessionProperties();

        p.setColor("background", chartProperties.backgroundColor);
        p.setColor("foreground1", chartProperties.textColor);
        p.setColor("foreground2", chartProperties.gridBackgroundColor);
        p.setBoolean("gradient", chartProperties.gridVisible);
        p.setInt("transparency", chartProperties.gridSpacing);
        p.setBoolean("border.visible", chartProperties.axisVisible);
        p.setColor("border.color", chartProperties.upColor);
        p.setInt("border.thick", chartProperties.upLineWidth);
        p.setBoolean("line.visible", chartProperties.volumeVisible);
        p.setColor("line.color", chartProperties.downColor);
        p.setInt("line.thick", chartProperties.downLineWidth);
        p.setBoolean("title.visible", chartProperties.legendVisible);
        p.setFont("title.font", chartProperties.labelFont);
        p.setColor("title.color", chartProperties.lineColor);
        p.setInt("title.position", chartProperties.labelPadding);

        // The model's properties are added under the range. prefix, which matches the
        // getSubProperties call in setProperties.
        p.addAllWithPrefix(model.getProperties(), "range.");

        return p;
    }

    /**
     * Returns the live object held by the chart; changes show at the next paint, except the Swing
     * background, which needs applyBackground.
     */
    public ChartProperties getChartProperties() {
        return this.chartProperties;
    }

    /**
     * Final because the constructor calls it; it copies backgroundColor into the component's Swing
     * background.
     */
    public final void applyBackground() {
        setBackground(chartProperties.backgroundColor);
    }

    public void setProperties(ChartProperties chartProperties) {
        // The given object is stored by reference and replaces every setting at once.
        this.chartProperties = chartProperties;
        applyBackground();
    }

    /**
     * Displayed message is a pattern in MessageFormat to format with number of points
     * E.g.<br>
     * title: "Volume: {0}";<br>
     * the message would be displayed as "Volume: 52"
     */
    public void setTitleFromPoints(boolean titleFromPoints) {
        this.titleFromPoints = titleFromPoints;
    }

    /**
     * Sets the title of legend shown in the chart
     *
     * @param title the title of the chart
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Message displayed in the legend when status of the StatusSource
     * is downloading
     */
    public void setDownloadingMessage(String downloadingMessage) {
        this.downloadingMessage = downloadingMessage;
    }

    /**
     * Message displayed in the legend when status of the StatusSource
     * is error
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // only the top margin is taken from the arguments; the others are fixed
    public final void resetLayout(int top, int left, int bottom, int right) {
        // scaleToFit is switched on, so these margins shrink on small components. The bottom
        // margin stays part of the filled area, because the fill polygon reaches down through it.
        topMargin = top;
        bottomMargin = 10;
        leftMargin = 0;
        rightMargin = 0;

        scaleToFit = true;
    }

    ////////////////////////////////////////////////////////////////////////
    // implementing ChartModelListener
    ////////////////////////////////////////////////////////////////////////

    public final void onChanged() {
        // Called by the model on changes; only schedules a repaint, so the pixels are recomputed
        // at the next paint.
        repaint();
    }

    public final void detachModel() {
        model.detach();
    }

    /**
     * Asks the current source to refresh; the default source clears all its points and notifies
     * its listeners.
     */
    public final void refreshData() {
        getModel().getDataSource().refresh();
    }

    /**
     * Redraws with the current layout and data.
     */
    public final void refresh() {
        // Repaints without touching the data, unlike refreshData.
        repaint();
    }

    ////////////////////////////////////////////////////////////////////////
    // class DefaultChartModel
    ////////////////////////////////////////////////////////////////////////
    final class DefaultChartModel extends AbstractChartModel {

        /**
         * Set whenever a data source is set; while it is true, updatePixels recomputes instead of
         * reusing the cache.
         */
        private boolean cacheStale;
        /**
         * The rectangle the cached pixels were computed for; it is compared with each request to
         * decide between shifting and recomputing.
         */
        private Rectangle bounds;

        /**
         * Parallel arrays with one entry per point in the range; null means there is no cache.
         */
        private int[] xPixels, yPixels;

        public DefaultChartModel() {
            this(new DefaultChartDataSource());
        }

        public DefaultChartModel(ChartDataSource dataSource) {
            cacheStale = true;
            bounds = null;
            xPixels = yPixels = null;

            // Strategy 0 selects all points, the default branch in updatePixels.
            rangeStrategy = 0;
            rangeFrom = rangeTo = null;

            setDataSource(dataSource);
        }

        /**
         * The cache is dropped before the listeners are notified, so the repaint they cause maps
         * the new data.
         */
        public final void fireChanged() {
            xPixels = yPixels = null;
            super.fireChanged();
        }

        public final void setDataSource(ChartDataSource dataSource) {
            super.setDataSource(dataSource);
            cacheStale = true;
        }

        /**
         * The Polygon constructor copies the cached arrays, so the translations done while drawing
         * the line do not disturb the cache. When nothing has been mapped, an empty polygon is
         * returned.
         */
        public final Polygon computePolygon(int x, int y,
                                            int width, int height) {
            updatePixels(x, y, width, height);
            return (xPixels != null) ?
                    new Polygon(xPixels, yPixels, xPixels.length) :
                    new Polygon(new int[0], new int[0], 0);
        }

        /**
         * Synchronized on the model. Nothing happens when there is no data or the area is invalid.
         * When the size is unchanged and the cache exists, the pixels are only shifted: cached at
         * x 5 and now asked at x 8, each x pixel gains 3.
         */
        private synchronized void updatePixels(int x, int y,
                                               int width, int height) {
            if ((dataSource.size() != 0) && (x >= 0) && (y >= 0) &&
                    (width > 0) && (height > 0)) {
                if (cacheStale || (bounds.width != width) ||
                        (bounds.height != height) || (xPixels == null) ||
                        (yPixels == null)) {
                    xPixels = yPixels = null; // mark cache as invalid
                } else {
                    if (bounds.x != x) { // actually moved
                        for (int k = 0; k < xPixels.length; k++) {
                            xPixels[k] = xPixels[k] - bounds.x + x;
                        }
                        bounds.x = x;
                    }
                    if (bounds.y != y) { // actually moved
                        for (int k = 0; k < yPixels.length; k++) {
                            yPixels[k] = yPixels[k] - bounds.y + y;
                        }
                        bounds.y = y;
                    }
                    return; // cached pixels are still valid
                }
            } else {
                return;
            }

            // compute range
            int rangeStart, rangeStop;
            int dataSize = dataSource.size();
            // Example with 10 points: last 4 gives indexes 6 to 10, and last 15 is clamped to
            // start 0; first 4 gives 0 to 4, capped at the size. Cases 3 and 4 take rangeFrom and
            // rangeTo as the half-open span as they stand.
            switch (rangeStrategy) {
                case 1: // last points
                    rangeStop = dataSize;
                    rangeStart = dataSize - rangeFrom.intValue();
                    if (rangeStart < 0) { // order ceilng => in range
                        rangeStart = 0;
                    }
                    break;
                case 2: // first points
                    rangeStart = 0;
                    rangeStop = rangeStart + rangeFrom.intValue();
                    if (rangeStop > dataSize) { // got ceiling => in range
                        rangeStop = dataSize;
                    }
                    break;
                case 3:
                case 4:
                    rangeStart = rangeFrom;
                    rangeStop = rangeTo;
                    break;
                default: // all points
                    rangeStart = 0;
                    rangeStop = dataSize;
            }

            // A range that starts at or past the end, or stops past it, maps nothing; the pixels
            // stay null and the polygon is empty.
            if ((rangeStart < dataSize) && (rangeStop <= dataSize)) {
                // internal mapping
                bounds = new Rectangle();
                bounds.x = x;
                bounds.y = y;
                bounds.width = width;
                bounds.height = height;

                // compute minimum and maximum
                double minx = 0;
                double maxx = 0;
                double miny = 0;
                double maxy = 0;
                for (int k = 0; k < dataSize; k++) {
                    ChartPoint point = dataSource.get(k);

                    if ((rangeStart <= k) && (k < rangeStop)) {
                        if (rangeStart == k) {
                            minx = point.getXvalue();
                            maxx = point.getXvalue();
                        } else {
                            minx = minx > point.getXvalue() ? point.getXvalue() : minx;
                            maxx = maxx < point.getXvalue() ? point.getXvalue() : maxx;
                        }
                    }

                    if (k == 0) {
                        miny = point.getYvalue();
                        maxy = point.getYvalue();
                    } else {
                        miny = miny > point.getYvalue() ? point.getYvalue() : miny;
                        maxy = maxy < point.getYvalue() ? point.getYvalue() : maxy;
                    }
                }

                // compute transformation
                xPixels = new int[rangeStop - rangeStart];
                yPixels = new int[rangeStop - rangeStart];
                double lenx = (maxx - minx);
                double leny = (maxy - miny);
                // Checked once before the loop, so no trace strings are built when tracing is off.
                boolean isTraceEnabled = logger.isTraceEnabled();
                for (int k = rangeStart; k < rangeStop; k++) {
                    ChartPoint point = dataSource.get(k);
                    xPixels[k - rangeStart] = x + (int) (((point.getXvalue() -
                            minx) * ((double) (width - 1))) / lenx);
                    yPixels[k - rangeStart] = y + (int) (((maxy -
                            point.getYvalue()) * ((double) (height - 1))) / leny);
                    if (isTraceEnabled) {
                        logger.trace(
                                point.getXvalue() + "," + point.getYvalue() +
                                        " - " +
                                        xPixels[k - rangeStart] +
                                        "," + yPixels[k - rangeStart]);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // class DefaultChartDataSource
    ////////////////////////////////////////////////////////////////////////

    final class DefaultChartDataSource extends
            ChartDataSource {
        /**
         * Holds Element instances ordered by x value.
         */
        private List elements;
        /**
         * Fewer new points than this are inserted one at a time in sorted position; more are
         * appended and the list is sorted once.
         */
        private int insertThreshold = 10;

        /**
         * Creates the list on first use, otherwise empties it, and then notifies the listeners.
         */
        private void reset() {
            if (elements == null) {
                elements = new ArrayList(0);
            } else {
                elements.clear();
            }
            notifyListeners();
        }

        public DefaultChartDataSource() {
            reset();
        }

        /**
         * Copies each point as an Element and sorts by x, so the source never shares the caller's
         * objects.
         */
        public DefaultChartDataSource(List points) {
            if ((points == null) || (points.size() == 0)) {
                reset();
            } else {
                elements = new ArrayList(points.size());
                for (Iterator i = points.iterator(); i.hasNext();) {
                    ChartPoint point = (ChartPoint) i.next();
                    elements.add(new Element(point.getXvalue(),
                            point.getYvalue()));
                }
                Collections.sort(elements);
                notifyListeners();
            }
        }

        /**
         * Overrides the base refresh: all points are dropped, and the listeners hear of it through
         * reset.
         */
        public final synchronized void refresh() {
            reset();
        }

        public final int size() {
            return elements.size();
        }

        public final ChartPoint get(int k) {
            return (ChartPoint) elements.get(k);
        }

        /**
         * Adds the <code>points</code> to the chart, keeping the elements
         * ordered by x value
         *
         * @param points the points to add
         */
        public final void setPoints(List points) {
            // A null list is ignored, with no notification.
            if (points != null) {
                if (points.size() < insertThreshold) {
                    // single insert sort
                    notificationsEnabled = false;
                    for (Iterator i = points.iterator(); i.hasNext();) {
                        ChartPoint point = (ChartPoint) i.next();
                        Element element = new Element(point);
                        int p;
                        int size = elements.size();
                        // Linear scan for the first element whose x is greater than or equal to
                        // the new x.
                        for (p = 0; p < size; p++) {
                            Element current = (Element) elements.get(p);
                            int result = current.compareWith(element);
                            if ((result == 0) || (result > 0)) {
                                break;
                            }
                        }
                        // Same x and same y means the point is skipped; same x with a different y
                        // replaces the old point; otherwise the new point goes before the found
                        // element. Example: with x values 1, 3, 5, adding (4, 0) inserts it at
                        // index 2.
                        if (p < size) {
                            int result = ((Element) elements.get(p)).compareWith(element);
                            if ((result != 0) ||
                                    (!((Element) elements.get(p)).equals(element))) {
                                if (result == 0) {
                                    elements.remove(p); // replace the point with the same x value
                                }
                                elements.add(p, element);
                            }
                        } else {
                            // A new x above every stored x is appended at the end.
                            elements.add(element);
                        }
                        notifyListeners();
                    }
                    notificationsEnabled = true;
                } else {
                    // In bulk mode, points with duplicate x values are all kept; Collections.sort
                    // is stable, so equal x values keep their arrival order.
                    for (Iterator i = points.iterator(); i.hasNext();) {
                        ChartPoint point = (ChartPoint) i.next();
                        Element element = new Element(point);
                        elements.add(element);
                    }
                    Collections.sort(elements);
                }
                notifyListeners();
            }
        }

        ////////////////////////////////////////////////////////////////////////
        // class Element
        ////////////////////////////////////////////////////////////////////////
        final class Element implements ChartPoint,
                Comparable {
            private double xValue;
            private double yValue;

            public Element(double x, double y) {
                xValue = x;
                yValue = y;
            }

            public Element(ChartPoint point) {
                this(point.getXvalue(), point.getYvalue());
            }

            public final double getXvalue() {
                return xValue;
            }

            public final double getYvalue() {
                return yValue;
            }

            /**
             * Equal only when both x and y match under ==.
             */
            public final boolean equals(Object obj) {
                if ((obj == null) || !(obj instanceof Element)) {
                    return false;
                }
                Element element = (Element) obj;
                if ((element.xValue == xValue) && (element.yValue == yValue)) {
                    return true;
                }
                return false;
            }

            /**
             * Orders by x alone, so points with equal x compare as 0 whatever their y;
             * Double.compare also gives NaN a place above every number.
             */
            public final int compareWith(Element element) {
                if (element == null) {
                    throw new NullPointerException();
                }
                return Double.compare(xValue, element.xValue);
            }

            public final String toString() {
                return "(" + xValue + ", " + yValue + ")";
            }

            /**
             * Throws ClassCastException for any object that is not an Element.
             */
            public final int compareTo(Object obj) {
                return compareWith((Element) obj);
            }
        }
    }
}
