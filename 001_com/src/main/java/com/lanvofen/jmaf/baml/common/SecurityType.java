/*
 * Lists the security types, each tied to a label key. toString turns that key into localized text
 * through a single shared LanguageManager.
 */
package com.lanvofen.jmaf.baml.common;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Represents the security type, with a localized display name.
 */
public enum SecurityType {
    NONE("None", "comp.baml.security.none"),
    EQUITY("Equity", "comp.baml.security.equity"),
    BOND("Bond", "comp.baml.security.bond"),
    MUTUAL_FUND("MutualFund", "comp.baml.security.mutualfund"),
    DERIVATIVE("Derivative", "comp.baml.security.derivative"),
    ETF("ETF", "comp.baml.security.etf"),
    INSURANCE("Insurance", "comp.baml.security.insurance"),
    ANNUITIZED_ANNUITY("AnnuitizedAnnuity", "comp.baml.security.annuitizedannuity"),
    NON_ANNUITIZED_ANNUITY("NonAnnuitizedAnnuity", "comp.baml.security.nonannuitizedannuity"),
    OTHER("Other", "comp.baml.security.other"),
    INDEX("Index", "comp.baml.security.index"),
    CD("CD", "comp.baml.security.cd"),
    CASH("Cash", "comp.baml.security.cash"),
    FIXED_INCOME_CD("FixedIncomeCD", "comp.baml.security.fixedincomecd");

    private SecurityType(String displayName, String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * Returns the display name for this enumerated type.
     */
    public final String toString() {
        // The text is looked up on every call rather than cached, so it reflects the
        // LanguageManager as it is at call time.
        return languageManager.getText(labelKey);
    }

    private final String labelKey;

    /**
     * Obtained once, when the enum class initializes, and shared by every constant.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();

}
