package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * Property panel for a Text: text, font and color, plus the anchor's price and date-time.
 */
final class Text$MyPropertyPanel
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

    Text$MyPropertyPanel(Text text) {
        // The anchor is the only control point handed to the base panel; addControlPointRows reads
        // it as controlPointElements[0].
        super(text.getLayer(), text.anchor);
        this.text = text;
        textField = new LCTextField(text.getText(), 40);
        fontChooser = new FontChooser(text.getTextFont());
        colorPicker = new ColorPicker(text.getColor());
        // All three rows below belong to the "text" section, at grid rows 0, 1 and 2.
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
        final ControlPointPropertiesElement element = controlPointElements[0];
        addRow("cpoints",
               uiStrings.getText(
                       "comp.chart.pd.cpoints"));
        // On date-only charts the label reads "date", but both date and time components are still
        // placed.
        addGrid("cpoints", new Object[][]{{new LCLabel(uiStrings.getLabel("price").concat(":")),
                                                  element.valueField},
                {new LCLabel((dateOnly ? uiStrings.getLabel("date") :
                                      uiStrings.getLabel("datetime")) + ":"),
                        element.dateTimeComponent.getDateComponents(),
                        element.dateTimeComponent.getTimeComponents()}}, 0, 0, 1, 1,
                0);
    }

    /**
     * Control-point errors are reported first. Empty text is then rejected, with the text field
     * named as the offending component.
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
        // The base class applies the control-point edits before text, color and font are set.
        super.applyChanges();
        text.setText(textField.getText());
        text.setColor(colorPicker.getColor());
        text.setTextFont(fontChooser.getFontValue());
    }

    // ************************************************************************
    // AnnotationPropertyPanel methods overrides

    @Override
    protected final String getPropertiesFromInput() {
        // Same "<color>,<font>" layout as Text.getProperties, so Text.propertyTypes can parse it
        // back.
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
