/*
 * execute prints the workspace manager's active page and is unrelated to the rest. The static
 * methods convert between chart values and y pixel rows for a vertical axis whose top row shows
 * max. linearValueToY interpolates linearly, logValueToY places a value on a logarithmic axis, and
 * logYToValue maps a row back to a value. Both log methods repeat the same row split and threshold
 * computation for ranges that cross zero, so a change to one must be mirrored in the other to keep
 * them consistent.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;

public class VerticalScaleMath
  implements Command
{
  private MonsoonApplet applet;
  
  VerticalScaleMath(MonsoonApplet applet)
  {
    this.applet = applet;
  }
  
  public final void execute()
  {
    this.applet.workspaceManager.printActivePage();
  }

  public VerticalScaleMath() {}

  /**
   * Maps a value to a y coordinate on a linear scale.
   * Returns Integer.MIN_VALUE for NaN and -1 when there is no room to draw.
   */
  public static int linearValueToY(double value, double min, double max, int topMargin, int bottomMargin, int height)
  {
    // Checked only when assertion checking is on.
    if (Debug.assertionsChecked) {
      Debug.assertTrue(min < max);
    }
    if (Double.isNaN(value)) {
      return Integer.MIN_VALUE;
    }
    // Minus one so max lands on topMargin and min on the last row above the bottom margin. Height
    // 100 with margins 10 and 10 gives range 79, so rows 10 to 89. Values outside min..max are not
    // clamped.
    int range = height - topMargin - bottomMargin - 1;
    if (range <= 0) {
      return -1;
    }
    // Example: value 50 with min 0, max 100, both margins 10 and height 100 gives 10 + 79 * 50 /
    // 100 = 49.5, which rounds to 50.
    return (int) Math.round(topMargin + range * (max - value) / (max - min));
  }

  /**
   * Maps a value to a y coordinate on a logarithmic scale.
   * A range crossing zero is split into a positive and a negative logarithmic part.
   * Returns Integer.MIN_VALUE for NaN and on failure, -1 when there is no room to draw.
   */
  public static int logValueToY(double value, double min, double max, int topMargin, int bottomMargin, int height)
  {
    if (Double.isNaN(value)) {
      return Integer.MIN_VALUE;
    }
    // A negative product means the bounds have opposite signs; a bound of exactly zero skips this
    // branch and is moved away from zero below.
    if (min * max < 0.0)
    {
      int range = height - topMargin - bottomMargin;
      if (range < 5) {
        return -1;
      }
      // Rows are split in proportion to max and -min, with one row kept for zero. Range 100, max 3
      // and min -1 give 74 positive rows and 25 negative rows.
      int positiveRows = (int) Math.round(((range - 2) * max - min) / (max - min));
      if (positiveRows < 2) {
        // The floor of two leaves positiveSteps at least one, so at least one row above the zero
        // row holds positive values.
        positiveRows = 2;
      }
      int negativeRows = range - positiveRows - 1;
      int positiveSteps = positiveRows - 1;
      int negativeSteps = negativeRows - 1;
      // values within +/- threshold are drawn on the zero row
      double threshold = Math.exp((positiveSteps * Math.log(-min) - negativeSteps * Math.log(max)) / (positiveRows - negativeRows));
      // The threshold makes one row span the same log ratio on both sides. Equal row counts divide
      // by zero here, and a NaN result falls back to max.
      if (Double.isNaN(threshold)) {
        threshold = max;
      }
      // Capping at a tenth of each bound keeps at least one decade on each side.
      if (threshold > max / 10.0) {
        threshold = max / 10.0;
      }
      if (threshold > -min / 10.0) {
        threshold = -min / 10.0;
      }
      // Continuing range 100, max 3 and min -1: the raw threshold exp(-24 ln 3 / 49) is about
      // 0.58, and the caps cut it to 0.1. Values above 0.1 then use rows from topMargin (for 3)
      // down to topMargin + 73 (for 0.1).
      if (value > threshold) {
        return (int) Math.round(topMargin + positiveSteps * Math.log(max / value) / Math.log(max / threshold));
      }
      if (value < -threshold) {
        // -threshold lands on the row just below the zero row, and min lands on topMargin + range
        // - 2.
        return (int) Math.round(topMargin + positiveRows + negativeSteps * Math.log(-threshold / value) / Math.log(-threshold / min));
      }
      // The zero row is the last positive row, shared by every value from -threshold to threshold.
      return topMargin + positiveSteps;
    }
    // a bound at zero is moved slightly to the other side
    if (min == 0.0 && max != 0.0) {
      // Max 50 becomes the range -0.05 to 50, which takes the split branch above.
      return logValueToY(value, -max / 1000.0, max, topMargin, bottomMargin, height);
    }
    if (max == 0.0 && min != 0.0) {
      // Likewise, min -50 with max 0 becomes the range -50 to 0.05.
      return logValueToY(value, min, -min / 1000.0, topMargin, bottomMargin, height);
    }
    // From here both bounds share a sign or are both zero, and the scale spans all range rows
    // rather than the linear mapping's range - 1.
    int range = height - topMargin - bottomMargin;
    try
    {
      if (value > 0.0)
      {
        if (max > 0.0) {
          // Example: max 100, min 1, value 10, topMargin 0 and range 100 give 100 * (ln 100 - ln
          // 10) / ln 100 = 50.
          return (int) Math.round(topMargin + range * (Math.log(max) - Math.log(value)) / (Math.log(max) - Math.log(min)));
        }
        // A positive value on an all-negative scale goes above the top.
        return -1;
      }
      if (value < 0.0)
      {
        if (!(max < 0.0)) {
          // A negative value on a positive scale goes to height, below the drawing area.
          return height;
        }
        // On an all-negative scale the magnitudes are used, so max, the bound nearest zero, still
        // lands on topMargin and min on topMargin + range.
        return (int) Math.round(topMargin + range * (Math.log(-max) - Math.log(-value)) / (Math.log(-max) - Math.log(-min)));
      }
    }
    catch (Exception e)
    {
      return Integer.MIN_VALUE;
    }
    // Here value is zero: it maps to -1 on a non-positive scale and to height on a positive one.
    if (!(min > 0.0) && !(max > 0.0)) {
      return -1;
    }
    return height;
  }

  /**
   * Maps a y coordinate back to a value on a logarithmic scale.
   * Returns NaN when there is no room to draw.
   */
  public static double logYToValue(int y, double min, double max, int topMargin, int bottomMargin, int height, LiveFormatDef formatDef)
  {
    // formatDef is read only by these checks, which run only when Debug.parametersChecked is on;
    // the computation itself does not use it.
    if (Debug.parametersChecked) {
      Debug.requireTrue(formatDef != null);
      Debug.requireTrue(formatDef.getFormatDefinition() != null);
    }
    // The split, row counts, threshold and its caps repeat logValueToY, so rows produced there
    // read back on the same side of zero.
    if (max * min < 0.0)
    {
      int range = height - topMargin - bottomMargin;
      if (range < 5) {
        return Double.NaN;
      }
      int positiveRows = (int) Math.round(((range - 2) * max - min) / (max - min));
      if (positiveRows < 2) {
        positiveRows = 2;
      }
      int negativeRows = range - positiveRows - 1;
      int positiveSteps = positiveRows - 1;
      int negativeSteps = negativeRows - 1;
      // values within +/- threshold are drawn on the zero row
      double threshold = Math.exp((positiveSteps * Math.log(-min) - negativeSteps * Math.log(max)) / (positiveRows - negativeRows));
      if (Double.isNaN(threshold)) {
        threshold = max;
      }
      if (threshold > max / 10.0) {
        threshold = max / 10.0;
      }
      if (threshold > -min / 10.0) {
        threshold = -min / 10.0;
      }
      // Rows down to the zero row read as positive values, and the zero row itself reads as
      // threshold.
      if (y <= topMargin + positiveSteps) {
        // Example: with range 100, max 3 and min -1 (threshold 0.1, 73 positive steps), y =
        // topMargin reads 3 and y = topMargin + 73 reads 3 / 30 = 0.1.
        return max / Math.exp((y - topMargin) * Math.log(max / threshold) / positiveSteps);
      }
      // Only the row directly below the zero row reads as 0.
      if (y > topMargin + positiveSteps + 1) {
        // The lowest row used, topMargin + range - 2, reads back as min, mirroring logValueToY.
        return -threshold / Math.exp((y - topMargin - positiveRows) * Math.log(-threshold / min) / negativeSteps);
      }
      return 0.0;
    }
    // a bound at zero is moved slightly to the other side
    if (min == 0.0 && max != 0.0) {
      return logYToValue(y, -max / 1000.0, max, topMargin, bottomMargin, height, formatDef);
    }
    if (max == 0.0 && min != 0.0) {
      return logYToValue(y, min, -min / 1000.0, topMargin, bottomMargin, height, formatDef);
    }
    int range = height - topMargin - bottomMargin;
    // Fewer than two rows would make range - 1 zero or negative in the division below.
    if (range < 2) {
      return Double.NaN;
    }
    // Spreads max down to min over range - 1 steps. Max 100, min 1 and range 101 give 10 at y =
    // topMargin + 50.
    return max / Math.exp((y - topMargin) * Math.log(max / min) / (range - 1));
  }
}
