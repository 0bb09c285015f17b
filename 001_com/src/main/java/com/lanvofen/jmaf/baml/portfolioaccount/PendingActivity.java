/*
 * One pending activity entry, made of a code, a label and a value, each filled by a setter.
 * Strings default to null and the value to 0.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

public final class PendingActivity {
	private String code;
	private String label;
	/**
	 * Stored as given; this class does not add it into the pendingActivitiesTotal of
	 * BrokerageAvailableFunds.
	 */
	private double value;

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final double getValue() {
		return value;
	}

	public final void setValue(double value) {
		this.value = value;
	}
}
