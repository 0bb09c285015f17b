/*
 * Builds a modal-style properties dialog for a time-and-sales panel and writes the user's choices
 * back into that panel's LCTimeSalesProperties when confirmed. The constructor seeds one control
 * per property from the current properties object, then lays the controls out in five titled
 * sections of a GridPanel (default row, quotes, trades, grid lines, formatting). Each control is
 * also registered under a string key, and both onConfirm and updateHighlightState read the
 * controls back only through those keys, so the key spellings must match in all three places. On
 * confirm the properties object is mutated in place and the panel is asked to restyle its table;
 * cancelling leaves it untouched.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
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
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Dialog subclass whose control lookup helpers (getColorPicker, getBooleanValue, getComboBox and
 * similar) come from CommonDialog and depend on the keys passed to addComponent below.
 */
public final class TimeSalesPropertiesDialog extends CommonDialog {
  private final static LanguageManager languageManager =
    LanguageManager.getInstance();

  /**
   * The panel being edited; its properties object is read when the dialog is built and written
   * again in onConfirm.
   */
  private LCTimeSalesPanel timeSalesPanel;

  public TimeSalesPropertiesDialog(LCTimeSalesPanel pTimeSalesPanel) {
    setTitle(languageManager.getText("comp.timesales.tspdtitle"));

    timeSalesPanel = pTimeSalesPanel;
    // This object only seeds the controls here; onConfirm fetches the panel's properties again and
    // writes each field directly into it.
    LCTimeSalesProperties props = timeSalesPanel.getTimeSalesProperties();
    final GridPanel gridPanel = new GridPanel(1);
    // Group keys tie every later row to one of the titled sections; the section rows 0 to 4 fix
    // their top-to-bottom order in the single-column grid.
    final String GROUP_DEFAULT = "default";
    final String GROUP_QUOTES = "quotes";
    final String GROUP_TRADES = "trades";
    final String GROUP_GRID = "grid";
    final String GROUP_FORMAT = "format";
    gridPanel.addTitledPanel(GROUP_DEFAULT, languageManager.getText("comp.timesales.defaultrow"), 0, 0, 1, 1);
    gridPanel.addTitledPanel(GROUP_QUOTES, languageManager.getText("comp.timesales.quotes"), 0, 1, 1, 1);
    gridPanel.addTitledPanel(GROUP_TRADES, languageManager.getText("comp.timesales.trades"), 0, 2, 1, 1);
    gridPanel.addTitledPanel(GROUP_GRID, languageManager.getCommonText("gridlines"), 0, 3, 1, 1);
    gridPanel.addTitledPanel(GROUP_FORMAT, languageManager.getCommonText("formatting"), 0, 4, 1, 1);

    // Default-row controls: the table font and the background used for the selected row.
    FontChooser fontChooser = new FontChooser();
    fontChooser.setFontValue(props.font);
    ColorPicker selBgColor = new ColorPicker();
    selBgColor.setColor(props.selectionBackground);

    // Quote colours are passed straight to the constructor, while the default-row and grid pickers
    // above and below use setColor; both paths seed the picker from the stored property.
    ColorPicker askFgColor = new ColorPicker(props.askForeground);
    ColorPicker askBgColor = new ColorPicker(props.askBackground);
    ColorPicker bidFgColor = new ColorPicker(props.bidForeground);
    ColorPicker bidBgColor = new ColorPicker(props.bidBackground);

    // One foreground and one background picker for each trade position relative to the quote:
    // above ask, at ask, inside, at bid, below bid.
    ColorPicker tradeAboveAskFgColor = new ColorPicker(props.tradeAboveAskForeground);
    ColorPicker tradeAboveAskBgColor = new ColorPicker(props.tradeAboveAskBackground);
    ColorPicker tradeAtAskFgColor = new ColorPicker(props.tradeAtAskForeground);
    ColorPicker tradeAtAskBgColor = new ColorPicker(props.tradeAtAskBackground);
    ColorPicker tradeInsideFgColor = new ColorPicker(props.tradeInsideForeground);
    ColorPicker tradeInsideBgColor = new ColorPicker(props.tradeInsideBackground);
    ColorPicker tradeAtBidFgColor = new ColorPicker(props.tradeAtBidForeground);
    ColorPicker tradeAtBidBgColor = new ColorPicker(props.tradeAtBidBackground);
    ColorPicker tradeBelowBidFgColor = new ColorPicker(props.tradeBelowBidForeground);
    ColorPicker tradeBelowBidBgColor = new ColorPicker(props.tradeBelowBidBackground);
    // The high and low background pickers are enabled only while this box is ticked; see
    // updateHighlightState.
    LCCheckBox highlightHiLoTradesCheckBox = new LCCheckBox(languageManager.getText("comp.timesales.highlighthl"), props.highlightHighLow);
    ColorPicker highTradeBgColor = new ColorPicker(props.highBackground);
    ColorPicker lowTradeBgColor = new ColorPicker(props.lowBackground);
    LCCheckBox show52Ind= new LCCheckBox(languageManager.getText("comp.timesales.s52ind"), props.show52Ind);

    LCCheckBox showHorizontalGrid = new LCCheckBox(languageManager.getCommonText("shg"));
    showHorizontalGrid.setSelected(props.showHorizontalLines);
    LCCheckBox showVerticalGrid = new LCCheckBox(languageManager.getCommonText("svg"));
    showVerticalGrid.setSelected(props.showVerticalLines);
    ColorPicker gridColor = new ColorPicker();
    gridColor.setColor(props.gridColor);
    LCCheckBox showFullParamPrecision = new LCCheckBox(languageManager.getCommonText("showfullprec"), props.showFullPrecision);
    LCCheckBox showFullPriceFieldPrecision = new LCCheckBox(languageManager.getCommonText("showfullpriceprec"), props.showFullPricePrecision);
    // The current stored patterns are passed in so the combos can start on the saved choice;
    // onConfirm reads the date combo with getPairValue and the time combo with getOptionValue.
    LCComboBox dateFormatCombo = createDateFormatCombo(props.dateFormatPattern);
    LCComboBox timeFormatCombo = createTimeFormatCombo(props.timeFormatPattern);
    // Each entry carries the integer code stored in props.trend: 0 none, 1 sign, 2 arrow.
    LCComboBox tickCombo = new LCComboBox(new Object[] {
      new TrendInfo(0, languageManager.getText("comp.timesales.trendnone")),
      new TrendInfo(1, languageManager.getText("comp.timesales.trendsign")),
      new TrendInfo(2, languageManager.getText("comp.timesales.trendarrow"))});
    // Selects the entry whose code equals the stored trend, e.g. props.trend of 2 selects index 2;
    // if no entry matches, no setSelectedIndex call is made.
    for (int i = 0; i < tickCombo.getItemCount(); i++) {
      TrendInfo info = (TrendInfo) tickCombo.getItemAt(i);
      if (info.code == props.trend) {
        tickCombo.setSelectedIndex(i);
        break;
      }
    }

    // Index 0 is the short view and 1 the long view; onConfirm maps the index back with the same
    // rule.
    LCComboBox viewCombo = new LCComboBox(new String[] {languageManager.getText("common.short"), languageManager.getText("common.long")});
    viewCombo.setSelectedIndex(pTimeSalesPanel.isLongView() ? 1 : 0);

    LCCheckBox useShortTradeTypeCheckBox = new LCCheckBox(languageManager.getText("comp.timesales.abbtypes"), props.shortTypeNames);

    gridPanel.addComponentRowAligned(GROUP_DEFAULT,
      new Component[] {
        new LCLabel(languageManager.getCommonText("font").concat(":")), fontChooser}, 0, 0, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_DEFAULT,
      new Component[] {
        new LCLabel(languageManager.getText("common.selection").concat(":")), selBgColor}, 0, 1, 1, 1,
        0);

    // The first three labels form the trades header row: a blank corner cell over the row labels,
    // then Text over the foreground pickers and Background over the background pickers.
    LCLabel label1 = new LCLabel(" ");
    LCLabel label2 = new LCLabel(languageManager.getText("common.text"));
    LCLabel label3 = new LCLabel(languageManager.getText("common.background"));
    LCLabel aboveAskLabel = new LCLabel(languageManager.getText("comp.mardep.tradeaboveask").concat(":"));
    LCLabel atAskLabel = new LCLabel(languageManager.getText("comp.mardep.tradeatask").concat(":"));
    LCLabel insideLabel = new LCLabel(languageManager.getText("comp.mardep.tradeinside").concat(":"));
    LCLabel atBidLabel = new LCLabel(languageManager.getText("comp.mardep.tradeatbid").concat(":"));
    LCLabel belowBidLabel = new LCLabel(languageManager.getText("comp.mardep.tradebelowbid").concat(":"));
    LCLabel highLabel = new LCLabel(StandardActiveFields.high.getDisplayName().concat(":"));
    LCLabel lowLabel = new LCLabel(StandardActiveFields.low.getDisplayName().concat(":"));

    // The first foreground picker is grouped with the two header labels, and every row label with
    // the blank corner label, so the header cells and the rows beneath them are handled as one
    // column each.
    GuiUtil.alignComponents(new Component[] {tradeAboveAskFgColor, label2, label3});
    GuiUtil.alignComponents(new Component[] {label1, aboveAskLabel, atAskLabel, insideLabel, atBidLabel, belowBidLabel, highLabel, lowLabel});
    // Trades section rows: 0 header, 1 spacer, 2 to 6 one colour pair per trade position, 7
    // spacer, 8 to 11 the high/low highlight options and the 52 indicator.
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        label1, label2, Box.createRigidArea(new Dimension(5, 5)), label3}, 0, 0, 1, 1,
        0);
    // Row 1 holds only a 5x5 rigid area, giving vertical space between the header and the first
    // colour row.
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        Box.createRigidArea(new Dimension(5, 5))}, 0, 1, 1, 1,
        0);
    // Each colour row puts a 5x5 rigid area between the two pickers to match the gap in the header
    // row.
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        aboveAskLabel, tradeAboveAskFgColor, Box.createRigidArea(new Dimension(5, 5)), tradeAboveAskBgColor}, 0, 2, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        atAskLabel, tradeAtAskFgColor, Box.createRigidArea(new Dimension(5, 5)), tradeAtAskBgColor}, 0, 3, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        insideLabel, tradeInsideFgColor, Box.createRigidArea(new Dimension(5, 5)), tradeInsideBgColor}, 0, 4, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        atBidLabel, tradeAtBidFgColor, Box.createRigidArea(new Dimension(5, 5)), tradeAtBidBgColor}, 0, 5, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        belowBidLabel, tradeBelowBidFgColor, Box.createRigidArea(new Dimension(5, 5)), tradeBelowBidBgColor}, 0, 6, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES,
      new Component[] {
        Box.createRigidArea(new Dimension(5, 5))}, 0, 7, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_TRADES, new Component[] {highlightHiLoTradesCheckBox}, 0, 8, 1, 1, 0);
    gridPanel.addComponentRowAligned(GROUP_TRADES, new Component[] {highLabel, highTradeBgColor}, 0, 9, 1, 1, 0);
    gridPanel.addComponentRowAligned(GROUP_TRADES, new Component[] {lowLabel, lowTradeBgColor}, 0, 10, 1, 1, 0);
    gridPanel.addComponentRowAligned(GROUP_TRADES, new Component[] {show52Ind}, 0, 11, 1, 1, 0);

    // Fresh label instances are needed here because a Swing component can have only one parent, so
    // reusing the trades labels would pull them out of that section.
    label1 = new LCLabel(" ");
    label2 = new LCLabel(languageManager.getText("common.text"));
    label3 = new LCLabel(languageManager.getText("common.background"));
    LCLabel askLabel = new LCLabel(languageManager.getText("common.ask").concat(":"));
    LCLabel bidLabel = new LCLabel(languageManager.getText("common.bid").concat(":"));

    // The quotes section repeats the trades pattern: header row, spacer, then one colour pair each
    // for ask and bid.
    GuiUtil.alignComponents(new Component[] {askFgColor, label2, label3});
    GuiUtil.alignComponents(new Component[] {label1, askLabel, bidLabel});
    gridPanel.addComponentRowAligned(GROUP_QUOTES,
      new Component[] {
        label1, label2, Box.createRigidArea(new Dimension(5, 5)), label3}, 0, 0, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_QUOTES,
      new Component[] {
        Box.createRigidArea(new Dimension(5, 5))}, 0, 1, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_QUOTES,
      new Component[] {
        askLabel, askFgColor, Box.createRigidArea(new Dimension(5, 5)), askBgColor}, 0, 2, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_QUOTES,
      new Component[] {
        bidLabel, bidFgColor, Box.createRigidArea(new Dimension(5, 5)), bidBgColor}, 0, 3, 1, 1,
        0);

    // Grid section: horizontal lines, vertical lines and their colour, one per row.
    gridPanel.addComponentRowAligned(GROUP_GRID,
      new Component[] {
        showHorizontalGrid}, 0, 0, 1, 1,
        0);
    gridPanel.addComponentRowAligned(GROUP_GRID,
      new Component[] {
        showVerticalGrid}, 0, 1, 1, 1,
        0);

    gridPanel.addComponentRowAligned(GROUP_GRID,
      new Component[] {
        new LCLabel(languageManager.getCommonText("gridcol").concat(":")), gridColor}, 0, 2, 1, 1,
        0);

    LCLabel dateFormatLabel = new LCLabel(languageManager.getCommonText("dateformat").concat(":"));
    LCLabel timeFormatLabel = new LCLabel(languageManager.getCommonText("timeformat").concat(":"));
    LCLabel tickLabel = new LCLabel(languageManager.getText("comp.timesales.tickdisp").concat(":"));
    LCLabel viewLabel = new LCLabel(languageManager.getText("common.view").concat(":"));

    // Formatting section mixes aligned rows for the checkboxes with flow rows for each label and
    // combo pair, rows 0 to 6.
    gridPanel.addComponentRowAligned(GROUP_FORMAT, new Component[] {showFullParamPrecision}, 0, 0, 1, 1, 0);
    gridPanel.addComponentRowAligned(GROUP_FORMAT, new Component[] {showFullPriceFieldPrecision}, 0, 1, 1, 1, 0);
    gridPanel.addFlowRow(GROUP_FORMAT, new Component[] {dateFormatLabel, dateFormatCombo}, 0, 2, 1, 1, 0, true);
    gridPanel.addFlowRow(GROUP_FORMAT, new Component[] {timeFormatLabel, timeFormatCombo}, 0, 3, 1, 1, 0, true);
    gridPanel.addFlowRow(GROUP_FORMAT, new Component[] {tickLabel, tickCombo}, 0, 4, 1, 1, 0, true);
    gridPanel.addFlowRow(GROUP_FORMAT, new Component[] {viewLabel, viewCombo}, 0, 5, 1, 1, 0, true);
    gridPanel.addComponentRowAligned(GROUP_FORMAT, new Component[] {useShortTradeTypeCheckBox}, 0, 6, 1, 1, 0);

    // Each key registered here is the one onConfirm later reads; a renamed key must be changed in
    // onConfirm (and updateHighlightState for highlighthilo, highbg, lowbg) too.
    addComponent("font", fontChooser);
    addComponent("selbg", selBgColor);
    addComponent("askfg", askFgColor);
    addComponent("askbg", askBgColor);
    addComponent("bidfg", bidFgColor);
    addComponent("bidbg", bidBgColor);
    addComponent("tradeaboveaskfg", tradeAboveAskFgColor);
    addComponent("tradeaboveaskbg", tradeAboveAskBgColor);
    addComponent("tradeataskfg", tradeAtAskFgColor);
    addComponent("tradeataskbg", tradeAtAskBgColor);
    addComponent("tradeinsidefg", tradeInsideFgColor);
    addComponent("tradeinsidebg", tradeInsideBgColor);
    addComponent("tradeatbidfg", tradeAtBidFgColor);
    addComponent("tradeatbidbg", tradeAtBidBgColor);
    addComponent("tradebelowbidfg", tradeBelowBidFgColor);
    addComponent("tradebelowbidbg", tradeBelowBidBgColor);
    addComponent("highlighthilo", highlightHiLoTradesCheckBox);
    addComponent("highbg", highTradeBgColor);
    addComponent("lowbg", lowTradeBgColor);
    addComponent("show52Ind", show52Ind);

    addComponent("showhor", showHorizontalGrid);
    addComponent("showver", showVerticalGrid);
    addComponent("gridcol", gridColor);
    addComponent("showfullprecision", showFullParamPrecision);
    addComponent("showfullpriceprecision", showFullPriceFieldPrecision);
    addComponent("dateformat", dateFormatCombo);
    addComponent("timeformat", timeFormatCombo);
    addComponent("trend", tickCombo);
    addComponent("view", viewCombo);
    addComponent("shortTypeNames", useShortTradeTypeCheckBox);

    // The section grid fills the centre and the OK and Cancel buttons sit in a centred row along
    // the bottom.
    Container container = getContentPane();
    container.setLayout(new BorderLayout());
    container.add(gridPanel, BorderLayout.CENTER);

    JPanel dialogButtonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    dialogButtonsPanel.add(createOkButton());
    dialogButtonsPanel.add(createCancelButton());
    container.add(dialogButtonsPanel, BorderLayout.SOUTH);

    // Toggling the highlight box re-enables or disables the high and low pickers immediately.
    highlightHiLoTradesCheckBox.addActionListener(
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            updateHighlightState();
          }
        });
    // Called once after the controls are registered, because updateHighlightState looks them up by
    // key; this sets the initial enabled state from props.highlightHighLow.
    updateHighlightState();
    // Packed last, after every section and the button row are added, so the dialog is sized to its
    // full content.
    pack();
  }

  @Override
  protected final void onConfirm() {
    // Writes straight into the panel's own properties object, so the panel sees the new values
    // without any copy step.
    LCTimeSalesProperties props = timeSalesPanel.getTimeSalesProperties();
    props.font = getFontChooser("font").getFontValue();
    props.selectionBackground = getColorPicker("selbg").getColor();
    props.askForeground = getColorPicker("askfg").getColor();
    props.askBackground = getColorPicker("askbg").getColor();
    props.bidForeground = getColorPicker("bidfg").getColor();
    props.bidBackground = getColorPicker("bidbg").getColor();
    props.tradeAboveAskForeground = getColorPicker("tradeaboveaskfg").getColor();
    props.tradeAboveAskBackground = getColorPicker("tradeaboveaskbg").getColor();
    props.tradeAtAskForeground = getColorPicker("tradeataskfg").getColor();
    props.tradeAtAskBackground = getColorPicker("tradeataskbg").getColor();
    props.tradeInsideForeground = getColorPicker("tradeinsidefg").getColor();
    props.tradeInsideBackground = getColorPicker("tradeinsidebg").getColor();
    props.tradeAtBidForeground = getColorPicker("tradeatbidfg").getColor();
    props.tradeAtBidBackground = getColorPicker("tradeatbidbg").getColor();
    props.tradeBelowBidForeground = getColorPicker("tradebelowbidfg").getColor();
    props.tradeBelowBidBackground = getColorPicker("tradebelowbidbg").getColor();
    props.highlightHighLow = getBooleanValue("highlighthilo");
    props.highBackground = getColorPicker("highbg").getColor();
    props.lowBackground = getColorPicker("lowbg").getColor();
    props.show52Ind = getBooleanValue("show52Ind");

    props.showHorizontalLines = getBooleanValue("showhor");
    props.showVerticalLines = getBooleanValue("showver");
    props.gridColor = getColorPicker("gridcol").getColor();
    props.showFullPrecision = getBooleanValue("showfullprecision");
    props.showFullPricePrecision = getBooleanValue("showfullpriceprecision");
    // The two pattern combos are read with different helpers, getPairValue for the date and
    // getOptionValue for the time.
    props.dateFormatPattern = getPairValue(getComponentValue("dateformat"));
    props.timeFormatPattern = getOptionValue(getComponentValue("timeformat"));
    // Every item in the trend combo is a TrendInfo, so the cast holds and its code becomes the
    // stored trend value.
    TrendInfo info = (TrendInfo) getComboBox("trend").getSelectedItem();
    props.trend = info.code;
    props.dateTimeFormat = null;
    // The view is set on the panel itself rather than in props; index 1 means the long view.
    timeSalesPanel.setLongView(getComboBox("view").getSelectedIndex() == 1);
    props.shortTypeNames = getBooleanValue("shortTypeNames");
    // Restyling happens only after every property, including the view, has been written, so the
    // table is restyled with the new values.
    timeSalesPanel.applyTableStyle();
    setVisible(false);
  }

  public final void showRelativeTo(Component component) {
    // Centres the dialog on the visible window that contains the given component before showing
    // it.
    GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(component));
    setVisible(true);
  }

  // The high/low colors only apply while highlighting is switched on.
  private void updateHighlightState() {
    // Reads the checkbox through its registered key, so this only works after the constructor has
    // called addComponent for highlighthilo, highbg and lowbg.
    boolean highlightHiLoTradesCheckBox = getBooleanValue("highlighthilo");

    getComponent("highbg").setEnabled(highlightHiLoTradesCheckBox);
    getComponent("lowbg").setEnabled(highlightHiLoTradesCheckBox);
  }


  // Combo box entry pairing a trend display code with its label.
  final class TrendInfo {
    /**
     * Package-visible so onConfirm can read it from the selected item; the value is what gets
     * stored in props.trend.
     */
    int code = 0;
    private String title;

    private TrendInfo(final int pCode, final String pTitle) {
      code = pCode;
      title = pTitle;
    }

    @Override
    public final String toString() {
      // The combo shows each entry's localized title.
      return title;
    }

    @Override
    public final boolean equals(final Object o) {
      // An entry counts as equal to an Integer holding the same code, e.g. the entry built with
      // code 2 equals Integer 2.
      if (o instanceof Integer) {
        return code == ((Integer) o).intValue();
      }
      // Any other argument falls back to Object identity.
      return super.equals(o);
    }
  }

}
