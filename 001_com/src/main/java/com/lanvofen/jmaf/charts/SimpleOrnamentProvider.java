/*
 * Builds the value marker drawn on a layer's vertical scale for a visual object. Main objects
 * follow the scale's symbol marker setting and all others follow its study marker setting: 0
 * returns null, 1 gives a textual ornament and any other value gives an arrow. The value is read
 * from the series at or before the layer's reference time. Each call overwrites the stored
 * ornament.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.FormatDefinition;

import java.awt.Color;

/**
 * Common logic for creating ornaments.
 */
public final class SimpleOrnamentProvider {
  private VerticalScaleOrnament verticalScaleOrnament;

  public final VerticalScaleOrnament createOrnament(final VisualObject visualObject, final Color outlineColor, final TimeSeries timeSeries, final TimeSeriesField field, final FormatDefinition formatDefinition) {
    final Layer layer = visualObject.getOwner().getLayer();

    // marker 0: no marker is shown
    if (visualObject.getOwner() instanceof MainObject) {
      if(layer.getVerticalScale().getSymbolValueMarker() == 0)
        return null;
    }
    else {
       if(layer.getVerticalScale().getStudyValueMarker() == 0)
        return null;
    }

    final TimeSeriesIterator tsit = timeSeries.getSmallerOrEqualIterator(layer.getReferenceTime());
    // When the iterator reports being at its head there is no value to show, and NaN is passed on.
    double lastValue = tsit.isAtHead() ? Double.NaN : tsit.getDoubleValue(field);
    // isBarValue is true when the iterator cannot move past the point it was given.
    boolean isBarValue = !tsit.moveForward();

    // The caller's FormatDefinition is changed here to the scale's precision before the textual
    // ornament uses it.
    formatDefinition.setFullPrecision(layer.getVerticalScale().getFullPrecision());
    final Color bg = layer.getBackground();

    // marker 1: textual value, otherwise an arrow
    if (visualObject.getOwner() instanceof MainObject) {
      if (layer.getVerticalScale().getSymbolValueMarker() == 1) {
        verticalScaleOrnament = new TextualVerticalScaleOrnament(visualObject, formatDefinition, lastValue, isBarValue, outlineColor, bg);
      }
      else {
        verticalScaleOrnament = new ArrowVerticalScaleOrnament(visualObject, lastValue, isBarValue, outlineColor, bg);
      }
    }
    else {
      if (layer.getVerticalScale().getStudyValueMarker() == 1) {
        verticalScaleOrnament = new TextualVerticalScaleOrnament(visualObject, formatDefinition, lastValue, isBarValue, outlineColor, bg);
      }
      else {
        verticalScaleOrnament = new ArrowVerticalScaleOrnament(visualObject, lastValue, isBarValue, outlineColor, bg);
      }
    }

    return verticalScaleOrnament;
  }
}
