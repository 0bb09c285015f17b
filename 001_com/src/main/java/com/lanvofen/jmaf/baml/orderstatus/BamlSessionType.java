/*
 * Trading-session filters whose toString returns display text instead of the constant name;
 * PRE_MARKET prints as PreMarket.
 */
package com.lanvofen.jmaf.baml.orderstatus;

public enum BamlSessionType {
    ALL("All"),
    NONE("None"),
	REGULAR("Regular"),
	PRE_MARKET("PreMarket"),
	POST_MARKET("PostMarket");

    private final String displayName;

    BamlSessionType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public final String toString() {
        return displayName;
    }
}
