/*
 * Edits the SnapQuoteProperties owned by a given SnapQuote. The constructor reads the current
 * properties to seed font, colour and checkbox controls and lays them out in a GridPanel of named
 * titled sections. onConfirm writes each control value back into that same properties object,
 * derives the bold font again and asks the snap quote to refresh. No property is changed before
 * onConfirm runs, so the controls act as a working copy until then.
 */
package com.lanvofen.livecharts.quotes;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SnapQuotePropertiesDialog extends CommonDialog
{
   private SnapQuote snapQuote;
   private ColorPicker backgroundPicker;
   ColorPicker gradientPicker;
   LCCheckBox useGradientBox;
   private FontChooser fontChooser;
   private ColorPicker textColorPicker;
   private ColorPicker zeroColorPicker;
   private ColorPicker upColorPicker;
   private ColorPicker downColorPicker;
   private LCCheckBox showTitleBox;
   private LCCheckBox showLabelsBox;
   private LCCheckBox showPricePrecisionBox;

   public SnapQuotePropertiesDialog(SnapQuote _snapQuote)
   {
      super(languageManager.getMessage("disppropstitle", new Object[]{languageManager.getString("comp.snapquotes.title")}));
      snapQuote = _snapQuote;

      SnapQuoteProperties sqProps = snapQuote.getSnapQuoteProperties();
      GridPanel centerPanel = new GridPanel(1);
      // The section names given here, such as text, colors, direction and format, are keys that
      // the later row-adding calls use to place their rows, so a renamed section must be renamed
      // at each use.
      centerPanel.addSubpanel("textandcolors", languageManager.getLabel("txtandcolors"), 0, 0, 1, 1);
      centerPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
      centerPanel.addTitledPanelIn("textandcolors", "colors", languageManager.getLabel("colors"), 0, 1, 1, 1);
      centerPanel.addTitledPanelIn("textandcolors", "direction", languageManager.getLabel("direction"), 0, 2, 1, 1);
      centerPanel.addTitledPanel("format", languageManager.getLabel("formatting"), 0, 1, 1, 1);

      backgroundPicker = new ColorPicker(sqProps.backgroundColor);
      gradientPicker = new ColorPicker(sqProps.gradientColor);
      gradientPicker.setEnabled(sqProps.useGradient);
      // The picker's enabled state is set from the stored flag before the listener exists, so it
      // matches the checkbox from the start rather than waiting for a change event.
      useGradientBox = new LCCheckBox(languageManager.getLabel("usegradient"), sqProps.useGradient);
      // the gradient color is only editable while the gradient is in use
      useGradientBox.addChangeListener(new ChangeListener()
      {
         public final void stateChanged(ChangeEvent e)
         {
            gradientPicker.setEnabled(useGradientBox.isSelected());
         }
      });


      fontChooser = new FontChooser(sqProps.font, false, false, FontChooser.fontSizes);
      fontChooser.setWidth(250);
      textColorPicker = new ColorPicker(sqProps.textColor);
      zeroColorPicker = new ColorPicker(sqProps.zeroColor);
      downColorPicker = new ColorPicker(sqProps.downColor);
      upColorPicker = new ColorPicker(sqProps.upColor);

      LCLabel l1 = new LCLabel(languageManager.getLabel("background") + ":");
      LCLabel l5 = new LCLabel(languageManager.getLabel("zero").concat(":"));
      LCLabel l6 = new LCLabel(languageManager.getLabel("up").concat(":"));
      LCLabel l7 = new LCLabel(languageManager.getLabel("down").concat(":"));
      // Only the three direction labels are aligned together, because they share one section with
      // a row each; the background label sits alone in its row.
      alignLabels(new LCLabel[]{l5, l6, l7});

      showTitleBox = new LCCheckBox(languageManager.getString("comp.snapquotes.showtitle"), sqProps.showTitle);
      showLabelsBox = new LCCheckBox(languageManager.getString("comp.snapquotes.showlabels"), sqProps.showLabels);

      showPricePrecisionBox = new LCCheckBox(languageManager.getString("common.showfullpriceprec"),
         sqProps.showFullPricePrecision);

      LCLabel l0 = new LCLabel(languageManager.getString("common.text") + ":");
      centerPanel.addLabelRow("text", new Component[]{l0, fontChooser, textColorPicker}, 0, 0, 1, 1, true);
      // The blank label only spaces the gradient checkbox from the gradient picker within the same
      // row.
      centerPanel.addComponentRowAligned("colors", new Component[]{l1, backgroundPicker, useGradientBox, new LCLabel(" "), gradientPicker}, 0, 0, 1, 1, 0);
      centerPanel.addComponentRowAligned("direction", new Component[]{l5, zeroColorPicker}, 0, 0, 1, 1, 0);
      centerPanel.addComponentRowAligned("direction", new Component[]{l6, upColorPicker}, 0, 1, 1, 1, 0);
      centerPanel.addComponentRowAligned("direction", new Component[]{l7, downColorPicker}, 0, 2, 1, 1, 0);
      centerPanel.addComponentRowAligned("format", new Component[]{showTitleBox}, 0, 0, 1, 1, 0);
      centerPanel.addComponentRowAligned("format", new Component[]{showLabelsBox}, 0, 1, 1, 1, 0);
      centerPanel.addComponentRowAligned("format", new Component[]{showPricePrecisionBox}, 0, 2, 1, 1, 0);

      LCPanel bottomPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
      bottomPanel.add(createOkButton());
      bottomPanel.add(createCancelButton());

      Container cp = getContentPane();
      cp.setLayout(new BorderLayout());
      cp.add(centerPanel, BorderLayout.CENTER);
      cp.add(bottomPanel, BorderLayout.SOUTH);
      pack();
   }

   @Override
   protected final void onConfirm()
   {
      // The properties object is fetched from the snap quote again and changed in place, so any
      // other holder of that same object sees the new values.
      SnapQuoteProperties sqProps = snapQuote.getSnapQuoteProperties();
      sqProps.backgroundColor = backgroundPicker.getColor();
      sqProps.gradientColor = gradientPicker.getColor();
      sqProps.useGradient = useGradientBox.isSelected();
      sqProps.textColor = textColorPicker.getColor();
      sqProps.font = fontChooser.getFontValue();
      // The bold font is derived only after the new font is stored; without this step, bold text
      // would keep the old face and size.
      sqProps.boldFont = sqProps.font.deriveFont(Font.BOLD);

      sqProps.zeroColor = zeroColorPicker.getColor();
      sqProps.upColor = upColorPicker.getColor();
      sqProps.downColor = downColorPicker.getColor();
      sqProps.showTitle = showTitleBox.isSelected();
      sqProps.showLabels = showLabelsBox.isSelected();
      sqProps.showFullPricePrecision = showPricePrecisionBox.isSelected();
      // The refresh comes after every field is written, so the display is redrawn once with the
      // full set of new values.
      snapQuote.refreshDisplay();

      setVisible(false);
   }
}
