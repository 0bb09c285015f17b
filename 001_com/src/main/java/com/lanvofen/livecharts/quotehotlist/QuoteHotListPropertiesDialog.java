/*
 * Builds and applies a property editor for a quote hot list pad, with sections for the list
 * itself, its detailed quote, time and sales, market depth and, when permitted, Black-Scholes
 * settings. The constructor reads the pad's property objects once, creates one widget per setting,
 * places each section as a titled card in a GridPanel, and registers every editable widget under a
 * string key with addComponent. onConfirm later looks the widgets up by those same keys and writes
 * their values back into the same property objects. It copies the shared font and colors from the
 * hot list into the other three, then asks the pad to reapply its appearance. updateEnabledState
 * is driven by two checkboxes through stateChanged and keeps dependent controls enabled only while
 * their checkbox is ticked.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.jmaf.blackscholes.BlackScholesEditPanel;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCardList;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteProperties;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.marketdepth.MarketDepthProperties;
import com.lanvofen.livecharts.newquotes.ChooseStatusFlagsGrid;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.timesales.LCTimeSalesProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.NameValuePair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A modal-style dialog that also listens for checkbox changes, so that ticking or unticking a box
 * immediately updates which other controls are enabled.
 */
public final class QuoteHotListPropertiesDialog extends CommonDialog implements ChangeListener
{
    /**
     * The pad being edited. It supplies every property object at construction, and onConfirm calls
     * back into it to reapply appearance and to set the time-and-sales view mode.
     */
    private QuoteHotListPad pad;
    /**
     * The hot list property object returned by the pad. onConfirm writes it first, because its
     * font and colors are then copied into the detailed quote, time-and-sales and market-depth
     * objects.
     */
    private QuoteHotListProperties hotListProperties;
    private LCTimeSalesProperties timeSalesProperties;
    /**
     * May be null. Both addMarketDepthTab and onConfirm check for null and skip the whole
     * market-depth section, so no "md." keys exist in that case.
     */
    private MarketDepthProperties marketDepthProperties;
    private DetailedQuoteProperties detailedQuoteProperties;
    /**
     * Assigned only when the PERMISSION_ALLOW_BLACK_SCHOLES parameter is true at construction.
     * Otherwise it stays null, and onConfirm guards its use with the same parameter.
     */
    private BlackScholesEditPanel blackScholesPanel;
    /**
     * Root layout holding one titled card per section. Its card list decides which page shows
     * first and answers getSelectedPageIndex.
     */
    private GridPanel gridPanel;

