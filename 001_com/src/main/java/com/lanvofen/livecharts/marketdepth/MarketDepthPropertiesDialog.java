/*
 * Builds a modal-style settings dialog for a market depth pad and writes the user's choices back
 * into that pad's MarketDepthProperties. The constructor seeds each picker, check box and combo
 * from the current properties, and lays them out in titled GridPanel sections. It registers every
 * editor under a string key with addComponent. onConfirm, called on OK, fetches each editor again
 * by the same key, copies its value into the properties object, hides the dialog and asks the pad
 * to apply the settings. The key strings in the constructor and in onConfirm must therefore stay
 * in step, and showRelativeTo is the entry point that positions and opens the dialog.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MarketDepthPropertiesDialog extends CommonDialog {
    /**
     * One shared LanguageManager instance serves every dialog; all visible text comes from its
     * getText and getCommonText lookups.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * The pad is kept so that onConfirm can fetch its properties again and trigger the redraw
     * after the values are written.
     */
    private MarketDepthPad pad;

    public MarketDepthPropertiesDialog(MarketDepthPad pad) {
        setTitle(languageManager.getText("comp.mardep.dtitle"));
        this.pad = pad;

        // Get var properties
        MarketDepthProperties mdProp = pad.getMarketDepthProperties();

        // ===============
        // Bid and asks panel
        // ===============
        GridPanel bidAskPanel = new GridPanel(1);
        // The sections are placed by name. The subpanel "textandcolors" holds the nested "text"
        // and "level" panels, and later addComponentRow calls target these names, so a renamed
        // section must be renamed in both places.
        bidAskPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        bidAskPanel.addSubpanel("textandcolors", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
        bidAskPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
        bidAskPanel.addTitledPanelIn("textandcolors", "level", languageManager.getText("comp.mardep.levcol"), 0, 1, 1, 1);

        bidAskPanel.addTitledPanel("histogram", languageManager.getText("comp.mardep.histogram"), 0, 0, 1, 1);

        bidAskPanel.addTitledPanel("grid", languageManager.getCommonText("gridlines"), 0, 1, 1, 1);

        bidAskPanel.addTitledPanel("format", languageManager.getCommonText("formatting"), 0, 2, 1, 1);

        bidAskPanel.addTitledPanel("ticker", languageManager.getText("common.ticker"), 0, 2, 1, 1);

        // Text panel
        FontChooser fontChooser = new FontChooser(mdProp.font);
        // Every editor is created from the property it edits. Cancelling therefore changes
        // nothing, and confirming without edits writes the same values back.
        ColorPicker bgPicker = new ColorPicker(mdProp.background);
        ColorPicker fgPicker = new ColorPicker(mdProp.foreground);

        // Level panel
        ColorPicker[] levelPickers = new ColorPicker[mdProp.bidLevelBackgrounds.length];
        // One picker is created per level color, so the number of pickers follows the length of
        // bidLevelBackgrounds at the moment the dialog is built.
        for (int i = 0; i < levelPickers.length; i++)
            levelPickers[i] = new ColorPicker(mdProp.bidLevelBackgrounds[i]);
        ColorPicker closedPicker = new ColorPicker(mdProp.emptyBackground);

        // Histogram panel
        final LCCheckBox shistCheck = new LCCheckBox(languageManager.getText("comp.mardep.showhist"),
                mdProp.showBars);
        final ColorPicker bidhistPicker = new ColorPicker(mdProp.bidBarColor);
        final ColorPicker askhistPicker = new ColorPicker(mdProp.askBarColor);
        // The starting enabled state is set here because the listener below runs only when the box
        // changes, not at construction.
        bidhistPicker.setEnabled(mdProp.showBars);
        askhistPicker.setEnabled(mdProp.showBars);
        // The listener reads isSelected on each event rather than toggling. Repeated change events
        // from the check box model, such as rollover or press, therefore leave both pickers in the
        // right state.
        shistCheck.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                bidhistPicker.setEnabled(shistCheck.isSelected());
                askhistPicker.setEnabled(shistCheck.isSelected());
            }
        });

        // Grid panel
        final LCCheckBox shorCheck = new LCCheckBox(languageManager.getText("comp.mardep.shg"),
                mdProp.showLevels);
        final LCCheckBox sverCheck = new LCCheckBox(languageManager.getText("comp.mardep.svg"),
                mdProp.showTotals);
        final ColorPicker gridPicker = new ColorPicker(mdProp.dividerColor);
        // One listener is shared by both grid boxes. The divider color stays editable while at
        // least one of the two lines is shown: both off disables it, and either on enables it.
        ChangeListener gridListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                gridPicker.setEnabled(shorCheck.isSelected() || sverCheck.isSelected());
            }
        };
        // This mirrors the listener's rule for the starting values, since no change event fires
        // before the user acts.
        gridPicker.setEnabled(mdProp.showLevels || mdProp.showTotals);
        shorCheck.addChangeListener(gridListener);
        sverCheck.addChangeListener(gridListener);

        // Formatting panel
        LCComboBox dateCombo, tformCombo;
        dateCombo = createDateFormatCombo(mdProp.dateFormat);
        tformCombo = createTimeFormatCombo(mdProp.timeFormat);

        final LCCheckBox mirrorRowCheck = new LCCheckBox(languageManager.getText("comp.mardep.mirrorrow"), mdProp.centerMeter);
        // The column box is disabled while the row box is checked. onConfirm still reads its
        // selected state, so a disabled box keeps and saves whatever value it held.
        final LCCheckBox mirrorColCheck = new LCCheckBox(languageManager.getText("comp.mardep.mirrorcol"), mdProp.showGrid);
        mirrorColCheck.setEnabled(!mdProp.centerMeter);
        mirrorRowCheck.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                mirrorColCheck.setEnabled(!mirrorRowCheck.isSelected());
            }
        });

        // Ticker panel
        FontChooser tickerFontChooser = new FontChooser(mdProp.headerFont);
        // Each ticker picker is seeded from one property field, and onConfirm writes that picker's
        // key back to the same field. For example, "tradeaboveaskfg" starts from bidTextColor and
        // is saved to bidTextColor. Changing a pairing here needs the matching change in
        // onConfirm.
        ColorPicker askTickerForegroundPicker = new ColorPicker(mdProp.askDarkColor);
        ColorPicker askTickerBackgroundPicker = new ColorPicker(mdProp.askLightColor);
        ColorPicker bidTickerForegroundPicker = new ColorPicker(mdProp.bidDarkColor);
        ColorPicker bidTickerBackgroundPicker = new ColorPicker(mdProp.bidHighlight);
        ColorPicker tradeAboveAsksForegroundPicker = new ColorPicker(mdProp.bidTextColor);
        ColorPicker tradeAboveAsksBackgroundPicker = new ColorPicker(mdProp.headerTextColor);
        ColorPicker tradeAtAsksForegroundPicker = new ColorPicker(mdProp.alertColor);
        ColorPicker tradeAtAsksBackgroundPicker = new ColorPicker(mdProp.lightText);
        ColorPicker tradeInsideForegroundPicker = new ColorPicker(mdProp.greyText);
        ColorPicker tradeInsideBackgroundPicker = new ColorPicker(mdProp.whiteText);
        ColorPicker tradeAtBidsForegroundPicker = new ColorPicker(mdProp.greenHighlight);
        ColorPicker tradeAtBidsBackgroundPicker = new ColorPicker(mdProp.whiteHighlight);
        ColorPicker tradeBelowBidsForegroundPicker = new ColorPicker(mdProp.greenDark);
        ColorPicker tradeBelowBidsBackgroundPicker = new ColorPicker(mdProp.whiteBackground);

        // Now add all
        bidAskPanel.addComponentRowAligned("text", new Component[] {
                new LCLabel(languageManager.getCommonText("font").concat(":")), fontChooser}, 0, 0, 2, 1, 0);
        bidAskPanel.addComponentRowAligned("text", new Component[] {
                new LCLabel(languageManager.getCommonText("textcolor").concat(":")), fgPicker}, 0, 1, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("text", new Component[] {
                new LCLabel(languageManager.getCommonText("background").concat(":")), bgPicker}, 1, 1, 1, 1, 2);

        LCLabel[] levelLabels = new LCLabel[levelPickers.length];
        // The level pickers are split into two columns of rows entries each. Index i goes on the
        // left and index i + rows on the right, in the same grid row. With 6 levels, rows is 3:
        // levels 1 to 3 sit on the left and 4 to 6 on the right.
        int rows = levelLabels.length/2;

        for (int i = 0; i < rows; i++) {
            levelLabels[i] = new LCLabel(languageManager.getCommonText("level") + " " + (i + 1) + ": ");
            levelLabels[i + rows] = new LCLabel(languageManager.getCommonText("level") + " " + (i + rows + 1) + ": ");

            bidAskPanel.addComponentRowAligned("level", new Component[] {
                    levelLabels[i], levelPickers[i]}, 0, i, 1, 1, 0);
            bidAskPanel.addComponentRowAligned("level", new Component[] {
                    levelLabels[i + rows], levelPickers[i + rows]}, 1, i, 1, 1, 2);
        }
        // A 5-pixel spacer takes grid row rows, so the closed-market color lands just below it at
        // rows + 1.
        bidAskPanel.addComponentRow("level", new Component[] {
                Box.createRigidArea(new Dimension(1, 5))}, 0, rows, 1, 1);
        bidAskPanel.addComponentRowAligned("level", new Component[] {
                new LCLabel(languageManager.getText("comp.mardep.ccol")), closedPicker}, 0, rows + 1, 1, 1, 0);

        // The level labels are aligned as a group so that both columns of pickers start at the
        // same offset, whatever the length of the translated text.
        alignLabels(levelLabels);

        // The histogram section stacks the check box in row 0, a spacer in row 1, and the bid and
        // ask color rows in rows 2 and 3.
        bidAskPanel.addComponentRow("histogram", new Component[] {
                shistCheck}, 0, 0, 1, 1);
        bidAskPanel.addComponentRow("histogram", new Component[] {
                Box.createRigidArea(new Dimension(1, 5))}, 0, 1, 1, 1);
        bidAskPanel.addLabelRow("histogram", new Component[] {
                new LCLabel(languageManager.getText("common.bidcol") + ":"), bidhistPicker}, 0, 2, 1, 1, true);
        bidAskPanel.addLabelRow("histogram", new Component[] {
                new LCLabel(languageManager.getText("common.askcol") + ":"), askhistPicker}, 0, 3, 1, 1, true);

        bidAskPanel.addComponentRowAligned("grid", new Component[] {
                shorCheck}, 0, 0, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("grid", new Component[] {
                sverCheck}, 0, 1, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("grid", new Component[] {
                new LCLabel(languageManager.getCommonText("gridcol").concat(":")), gridPicker}, 0, 2, 1, 1, 0);

        bidAskPanel.addComponentRowAligned("format", new Component[] {
                new LCLabel(languageManager.getCommonText("dateformat").concat(":")), dateCombo}, 0, 0, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("format", new Component[] {
                new LCLabel(languageManager.getCommonText("timeformat").concat(":")), tformCombo}, 0, 1, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("format", new Component[] {
                mirrorRowCheck}, 0, 2, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("format", new Component[] {
                mirrorColCheck}, 0, 3, 1, 1, 0);

        // These header and row labels are built up front so they can be passed to
        // GuiUtil.alignComponents before they are placed in the ticker grid.
        LCLabel blank = new LCLabel(" ");
        LCLabel text = new LCLabel(languageManager.getText("common.text"));
        LCLabel background = new LCLabel(languageManager.getText("common.background"));
        LCLabel askLabel = new LCLabel(languageManager.getText("common.ask").concat(":"));
        LCLabel bidLabel = new LCLabel(languageManager.getText("common.bid").concat(":"));
        LCLabel tradeAboveAsksLabel = new LCLabel(languageManager.getText("comp.mardep.tradeaboveask").concat(":"));
        LCLabel tradeAtAsksLabel = new LCLabel(languageManager.getText("comp.mardep.tradeatask").concat(":"));
        LCLabel tradeInsideLabel = new LCLabel(languageManager.getText("comp.mardep.tradeinside").concat(":"));
        LCLabel tradeAtBidsLabel = new LCLabel(languageManager.getText("comp.mardep.tradeatbid").concat(":"));
        LCLabel tradeBelowBidsLabel = new LCLabel(languageManager.getText("comp.mardep.tradebelowbid").concat(":"));

        // The column headers are aligned with askTickerForegroundPicker. This keeps the "text" and
        // "background" headings in line with the picker columns below them.
        GuiUtil.alignComponents(new Component[] {
                askTickerForegroundPicker, text, background
        });
        // The row labels, including the empty header cell, are aligned together so that every
        // ticker row's pickers start in the same column.
        GuiUtil.alignComponents(new Component[] {
                blank, askLabel, bidLabel, tradeAboveAsksLabel, tradeAtAsksLabel, tradeInsideLabel, tradeAtBidsLabel, tradeBelowBidsLabel
        });

        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                new LCLabel(languageManager.getText("common.font")), tickerFontChooser}, 0, 0, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                Box.createRigidArea(new Dimension(5, 5))}, 0, 1, 1, 1, 0);

        // The header row repeats the 5x5 spacer used between the two pickers of each row below.
        // This keeps the headings over their columns.
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                blank, text, Box.createRigidArea(new Dimension(5, 5)), background}, 0, 2, 1, 1, 0);

        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                askLabel, askTickerForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), askTickerBackgroundPicker}, 0, 3, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                bidLabel, bidTickerForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), bidTickerBackgroundPicker}, 0, 4, 1, 1, 0);

        // The empty spacer row 5 separates the ask and bid ticker colors from the five
        // trade-location rows that follow.
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                Box.createRigidArea(new Dimension(5, 5))}, 0, 5, 1, 1, 0);

        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                tradeAboveAsksLabel, tradeAboveAsksForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), tradeAboveAsksBackgroundPicker}, 0, 6, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                tradeAtAsksLabel, tradeAtAsksForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), tradeAtAsksBackgroundPicker}, 0, 7, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                tradeInsideLabel, tradeInsideForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), tradeInsideBackgroundPicker}, 0, 8, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                tradeAtBidsLabel, tradeAtBidsForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), tradeAtBidsBackgroundPicker}, 0, 9, 1, 1, 0);
        bidAskPanel.addComponentRowAligned("ticker", new Component[] {
                tradeBelowBidsLabel, tradeBelowBidsForegroundPicker, Box.createRigidArea(new Dimension(5, 5)), tradeBelowBidsBackgroundPicker}, 0, 10, 1, 1, 0);

        // Setup interface
        addComponent("font", fontChooser);
        // These keys are the lookup names onConfirm uses with getFontChooser, getColorPicker,
        // getBooleanValue and getComponentValue. A key registered here but read under another name
        // would not be found on confirm.
        addComponent("bg", bgPicker);
        addComponent("fg", fgPicker);
        // The "level" + i keys must match the lookups in onConfirm, which loops over
        // settings.bidLevelBackgrounds.length. Both loops cover the same indices only while the level array keeps
        // the same length between opening and confirming.
        for (int i = 0; i < levelPickers.length; i++)
            addComponent("level" + i, levelPickers[i]);
        addComponent("closed", closedPicker);
        addComponent("showhist", shistCheck);
        addComponent("bidhistcol", bidhistPicker);
        addComponent("askhistcol", askhistPicker);
        addComponent("showhor", shorCheck);
        addComponent("showver", sverCheck);
        addComponent("gridcol", gridPicker);
        addComponent("dateformat", dateCombo);
        addComponent("timeformat", tformCombo);
        addComponent("mirrorrow", mirrorRowCheck);
        addComponent("mirrorcol", mirrorColCheck);
        addComponent("tickerfont", tickerFontChooser);
        addComponent("asktickerfg", askTickerForegroundPicker);
        addComponent("asktickerbg", askTickerBackgroundPicker);
        addComponent("bidtickerfg", bidTickerForegroundPicker);
        addComponent("bidtickerbg", bidTickerBackgroundPicker);
        addComponent("tradeaboveaskfg", tradeAboveAsksForegroundPicker);
        addComponent("tradeaboveaskbg", tradeAboveAsksBackgroundPicker);
        addComponent("tradeataskfg", tradeAtAsksForegroundPicker);
        addComponent("tradeataskbg", tradeAtAsksBackgroundPicker);
        addComponent("tradeinsidefg", tradeInsideForegroundPicker);
        addComponent("tradeinsidebg", tradeInsideBackgroundPicker);
        addComponent("tradeatbidfg", tradeAtBidsForegroundPicker);
        addComponent("tradeatbidbg", tradeAtBidsBackgroundPicker);
        addComponent("tradebelowbidfg", tradeBelowBidsForegroundPicker);
        addComponent("tradebelowbidbg", tradeBelowBidsBackgroundPicker);

        // We are done, layer
        Container contentPane = getContentPane();
        // The grid of settings fills the center, and the OK and Cancel buttons sit centered in a
        // strip at the bottom. pack() then sizes the dialog to the preferred sizes of these parts.
        contentPane.setLayout(new BorderLayout());
        contentPane.add(bidAskPanel, BorderLayout.CENTER);
        JPanel btncontainer = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        btncontainer.add(createOkButton());
        btncontainer.add(createCancelButton());
        contentPane.add(btncontainer, BorderLayout.SOUTH);
        pack();
    }

    /**
     * User confirmed changes, set values in settings object
     */
    @Override
    protected final void onConfirm() {
        // The properties are fetched from the pad again rather than held from construction. The
        // values therefore land in whatever object the pad returns at confirm time.
        MarketDepthProperties settings = pad.getMarketDepthProperties();

        // Get interface values
        settings.font = getFontChooser("font").getFontValue();
        settings.foreground = getColorPicker("fg").getColor();
        settings.background = getColorPicker("bg").getColor();

        // Level colors
        int len = settings.bidLevelBackgrounds.length;
        // A fresh array replaces the old one instead of being filled in place. Any code still
        // holding the previous array keeps the old colors, while the pad sees the new array
        // through settings.
        settings.bidLevelBackgrounds = new Color[len];
        for (int i = 0; i < len; i++)
            settings.bidLevelBackgrounds[i] = getColorPicker("level" + i).getColor();
        settings.emptyBackground = getColorPicker("closed").getColor();

        // Histogram
        settings.showBars = getBooleanValue("showhist");
        settings.bidBarColor = getColorPicker("bidhistcol").getColor();
        settings.askBarColor = getColorPicker("askhistcol").getColor();

        // Grids
        settings.showLevels = getBooleanValue("showhor");
        settings.showTotals = getBooleanValue("showver");
        settings.dividerColor = getColorPicker("gridcol").getColor();

        // Formatting
        settings.dateFormat = getPairValue(getComponentValue("dateformat"));
        settings.timeFormat = getOptionValue(getComponentValue("timeformat"));
        settings.dateTimeFormat = null;

        // Both mirror flags are saved as selected, even when the column box was disabled because
        // the row box was checked.
        settings.centerMeter = getBooleanValue("mirrorrow");
        settings.showGrid = getBooleanValue("mirrorcol");

        // Ticker
        settings.headerFont = getFontChooser("tickerfont").getFontValue();
        settings.askDarkColor = getColorPicker("asktickerfg").getColor();
        settings.askLightColor = getColorPicker("asktickerbg").getColor();
        settings.bidDarkColor = getColorPicker("bidtickerfg").getColor();
        settings.bidHighlight = getColorPicker("bidtickerbg").getColor();

        settings.bidTextColor = getColorPicker("tradeaboveaskfg").getColor();
        settings.headerTextColor = getColorPicker("tradeaboveaskbg").getColor();

        settings.alertColor = getColorPicker("tradeataskfg").getColor();
        settings.lightText = getColorPicker("tradeataskbg").getColor();

        settings.greyText = getColorPicker("tradeinsidefg").getColor();
        settings.whiteText = getColorPicker("tradeinsidebg").getColor();

        settings.greenHighlight = getColorPicker("tradeatbidfg").getColor();
        settings.whiteHighlight = getColorPicker("tradeatbidbg").getColor();

        settings.greenDark = getColorPicker("tradebelowbidfg").getColor();
        settings.whiteBackground = getColorPicker("tradebelowbidbg").getColor();

        // Close and apply
        setVisible(false);
        pad.setAutoAdjust(true);
        pad.applyDisplaySettings();
    }

    public final void showRelativeTo(Component c) {
        // The dialog is centered on the visible window that contains c, not on c itself, and only
        // then shown. The component is therefore placed before it appears.
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(c));
        setVisible(true);
    }
}
