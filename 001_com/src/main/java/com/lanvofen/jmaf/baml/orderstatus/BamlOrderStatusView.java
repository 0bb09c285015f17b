/*
 * Order-status views whose toString returns display text instead of the constant name;
 * ORDER_DETAIL prints as OrderDetail.
 */
package com.lanvofen.jmaf.baml.orderstatus;

public enum BamlOrderStatusView {
	NONE("None"),
	ORDER_DETAIL("OrderDetail"),
	CANCEL_ORDER("CancelOrder"),
	EXTEND_ORDER("ExtendOrder");
	
    private final String displayName;

    BamlOrderStatusView(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public final String toString() {
        return displayName;
    }
}
