/*
 * Draws one string on a chart layer, anchored at a single control point given by a date-time and a
 * value, and saves it to and restores it from a one-line string. The string looks like
 * Text(date-time,value,URL-encoded text,color,font): splitValues parts parameters from properties,
 * and parseValues turns each part into typed values. Each setter fires a property change and
 * repaints the attached layer only when the value really changes, and moving the anchor also
 * resets the layer's time range. attachToLayer must come before hitTest, detachFromLayer,
 * getInPlaceEditingCursor and in-place mouse clicks, because these use layer3 without a null
 * check. A single click on the selected text hands it to its TextTool, and MyPropertyPanel edits
 * text, font, color and the anchor.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.ControlPointImpl;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.tool.TextTool;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyListener;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.TextPainter;
import com.lanvofen.util.awt.UltimateMouseListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class Text extends VisualObjectWithStandardProperties implements Annotation {
    // ************************************************************************
    // Static fields
    private static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Shared provider of defaults: applyDefaults runs in the no-argument constructor, and getTheme
     * supplies the theme string that loadDefaultProperties reads by the name "Text".
     */
    private static ChartObjectDefaultProperties defaultProperties =
            ChartObjectDefaultProperties.getInstance();

    /**
     * Field layout of the parameter part of the serialized form: anchor date-time, anchor value,
     * then the text. Its length is also what deserialize passes to splitValues.
     */
    private static final Class[] parameterTypes = {ConstDateTime.class, Double.class, String.class};

    /**
     * Property layout: color, then font. MyPropertyPanel also parses with this, so the order
     * must match getProperties and getPropertiesFromInput.
     */
    static final Class[] propertyTypes = {Color.class, Font.class};

    /**
     * Only the color is read from a theme, so loadDefaultProperties never changes the font.
     */
    private static final Class[] colorTypes = {Color.class};
    // ************************************************************************
    // Object state
    public ConstControlPoint anchor;
    /**
     * Layer this object is attached to: null before attachToLayer and again after detachFromLayer.
     * invalidateLayer and MyControlPointListener check it for null, but most other users do not.
     */
    Layer layer3;
    private String text = "";
    private Font textFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Set through setTool; MyMouseListener asserts it is non-null before it switches the chart to
     * it.
     */
    TextTool tool;
    /**
     * One listener per instance, returned by getInPlaceMouseListener for in-place editing.
     */
    private MyMouseListener mouseListener = new MyMouseListener(this);

    // ************************************************************************
    // Constructors

    public Text() {
        // The anchor has to exist before the defaults are applied and before
        // registerControlPointListener, which adds its listener to the anchor.
        anchor = new ControlPointImpl("Anchor");
        defaultProperties.applyDefaults(this);
        registerControlPointListener();
    }

    /**
     * Copies the anchor, color, font and text, but not layer3 or tool, so the copy starts out
     * detached and has no tool.
     */
    public Text(Text src) {
        anchor = new ControlPointImpl(src.anchor);
        setColor(src.getColor());
        setTextFont(src.getTextFont());
        setText(src.getText());
        registerControlPointListener();
    }

    /**
     * Equal text returns early, so no event is fired and no repaint happens. Otherwise the "text"
     * event carries the old and new strings before the layer is repainted.
     */
    public final void setText(final String text) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(text != null);
        }
        if (this.text.equals(text)) {
            return;
        }
        final String oldText = this.text;
        this.text = text;
        firePropertyChange("text", oldText, this.text);
        invalidateLayer();
    }

    /**
     * Repaints the layer after the text or its font changed; nothing while detached.
     */
    private void invalidateLayer() {
        if (layer3 != null) {
            layer3.invalidate();
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Follows the same pattern as setText: an equal font is ignored, and a changed one fires an
     * event, also under the name "text", and then repaints the layer.
     */
    public final void setTextFont(final Font textFont) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(textFont != null);
        }
        if (this.textFont.equals(textFont)) {
            return;
        }
        final Font oldFont = this.textFont;
        this.textFont = textFont;
        firePropertyChange("text", oldFont, this.textFont);
        invalidateLayer();
    }

    public final Font getTextFont() {
        return textFont;
    }

    public final void setTool(final TextTool tool) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(tool != null);
        }
        this.tool = tool;
    }

    // ************************************************************************
    // VisualObject and ChartObject methods

    @Override
    public final Object clone() {
        // Goes through the copy constructor, so a clone is never attached to a layer.
        return (new Text(this));
    }

    public final boolean isSnapEnabled() {
        return false;
    }

    public final String getName() {
        return "Text";
    }

    public final String getDescription() {
        return languageManager.getText("comp.chart.tool.text");
    }

    /**
     * Joins anchor date-time, value and text with commas, for example value 12.5 at two decimals
     * becomes "<date-time>,12.5,Hello". With urlEncodeText the text is URL-encoded, so commas
     * inside it are escaped and do not split the field on deserialize. getParameters leaves the
     * text raw.
     */
    private String formatParameters(boolean urlEncodeText) {
        return anchor.getDateTime().toDateTimeString() +
                ',' +
                getDecimalFormat().format(anchor.getValue()) +
                ',' +
                (text != null ? urlEncodeText ? CommonUtils.urlEncode(text) : text : "");
    }

    public final String getParameters() {
        return formatParameters(false);
    }

    /**
     * Color and font each use ';' inside their own field, and ',' separates the two. The order
     * matches propertyTypes.
     */
    public final String getProperties() {
        return StringToColor.formatColor(getColor(), ';') +
                ',' +
                FontManager.getInstance().formatFont(getTextFont(), ';');
    }

    @Override
    public final String toString() {
        return getName() + '(' + getParameters() + ')';
    }

    /**
     * Only serialize URL-encodes the text, and deserialize URL-decodes it in turn. A null text
     * gives an empty string instead of a record.
     */
    public final String serialize() {
        if (text != null) {
            return getName() +
                    '(' +
                    formatParameters(true) +
                    ',' +
                    getProperties() +
                    ')';
        }
        return "";
    }

    /**
     * values[0] holds the parameters and values[1] the properties. A missing date-time or value
     * throws ParseException, and a missing text becomes "". Empty or null input changes nothing.
     */
    public final void deserialize(final String text) {
        if (CommonUtils.isEmpty((Object) text)) {
            return;
        }
        final String[] values = ChartObjectPropertiesParser.splitValues(text, parameterTypes.length);
        final Object values2[];
        if ((values2 = ChartObjectPropertiesParser.parseValues(parameterTypes, values[0])) == null ||
                values2[0] == null || values2[1] == null) {
            throw new ParseException("Could not deserialize Text annotation from string \"" +
                                             text + "\"");
        }
        // Changing the anchor fires MyControlPointListener, which repaints and resets the time
        // range when the object is attached.
        anchor.setDateTimeAndValue((ConstDateTime) values2[0], (Double) values2[1]);
        if (values2[2] != null) {
            setText(
                    CommonUtils.urlDecode((String) values2[2]));
        }
        else {
            setText("");
        }

        // Properties are applied last. An empty properties part leaves the color and font as they
        // were.
        setProperties(values[1]);
    }

    /**
     * The current color and font go to the parser along with the types, in propertyTypes order,
     * and both results are then applied through the setters. Empty input returns before anything
     * is parsed.
     */
    public final void setProperties(final String properties) {
        if (CommonUtils.isEmpty((Object) properties)) {
            return;
        }
        final Object values[] =
                ChartObjectPropertiesParser.parseValues(propertyTypes,
                                                        properties,
                                                        new Object[]{getColor(),
                                                                getTextFont()});
        setColor((Color) values[0]);
        setTextFont((Font) values[1]);
    }

    /**
     * Applies only the theme color for the name "Text". An empty theme string changes nothing.
     */
    public final void loadDefaultProperties() {
        final String properties = defaultProperties
                .getTheme(getName());
        final Object values[];

        if (CommonUtils.isEmpty((Object) properties)) {
            return;
        }
        values = ChartObjectPropertiesParser.parseValues(colorTypes, properties,
                                                         new Object[]{getColor()});
        setColor((Color) values[0]);
    }

    /**
     * layer3 is stored before the object registers itself with the layer, so getLayer already
     * answers during addVisualObject.
     */
    public final void attachToLayer(final Layer layer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(layer != null);
        }
        layer3 = layer;
        layer3.addVisualObject((VisualObject) this);
    }

    /**
     * Requires a prior attachToLayer, since layer3 is dereferenced before it is cleared.
     */
    public final void detachFromLayer() {
        layer3.detachVisualObject(this);
        layer3 = null;
    }

    @Override
    public final Layer getLayer() {
        return layer3;
    }

    /**
     * Nothing to do on activation, deactivation or dispose: there is no state to set up or release
     * beyond the layer link.
     */
    public final void activate() {
    }

    public final void deactivate() {
    }

    public final void dispose() {
    }

    /**
     * The text is its own single visual object and its own owner.
     */
    public final VisualObject[] getVisualObjects() {
        return new VisualObject[]{this};
    }

    public final LayerObject getOwner() {
        return this;
    }

    /**
     * The hit box's top-left corner is (leftX, topY): leftX is the anchor date's x plus half the
     * bar width, that is the bar's middle. The box is one string width wide and one font line
     * tall. With leftX 100, width 40, topY 50 and height 15, a hit needs x in [100,140) and y in
     * [50,65). Empty text has zero width and can never be hit.
     */
    public final boolean hitTest(final int x,
                                 final int y,
                                 final XCoordinateMapper xCoordinateMapper,
                                 final YCoordinateMapper yCoordinateMapper,
                                 final BarWidthSupplier2 barWidthSupplier,
                                 final FormatDefinition vertAxisFormatDefinition) {
        final int leftX = layer3.dateToX(anchor.getDateTime()) +
                barWidthSupplier.barWidthFor(anchor.getDateTime()) / 2;
        final int topY = yCoordinateMapper.getYCoordinate(anchor.getValue());
        final FontMetrics fontMetrics = layer3.getLayerGroup().getFontMetrics2(textFont);
        final int width = fontMetrics.stringWidth(text);
        final int height = fontMetrics.getHeight();
        return (leftX <= x && x < leftX + width && topY <= y && y < topY + height);
    }

    /**
     * The anchor value widens the vertical range only when the anchor time lies in the inclusive
     * range [startTime, endTime].
     */
    public final void updateMinMax(final MinMaxFinder minMaxFinder,
                                   final DateTime startTime,
                                   final DateTime endTime) {
        if (startTime.millis <= anchor.getDateTime().millis &&
                anchor.getDateTime().millis <= endTime.millis) {
            minMaxFinder.updateMax(anchor.getValue());
            minMaxFinder.updateMin(anchor.getValue());
        }
    }

    /**
     * Places the text the same way as hitTest, with the top at the anchor value and the left edge
     * at the middle of the anchor's bar. renderingContext 4 draws by XOR through TextPainter, 2
     * and 3 add a grey shadow, and 5 uses a printer-friendly color. The font and color of gr are
     * restored afterwards in every case.
     */
    public final void draw(final Graphics gr,
                           final XCoordinateMapper xCoordinateMapper,
                           final YCoordinateMapper yCoordinateMapper,
                           final ConstDateTime rangeStartTime,
                           final ConstDateTime rangeEndTime,
                           final BarWidthSupplier2 barWidthSupplier,
                           final FormatDefinition vertAxisFormatDefinition,
                           final int renderingContext,
                           final Color grey,
                           final Color xorBackgroundColor) {
        final int leftX = xCoordinateMapper.dateToX(anchor.getDateTime()) +
                barWidthSupplier.barWidthFor(anchor.getDateTime()) / 2;
        final int topY = yCoordinateMapper.getYCoordinate(anchor.getValue());
        final Font oldFont = gr.getFont();
        final Color oldColor = gr.getColor();
        if (renderingContext == 4) {
            // In context 4 the y mapper must also be a ChameleonPanel, or the cast throws
            // ClassCastException.
            final ChameleonPanel panel = (ChameleonPanel) yCoordinateMapper;
            final Container containerComponent = panel.getRealPanel();
            gr.setFont(textFont);
            gr.setColor(getColor());
            TextPainter.drawTextXor(gr, text, leftX, topY, containerComponent, xorBackgroundColor);
        }
        else {
            // Every other context needs a Graphics2D, because of the cast and the antialiasing
            // hint.
            Object oldAntialiasing;
            final Graphics2D g2d = (Graphics2D) gr;
            oldAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            GuiUtil.setActiveTextAntialiasing(g2d);

            g2d.setFont(textFont);

            // Adding the ascent puts the top of the glyphs at topY, which matches hitTest's box.
            // For example topY 50 and ascent 12 give baseline 62.
            final int baseline = topY + g2d.getFontMetrics(textFont).getAscent();

            if (renderingContext == 3 ||
                    renderingContext == 2) {
                // draw shadow
                g2d.setColor(grey);
                // Four grey copies shifted 2 px diagonally, drawn before the main string, form a
                // halo around it.
                g2d.drawString(text, leftX - 2, baseline - 2);
                g2d.drawString(text, leftX - 2, baseline + 2);
                g2d.drawString(text, leftX + 2, baseline - 2);
                g2d.drawString(text, leftX + 2, baseline + 2);
            }

            g2d.setColor(renderingContext ==
                         5 ?
                         PrintUtils.toPrinterFriendlyColor(getColor()) : getColor());
            g2d.drawString(text, leftX, baseline);

            // Restores the antialiasing hint read before; font and color are restored for both
            // branches below.
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAntialiasing);
        }
        gr.setFont(oldFont);
        gr.setColor(oldColor);
    }

    public final VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    public final DataViewLine[] getLinesAt(final ConstDateTime constDateTime) {
        return new DataViewLine[]{};
    }

    public final ConstControlPoint[] getControlPoints() {
        return new ConstControlPoint[]{anchor};
    }

    /**
     * Draws the insertion caret as a vertical line one font line tall, after the first
     * insertionIndex characters, which must be in 0..text length. For "Hello" at index 2 with "He"
     * 14 px wide and leftX 100, the line runs at x 114 from topY to topY plus the height. XOR mode
     * means drawing it again at the same spot erases it.
     */
    public final void drawCursor(final int insertionIndex,
                                 final Graphics gr,
                                 final XCoordinateMapper xCoordinateMapper,
                                 final YCoordinateMapper yCoordinateMapper,
                                 final BarWidthSupplier2 barWidthSupplier,
                                 final Color xorBackgroundColor) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(insertionIndex >= 0 && insertionIndex <= text.length());
            Debug.requireTrue(gr != null);
            Debug.requireTrue(xCoordinateMapper != null);
            Debug.requireTrue(yCoordinateMapper != null);
            Debug.requireTrue(barWidthSupplier != null);
            Debug.requireTrue(xorBackgroundColor != null);
        }

        final int leftX = xCoordinateMapper.dateToX(anchor.getDateTime()) +
                barWidthSupplier.barWidthFor(anchor.getDateTime()) / 2;
        final int topY = yCoordinateMapper.getYCoordinate(anchor.getValue());
        gr.setXORMode(xorBackgroundColor);
        gr.setColor(getColor());
        final Font oldFont = gr.getFont();
        gr.setFont(textFont);
        final FontMetrics fm = gr.getFontMetrics();
        final int height = fm.getHeight();
        int beforeCursor;
        final String textBeforeCursor = text.substring(0, insertionIndex);
        beforeCursor = fm.stringWidth(textBeforeCursor);
        int startX = leftX + beforeCursor;
        int endX = leftX + beforeCursor;
        int startY = topY;
        int endY = topY + height;
        gr.drawLine(startX, startY, endX, endY);
        gr.setFont(oldFont);
        // Returns gr to paint mode; the color set above is left on gr.
        gr.setPaintMode();
    }

    /**
     * The text cursor shows only while this object is the chart's selected object; otherwise null.
     */
    public final Cursor getInPlaceEditingCursor() {
        if (layer3.getChartSpace().getSelectedObject() == this) {
            return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        }
        return null;
    }

    public final UltimateMouseListener getInPlaceMouseListener() {
        return mouseListener;
    }

    /**
     * Half the line height of the text font, measured with the given component's metrics.
     */
    public final int getHalfLineHeight(final Component visualComponent) {
        final FontMetrics fm = visualComponent.getFontMetrics(textFont);
        final int height = fm.getHeight();
        return height / 2;
    }

    @Override
    public final PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel(this);
    }

    // ************************************************************************
    // Private methods
    private void registerControlPointListener() {
        final MyControlPointListener listener = new MyControlPointListener(this);
        anchor.addListener(listener);
    }

    /**
     * The pattern is "#." plus N '#', with N the vertical scale's decimals but at least 2, or 2
     * when detached. For 4 decimals, "#.####" formats 12.5 as "12.5", since '#' drops trailing
     * zeros. The separator is forced to '.' for every locale, because ',' already separates
     * fields.
     */
    private DecimalFormat getDecimalFormat() {
        final int numDecimals = getLayer() != null ?
                Math.max(2,
                         getLayer().getVerticalScale().getFormatDefinition().getFormatDefinition()
                                 .getNumDecimals()) : 2;
        String s = "#.";
        for (int i = 0; i < numDecimals; i++) {
            s += "#";
        }
        final DecimalFormat df = new DecimalFormat(s);
        final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        return df;
    }

    /**
     * Listens on the anchor. A change repaints the layer and resets its time range, and does
     * nothing while detached.
     */
    static final class MyControlPointListener implements PropertyListener {
        private Text text;

        MyControlPointListener(Text text) {
            this.text = text;
        }

        public final void onChanged() {
            if (text.layer3 != null) {
                text.layer3.invalidate();
                text.layer3.resetTimeRange();
            }
        }
    }

    /**
     * Click handler used during in-place editing. It needs an attached layer and a tool set with
     * setTool.
     */
    static final class MyMouseListener extends UltimateMouseListener {
        private Text text;

        MyMouseListener(Text text) {
            this.text = text;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            // Only a single click (click count below 2) on the already selected text hands it to
            // the tool and makes that tool the chart's active tool.
            if (text.layer3.getChartSpace().getSelectedObject() == text &&
                e.getClickCount() < 2) {
                if (Debug.assertsEnabled) {
                    Debug.assertTrue(text.tool != null);
                }
                text.tool.setText(text);
                text.layer3.getChartSpace().setChartTool(text.tool);
            }
        }
    }

    /**
     * Editor with rows for text, font and color plus one control-point row group for the anchor.
     * applyChanges writes the widget values back into the Text.
     */
    static final class MyPropertyPanel
            extends AnnotationPropertiesPanel {
        private static final LanguageManager uiStrings = LanguageManager.getInstance();

        // ************************************************************************
        // Private fields
        private LCTextField textField;
        private FontChooser fontChooser;
        private ColorPicker colorPicker;
        private Text text;

        // ************************************************************************
        // Constructors

        MyPropertyPanel(Text text) {
            // The anchor is the only control point passed up, so controlPointElements holds a
            // single element.
            super(text.getLayer(), text.anchor);
            this.text = text;
            textField = new LCTextField(text.getText(), 40);
            fontChooser = new FontChooser(text.getTextFont());
            colorPicker = new ColorPicker(text.getColor());
            addRow("text", uiStrings.getLabel("txtandcolors"));
            addFlowRow("text", new Component[]{new LCLabel(uiStrings.getLabel("text").concat(":")), textField
            }, 0, 0, 1, 1, 0, true);
            addFlowRow("text", new Component[]{new LCLabel(uiStrings.getLabel("font").concat(":")), fontChooser
            }, 0, 1, 1, 1, 0, true);
            addFlowRow("text", new Component[]{new LCLabel(uiStrings.getLabel("color").concat(":")),
                                       colorPicker
            }, 0, 2, 1, 1, 0, true);
        }

        // ************************************************************************
        // ChartObjectPropertyPanel methods overrides

        @Override
        protected final void addControlPointRows() {
            // Index 0 is the anchor's element, the only one.
            final ControlPointPropertiesElement element = controlPointElements[0];
            addRow("cpoints",
                   uiStrings.getText(
                           "comp.chart.pd.cpoints"));
            // A price row and a date or date-time row; dateOnly picks the label, and both date and
            // time components are placed.
            addGrid("cpoints", new Object[][]{{new LCLabel(uiStrings.getLabel("price").concat(":")),
                                                      element.valueField},
                    {new LCLabel((dateOnly ? uiStrings.getLabel("date") :
                                          uiStrings.getLabel("datetime")) + ":"),
                            element.dateTimeComponent.getDateComponents(),
                            element.dateTimeComponent.getTimeComponents()}}, 0, 0, 1, 1,
                    0);
        }

        /**
         * Control-point errors are reported first; then an empty text is rejected with the text
         * field as the focus. Null means the input is valid.
         */
        @Override
        public final ChartObjectPropertiesPanel.InvalideInputDetails validateInput() {
            final ChartObjectPropertiesPanel.InvalideInputDetails invalidControlPointsInput = super
                    .validateInput();
            if (invalidControlPointsInput != null) {
                return invalidControlPointsInput;
            }
            if (CommonUtils.isEmpty((Object) textField.getText())) {
                return new ChartObjectPropertiesPanel.InvalideInputDetails(
                        uiStrings.getText(
                                "comp.chart.pd.txtnotemp"), textField);
            }
            return null;
        }

        @Override
        public final void applyChanges() {
            // The base class applies the anchor first, then text, color and font. Each setter
            // fires and repaints only when its value changes.
            super.applyChanges();
            text.setText(textField.getText());
            text.setColor(colorPicker.getColor());
            text.setTextFont(fontChooser.getFontValue());
        }

        // ************************************************************************
        // AnnotationPropertyPanel methods overrides

        @Override
        protected final String getPropertiesFromInput() {
            // Same color and font format as Text.getProperties, but read from the widgets, so
            // saved and live properties look alike.
            return StringToColor.formatColor(colorPicker.getColor(), ';') +
                    ',' +
                    FontManager.getInstance().formatFont(fontChooser.getFontValue(), ';');
        }

        @Override
        protected final void setPropertiesToInput(final String properties) {
            if (CommonUtils.isEmpty((Object) properties)) {
                return;
            }
            final Object values[] = ChartObjectPropertiesParser.parseValues(Text.propertyTypes,
                                                                            properties);
            colorPicker.setColor((Color) values[0]);
            fontChooser.setFontValue((Font) values[1]);
        }

    }
}
