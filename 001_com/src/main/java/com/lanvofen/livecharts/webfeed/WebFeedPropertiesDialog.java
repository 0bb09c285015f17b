/*
 * Lets the user edit a web feed pad's display settings in a modal-style dialog. The constructor
 * reads the pad's current properties into font choosers, colour pickers, check boxes and format
 * combos, lays them out in titled grid sections, and registers each editor under a string key.
 * When confirmed, onConfirm reads every editor back by the same key, writes the values into the
 * pad's shared properties object, rebuilds the fields derived from them, hides the dialog and asks
 * the pad to refresh its appearance. The item filter is not edited here.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class WebFeedPropertiesDialog extends CommonDialog {
    /**
     * The pad whose properties are edited. It is read again at confirm time, so the values go into
     * the properties object the pad holds at that moment.
     */
    WebFeedPad pad;

    public WebFeedPropertiesDialog(WebFeedPad pad) {
        this.setTitle(languageManager.getText("comp.webweed.pd.title"));
        this.pad = pad;
        WebFeedProperties properties = pad.getWebFeedProperties();
        // One column of sections. The text and selection groups share a sub-panel in row 0,
        // followed by story, grid lines and formatting in rows 1 to 3.
        GridPanel mainPanel = new GridPanel(1);
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        mainPanel.addSubpanel("textandcolors", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "text", (String)null, 0, 0, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "selection", languageManager.getCommonText("selection"), 0, 1, 1, 1);
        mainPanel.addTitledPanel("story", languageManager.getText("comp.webweed.pd.feedstory"), 0, 1, 1, 1);
        mainPanel.addTitledPanel("grid", languageManager.getCommonText("gridlines"), 0, 2, 1, 1);
        mainPanel.addTitledPanel("format", languageManager.getCommonText("formatting"), 0, 3, 1, 1);
        // Each editor starts from the value now in the properties object, so cancelling leaves the
        // object unchanged.
        FontChooser fontChooser = new FontChooser(properties.bodyFont, false, false);
        ColorPicker bkgdColorPicker = new ColorPicker(properties.background);
        ColorPicker itemColorPicker = new ColorPicker(properties.foreground);
        ColorPicker selFgColorPicker = new ColorPicker(properties.selectionForeground);
        ColorPicker selBgColorPicker = new ColorPicker(properties.selectionBackground);
        FontChooser headerFontChooser = new FontChooser(properties.headerFont, false, false);
        ColorPicker headerBkgdColorPicker = new ColorPicker(properties.headerBackground);
        ColorPicker headerColorPicker = new ColorPicker(properties.headerForeground);
        ColorPicker highlightColorPicker = new ColorPicker(properties.highlightForeground);
        FontChooser storyFontChooser = new FontChooser(properties.storyFont, false, false);
        ColorPicker storyBkgdColorPicker = new ColorPicker(properties.storyBackground);
        ColorPicker storyColorPicker = new ColorPicker(properties.storyForeground);
        LCCheckBox showHorizontalGrid = new LCCheckBox(languageManager.getCommonText("shg"), properties.showHorizontalGrid);
        LCCheckBox showVerticalGrid = new LCCheckBox(languageManager.getCommonText("svg"), properties.showVerticalGrid);
        ColorPicker gridColorPicker = new ColorPicker(properties.gridColor);
        LCComboBox dateFormat = createDateFormatCombo(properties.dateFormatPattern);
        LCComboBox timeFormat = createTimeFormatCombo(properties.timeFormatPattern);
        LCCheckBox fitToWidth = new LCCheckBox(languageManager.getText("comp.webfeed.fitnttoww"), properties.fitToWidth);
        LCCheckBox markBeforeRead = new LCCheckBox(languageManager.getText("comp.webfeed.markbeforeread"), properties.waitBeforeMark);
        LCCheckBox multiColumn = new LCCheckBox(languageManager.getCommonText("multicolumns"), properties.multiColumn);
        mainPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getCommonText("font").concat(":")), fontChooser}, 0, 0, 2, 1, true);
        mainPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getCommonText("textcolor").concat(":")), itemColorPicker}, 0, 1, 1, 1, true);
        mainPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getCommonText("background").concat(":")), bkgdColorPicker}, 0, 2, 1, 1, true);
        mainPanel.addLabelRow("selection", new Component[]{new LCLabel(languageManager.getCommonText("textcolor").concat(":")), selFgColorPicker}, 0, 0, 1, 1, true);
        mainPanel.addLabelRow("selection", new Component[]{new LCLabel(languageManager.getCommonText("background").concat(":")), selBgColorPicker}, 0, 1, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getText("comp.webweed.pd.hfont").concat(":")), headerFontChooser}, 0, 0, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getText("comp.webweed.pd.hcolor").concat(":")), headerColorPicker}, 0, 1, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getText("comp.webweed.pd.highlightcolor").concat(":")), highlightColorPicker}, 0, 2, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getText("comp.webweed.pd.hbackgrnd").concat(":")), headerBkgdColorPicker}, 0, 3, 1, 1, true);
        // A fixed 5-pixel gap spanning two columns separates the header settings from the story
        // text settings.
        mainPanel.addComponentRow("story", new Component[]{Box.createRigidArea(new Dimension(5, 5))}, 0, 4, 2, 1);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getCommonText("textfont").concat(":")), storyFontChooser}, 0, 5, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getCommonText("textcolor").concat(":")), storyColorPicker}, 0, 6, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{new LCLabel(languageManager.getCommonText("textbackground").concat(":")), storyBkgdColorPicker}, 0, 7, 1, 1, true);
        mainPanel.addLabelRow("story", new Component[]{markBeforeRead}, 0, 8, 1, 1, true);
        mainPanel.addComponentRowAligned("grid", new Component[]{showHorizontalGrid}, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("grid", new Component[]{showVerticalGrid}, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("grid", new Component[]{new LCLabel(languageManager.getCommonText("color").concat(":")), gridColorPicker}, 0, 2, 1, 1, 0);
        mainPanel.addLabelRow("format", new Component[]{new LCLabel(languageManager.getCommonText("dateformat").concat(":")), dateFormat}, 0, 0, 1, 1, true);
        mainPanel.addLabelRow("format", new Component[]{new LCLabel(languageManager.getCommonText("timeformat").concat(":")), timeFormat}, 0, 1, 1, 1, true);
        mainPanel.addComponentRow("format", new Component[]{fitToWidth}, 0, 2, 2, 1);
        mainPanel.addComponentRow("format", new Component[]{multiColumn}, 0, 3, 2, 1);
        // These keys are the only link to onConfirm, which looks up each editor by the same
        // string. Renaming a key on one side only makes that lookup fail.
        this.addComponent("font", fontChooser);
        this.addComponent("bg", bkgdColorPicker);
        this.addComponent("fg", itemColorPicker);
        this.addComponent("selbg", selBgColorPicker);
        this.addComponent("selfg", selFgColorPicker);
        this.addComponent("headfont", headerFontChooser);
        this.addComponent("headbg", headerBkgdColorPicker);
        this.addComponent("headfg", headerColorPicker);
        this.addComponent("highlightfg", highlightColorPicker);
        this.addComponent("storyfont", storyFontChooser);
        this.addComponent("storybg", storyBkgdColorPicker);
        this.addComponent("storyfg", storyColorPicker);
        this.addComponent("showhgrid", showHorizontalGrid);
        this.addComponent("showvgrid", showVerticalGrid);
        this.addComponent("gridcolor", gridColorPicker);
        this.addComponent("dateformat", dateFormat);
        this.addComponent("timeformat", timeFormat);
        this.addComponent("fittowidth", fitToWidth);
        this.addComponent("waitbeforemark", markBeforeRead);
        this.addComponent("multicolumn", multiColumn);
        Container cp = this.getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(mainPanel, "Center");
        JPanel buttons = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttons.add(this.createOkButton());
        buttons.add(this.createCancelButton());
        cp.add(buttons, "South");
        this.pack();
    }

    @Override
    protected final void onConfirm() {
        // Writes into the live properties object, so every view sharing it sees the new values
        // once it redraws.
        WebFeedProperties p = this.pad.getWebFeedProperties();
        Font font = this.getFontChooser("font").getFontValue();
        p.bodyFont = font;
        // The plain and bold variants are rebuilt from the chosen font, as in the properties
        // constructor, because the views draw with the variants.
        p.bodyFontPlain = font.deriveFont(font.getStyle());
        p.bodyFontBold = font.deriveFont(font.getStyle() | Font.BOLD);
        p.foreground = this.getColorPicker("fg").getColor();
        p.background = this.getColorPicker("bg").getColor();
        p.selectionForeground = this.getColorPicker("selfg").getColor();
        p.selectionBackground = this.getColorPicker("selbg").getColor();
        p.headerFont = this.getFontChooser("headfont").getFontValue();
        p.headerForeground = this.getColorPicker("headfg").getColor();
        p.headerBackground = this.getColorPicker("headbg").getColor();
        p.highlightForeground = this.getColorPicker("highlightfg").getColor();
        p.storyFont = this.getFontChooser("storyfont").getFontValue();
        p.storyForeground = this.getColorPicker("storyfg").getColor();
        p.storyBackground = this.getColorPicker("storybg").getColor();
        p.showHorizontalGrid = this.getBooleanValue("showhgrid");
        p.showVerticalGrid = this.getBooleanValue("showvgrid");
        p.gridColor = this.getColorPicker("gridcolor").getColor();
        // The date combo's value goes through getPairValue and the time combo's through
        // getOptionValue, so the two combos hold their values in different forms.
        p.dateFormatPattern = this.getPairValue(this.getComponentValue("dateformat"));
        p.timeFormatPattern = this.getOptionValue(this.getComponentValue("timeformat"));
        // Called only after both patterns are set, so the format object reflects both new
        // patterns.
        p.updateDateTimeFormat();
        p.fitToWidth = this.getBooleanValue("fittowidth");
        p.waitBeforeMark = this.getBooleanValue("waitbeforemark");
        // Multi-column mode goes through the panel instead of a field write, so column widths are
        // saved or restored and the table is rebuilt. Fit-to-width is set first because that
        // switch reads it.
        this.pad.getWebFeedPanel().setMultiColumnView(this.getBooleanValue("multicolumn"));
        this.setVisible(false);
        // Refreshing comes last, after every field, including the mode change, has been applied.
        this.pad.updateAppearance();
    }
}
