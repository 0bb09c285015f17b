/*
 * Pairs an algo tag with a typed value and renders both as text for sending; a price goes through
 * its own text form rather than toString.
 */
package com.peltalor.api;

/**
 * The value of one algo tag on an order.
 */
public class AlgoValue<T> {

	private final AlgoTag tag;
	private final T value;

	public AlgoValue(AlgoTag tag, T value) {
		this.tag = tag;
		this.value = value;
	}

	public AlgoTag getTag() {
		return tag;
	}

	public T getValue() {
		return value;
	}

	/**
	 * The value as text: a price in its plain text form, anything else by toString; empty for no
	 * value.
	 */
	public String getValueString() {
		if (value == null) {
			return "";
		}
		if (value instanceof Price) {
			return ((Price) value).asText();
		}
		return value.toString();
	}

	/**
	 * "tag=value", the form in which tags are sent and read back.
	 */
	public String getTagValueString() {
		// A null value still yields the tag and the equals sign, with nothing after it.
		return tag.getTag() + "=" + getValueString();
	}
}
