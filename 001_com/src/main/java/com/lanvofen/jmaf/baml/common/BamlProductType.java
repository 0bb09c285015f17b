package com.lanvofen.jmaf.baml.common;

/**
 * The productType constants used by the Baml systems: Holding.productType, TradeQuoteRequest,
 * TradeOrderSearchCriteria2.
 */
public enum BamlProductType {
    ALL("All", ""),
    EQUITY("Equity", "Equities"),
    OPTION("Option", "Options"),
    MUTUAL_FUND("MutualFund", "Mutual Funds"),
    ORDER_STATUS("OrderStatus", "Order Status"),
    FIXED_INCOME("FixedIncome", "Fixed Income"),
    NONE("None", "None"),
    OPTIONS_MULTI_LEG("Options_MultiLeg", "Options Multi Leg");

    /**
     * Finds the product type with the given status value.
     *
     * @param statusValue The status value to parse.
     * @return BamlProductType if matched, else null.
     */
    public static BamlProductType fromStatusValue(String statusValue) {
        // The match is exact and case-sensitive, and the first constant in declaration order wins.
        // A null or unknown value returns null, unlike the case-insensitive matchesStatusValue.
        BamlProductType[] idx = values();
        for (int i = 0; i < idx.length; i++) {
            if (idx[i].statusValue.equals(statusValue)) {
                return idx[i];
            }
        }
        return null;
    }

    /**
     * toString returns the first argument, not the status value. For example, MUTUAL_FUND prints
     * "MutualFund" but matches the status value "Mutual Funds".
     */
    private BamlProductType(String displayName, String statusValue) {
        this.displayName = displayName;
        this.statusValue = statusValue;
    }

    /**
     * Returns the statusValue value.
     */
    public final String getStatusValue() {
        return statusValue;
    }

    /**
     * A case-independent equality check.
     *
     * @param statusValueStr The status value to check.
     * @return True if given string equals the status value.
     */
    public final boolean matchesStatusValue(String statusValueStr) {
        // A null argument returns false.
        return statusValue.equalsIgnoreCase(statusValueStr);
    }

    /**
     * Returns the display name of this status value.
     */
    public final String toString() {
        return displayName;
    }

    private final String displayName;
    private final String statusValue;

}
