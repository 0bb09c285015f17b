/*
 * Formats numeric strings with digit grouping and a fixed count of decimals, into one shared
 * right-aligned label. Non-numbers show INVALID_TOKEN. If limits are set, values outside them show
 * OUT_OF_BOUNDS.
 */
package org.raltatix.renderers;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.raltatix.core.ColumnRenderer;

public class DoubleCellRenderer implements ColumnRenderer {
    private final String OUT_OF_BOUNDS = "OUT OF BOUNDS";
    private DecimalFormat formatter_;
    private Color backgroundColor_ = Color.WHITE;

    private boolean isLimited_ = false;
    private double lowerLimit_;
    private double upperLimit_;

    private JLabel renderer_;

    public DoubleCellRenderer(int decimalPlaces) {
        // The pattern has no fraction part, so the two calls below fix the decimals. With 3, 609
        // shows as "609.000"; with 0, 1234567.8 shows as "1,234,568".
        formatter_ = new DecimalFormat("#,###,###,###,###");
        formatter_.setMaximumFractionDigits(decimalPlaces);
        formatter_.setMinimumFractionDigits(decimalPlaces);
        renderer_ = new JLabel();
        renderer_.setOpaque(true);
        renderer_.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * Both limits are inclusive. Once set, limits stay on, since nothing clears isLimited_.
     */
    public void setLimits(double lowerLimit, double upperLimit) {
        isLimited_ = true;
        lowerLimit_ = lowerLimit;
        upperLimit_ = upperLimit;
    }

    public void setBackground(Color backgroundColor) {
        backgroundColor_ = backgroundColor;
    }

    public JLabel render(String value) {
        // Blank or whitespace-only text gives null instead of a label.
        if (value.trim().equals(""))
            return null;
        renderer_.setBackground(backgroundColor_);
        String displayText = null;
        Double val = null;
        try {
            val = Double.valueOf(value);
        } catch (NumberFormatException e) {
            displayText = INVALID_TOKEN;
            renderer_.setText(displayText);
            return renderer_;
        }
        // The range check runs before formatting, so an out-of-range value never shows its number.
        if (isLimited_ && (val < lowerLimit_ || val > upperLimit_)) {
            displayText = OUT_OF_BOUNDS;
            renderer_.setText(displayText);
            return renderer_;
        }
        try {
            displayText = formatter_.format(val);
        } catch (IllegalArgumentException iae) {
            displayText = INVALID_TOKEN;
        }
        renderer_.setText(displayText);
        return renderer_;
    }
}
