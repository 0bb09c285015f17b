package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

/**
 * Property editor for a Line with two sheets: color and width, and the two extend checkboxes.
 */
final class Line$MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel
{
  private static final LanguageManager texts = LanguageManager.getInstance();

 private ColorPicker colorPicker;
 private LCSpinner widthSpinner;
 private LCCheckBox extendLeftBox, extendRightBox;
 private Line line;

 Line$MyPropertyPanel(Line line)
 {
  // TwoPointAnnotationPropertyPanel is an inner class of TwoPointAnnotation, so its constructor
  // needs an enclosing instance, given here as line.
  line.super();
  this.line = line;
  colorPicker = new ColorPicker(line.visualObject.getColor());
  // The width is limited to 1–10 in steps of 1. SpinnerNumberModel throws IllegalArgumentException
  // if the current width lies outside that range.
  widthSpinner = new LCSpinner(new SpinnerNumberModel(line.visualObject.getWidth(), 1, 10, 1));
  extendLeftBox = new LCCheckBox(texts.getText("comp.chart.pd.exleft"), line.getExtendLeft());
  extendRightBox = new LCCheckBox(texts.getText("comp.chart.pd.exright"), line.getExtendRight());
  {
   final String colorSheetId = "color";
   addRow(colorSheetId, texts.getText("comp.chart.pd.colorandwidth"));

   addFlowRow(colorSheetId, new Component[] {
    new LCLabel(texts.getCommonText("color").concat(":")),
    colorPicker,
   }, 0, 0, 1, 1, 0, true);
   addFlowRow(colorSheetId, new Component[] {
    new LCLabel(texts.getCommonText("width").concat(":")),
    widthSpinner,
   }, 0, 1, 1, 1, 0, true);
  }
  {
   final String extendsSheetId = "extends";
   addRow(extendsSheetId, texts.getText("comp.chart.pd.exs"));

   addComponentRowAligned(extendsSheetId, new Component[] {
    extendLeftBox,
   }, 0, 0, 1, 1, 0);
   addComponentRowAligned(extendsSheetId, new Component[] {
    extendRightBox,
   }, 0, 1, 1, 1, 0);
  }
 }

 @Override
 public final void applyChanges()
 {
  // The superclass changes are applied first. The setExtend calls refresh the chart only when a
  // flag actually changes.
  super.applyChanges();
  line.visualObject.setColor(colorPicker.getColor());
  line.visualObject.setWidth((Integer) widthSpinner.getValue());
  line.setExtendLeft(extendLeftBox.isSelected());
  line.setExtendRight(extendRightBox.isSelected());
 }

 @Override
 protected final String getPropertiesFromInput()
 {
  // Must keep the same field order as Line.getProperties so strings round-trip through
  // setPropertiesToInput.
  return new StringBuilder().append((Integer) widthSpinner.getValue()).append(',').append(StringToColor.formatColor(colorPicker.getColor(), ';')).append(',').append(extendLeftBox.isSelected()).append(',').append(extendRightBox.isSelected()).toString();
 }

 @Override
 protected final void setPropertiesToInput(String properties)
 {
  // A null or empty string leaves all inputs unchanged. Otherwise the current input values seed
  // the array the parser returns.
  if (CommonUtils.isEmpty((Object) properties)) {
   return;
  }

  Object[] objects = {
   (Integer) widthSpinner.getValue(),
   colorPicker.getColor(),
   extendLeftBox.isSelected() ? Boolean.TRUE : Boolean.FALSE,
   extendRightBox.isSelected() ? Boolean.TRUE : Boolean.FALSE,
  };
  objects = ChartObjectPropertiesParser.parse(Line.propertyTypes, properties, objects);
  widthSpinner.getModel().setValue((Integer) objects[0]);
  colorPicker.setColor((Color) objects[1]);
  extendLeftBox.setSelected((Boolean) objects[2]);
  extendRightBox.setSelected((Boolean) objects[3]);
 }
}
