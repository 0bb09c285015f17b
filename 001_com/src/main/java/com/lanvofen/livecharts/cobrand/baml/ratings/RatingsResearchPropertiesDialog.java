/*
 * Edits the owner panel's RatingsResearchProperties through a grid of controls. The constructor
 * builds each control from the current property values and registers it under a string key.
 * showFor must be called to centre the dialog, select the coloring and view combo boxes from the
 * properties, and show it. onConfirm reads every control back by the same keys into the shared
 * properties object, hides the dialog and refreshes the panel.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.NameValuePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Properties dialog for ratings research.
 */
public final class RatingsResearchPropertiesDialog extends CommonDialog {
  /**
   * Pairs each label with its view-mode integer. Index 0 is the fallback in showFor, and there is
   * no entry for VIEW_NORATINGS.
   */
  private final NameValuePair[] viewOptions = {
      new NameValuePair(languageManager.getText("comp.ratings.viewsimpleres"), RatingsResearchProperties.VIEW_SIMPLERESRATINGS),
      new NameValuePair(languageManager.getText("comp.ratings.viewfullres"), RatingsResearchProperties.VIEW_FULLRESRATINGS)
  };

  /**
   * Source of the properties object that both the constructor and onConfirm work on.
   */
  private RatingsResearchPanel ownerPanel;

