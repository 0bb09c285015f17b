/*
 * Supplies the ratings external data panel and its settings: it creates the panel on the live
 * chart session, builds font and color controls for a settings dialog, reads them back, and
 * converts settings to and from session properties. addGridOptions seeds a font chooser and six
 * color pickers from a RatingsResearchProperties, lays them out in a titled panel, and registers
 * each with the dialog under a key. addDialogOptions then reads the values back through those same
 * keys, so it relies on addGridOptions having run on the same dialog first. The property methods
 * act only on RatingsResearchProperties and leave other types untouched.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.livecharts.applets.ExternalDataPanel;
import com.lanvofen.livecharts.applets.ExternalDataPanelFactory;
import com.lanvofen.livecharts.cobrand.baml.ratings.RatingsResearchProperties;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

public final class BamlExternalDataPanelFactory extends ExternalDataPanelFactory {
    @Override
    public final ExternalDataPanel createPanel(DefaultProperties properties) {
        // Each call builds a new panel on the session held by the LiveChartState singleton, using
        // the given properties.
        return new ExternalDataPanel(LiveChartState.getInstance()
                .getSession(), properties, false);
    }

    @Override
    public final void addDialogOptions(CommonDialog dialog, DefaultProperties properties) {
        // Copies the edited values back into the properties; each lookup depends on addGridOptions
        // having registered a control under that key on this dialog.
        if ((properties instanceof RatingsResearchProperties)) {
            RatingsResearchProperties ratingsProperties;
            (ratingsProperties = (RatingsResearchProperties)
                    properties).font = dialog.getFontChooser("ratfont").getFontValue();
            ratingsProperties.backgroundColor = dialog.getColorPicker("ratbg").getColor();
            ratingsProperties.foregroundColor = dialog.getColorPicker("ratfg").getColor();
            ratingsProperties.ratingBackColor = dialog.getColorPicker("ratingbg").getColor();
            ratingsProperties.ratingForeColor = dialog.getColorPicker("ratingfg").getColor();
            ratingsProperties.ratingSelBackColor = dialog.getColorPicker("ratingselbg").getColor();
            ratingsProperties.ratingSelForeColor = dialog.getColorPicker("ratingselfg").getColor();
        }
    }

    @Override
    public final void addGridOptions(CommonDialog dialog, GridPanel gridPanel, int row, DefaultProperties properties) {
        if ((properties instanceof RatingsResearchProperties)) {
            // Every control is seeded with the current value, so a dialog closed without edits
            // writes the same values back.
            RatingsResearchProperties ratingsProperties = (RatingsResearchProperties) properties;
            LanguageManager languageManager = LanguageManager.getInstance();

            FontChooser fontChooser = new FontChooser(ratingsProperties.font);
            ColorPicker backgroundPicker = new ColorPicker(ratingsProperties.backgroundColor);

            ColorPicker foregroundPicker = new ColorPicker(ratingsProperties.foregroundColor);

            ColorPicker ratingBackPicker = new ColorPicker(ratingsProperties.ratingBackColor);
            ColorPicker ratingForePicker = new ColorPicker(ratingsProperties.ratingForeColor);
            ColorPicker ratingSelBackPicker = new ColorPicker(ratingsProperties.ratingSelBackColor);
            ColorPicker ratingSelForePicker = new ColorPicker(ratingsProperties.ratingSelForeColor);

            // All rows go into a titled panel named bamlextpanel, placed in column 0 at the
            // caller's row; the row numbers below are local to that panel.
            gridPanel.addTitledPanel("bamlextpanel", languageManager.getText("comp.ratings.title"), 0, row, 1, 1);
            // Local row counter: the font takes row 0 and each later row takes the next index, so
            // the last row is 5 when showSymbol is true and 6 when it is false.
            int i = 0;
            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getCommonText("font").concat(":")), fontChooser},
                    0, i++, 1, 1, true);

            // The background row is shown only when showSymbol is false, but its picker is still
            // registered below, so addDialogOptions reads back its seeded value unchanged.
            if (!ratingsProperties.showSymbol) {
                gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getCommonText("background").concat(":")), backgroundPicker},
                        0, i++, 1, 1, true);
            }

            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getText("comp.detquote.vcolor").concat(":")), foregroundPicker}, 0, i++, 1, 1,
                    true);

            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getText("comp.ratings.ratingbg").concat(":")), ratingBackPicker}, 0, i++, 1, 1,
                    true);

            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getText("comp.ratings.ratingfg").concat(":")), ratingForePicker}, 0, i++, 1, 1,
                    true);

            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getText("comp.ratings.ratingselbg").concat(":")), ratingSelBackPicker}, 0, i++, 1, 1,
                    true);

            // This is the last row, so i is used without being incremented.
            gridPanel.addLabelRow("bamlextpanel", new Component[] {new LCLabel(languageManager.getText("comp.ratings.ratingselfg").concat(":")), ratingSelForePicker}, 0, i, 1, 1,
                    true);

            // These keys must match the ones addDialogOptions reads, or the edited values cannot
            // be found again.
            dialog.addComponent("ratfont", fontChooser);
            dialog.addComponent("ratbg", backgroundPicker);
            dialog.addComponent("ratfg", foregroundPicker);
            dialog.addComponent("ratingbg", ratingBackPicker);
            dialog.addComponent("ratingfg", ratingForePicker);
            dialog.addComponent("ratingselbg", ratingSelBackPicker);
            dialog.addComponent("ratingselfg", ratingSelForePicker);
        }
    }

    @Override
    public final DefaultProperties getDefaultProperties() {
        // Each call returns a fresh set of defaults.
        return new RatingsResearchProperties();
    }

    @Override
    public final LCSessionProperties toSessionProperties(DefaultProperties properties) {
        // For any other properties type the result stays an empty LCSessionProperties.
        LCSessionProperties sessionProperties = new LCSessionProperties();
        if ((properties instanceof RatingsResearchProperties)) {
            RatingsResearchProperties ratingsProperties = (RatingsResearchProperties) properties;

            // showSymbol is stored under the usebackground key, the same key copyProperties reads
            // it from; ratingLayout and showRatingName are not written here, although
            // copyProperties accepts keys for them.
            sessionProperties.setBoolean("bamlrat.usebackground", ratingsProperties.showSymbol);
            sessionProperties.setColor("bamlrat.background", ratingsProperties.backgroundColor);
            sessionProperties.setFont("bamlrat.font", ratingsProperties.font);
            sessionProperties.setColor("bamlrat.foreground", ratingsProperties.foregroundColor);

            sessionProperties.setColor("bamlrat.ratingbackcolor", ratingsProperties.ratingBackColor);
            sessionProperties.setColor("bamlrat.ratingforecolor", ratingsProperties.ratingForeColor);
            sessionProperties.setColor("bamlrat.ratingselbackcolor", ratingsProperties.ratingSelBackColor);
            sessionProperties.setColor("bamlrat.ratingselforecolor", ratingsProperties.ratingSelForeColor);
        }

        return sessionProperties;
    }

    @Override
    public final void copyProperties(LCSessionProperties sessionProperties, DefaultProperties properties) {
        if ((properties instanceof RatingsResearchProperties)) {
            RatingsResearchProperties ratingsProperties = (RatingsResearchProperties) properties;
            // Each key is applied only when present, so a partial session leaves the other fields
            // as they were; the current value is also passed as the getter's fallback.
            if (sessionProperties.containsKey("bamlrat.ratinglayout")) {
                ratingsProperties.ratingLayout = sessionProperties.getInt("bamlrat.ratinglayout", ratingsProperties.ratingLayout);
            }

            if (sessionProperties.containsKey("bamlrat.showratingname")) {
                ratingsProperties.showRatingName = sessionProperties.getBoolean("bamlrat.showratingname", ratingsProperties.showRatingName);
            }

            if (sessionProperties.containsKey("bamlrat.usebackground")) {
                ratingsProperties.showSymbol = sessionProperties.getBoolean("bamlrat.usebackground", ratingsProperties.showSymbol);
            }

            if (sessionProperties.containsKey("bamlrat.background")) {
                ratingsProperties.backgroundColor = sessionProperties.getColor("bamlrat.background", ratingsProperties.backgroundColor);
            }

            if (sessionProperties.containsKey("bamlrat.font")) {
                ratingsProperties.font = sessionProperties.getFont("bamlrat.font", ratingsProperties.font);
            }

            if (sessionProperties.containsKey("bamlrat.foreground")) {
                ratingsProperties.foregroundColor = sessionProperties.getColor("bamlrat.foreground", ratingsProperties.foregroundColor);
            }

            if (sessionProperties.containsKey("bamlrat.ratingbackcolor")) {
                ratingsProperties.ratingBackColor = sessionProperties.getColor("bamlrat.ratingbackcolor", ratingsProperties.ratingBackColor);
            }

            if (sessionProperties.containsKey("bamlrat.ratingforecolor")) {
                ratingsProperties.ratingForeColor = sessionProperties.getColor("bamlrat.ratingforecolor", ratingsProperties.ratingForeColor);
            }

            if (sessionProperties.containsKey("bamlrat.ratingselbackcolor")) {
                ratingsProperties.ratingSelBackColor = sessionProperties.getColor("bamlrat.ratingselbackcolor", ratingsProperties.ratingSelBackColor);
            }

            if (sessionProperties.containsKey("bamlrat.ratingselforecolor")) {
                ratingsProperties.ratingSelForeColor = sessionProperties.getColor("bamlrat.ratingselforecolor", ratingsProperties.ratingSelForeColor);
            }
        }
    }

    @Override
    public final boolean isExternalDataPanelAvailable() {
        return true;
    }
}
