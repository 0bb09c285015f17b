/*
 * Dialog that edits the pad's five colours and page font. The pickers start from the values in the
 * pad's shared PortfolioDetailProperties when the dialog is built. onConfirm alone writes all six
 * values back into that same object and then has the pad apply them. The pad builds a new dialog
 * each time, so the pickers always start from the current values.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliodetail;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class PortfolioDetailPropertiesDialog
extends CommonDialog {
	  PortfolioDetailPad pad;
	  private ColorPicker pageBgPicker;
	  private ColorPicker headerBgPicker;
	  private ColorPicker headerTextPicker;
	  private ColorPicker labelColorPicker;
	  private ColorPicker valueColorPicker;
	  private FontChooser fontChooser;

	  public PortfolioDetailPropertiesDialog(PortfolioDetailPad pad) {
	      this.pad = pad;
	      this.setTitle(languageManager.getString("comp.portfoliodetail.pd.title"));
	      // This is the same object the pad keeps, not a copy, so onConfirm's writes are seen by
	      // getProperties and addCss.
	      PortfolioDetailProperties pp = pad.getPortfolioDetailProperties();
	      GridPanel noLabelSubpanel;
	      (noLabelSubpanel = new GridPanel(1)).setBorder(new EmptyBorder(2, 2, 2, 2));
	      // All six rows go into one "textandcolors" subpanel, in column 0 and rows 0 to 5.
	      noLabelSubpanel.addSubpanel("textandcolors", languageManager.getCommonString("txtandcolors"), 0, 0, 1, 1);
	      this.pageBgPicker = new ColorPicker(pp.pageBackground);
	      this.headerBgPicker = new ColorPicker(pp.headerBackground);
	      this.headerTextPicker = new ColorPicker(pp.headerText);
	      this.labelColorPicker = new ColorPicker(pp.labelColor);
	      this.valueColorPicker = new ColorPicker(pp.valueColor);
	      this.fontChooser = new FontChooser(pp.pageFont, false, false);
	      // Each row is a localised label followed by a colon, then its picker.
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.bg").concat(":")), this.pageBgPicker}, 0, 0, 1, 1, true);
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.hbg").concat(":")), this.headerBgPicker}, 0, 1, 1, 1, true);
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.ht").concat(":")), this.headerTextPicker}, 0, 2, 1, 1, true);
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.lc").concat(":")), this.labelColorPicker}, 0, 3, 1, 1, true);
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.vc").concat(":")), this.valueColorPicker}, 0, 4, 1, 1, true);
	      noLabelSubpanel.addLabelRow("textandcolors", new Component[]{ new LCLabel(languageManager.getString("comp.portfoliodetail.pd.f").concat(":")), this.fontChooser}, 0, 5, 1, 1, true);
	      Container cp;
	      (cp = this.getContentPane()).setLayout(new BorderLayout());
	      cp.add(noLabelSubpanel, "Center");
	      JPanel southPanel;
	      (southPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4))).add(this.createOkButton());
	      southPanel.add(this.createCancelButton());
	      cp.add(southPanel, "South");
	      this.pack();
	   }

	   @Override
	   protected final void onConfirm() {
	      PortfolioDetailProperties pp = this.pad.getPortfolioDetailProperties();
	      pp.pageBackground = this.pageBgPicker.getColor();
	      pp.headerBackground = this.headerBgPicker.getColor();
	      pp.headerText = this.headerTextPicker.getColor();
	      pp.labelColor = this.labelColorPicker.getColor();
	      pp.valueColor = this.valueColorPicker.getColor();
	      pp.pageFont = this.fontChooser.getFontValue();
	      this.setVisible(false);
	      // The pad and panel restyle, and the viewer's page style refresh picks up the new
	      // header, label and value colours through the pad's addCss.
	      this.pad.applyProperties();
	   }
}
