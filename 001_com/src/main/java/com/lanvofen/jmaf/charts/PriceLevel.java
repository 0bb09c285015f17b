/*
 * Represents a horizontal price level on a chart: a price value plus a HorizontalLine whose inner
 * PriceLevelPlot draws the line and an optional label. A level is built either from a price, with
 * theme defaults applied, or from a serialized string. It writes itself back to strings:
 * getFullString gives value, colour, line type and URL-encoded title, and getProperties gives the
 * colour and line type alone. Attaching adds the line to a layer as a layer object, and setValue
 * keeps the value field and the plot at the same price.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.plot.ConstantPlot;
import com.lanvofen.jmaf.charts.plot.LineType;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesGroupDialog;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public final class PriceLevel implements ChartObjectPropertiesInterface, PropertyEditorCollection {
    private static LanguageManager languageManager;
    private static ChartObjectDefaultProperties defaultProperties;
    /**
     * Package-visible so MyPropertyPanel can use it as the parse fallback; change it through
     * setValue so that the plot follows.
     */
    double value;
    /**
     * Only stored by setBounds; nothing in this class derives it.
     */
    private Rectangle bounds;
    private HorizontalLine line;
    private Layer layer;
    /**
     * Parameter layouts for parsing: full is value, colour, line type and title; basic is the same
     * without the title; style is colour and line type; colour is the colour alone.
     */
    private static final Class[] fullParamTypes;
    private static final Class[] basicParamTypes;
    static final Class[] styleParamTypes;
    private static final Class[] colorParamTypes;

    public PriceLevel(final double value) {
        super();
        if (Debug.assertsEnabled) {
            // With asserts enabled, a NaN price is rejected.
            Debug.requireTrue(!Double.isNaN(value));
        }
        this.value = value;
        this.line = new HorizontalLine(this, this.value);
        // Theme defaults are applied only in this constructor; the string constructor takes colour
        // and line type from the string instead.
        PriceLevel.defaultProperties.applyDefaults(this);
    }

    public PriceLevel(final String propertyString) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(propertyString != null);
        }
        // A string ending with a comma has no title and is parsed with the three basic types;
        // otherwise a fourth, URL-encoded title is expected, as getFullString writes it.
        final boolean parameterWithoutTitleAppended = !propertyString.endsWith(",");
        final Object[] parametersFromString = ChartObjectPropertiesParser.parse(parameterWithoutTitleAppended ? PriceLevel.fullParamTypes : PriceLevel.basicParamTypes, propertyString);
        final String title = parameterWithoutTitleAppended ? CommonUtils.urlDecode((String)parametersFromString[3]) : "";
        this.value = (Double)parametersFromString[0];
        // An unknown line type name falls back to SOLID, and the title is the empty string when
        // absent.
        this.line = new HorizontalLine(this, this.value, (Color)parametersFromString[1], LineType.fromType((String)parametersFromString[2], LineType.SOLID), title);
    }

    @Override
    public final String getName() {
        return "PriceLevel";
    }

    @Override
    public final String getDescription() {
        return PriceLevel.languageManager.getText("comp.chart.tool.levelline");
    }

    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder();
        // For example, value 1.5 with label "Top" gives "PriceLevel(1.5,Top)"; the label and its
        // comma are left out when the text is null.
        result.append(this.getName()).append('(').append(this.getValue());
        if (this.getLine().getText() != null) {
            result.append(',').append(this.getLine().getText());
        }
        result.append(')');
        return result.toString();
    }

    @Override
    public final String getFullString() {
        final PriceLevelPlot plot = this.getLine();
        final StringBuilder result = new StringBuilder();
        // Fields follow the fullParamTypes order so that the string constructor can read the
        // result back; the colour uses ';' inside and the title is URL-encoded, so neither adds
        // stray commas.
        result.append(this.getName()).append('(').append(this.getValue()).append(',').append(StringToColor.formatColor(this.getColor(), ';')).append(',').append(plot.getLineType().getType()).append(',');
        result.append(CommonUtils.urlEncode(plot.getText()));
        result.append(')');
        return result.toString();
    }

    @Override
    public final String getParameters() {
        final StringBuilder result = new StringBuilder();
        // Unlike getFullString, the text is appended raw, without URL encoding.
        result.append(this.getValue()).append(',').append(this.getLine().getText());
        return result.toString();
    }

    @Override
    public final String getProperties() {
        final StringBuilder result = new StringBuilder();
        result.append(StringToColor.formatColor(this.getColor(), ';')).append(',').append(this.getLine().getLineType().getType());
        return result.toString();
    }

    @Override
    public final void setProperties(final String properties) {
        if (CommonUtils.isEmpty((Object)properties)) {
            return;
        }
        final PriceLevelPlot plot = this.getLine();
        // The plot's current colour and line type are defaults for any part missing from the
        // string.
        final Object[] newProps = ChartObjectPropertiesParser.parseWithDefaults(PriceLevel.styleParamTypes, properties, new Object[] { plot.getColor(), plot.getLineType().getType() });
        plot.setColor((Color)newProps[0]);
        plot.setLineType(LineType.fromType((String)newProps[1], LineType.SOLID));
    }

    @Override
    public final void loadDefaults() {
        // Only the colour is taken from the theme; the line type stays as it is.
        final String properties = PriceLevel.defaultProperties.getTheme("PriceLevel");
        if (CommonUtils.isEmpty((Object)properties)) {
            return;
        }
        final Object[] propertiesArray = ChartObjectPropertiesParser.parseWithDefaults(PriceLevel.colorParamTypes, properties, new Object[] { this.getLine().getColor() });
        this.getLine().setColor((Color)propertiesArray[0]);
    }

    @Override
    public final PropertyEditor getPropertyEditor() {
        return this.line.getPropertyEditor();
    }

    public final void attachToLayer(final Layer layer) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(layer != null);
            // With asserts enabled, attaching while the line is already in that layer is rejected.
            Debug.requireTrue(!layer.containsLayerObject(this.line));
        }
        this.layer = layer;
        this.layer.addLayerObject(this.line);
    }

    public final void detachFromLayer() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(this.layer != null);
            Debug.assertTrue(this.layer.containsLayerObject(this.line));
        }
        this.layer.removeLayerObject(this.line, true);
        // Cleared so that showPropertiesDialog and a second detach need a new attach first.
        this.layer = null;
    }

    public final double getValue() {
        return this.value;
    }

    public final void setValue(final double value) {
        this.value = value;
        // Both the value field and the plot are updated, so drawing and serialization agree.
        this.line.setValue(value);
    }

    public final Rectangle getBounds() {
        return this.bounds;
    }

    public final void setBounds(final Rectangle bounds) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(bounds != null);
        }
        this.bounds = bounds;
    }

    public final PriceLevelPlot getLine() {
        // Returns the plot held by the HorizontalLine, not the HorizontalLine itself.
        return this.line.getPlot();
    }

    public final void showPropertiesDialog() {
        // Uses the attached layer's chart space, so the level must be attached.
        new ChartObjectPropertiesGroupDialog(this.layer.getChartSpace()).showDialog();
    }

    public final Color getColor() {
        return this.line.getPlot().getColor();
    }

    public final void setVisible(final boolean value) {
        this.line.setVisible(value);
    }

    public final boolean isVisible() {
        return this.line.isVisible();
    }

    public final VisualObject[] getVisualObjects() {
        return this.line.getVisualObjects();
    }

    static {
        // The language manager and default properties are single shared instances used by every
        // price level.
        PriceLevel.languageManager = LanguageManager.getInstance();
        PriceLevel.defaultProperties = ChartObjectDefaultProperties.getInstance();
        fullParamTypes = new Class[] { Double.class, Color.class, String.class, String.class };
        basicParamTypes = new Class[] { Double.class, Color.class, String.class };
        styleParamTypes = new Class[] { Color.class, String.class };
        colorParamTypes = new Class[] { Color.class };
    }

    /**
     * A ConstantPlot at the level's price that adds a text label, drawn after the line itself.
     */
    public final class PriceLevelPlot extends ConstantPlot {
        private String text;
        private Font normalFont;
        private Font boldFont;

        public PriceLevelPlot(final LayerObject line, final double value) {
            this(line, value, Color.BLACK, LineType.SOLID, "");
        }

        public PriceLevelPlot(final LayerObject line, final double value, final Color color, final LineType lineType, final String text) {
            super(line, value, color, lineType);
            if (Debug.parametersChecked) {
                Debug.requireTrue(text != null);
            }
            this.text = text;
            // Both fonts are 11 point.
            this.normalFont = new Font("Arial", Font.PLAIN, 11);
            this.boldFont = new Font("Arial", Font.BOLD, 11);
        }

        @Override
        public final void draw(final Graphics g, final XCoordinateMapper xMapper, final YCoordinateMapper yMapper, final ConstDateTime startTime, final ConstDateTime endTime, final BarWidthSupplier2 barWidthSupplier, final FormatDefinition formatDef, final int x, final Color text, final Color color) {
            // The superclass draws the line first; the label is drawn on top only when the text is
            // non-empty.
            super.draw(g, xMapper, yMapper, startTime, endTime, barWidthSupplier, formatDef, x, text, color);
            if (!CommonUtils.isEmpty((Object)this.text)) {
                final Graphics2D g2 = (Graphics2D)g;
                // The antialiasing hint is saved here and restored after drawing, so later drawing
                // on the same Graphics keeps its setting.
                final Object aa = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                GuiUtil.setActiveTextAntialiasing(g2);
                // Mode value 3 selects the bold font; value 5 below passes the colour through
                // PrintUtils.toPrinterFriendlyColor.
                g2.setFont((x == 3) ? this.boldFont : this.normalFont);
                Color drawColor = super.getColor();
                if (x == 5) {
                    drawColor = PrintUtils.toPrinterFriendlyColor(drawColor);
                }
                g2.setColor(drawColor);
                // Metrics are taken after setFont, so the width used for right alignment is that
                // of the chosen font.
                final FontMetrics fm = g.getFontMetrics();
                // the label is right-aligned to the end time, just above the line
                g2.drawString(this.text, xMapper.dateToX(endTime) - fm.stringWidth(this.text), yMapper.mapToY(super.getValue()) - 2);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
            }
        }

        public final String getText() {
            return this.text;
        }

        public final void setText(final String text) {
            if (Debug.parametersChecked) {
                Debug.requireTrue(text != null);
            }
            final String oldValue = this.text;
            this.text = text;
            // Listeners get the old and new text, and then the layer is refreshed so the new label
            // shows.
            this.firePropertyChange("text", oldValue, this.text);
            this.notifyChanged();
        }

        /**
         * The general change notice after a property changed: the layer is drawn again.
         */
        private void notifyChanged() {
            this.refreshLayer();
        }

        @Override
        public final boolean matches(final Plot otherArg) {
            // Any other PriceLevelPlot counts as a match, whatever its value or style.
            if (otherArg instanceof PriceLevelPlot) {
                super.matches(otherArg);
                return true;
            }
            return false;
        }
    }
}