    /**
     * activeTab picks the card to show on opening. Values outside zero up to one less than the
     * page count are ignored, and the card list keeps its default selection.
     */
    public QuoteHotListPropertiesDialog(QuoteHotListPad pad, int activeTab)
    {
        setTitle(Messages2.getString("comp.quotehotl.pdtitle"));
        this.pad = pad;
        // The four property references are captured once here. Widgets are seeded from them now,
        // and onConfirm writes into these same references, not into freshly fetched ones.
        hotListProperties = pad.getQuoteHotListProperties();
        timeSalesProperties = pad.getTimeSalesProperties();
        marketDepthProperties = pad.getMarketDepthProperties();
        detailedQuoteProperties = pad.getDetailedQuoteProperties();
        gridPanel = new GridPanel(1, false);
        {
            // Each section block aliases gridPanel and this into locals, so that code inside it
            // refers to the panel and the dialog the same way in every block.
            GridPanel generalPanel = gridPanel;
            QuoteHotListPropertiesDialog dialog = this;
            //-------------------------------------------------------------------------------------
            {
                // Three titled sub-panels are stacked vertically at rows 0, 1 and 2: text,
                // selection and gridlines. The string ids given here are the names later
                // addComponentRowAligned calls use to target them.
                GridPanel gp = new GridPanel(2);
                gp.addTitledPanel("text", Messages2.getCommonString("text"), 0, 0, 1, 1);
                gp.addTitledPanel("selection", Messages2.getCommonString("selection"), 0, 1, 1, 1);
                gp.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 2, 1, 1);

                FontChooser font = new FontChooser(dialog.hotListProperties.font);

                ColorPicker background = new ColorPicker(dialog.hotListProperties.background);
                ColorPicker foreground = new ColorPicker(dialog.hotListProperties.foreground);

                ColorPicker selectBg = new ColorPicker(dialog.hotListProperties.selectionBackground);
                ColorPicker selectFg = new ColorPicker(dialog.hotListProperties.selectionForeground);

                ColorPicker gridColor = new ColorPicker(dialog.hotListProperties.gridColor);
                //-------------------------------------------------------------------------------------Labels
                LCLabel textLabel = new LCLabel(Messages2.getCommonString("textcolor").concat(":"));
                LCLabel bgLabel = new LCLabel(Messages2.getCommonString("background").concat(":"));
                // The selection labels reuse the text and background label strings, so the
                // selection rows read the same as the text rows above them.
                LCLabel selectTxt = new LCLabel(textLabel.getText());
                LCLabel selectBack = new LCLabel(bgLabel.getText());
                LCLabel gridLabel = new LCLabel(Messages2.getCommonString("gridcol").concat(":"));
                //-------------------------------------------------------------------------------------
                alignLabels(new LCLabel[] {textLabel, bgLabel, selectTxt, selectBack, gridLabel});
                // alignLabels just above gives the five colour labels matching widths, so the
                // pickers beside them line up across the text, selection and grid panels. The font
                // label is not in that set.
                gp.addComponentRowAligned("text", new Component[] {new LCLabel(Messages2.getCommonString("font").concat(":")), font}, 0, 0, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("text", new Component[] {textLabel, foreground}, 0, 1, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("text", new Component[]{bgLabel, background}, 0, 2, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("selection", new Component[]{selectTxt, selectFg}, 0, 0, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("selection", new Component[]{selectBack, selectBg}, 0, 1, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("grid", new Component[]{gridLabel, gridColor}, 2, 0, 1, 1, GridBagConstraints.NONE);
                //-------------------------------------------------------------------------------------
                dialog.addComponent("font", font);
                dialog.addComponent("bg", background);
                dialog.addComponent("fg", foreground);
                dialog.addComponent("selbg", selectBg);
                dialog.addComponent("selfg", selectFg);
                dialog.addComponent("gridcolor", gridColor);
                //-------------------------------------------------------------------------------------
                generalPanel.addTitledPanel("general", Messages2.getCommonString("general"), 0, 0, 1, 1);
                generalPanel.addComponent("general", gp, 0, 0, 1, 1);

            }
            //-------------------------------------------------------------------------------------
        }
        {
            GridPanel generalPanel = gridPanel;
            QuoteHotListPropertiesDialog dialog = this;
            //-------------------------------------------------------------------------------------
            {
                GridPanel gp = new GridPanel(2);
                gp.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 0, 1, 1);
                gp.addTitledPanel("symbol", Messages2.getCommonString("sym"), 0, 1, 1, 1);
                //-------------------------------------------------------------------------------------
                LCCheckBox showHorizontalGrid = new LCCheckBox(Messages2.getCommonString("shg"), dialog.hotListProperties.showHeader);
                LCCheckBox showVerticalGrid = new LCCheckBox(Messages2.getCommonString("svg"), dialog.hotListProperties.showGrid);
                // A two-entry combo whose selected index encodes a boolean. Index 1 means
                // showFlags is true, and onConfirm stores showFlags as the selected index being 1.
                LCComboBox clickAction = new LCComboBox(Messages2.getCommonStrings(new String[]{"clickaction", "doubleclickaction"}));
                clickAction.setSelectedIndex(dialog.hotListProperties.showFlags ? 1 : 0);
                //-------------------------------------------------------------------------------------
                LCCheckBox enableClickAction = new LCCheckBox("");
                // The listener is attached before the initial setSelected. Any change event that
                // call fires runs updateEnabledState while the combos below are not yet
                // registered, which is why that method null-checks each lookup.
                enableClickAction.addChangeListener(dialog);
                enableClickAction.setSelected(dialog.hotListProperties.showChangeColumn);
                //-------------------------------------------------------------------------------------
                PadUtils.ActionInfo[] infos = PadUtils.getSymbolActionInfos();
                int selectedAction = 0;

                for(int i = 0; i < infos.length; i++) {
                    String id;

                    if((id = infos[i].getId()) != null && id.equals(dialog.hotListProperties.linkType)) {
                        selectedAction = i;
                        break;
                    }
                }

                // The combo holds the ActionInfo objects themselves, so onConfirm can cast the
                // selected item back to ActionInfo and read its id.
                LCComboBox symbolClick = new LCComboBox(infos);

                symbolClick.setExpectIcons(true);
                symbolClick.setSelectedIndex(selectedAction);
                //-------------------------------------------------------------------------------------
                gp.addComponentRowAligned("grid", new Component[] {showHorizontalGrid}, 0, 0, 1, 1, GridBagConstraints.NONE);
                gp.addComponentRowAligned("grid", new Component[] {showVerticalGrid}, 0, 1, 1, 1, GridBagConstraints.NONE);
                // The symbol row reads as checkbox, click type, a colon label and the action
                // combo, all in one aligned row of the symbol panel.
                gp.addComponentRowAligned("symbol", new Component[] {enableClickAction, clickAction, new LCLabel(":"), symbolClick}, 0, 0, 1, 1, GridBagConstraints.NONE);
                //-------------------------------------------------------------------------------------
                dialog.addComponent("hl.showhor", showHorizontalGrid);
                dialog.addComponent("hl.showver", showVerticalGrid);
                dialog.addComponent("hl.isclickaction", enableClickAction);
                dialog.addComponent("hl.clicktype", clickAction);
                dialog.addComponent("hl.clickaction", symbolClick);

                //-------------------------------------------------------------------------------------
                generalPanel.addTitledPanel("hotlist", Messages2.getString("comp.quotehotl.hl.title"), 0, 1, 1, 1);
                generalPanel.addComponent("hotlist", gp, 0, 0, 1, 1);
            }
            //-------------------------------------------------------------------------------------
        }
        {
            GridPanel generalPanel = gridPanel;
            QuoteHotListPropertiesDialog dialog = this;
            //-------------------------------------------------------------------------------------
            {
                // The detailed quote section has four titled panels, plus a fifth flags panel at
                // row 4 only when the flags permission is granted.
                GridPanel panel = new GridPanel(2);
                panel.addTitledPanel("text", Messages2.getCommonString("colors"), 0, 0, 1, 1);
                panel.addTitledPanel("direction", Messages2.getCommonString("direction"), 0, 1, 1, 1);
                panel.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 2, 1, 1);
                panel.addTitledPanel("format", Messages2.getCommonString("formatting"), 0, 3, 1, 1);
                // Read once here and reused for all three flag-related steps below. The flags
                // panel, the flags grid and its "dq.flags" registration therefore exist together
                // or not at all.
                boolean showFlags = LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_FLAGS");

                if(showFlags)
                    panel.addTitledPanel("flags", Messages2.getCommonString("flags"), 0, 4, 1, 1);

                //-------------------------------------------------------------------------------------
                ColorPicker labelColor = new ColorPicker(dialog.detailedQuoteProperties.labelColor);
                ColorPicker tickerColor = new ColorPicker(dialog.detailedQuoteProperties.symbolColor);
                ColorPicker aiColor = new ColorPicker(dialog.detailedQuoteProperties.aiColor);
                //-------------------------------------------------------------------------------------
                LCComboBox highlightMode = new LCComboBox();

                // The highlight combo is filled with seven option objects held as dialog fields.
                // selectHighlightOption then picks the entry that matches the stored coloring
                // value, and onConfirm converts the selection back with buildHighlightPolicy.
                highlightMode.addItems(new Object[] {dialog.noneOption, dialog.allCellsOption,
                                                     dialog.symbolOption, dialog.lastOption,
                                                     dialog.changeOption, dialog.lastWithChangeOption,
                                                     dialog.lastOrSettleOption});
                               dialog.selectHighlightOption(highlightMode, dialog.detailedQuoteProperties.coloring);
                //-------------------------------------------------------------------------------------
                ColorPicker zero = new ColorPicker(dialog.detailedQuoteProperties.zeroChangeColor);
                ColorPicker up = new ColorPicker(dialog.detailedQuoteProperties.posChangeColor);
                ColorPicker down = new ColorPicker(dialog.detailedQuoteProperties.negChangeColor);
                //-------------------------------------------------------------------------------------
                LCCheckBox showGrid = new LCCheckBox(Messages2.getString("comp.detquote.sglines"), dialog.detailedQuoteProperties.showGrid);
                // headerType is reduced to a checkbox: it is ticked only when headerType is
                // exactly 1. On confirm the box writes 1 or 0, so any other stored value becomes 0
                // after saving. For example, a stored 2 shows unticked and is saved as 0.
                LCCheckBox showHeaderOnto = new LCCheckBox(Messages2.getString("comp.detquote.ssheader"), dialog.detailedQuoteProperties.headerType == 1);
                LCCheckBox showLabels = new LCCheckBox(Messages2.getString("comp.detquote.showl"), dialog.detailedQuoteProperties.showLabels);
                // Toggling show-labels re-runs updateEnabledState, which enables the
                // short-field-names box only while labels are shown.
                showLabels.addChangeListener(dialog);
                //-------------------------------------------------------------------------------------
                LCCheckBox showMonth = new LCCheckBox(Messages2.getString("common.showmonthname"), dialog.detailedQuoteProperties.showMonthName);
                LCCheckBox showFullPrecision = new LCCheckBox(Messages2.getString("common.showfullprec"), dialog.detailedQuoteProperties.showFullPrec);
                LCCheckBox showFullPrice = new LCCheckBox(Messages2.getString("common.showfullpriceprec"), dialog.detailedQuoteProperties.showFullPricePrec);
                LCCheckBox showShortFieldNames = new LCCheckBox(Messages2.getString("comp.detquote.ssfn"), dialog.detailedQuoteProperties.showShortField);
                LCCheckBox showInstrumentData = new LCCheckBox(Messages2.getString("comp.detquote.itsf"), dialog.detailedQuoteProperties.showInstrumentFields);
                LCCheckBox keepFieldPos = new LCCheckBox(Messages2.getString("comp.detquote.kfp"), dialog.detailedQuoteProperties.keepFieldPos);
                LCCheckBox rightAlignValue = new LCCheckBox(Messages2.getString("comp.detquote.rav"), dialog.detailedQuoteProperties.rightAlignVal);
                //-------------------------------------------------------------------------------------
                LCSpinner cellPadding = new LCSpinner(new SpinnerNumberModel(dialog.detailedQuoteProperties.cellPadding, 0, 10, 1));
                //-------------------------------------------------------------------------------------
                ChooseStatusFlagsGrid chooseStatusFlags = null;

                if(showFlags)
                    chooseStatusFlags = new ChooseStatusFlagsGrid(dialog.detailedQuoteProperties.fieldIndexes, dialog.detailedQuoteProperties.indicatorColors);

                //-------------------------------------------------------------------------------------
                panel.addFlowRow("text", new Component[] {new LCLabel(Messages2.getString("comp.detquote.lcolor").concat(":")), labelColor}, 0, 0, 2, 1, GridBagConstraints.NONE, true);
                panel.addFlowRow("text", new Component[] {new LCLabel(Messages2.getString("comp.detquote.scolor").concat(":")), tickerColor}, 0, 1, 1, 1, GridBagConstraints.NONE, true);
                panel.addComponentRowAligned("text", new Component[] {new LCLabel(Messages2.getString("comp.detquote.aicol").concat(":")), aiColor}, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL);
                //-------------------------------------------------------------------------------------
                panel.addComponentRowAligned("direction", new Component[] {new LCLabel(Messages2.getCommonString("color").concat(":")), highlightMode,
                                                                           new LCLabel(" " + Messages2.getString("comp.detquote.bonch"))},
                                             0, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("direction", new Component[] {new LCLabel(Messages2.getCommonString("zero").concat(":")), zero}, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL);
                panel.addComponentRowAligned("direction", new Component[] {new LCLabel(Messages2.getCommonString("up").concat(":")), up}, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL);
                panel.addComponentRowAligned("direction", new Component[] {new LCLabel(Messages2.getCommonString("down").concat(":")), down}, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL);
                //-------------------------------------------------------------------------------------
                panel.addComponentRowAligned("grid", new Component[] {showGrid}, 0, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("grid", new Component[] {showHeaderOnto}, 0, 1, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("grid", new Component[] {new LCLabel(Messages2.getString("comp.detquote.cellpadding").concat(":")), cellPadding}, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL);
                //-------------------------------------------------------------------------------------
                panel.addComponentRowAligned("format", new Component[] {showLabels}, 0, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[] {showShortFieldNames}, 1, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[] {showMonth}, 0, 1, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{showFullPrecision}, 1, 1, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{showInstrumentData}, 0, 2, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{showFullPrice}, 1, 2, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{rightAlignValue}, 0, 3, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{keepFieldPos}, 1, 3, 1, 1, GridBagConstraints.NONE);
                //-------------------------------------------------------------------------------------
                if(showFlags)
                    panel.addComponentRowAligned("flags", new Component[] {chooseStatusFlags}, 0, 0, 1, 1, GridBagConstraints.NONE);

                //-------------------------------------------------------------------------------------
                dialog.addComponent("dq.label", labelColor);
                dialog.addComponent("dq.symbol", tickerColor);
                dialog.addComponent("dq.aindicator", aiColor);
                dialog.addComponent("dq.coloring", highlightMode);
                dialog.addComponent("dq.zero", zero);
                dialog.addComponent("dq.up", up);
                dialog.addComponent("dq.down", down);
                dialog.addComponent("dq.showgrid", showGrid);
                dialog.addComponent("dq.showheader", showHeaderOnto);
                dialog.addComponent("dq.showlabels", showLabels);
                dialog.addComponent("dq.showmonth", showMonth);
                dialog.addComponent("dq.showfullprec", showFullPrecision);
                dialog.addComponent("dq.showfullpriceprec", showFullPrice);
                dialog.addComponent("dq.showshortfield", showShortFieldNames);
                dialog.addComponent("dq.showinstrumentfields", showInstrumentData);
                dialog.addComponent("dq.keepfieldpos", keepFieldPos);
                dialog.addComponent("dq.cellpadding", cellPadding);
                dialog.addComponent("dq.rightalignval", rightAlignValue);
                //-------------------------------------------------------------------------------------
                if(showFlags)
                    dialog.addComponent("dq.flags", chooseStatusFlags);

                //-------------------------------------------------------------------------------------
                generalPanel.addTitledPanel("detailedquote", Messages2.getString("comp.quotehotl.dq.title"), 0, 2, 1, 1);
                generalPanel.addComponent("detailedquote", panel, 0, 0, 1, 1);
            }
        }
        addTimeSalesTab(gridPanel);
        addMarketDepthTab(gridPanel);

        // The permission is checked again in onConfirm before blackScholesPanel is used. The panel
        // exists only if this branch ran.
        if(LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            GridPanel generalPanel = gridPanel;
            QuoteHotListPropertiesDialog dialog = this;
            //-------------------------------------------------------------------------------------
            {
                // The editing panel is built around the pad's Black-Scholes settings. onConfirm
                // calls its onAction, and this dialog reads no values from it directly.
                blackScholesPanel = new BlackScholesEditPanel(dialog.pad.getBlackScholesSettings());
                generalPanel.addTitledPanel("blackscholes", Messages2.getString("comp.prefs.bsch"), 0, 5, 1, 1);
                generalPanel.addComponent("blackscholes", blackScholesPanel, 0, 0, 1, 1);
            }
        }

        //Bring up the requested tab.
        LCCardList cardList = gridPanel.getCardList();

        // The range check keeps an out-of-range or negative tab request, such as -1 or a tab
        // removed by a permission, from being passed to setSelectedIndex.
        if(activeTab >= 0 && activeTab < cardList.pageList.getModelSize())
            cardList.pageList.setSelectedIndex(activeTab);

        //Create the OK and Cancel buttons...
        JPanel buttons = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));

        buttons.add(createOkButton());
        buttons.add(createCancelButton());
        //Layout the buttons and tabbed pane...
        Container contentPane = getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.add(gridPanel, BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.SOUTH);
        // Run once after every key is registered, so the initial enabled states of the click
        // combos and the short-field box match their checkboxes.
        updateEnabledState();
        // pack sizes the dialog to the preferred sizes of all cards and the button row, after the
        // content pane is fully assembled.
        pack();
    }

    /**
     * Builds the time-and-sales card. Each picker and checkbox is seeded from one
     * timeSalesProperties field and registered under a "ts." key, and onConfirm writes each key
     * back into that same field.
     */
    private void addTimeSalesTab(GridPanel parent)
    {
        GridPanel panel;

        {
            panel = new GridPanel(2);
            panel.addTitledPanel("colors", Messages2.getCommonString("colors"), 0, 0, 1, 1);
            panel.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 1, 1, 1);
            panel.addTitledPanel("format", Messages2.getCommonString("formatting"), 0, 2, 1, 1);
            //-------------------------------------------------------------------------------------
            ColorPicker askFgPicker = new ColorPicker(timeSalesProperties.downColor);
            ColorPicker askBgPicker = new ColorPicker(timeSalesProperties.upColor);
            ColorPicker bidFgPicker = new ColorPicker(timeSalesProperties.altSellColor);
            ColorPicker bidBgPicker = new ColorPicker(timeSalesProperties.altBuyColor);
            ColorPicker aboveAskFgPicker = new ColorPicker(timeSalesProperties.sellColor);
            ColorPicker aboveAskBgPicker = new ColorPicker(timeSalesProperties.highlightColor);
            ColorPicker atAskFgPicker = new ColorPicker(timeSalesProperties.brightRedColor);
            ColorPicker atAskBgPicker = new ColorPicker(timeSalesProperties.labelColor);
            ColorPicker insideFgPicker = new ColorPicker(timeSalesProperties.grayColor);
            ColorPicker insideBgPicker = new ColorPicker(timeSalesProperties.alternateRowColor);
            ColorPicker atBidFgPicker = new ColorPicker(timeSalesProperties.bidColor);
            ColorPicker atBidBgPicker = new ColorPicker(timeSalesProperties.headerBackground);
            ColorPicker belowBidFgPicker = new ColorPicker(timeSalesProperties.askColor);
            ColorPicker belowBidBgPicker = new ColorPicker(timeSalesProperties.gridBackground);
            // The high/low highlight checkbox round-trips through autoScroll, and the two
            // full-precision boxes below round-trip through showSizeColumn and showPriceColumn.
            LCCheckBox highlightHiLo = new LCCheckBox(Messages2.getString("comp.timesales.highlighthl"), timeSalesProperties.autoScroll);
            ColorPicker highBgPicker = new ColorPicker(timeSalesProperties.positiveColor);
            ColorPicker lowBgPicker = new ColorPicker(timeSalesProperties.negativeColor);
            LCCheckBox showHorizontalGrid = new LCCheckBox(Messages2.getCommonString("shg"), timeSalesProperties.showHorizontalLines);
            LCCheckBox showVerticalGrid = new LCCheckBox(Messages2.getCommonString("svg"), timeSalesProperties.showVerticalLines);
            LCCheckBox showFullPrecision = new LCCheckBox(Messages2.getCommonString("showfullprec"), timeSalesProperties.showSizeColumn);
            LCCheckBox showFullPrice = new LCCheckBox(Messages2.getCommonString("showfullpriceprec"), timeSalesProperties.showPriceColumn);
            LCComboBox dateFormatComboBox = createDateFormatCombo(timeSalesProperties.dateFormatPattern);
            LCComboBox timeFormatComboBox = createTimeFormatCombo(timeSalesProperties.timeFormatPattern);
            // Tick display options pair a label with an integer code 0, 1 or 2, and the code is
            // stored in rowPadding.
            LCComboBox tickDisplay = new LCComboBox(new Object[] {new NameValuePair(Messages2.getString("comp.timesales.trendnone"), Integer.valueOf(0)),
                    new NameValuePair(Messages2.getString("comp.timesales.trendsign"), Integer.valueOf(1)), new NameValuePair(Messages2.getString("comp.timesales.trendarrow"), Integer.valueOf(2))});

            // Selects the entry whose integer code equals rowPadding. For example, rowPadding 2
            // selects the third entry. If no code matches, the combo keeps its default selection,
            // and confirming then saves that entry's code.
            for(int i = 0; i < tickDisplay.getItemCount(); i++) {
                if(timeSalesProperties.rowPadding == ((Integer)((NameValuePair)tickDisplay.getItemAt(i)).getValue()).intValue()) {
                    tickDisplay.setSelectedIndex(i);
                    break;
                }
            }

            LCComboBox viewCombo = new LCComboBox(new String[]{Messages2.getString("common.short"), Messages2.getString("common.long")});

            // The view mode is taken from the time-and-sales panel itself, not from the properties
            // object. Index 1 stands for long view, and onConfirm sets the panel with setLongView.
            viewCombo.setSelectedIndex(pad.getTimeSalesPanel().isLongView() ? 1 : 0);
            LCCheckBox shortTypeNames = new LCCheckBox(Messages2.getString("comp.timesales.abbtypes"), timeSalesProperties.condensed);
            //-------------------------------------------------------------------------------------
            LCLabel blankLabel = new LCLabel(" ");
            LCLabel colLabel = new LCLabel(Messages2.getString("common.text"));
            LCLabel backgroundLabel = new LCLabel(Messages2.getString("common.background"));
            LCLabel askLabel = new LCLabel(Messages2.getString("common.ask").concat(":"));
            LCLabel bidLabel = new LCLabel(Messages2.getString("common.bid").concat(":"));
            LCLabel aboveAskLabel = new LCLabel(Messages2.getString("comp.mardep.tradeaboveask").concat(":"));
            LCLabel atAskLabel = new LCLabel(Messages2.getString("comp.mardep.tradeatask").concat(":"));
            LCLabel insideLabel = new LCLabel(Messages2.getString("comp.mardep.tradeinside").concat(":"));
            LCLabel atBidLabel = new LCLabel(Messages2.getString("comp.mardep.tradeatbid").concat(":"));
            LCLabel belowBidLabel = new LCLabel(Messages2.getString("comp.mardep.tradebelowbid").concat(":"));
            LCLabel highLabel = new LCLabel(StandardActiveFields.high.getDisplayName().concat(":"));
            LCLabel lowLabel = new LCLabel(StandardActiveFields.low.getDisplayName().concat(":"));
            //-------------------------------------------------------------------------------------
            GuiUtil.matchPreferredWidths(new Component[]{aboveAskFgPicker, askFgPicker, colLabel, backgroundLabel});
            GuiUtil.matchPreferredWidths(new Component[]{blankLabel, askLabel, bidLabel, aboveAskLabel, atAskLabel, insideLabel, atBidLabel, belowBidLabel, highLabel, lowLabel});
            //-------------------------------------------------------------------------------------
            int i = 5;
            int currentRow = 0;
            //-------------------------------------------------------------------------------------
            panel.addComponentRowAligned("colors", new Component[]{blankLabel, colLabel, Box.createRigidArea(new Dimension(i, i)), backgroundLabel}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{Box.createRigidArea(new Dimension(5, 1))}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            //-------------------------------------------------------------------------------------
            panel.addComponentRowAligned("colors", new Component[]{askLabel, askFgPicker, Box.createRigidArea(new Dimension(i, i)), askBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{bidLabel, bidFgPicker, Box.createRigidArea(new Dimension(i, i)), bidBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{aboveAskLabel, aboveAskFgPicker, Box.createRigidArea(new Dimension(i, i)), aboveAskBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{atAskLabel, atAskFgPicker, Box.createRigidArea(new Dimension(i, i)), atAskBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{insideLabel, insideFgPicker, Box.createRigidArea(new Dimension(i, i)), insideBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{atBidLabel, atBidFgPicker, Box.createRigidArea(new Dimension(i, i)), atBidBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{belowBidLabel, belowBidFgPicker, Box.createRigidArea(new Dimension(i, i)), belowBidBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{highlightHiLo}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{highLabel, highBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("colors", new Component[]{lowLabel, lowBgPicker}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            // Each titled sub-panel has its own grid, so the row counter is reset before filling
            // the grid and format panels.
            currentRow = 0;
            //-------------------------------------------------------------------------------------
            panel.addComponentRowAligned("grid", new Component[]{showHorizontalGrid}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("grid", new Component[]{showVerticalGrid}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            //-------------------------------------------------------------------------------------
            LCLabel dateTimePanelLabel = new LCLabel(Messages2.getCommonString("dateformat").concat(":"));
            LCLabel timeTimePanelLabel = new LCLabel(Messages2.getCommonString("timeformat").concat(":"));
            LCLabel tickLabel = new LCLabel(Messages2.getString("comp.timesales.tickdisp").concat(":"));
            LCLabel viewLabel = new LCLabel(Messages2.getString("common.view").concat(":"));
            //-------------------------------------------------------------------------------------
            GuiUtil.matchPreferredWidths(new Component[]{dateTimePanelLabel, timeTimePanelLabel, tickLabel, viewLabel});
            //-------------------------------------------------------------------------------------
            currentRow = 0;
            //-------------------------------------------------------------------------------------
            panel.addComponentRowAligned("format", new Component[]{showFullPrecision}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{showFullPrice}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{dateTimePanelLabel, dateFormatComboBox}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{timeTimePanelLabel, timeFormatComboBox}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{tickLabel, tickDisplay}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{viewLabel, viewCombo}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            panel.addComponentRowAligned("format", new Component[]{shortTypeNames}, 0, currentRow++, 1, 1, GridBagConstraints.NONE);
            //-------------------------------------------------------------------------------------
            addComponent("ts.askFg", askFgPicker);
            addComponent("ts.askBg", askBgPicker);
            addComponent("ts.bidFg", bidFgPicker);
            addComponent("ts.bidBg", bidBgPicker);
            addComponent("ts.tradeAboveAskFg", aboveAskFgPicker);
            addComponent("ts.tradeAboveAskBg", aboveAskBgPicker);
            addComponent("ts.tradeAtAskFg", atAskFgPicker);
            addComponent("ts.tradeAtAskBg", atAskBgPicker);
            addComponent("ts.tradeInsideFg", insideFgPicker);
            addComponent("ts.tradeInsideBg", insideBgPicker);
            addComponent("ts.tradeAtBidFg", atBidFgPicker);
            addComponent("ts.tradeAtBidBg", atBidBgPicker);
            addComponent("ts.tradeBelowBidFg", belowBidFgPicker);
            addComponent("ts.tradeBelowBidBg", belowBidBgPicker);
            addComponent("ts.highlightHiLo", highlightHiLo);
            addComponent("ts.highBg", highBgPicker);
            addComponent("ts.lowBg", lowBgPicker);
            addComponent("ts.showHorGrid", showHorizontalGrid);
            addComponent("ts.showVerGrid", showVerticalGrid);
            addComponent("ts.showFullPrecision", showFullPrecision);
            addComponent("ts.showFullPricePrecision", showFullPrice);
            addComponent("ts.dateFormat", dateFormatComboBox);
            addComponent("ts.timeFormat", timeFormatComboBox);
            addComponent("ts.trendDisplay", tickDisplay);
            addComponent("ts.view", viewCombo);
            addComponent("ts.shortTypeNames", shortTypeNames);
            //-------------------------------------------------------------------------------------
            parent.addTitledPanel("timesales", Messages2.getString("comp.quotehotl.ts.title"), 0, 3, 1, 1);
            parent.addComponent("timesales", panel, 0, 0, 1, 1);
        }
    }

    /**
     * Builds the market-depth card only when marketDepthProperties is non-null. It creates one
     * colour picker per entry of bidLevelBackgrounds, so the number of level rows follows that
     * array's length.
     */
    private void addMarketDepthTab(GridPanel parent)
    {
        if(marketDepthProperties != null) {
            GridPanel panel;

            {
                panel = new GridPanel(2);
                panel.addTitledPanel("level", Messages2.getString("comp.quotehotl.md.levcol"), 0, 0, 1, 1);
                panel.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 1, 1, 1);
                panel.addTitledPanel("format", Messages2.getCommonString("formatting"), 0, 2, 1, 1);
                //-------------------------------------------------------------------------------------
                ColorPicker[] bidPickers = new ColorPicker[marketDepthProperties.bidLevelBackgrounds.length];

                for(int i = 0; i < bidPickers.length; i++) {
                    bidPickers[i] = new ColorPicker(marketDepthProperties.bidLevelBackgrounds[i]);
                }

                ColorPicker closedPicker = new ColorPicker(marketDepthProperties.emptyBackground);
                // The horizontal and vertical line boxes round-trip through showLevels and
                // showTotals, and the mirror column box round-trips through showGrid.
                LCCheckBox showHorizontalLines = new LCCheckBox(Messages2.getCommonString("shg"), marketDepthProperties.showLevels);
                LCCheckBox showVerticalLines = new LCCheckBox(Messages2.getCommonString("svg"), marketDepthProperties.showTotals);
                LCComboBox dateFormat = createDateFormatCombo(marketDepthProperties.dateFormat);
                LCComboBox timeFormat = createTimeFormatCombo(marketDepthProperties.timeFormat);
                LCCheckBox showMirrorColumn = new LCCheckBox(Messages2.getString("comp.mardep.mirrorcol"), marketDepthProperties.showGrid);
                //-------------------------------------------------------------------------------------
                int rowTotal = bidPickers.length;

                // Levels are split into two columns: the first half goes in column 0 and the rest
                // in column 1, wrapping rows with i modulo half. With 10 levels, half is 5, so
                // levels 0 to 4 fill rows 0 to 4 of column 0 and levels 5 to 9 fill rows 0 to 4 of
                // column 1.
                for(int i = 0; i < rowTotal; i++) {
                    int col = (i < rowTotal / 2 ? 0 : 1);
                    int row = (i % (rowTotal / 2));
                    // Level labels are numbered from 1 by formatting i + 1, while the registered
                    // keys further down count from 0.
                    panel.addComponentRowAligned("level", new Component[]{new LCLabel(Messages2.format("comp.quotehotl.md.level", i + 1)), bidPickers[i]}, col, row, 1, 1, GridBagConstraints.NONE);
                }

                //-------------------------------------------------------------------------------------
                panel.addComponentRowAligned("level", new Component[]{new LCLabel(Messages2.getString("comp.quotehotl.md.ccol")), closedPicker}, 2, 0, 1, 3, GridBagConstraints.NONE);
                panel.addComponentRowAligned("grid", new Component[]{showHorizontalLines}, 0, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("grid", new Component[]{showVerticalLines}, 0, 1, 1, 1, GridBagConstraints.NONE);
                //-------------------------------------------------------------------------------------
                panel.addComponentRowAligned("format", new Component[]{new LCLabel(Messages2.getCommonString("dateformat").concat(":")), dateFormat}, 0, 0, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{new LCLabel(Messages2.getCommonString("timeformat").concat(":")), timeFormat}, 0, 1, 1, 1, GridBagConstraints.NONE);
                panel.addComponentRowAligned("format", new Component[]{showMirrorColumn}, 0, 2, 1, 1, GridBagConstraints.NONE);
                //-------------------------------------------------------------------------------------
                for(int i = 0; i < rowTotal; i++) {
                    addComponent("md.level" + i, bidPickers[i]);
                }

                addComponent("md.closed", closedPicker);
                addComponent("md.showhor", showHorizontalLines);
                addComponent("md.showver", showVerticalLines);
                addComponent("md.dateformat", dateFormat);
                addComponent("md.timeformat", timeFormat);
                addComponent("md.mirrorcol", showMirrorColumn);
                //-------------------------------------------------------------------------------------
                parent.addTitledPanel("marketdepth", Messages2.getString("comp.quotehotl.md.title"), 0, 4, 1, 1);
                parent.addComponent("marketdepth", panel, 0, 0, 1, 1);
            }
        }
    }

    /**
     * Writes every widget value back in a fixed order: the hot list first, then the detailed
     * quote, time and sales, market depth and Black-Scholes. After that it reapplies the pad's
     * appearance and hides the dialog. Each later section copies font and colours from
     * hotListProperties, so those must be set first.
     */
    @Override
    protected final void onConfirm()
    {
        hotListProperties.font = getFontChooser("font").getFontValue();
        hotListProperties.background = getColorPicker("bg").getColor();
        hotListProperties.foreground = getColorPicker("fg").getColor();
        hotListProperties.selectionBackground = getColorPicker("selbg").getColor();
        hotListProperties.selectionForeground = getColorPicker("selfg").getColor();
        hotListProperties.gridColor = getColorPicker("gridcolor").getColor();
        hotListProperties.showHeader = getBooleanValue("hl.showhor");
        hotListProperties.showGrid = getBooleanValue("hl.showver");
        hotListProperties.showChangeColumn = getBooleanValue("hl.isclickaction");
        // The selected item is cast back to the ActionInfo placed in the combo at construction,
        // and its id, possibly null, becomes linkType.
        hotListProperties.linkType = ((PadUtils.ActionInfo)getComboBox("hl.clickaction").getSelectedItem()).getId();
        hotListProperties.showFlags = getComboBox("hl.clicktype").getSelectedIndex() == 1;
        //-------------------------------------------------------------------------------------
        detailedQuoteProperties.background = hotListProperties.background;
        detailedQuoteProperties.foreground = hotListProperties.foreground;
        detailedQuoteProperties.font = hotListProperties.font;
        detailedQuoteProperties.selectBg = hotListProperties.selectionBackground;
        detailedQuoteProperties.selectFg = hotListProperties.selectionForeground;
        detailedQuoteProperties.gridColor = hotListProperties.gridColor;
        detailedQuoteProperties.labelColor = getColorPicker("dq.label").getColor();
        detailedQuoteProperties.symbolColor = getColorPicker("dq.symbol").getColor();
        detailedQuoteProperties.aiColor = getColorPicker("dq.aindicator").getColor();
        detailedQuoteProperties.rightAlignVal = getBooleanValue("dq.rightalignval");
        detailedQuoteProperties.zeroChangeColor = getColorPicker("dq.zero").getColor();
        detailedQuoteProperties.posChangeColor = getColorPicker("dq.up").getColor();
        detailedQuoteProperties.negChangeColor = getColorPicker("dq.down").getColor();
        detailedQuoteProperties.showGrid = getBooleanValue("dq.showgrid");
        // Only 1 or 0 is ever stored back here, whatever headerType held before.
        detailedQuoteProperties.headerType = (getBooleanValue("dq.showheader") ? 1 : 0);
        detailedQuoteProperties.showLabels = getBooleanValue("dq.showlabels");
        detailedQuoteProperties.showMonthName = getBooleanValue("dq.showmonth");
        detailedQuoteProperties.showFullPrec = getBooleanValue("dq.showfullprec");
        detailedQuoteProperties.showFullPricePrec = getBooleanValue("dq.showfullpriceprec");
        detailedQuoteProperties.showShortField = getBooleanValue("dq.showshortfield");
        detailedQuoteProperties.showInstrumentFields = getBooleanValue("dq.showinstrumentfields");
        detailedQuoteProperties.keepFieldPos = getBooleanValue("dq.keepfieldpos");
        // The spinner value comes back as a Number and is narrowed with intValue. The spinner's
        // bounds keep it within 0 to 10.
        detailedQuoteProperties.cellPadding = ((Number)((LCSpinner)getComponent("dq.cellpadding")).getValue()).intValue();
        detailedQuoteProperties.coloring = buildHighlightPolicy(getComboBox("dq.coloring"), "CHANGE");

        // The same permission that decided whether the flags grid was created guards reading it.
        // The flags grid supplies both the checked flag indexes and their colours.
        if(LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_FLAGS")) {
            ChooseStatusFlagsGrid grid = (ChooseStatusFlagsGrid)getComponent("dq.flags");

            detailedQuoteProperties.fieldIndexes = grid.getCheckedFlags();
            detailedQuoteProperties.indicatorColors = grid.getColors();
        }

        //-------------------------------------------------------------------------------------
        timeSalesProperties.font = hotListProperties.font;
        timeSalesProperties.backgroundColor = hotListProperties.background;
        timeSalesProperties.foregroundColor = hotListProperties.foreground;
        timeSalesProperties.borderColor = hotListProperties.selectionBackground;
        timeSalesProperties.selectionBackground = hotListProperties.selectionForeground;
        timeSalesProperties.gridColor = hotListProperties.gridColor;
        // Each "ts." picker writes back into the field it was seeded from in addTimeSalesTab, so a
        // stored colour is unchanged if its picker was not touched.
        timeSalesProperties.downColor = getColorPicker("ts.askFg").getColor();
        timeSalesProperties.upColor = getColorPicker("ts.askBg").getColor();
        timeSalesProperties.altSellColor = getColorPicker("ts.bidFg").getColor();
        timeSalesProperties.altBuyColor = getColorPicker("ts.bidBg").getColor();
        timeSalesProperties.sellColor = getColorPicker("ts.tradeAboveAskFg").getColor();
        timeSalesProperties.highlightColor = getColorPicker("ts.tradeAboveAskBg").getColor();
        timeSalesProperties.brightRedColor = getColorPicker("ts.tradeAtAskFg").getColor();
        timeSalesProperties.labelColor = getColorPicker("ts.tradeAtAskBg").getColor();
        timeSalesProperties.grayColor = getColorPicker("ts.tradeInsideFg").getColor();
        timeSalesProperties.alternateRowColor = getColorPicker("ts.tradeInsideBg").getColor();
        timeSalesProperties.bidColor = getColorPicker("ts.tradeAtBidFg").getColor();
        timeSalesProperties.headerBackground = getColorPicker("ts.tradeAtBidBg").getColor();
        timeSalesProperties.askColor = getColorPicker("ts.tradeBelowBidFg").getColor();
        timeSalesProperties.gridBackground = getColorPicker("ts.tradeBelowBidBg").getColor();
        timeSalesProperties.autoScroll = getBooleanValue("ts.highlightHiLo");
        timeSalesProperties.positiveColor = getColorPicker("ts.highBg").getColor();
        timeSalesProperties.negativeColor = getColorPicker("ts.lowBg").getColor();
        timeSalesProperties.showHorizontalLines = getBooleanValue("ts.showHorGrid");
        timeSalesProperties.showVerticalLines = getBooleanValue("ts.showVerGrid");
        //---------------------------------------------------
        timeSalesProperties.showSizeColumn = getBooleanValue("ts.showFullPrecision");
        timeSalesProperties.showPriceColumn = getBooleanValue("ts.showFullPricePrecision");
        //-------------------------------------------------------------------------------------
        timeSalesProperties.dateFormatPattern = getPairValue(getComponentValue("ts.dateFormat"));
        timeSalesProperties.timeFormatPattern = getOptionValue(getComponentValue("ts.timeFormat"));
        // The selected entry's integer code, 0, 1 or 2, is unboxed into rowPadding.
        timeSalesProperties.rowPadding = (Integer)((NameValuePair)getComboBox("ts.trendDisplay").getSelectedItem()).getValue();
        // dateTimeFormat is set to null right after the date and time patterns are replaced. The
        // market-depth block does the same.
        timeSalesProperties.dateTimeFormat = null;
        // The view mode is applied straight to the time-and-sales panel, not stored in
        // timeSalesProperties.
        pad.getTimeSalesPanel().setLongView(getComboBox("ts.view").getSelectedIndex() == 1);
        timeSalesProperties.condensed = getBooleanValue("ts.shortTypeNames");

        if(marketDepthProperties != null) {
            marketDepthProperties.font = hotListProperties.font;
            marketDepthProperties.background = hotListProperties.background;
            marketDepthProperties.foreground = hotListProperties.foreground;
            marketDepthProperties.lineColor = hotListProperties.selectionBackground;
            marketDepthProperties.selectedForeground = hotListProperties.selectionForeground;
            marketDepthProperties.dividerColor = hotListProperties.gridColor;
            //-------------------------------------------------------------------------------------
            int length = marketDepthProperties.bidLevelBackgrounds.length;

            marketDepthProperties.bidLevelBackgrounds = new Color[length];

            for(int i = 0; i < length; i++) {
                marketDepthProperties.bidLevelBackgrounds[i] = getColorPicker("md.level" + i).getColor();
            }

            marketDepthProperties.emptyBackground = getColorPicker("md.closed").getColor();
            marketDepthProperties.showLevels = getBooleanValue("md.showhor");
            marketDepthProperties.showTotals = getBooleanValue("md.showver");
            marketDepthProperties.dateFormat = getPairValue(getComponentValue("md.dateformat"));
            marketDepthProperties.timeFormat = getOptionValue(getComponentValue("md.timeformat"));
            marketDepthProperties.dateTimeFormat = null;
            marketDepthProperties.showGrid = getBooleanValue("md.mirrorcol");
        }
        //-------------------------------------------------------------------------------------
        if(LiveChartState.getInstance().getBooleanParameter("PERMISSION_ALLOW_BLACK_SCHOLES"))
            blackScholesPanel.onAction();

        //-------------------------------------------------------------------------------------
        pad.applyAppearance();
        pad.validate();
        setVisible(false);
    }

    /**
     * Centres the dialog on the visible window that holds parent and refreshes enabled states
     * before showing it. The widgets keep whatever values they held when last hidden, because
     * nothing reloads them from the properties here.
     */
    public final void showRelativeTo(Component parent)
    {
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(parent));
        updateEnabledState();
        setVisible(true);
    }

    /**
     * Called by the click-action and show-labels checkboxes. Every change simply recomputes all
     * dependent enabled states.
     */
    public final void stateChanged(ChangeEvent e)
    {
        updateEnabledState();
    }

    /**
     * Enables the click type and click action combos only while the click-action box is ticked,
     * and the short-field-names box only while labels are shown. Each lookup is null-checked
     * because this can run before all keys are registered.
     */
    private void updateEnabledState()
    {
        boolean enabled = getBooleanValue("hl.isclickaction");
        Component component = getComponent("hl.clickaction");

        if(component != null)
            component.setEnabled(enabled);

        component = getComponent("hl.clicktype");

        if(component != null)
            component.setEnabled(enabled);

        component = getComponent("dq.showshortfield");

        if(component != null)
            component.setEnabled(getBooleanValue("dq.showlabels"));
    }

    /**
     * Returns the index of the card currently shown in the root panel's card list.
     */
    public final int getSelectedPageIndex()
    {
        LCCardList cardList = gridPanel.getCardList();

        return(cardList.getSelectedPageIndex());
    }
}
