/*
 * Builds a settings form for a broker-history pad, laid out in named GridPanel sections with OK
 * and Cancel buttons. It covers font, text, background, selection and alternate-row colors, grid
 * lines, fit-to-width and a refresh period. On confirm, onConfirm copies every control value into
 * the BrokerHistoryProperties instance it was given and passes the chosen refresh period to the
 * pad. It then hides itself and asks the pad to redraw. Check-box changes reach updateEnabledState
 * through stateChanged, which enables or disables the controls that depend on them.
 */
package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.util.common.NameValuePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class BrokerHistoryPropertiesDialog
  extends CommonDialog
  implements ChangeListener
{
  /**
   * Receives the refresh period and the redraw request on confirm.
   */
  BrokerHistoryPad pad;
  /**
   * Written in place on confirm, so every holder of this same instance sees the new settings.
   */
  BrokerHistoryProperties properties;
  FontChooser fontChooser;
  ColorPicker textColorPicker;
  ColorPicker backgroundColorPicker;
  ColorPicker selectionColorPicker;
  LCCheckBox alternateRowsBox;
  LCSpinner alternateRowIntervalSpinner;
  ColorPicker alternateRowColorPicker;
  LCCheckBox showHorizontalLinesBox;
  LCCheckBox showVerticalLinesBox;
  ColorPicker gridColorPicker;
  LCCheckBox fitToWidthBox;
  LCComboBox refreshPeriodBox;

  public BrokerHistoryPropertiesDialog(BrokerHistoryPad pad, BrokerHistoryProperties properties)
  {
     super();
     setTitle(languageManager.getText("comp.brokerhistory.dptitle"));
     this.pad = pad;
     this.properties = properties;
     // The named sections created here are the names that the addComponentRow calls below place
     // their controls into.
     GridPanel gridPanel = new GridPanel(1);
     gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
     gridPanel.addSubpanel("textandcolors", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
     gridPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
     gridPanel.addTitledPanelIn("textandcolors", "selection", languageManager.getCommonText("selection"), 0, 1, 1, 1);
     gridPanel.addTitledPanel("grid", languageManager.getCommonText("gridlines"), 0, 1, 1, 1);
     gridPanel.addTitledPanel("format", languageManager.getCommonText("formatting"), 0, 2, 1, 1);
     gridPanel.addTitledPanel("refresh", languageManager.getCommonText("refresh"), 0, 3, 1, 1);
     fontChooser = new FontChooser();
     fontChooser.setWidth(240);
     textColorPicker = new ColorPicker();
     backgroundColorPicker = new ColorPicker();
     alternateRowsBox = new LCCheckBox(languageManager.getCommonText("alte"));
     // The alternate-rows box and both grid-line boxes report changes to this dialog, which then
     // re-runs updateEnabledState.
     alternateRowsBox.addChangeListener(this);
     // Interval limited to 1 through 5 in steps of 1, starting at 1; onConfirm reads the value as
     // a Number.
     alternateRowIntervalSpinner = new LCSpinner(new SpinnerNumberModel(1, 1, 5, 1));
     selectionColorPicker = new ColorPicker();
     alternateRowColorPicker = new ColorPicker();
     showHorizontalLinesBox = new LCCheckBox(languageManager.getCommonText("shg"));
     showHorizontalLinesBox.addChangeListener(this);
     showVerticalLinesBox = new LCCheckBox(languageManager.getCommonText("svg"));
     showVerticalLinesBox.addChangeListener(this);
     gridColorPicker = new ColorPicker();
     fitToWidthBox = new LCCheckBox(languageManager.getText("comp.brokerhistory.fittow"));
     // Each entry shows a localized label and carries an Integer. onConfirm unwraps the selected
     // entry's Integer and hands it to the pad as the refresh period, so the order here only sets
     // the display order.
     refreshPeriodBox = new LCComboBox(new Object[]{new NameValuePair(languageManager.getText("comp.brokerhistory.dpref0"), 
                                                                      Integer.valueOf(0)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref30"), 
                                                                      Integer.valueOf(30)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref60"), 
                                                                      Integer.valueOf(60)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref120"), 
                                                                      Integer.valueOf(120)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref300"), 
                                                                      Integer.valueOf(300)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref600"), 
                                                                      Integer.valueOf(600)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref900"), 
                                                                      Integer.valueOf(900)), 
                                                    new NameValuePair(languageManager.getText("comp.brokerhistory.dpref1800"), 
                                                                      Integer.valueOf(1800))});
     LCLabel fontLbl = new LCLabel(languageManager.getCommonText("font").concat(":"));
     LCLabel textLbl = new LCLabel(languageManager.getCommonText("textcolor").concat(":"));
     LCLabel backgroundLbl = new LCLabel(languageManager.getCommonText("background").concat(":"));
     LCLabel selectionLbl = new LCLabel(languageManager.getCommonText("background").concat(":"));
     alignLabels(new LCLabel[]{fontLbl, textLbl, backgroundLbl, selectionLbl});
     gridPanel.addComponentRow("text", new Component[]{fontLbl, fontChooser}, 0, 0, 2, 1);
     gridPanel.addComponentRow("text", new Component[]{textLbl, textColorPicker}, 0, 1, 1, 1);
     // The alternate-row color picker sits on the background row after a blank spacer label. It is
     // enabled only while alternate rows is ticked.
     gridPanel.addComponentRow("text", new Component[]{backgroundLbl, backgroundColorPicker, 
                                                           new LCLabel("  "), alternateRowColorPicker}, 0, 2, 1, 1);
     // Reads as a phrase: the check box, the interval spinner, then the localized word for rows.
     gridPanel.addComponentRow("text", new Component[]{alternateRowsBox, 
                                                           alternateRowIntervalSpinner, new LCLabel(" " + languageManager.getText("common.rowslwr"))}, 
                                                           0, 3, 2, 1);
     gridPanel.addComponentRow("selection", new Component[]{selectionLbl, selectionColorPicker}, 0, 1, 1, 1);
     gridPanel.addComponentRow("grid", new Component[]{showHorizontalLinesBox}, 0, 0, 1, 1);
     gridPanel.addComponentRow("grid", new Component[]{showVerticalLinesBox}, 0, 1, 1, 1);
     gridPanel.addComponentRow("grid", new Component[]{new LCLabel(languageManager.getCommonText("gridcol").concat(":")), 
                                                           gridColorPicker}, 0, 2, 1, 1);
     gridPanel.addComponentRow("format", new Component[]{fitToWidthBox}, 0, 0, 1, 1);
     gridPanel.addComponentRow("refresh", new Component[]{new LCLabel(languageManager.getText("comp.brokerhistory.dpref").concat(":")), refreshPeriodBox}, 
                               0, 0, 1, 1);
     // Centred, with 3 px horizontal and 4 px vertical gaps.
     JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
     buttonPanel.add(createOkButton());
     buttonPanel.add(createCancelButton());
     Container content = getContentPane();
     content.setLayout(new BorderLayout());
     content.add(gridPanel, "Center");
     content.add(buttonPanel, "South");
     // Sizes the window to the preferred sizes of the laid-out sections and buttons.
     pack();
   }
   
   /**
    * Copies each control into the properties first, then sets the refresh period and hides the
    * dialog. Only then does it ask the pad to redraw, so the redraw reads the new values.
    */
   @Override
   protected final void onConfirm()
   {
     properties.font = fontChooser.getFontValue();
     properties.textColor = textColorPicker.getColor();
     properties.backgroundColor = backgroundColorPicker.getColor();
     properties.selectionColor = selectionColorPicker.getColor();
     properties.alternateRows = alternateRowsBox.isSelected();
     properties.alternateRowInterval = ((Number)alternateRowIntervalSpinner.getValue()).intValue();
     properties.alternateRowColor = alternateRowColorPicker.getColor();
     properties.showHorizontalLines = showHorizontalLinesBox.isSelected();
     properties.showVerticalLines = showVerticalLinesBox.isSelected();
     properties.gridColor = gridColorPicker.getColor();
     properties.fitToWidth = fitToWidthBox.isSelected();
     // Unwraps the selected NameValuePair's Integer, one of 0, 30, 60, 120, 300, 600, 900 or 1800.
     pad.setBrokerHistoryRefreshPeriod(((Integer)((NameValuePair)refreshPeriodBox.getSelectedItem()).getValue()).intValue());
     setVisible(false);
     pad.refreshDisplay();
   }
  
   /**
    * Fired by the alternate-rows and both grid-line check boxes registered in the constructor.
    */
   public final void stateChanged(ChangeEvent event)
   {
     updateEnabledState();
   }
  
   /**
    * The interval spinner and the alternate-row color follow the alternate-rows box. The grid
    * color stays enabled while either grid-line box is ticked and is disabled only when both are
    * clear.
    */
   void updateEnabledState()
   {
     boolean enabled = alternateRowsBox.isSelected();
     alternateRowIntervalSpinner.setEnabled(enabled);
     alternateRowColorPicker.setEnabled(enabled);
     gridColorPicker.setEnabled(showHorizontalLinesBox.isSelected() || showVerticalLinesBox.isSelected());
   }  
}
