/*
 * Units for a trailing stop or limit value. getLabel and toString both return the symbol, so
 * DOLLAR prints as "$" and PERCENT as "%".
 */
package com.lanvofen.jmaf.baml.orderstatus;

public enum BamlTrailingStopLimitValueType {
    DOLLAR("DOLLAR", "$", true),
    PERCENT("PERCENT", "%", false);

    private final String label;

    BamlTrailingStopLimitValueType(String type, String label, boolean isDollar) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