  /**
   * Creates new RatingsResearchPropertiesDialog.
   * @param ownerPanel owner panel
   */
  public RatingsResearchPropertiesDialog(RatingsResearchPanel ownerPanel) {
    setTitle(languageManager.getText("comp.ratings.propsdtitle"));
    this.ownerPanel = ownerPanel;
    RatingsResearchProperties props = ownerPanel.getRatingsResearchProperties();
    GridPanel gridPanel;
    JPanel buttonPanel;

    // The grid has three rows: a "textandcolors" subpanel holding "text" and "ratings", the
    // "direction" panel, and a "formatting" subpanel holding "format" and "view". The addLabelRow
    // and addComponentRowAligned calls below use these names.
    gridPanel = new GridPanel(1);
    gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
    gridPanel.addSubpanel("textandcolors", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
    gridPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
    gridPanel.addTitledPanelIn("textandcolors", "ratings", languageManager.getText("comp.ratings.ratings"), 0, 1, 1, 1);
    gridPanel.addTitledPanel("direction", languageManager.getCommonText("direction"), 0, 1, 1, 1);
    gridPanel.addSubpanel("formatting", languageManager.getCommonText("formatting"), 0, 2, 1, 1);
    gridPanel.addTitledPanelIn("formatting", "format", null, 0, 0, 1, 1);
    gridPanel.addTitledPanelIn("formatting", "view", languageManager.getCommonText("view"), 0, 1, 1, 1);


    FontChooser fontsel = new FontChooser();
    fontsel.setFontValue(props.font);
    ColorPicker cbackground = new ColorPicker(props.backgroundColor);
    ColorPicker cforeground = new ColorPicker(props.foregroundColor);
    ColorPicker clabelcolor = new ColorPicker(props.labelColor);
    ColorPicker csymbolcolor = new ColorPicker(props.symbolColor);
    ColorPicker cratingbackcolor = new ColorPicker(props.ratingBackColor);
    ColorPicker cratingforecolor = new ColorPicker(props.ratingForeColor);
    ColorPicker cratingselbackcolor = new ColorPicker(props.ratingSelBackColor);
    ColorPicker cratingselforecolor = new ColorPicker(props.ratingSelForeColor);
    // The selected option is not set here; showFor sets it from the current colorPolicy.
    LCComboBox coloringComboBox = new LCComboBox(new Object[]{
        noneOption, allCellsOption, symbolOption, lastOption, changeOption, lastWithChangeOption, lastOrSettleOption
    });
    // These three pickers set the colours used when a change is zero, up or down.
    ColorPicker zeroColorPicker = new ColorPicker(props.zeroChangeColor);
    ColorPicker upColorPicker = new ColorPicker(props.upChangeColor);
    ColorPicker downColorPicker = new ColorPicker(props.downChangeColor);
    LCCheckBox chkMonthName = new LCCheckBox(languageManager.getText("common.showmonthname"), props.showMonthName);
    LCCheckBox chkFullPrec = new LCCheckBox(languageManager.getText("common.showfullprec"), props.showFullPrec);
    LCCheckBox chkFullPricePrec = new LCCheckBox(languageManager.getText("common.showfullpriceprec"), props.showFullPricePrec);

    gridPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getCommonText("font").concat(":")), fontsel}, 0, 0, 1, 1, true);

    gridPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getCommonText("background").concat(":")), cbackground}, 0, 1, 1, 1, true);
    gridPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getText("comp.detquote.vcolor").concat(":")), cforeground}, 0, 2, 1, 1, true);
    gridPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getText("comp.detquote.lcolor").concat(":")), clabelcolor}, 0, 3, 1, 1, true);
    gridPanel.addLabelRow("text", new Component[]{new LCLabel(languageManager.getText("comp.detquote.scolor").concat(":")), csymbolcolor}, 0, 4, 1, 1, true);

    gridPanel.addLabelRow("ratings", new Component[]{new LCLabel(languageManager.getText("comp.ratings.ratingbg").concat(":")), cratingbackcolor}, 0, 0, 1, 1, true);
    gridPanel.addLabelRow("ratings", new Component[]{new LCLabel(languageManager.getText("comp.ratings.ratingfg").concat(":")), cratingforecolor}, 0, 1, 1, 1, true);
    gridPanel.addLabelRow("ratings", new Component[]{new LCLabel(languageManager.getText("comp.ratings.ratingselbg").concat(":")), cratingselbackcolor}, 0, 2, 1, 1, true);
    gridPanel.addLabelRow("ratings", new Component[]{new LCLabel(languageManager.getText("comp.ratings.ratingselfg").concat(":")), cratingselforecolor}, 0, 3, 1, 1, true);

    gridPanel.addLabelRow("direction", new Component[]{
            new LCLabel(languageManager.getCommonText("color").concat(":")),
            coloringComboBox,
            new LCLabel(" " + languageManager.getText("comp.detquote.bonch"))
        }, 0, 0, 1, 1, true);
    gridPanel.addLabelRow("direction", new Component[]{new LCLabel(languageManager.getCommonText("zero").concat(":")), zeroColorPicker}, 0, 1, 1, 1, true);
    gridPanel.addLabelRow("direction", new Component[]{new LCLabel(languageManager.getCommonText("up").concat(":")), upColorPicker}, 0, 2, 1, 1, true);
    gridPanel.addLabelRow("direction", new Component[]{new LCLabel(languageManager.getCommonText("down").concat(":")), downColorPicker}, 0, 3, 1, 1, true);

    // The cell arguments put month name and full precision side by side in one row, with price
    // precision in the row below.
    gridPanel.addComponentRowAligned("format", new Component[]{chkMonthName}, 0, 1, 1, 1, 0);
    gridPanel.addComponentRowAligned("format", new Component[]{chkFullPrec}, 1, 1, 1, 1, 0);
    gridPanel.addComponentRowAligned("format", new Component[]{chkFullPricePrec}, 0, 2, 1, 1, 0);


    // Filled from viewOptions; its selection is made in showFor, not here.
    LCComboBox wcbViewdd = new LCComboBox();
    wcbViewdd.addItems(viewOptions);

    gridPanel.addComponentRowAligned("view", new Component[]{new LCLabel(languageManager.getText("comp.ratings.view").concat(":")), wcbViewdd}, 0, 0, 1, 1, 0);


    // onConfirm reads each control back by these keys, so a key must match in both places.
    addComponent("font", fontsel);
    addComponent("bg", cbackground);
    addComponent("fg", cforeground);
    addComponent("labelcol", clabelcolor);
    addComponent("symbolcol", csymbolcolor);
    addComponent("ratingbg", cratingbackcolor);
    addComponent("ratingfg", cratingforecolor);
    addComponent("ratingselbg", cratingselbackcolor);
    addComponent("ratingselfg", cratingselforecolor);
    addComponent("coloring", coloringComboBox);
    addComponent("zero", zeroColorPicker);
    addComponent("up", upColorPicker);
    addComponent("down", downColorPicker);
    addComponent("showmonth", chkMonthName);
    addComponent("showfullprec", chkFullPrec);
    addComponent("showfullpriceprec", chkFullPricePrec);
    addComponent("view", wcbViewdd);


    // The OK and Cancel buttons come from CommonDialog, and OK runs onConfirm.
    buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    buttonPanel.add(createOkButton());
    buttonPanel.add(createCancelButton());

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(gridPanel, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);

    // Sizes the dialog to fit the grid and the button row.
    pack();
  }

  /**
   * Applies the dialog values to the panel properties and refreshes the panel.
   */
  @Override
  protected void onConfirm() {
    // Writes straight into the panel's shared properties object, so every sub-panel sees the new
    // values at once.
    RatingsResearchProperties props;

    props = ownerPanel.getRatingsResearchProperties();
    props.font = getFontChooser("font").getFontValue();
    props.backgroundColor = getColorPicker("bg").getColor();
    props.foregroundColor = getColorPicker("fg").getColor();
    props.labelColor = getColorPicker("labelcol").getColor();
    props.symbolColor = getColorPicker("symbolcol").getColor();
    props.ratingBackColor = getColorPicker("ratingbg").getColor();
    props.ratingForeColor = getColorPicker("ratingfg").getColor();
    props.ratingSelBackColor = getColorPicker("ratingselbg").getColor();
    props.ratingSelForeColor = getColorPicker("ratingselfg").getColor();
    props.zeroChangeColor = getColorPicker("zero").getColor();
    props.upChangeColor = getColorPicker("up").getColor();
    props.downChangeColor = getColorPicker("down").getColor();
    props.showMonthName = getBooleanValue("showmonth");
    props.showFullPrec = getBooleanValue("showfullprec");
    props.showFullPricePrec = getBooleanValue("showfullpriceprec");
    // The selected coloring option becomes a FieldHighlightPolicy through buildHighlightPolicy,
    // with "CHANGE" passed as its second argument.
    props.colorPolicy = buildHighlightPolicy(getComboBox("coloring"), "CHANGE");
    // The view combo holds NameValuePair items whose value is an Integer mode, which is cast and
    // unboxed here.
    props.viewMode = (Integer) ((NameValuePair) getComponentValue("view")).getValue();

    // refresh applies the new colours, font and view mode to the sub-panels; validate then lays
    // the panel out again, since sub-panel sizes may have changed.
    setVisible(false);
    ownerPanel.refresh();
    ownerPanel.validate();
  }

  /**
   * Shows dialog for specified component.
   * @param comp Component
   */
  public void showFor(Component comp) {
    // Centres on the window that contains the given component.
    GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(comp));

    RatingsResearchProperties props = ownerPanel.getRatingsResearchProperties();
    selectHighlightOption(getComboBox("coloring"), props.colorPolicy);

    // Looks up the option matching the current mode; e.g. mode 2 selects index 1. Mode 0 matches
    // nothing, so the simple option at index 0 stays selected.
    NameValuePair item = viewOptions[0];
    for(int i = 0; i < viewOptions.length; i++) {
      if(((Integer) viewOptions[i].getValue()).intValue() == props.viewMode) {
        item = viewOptions[i];
        break;
      }
    }
    getComboBox("view").setSelectedItem(item);

    // Shown only after both combo boxes reflect the current properties.
    setVisible(true);
  }
}
