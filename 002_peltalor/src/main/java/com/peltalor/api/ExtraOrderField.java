/*
 * Holds one extra order field as an immutable record whose five values are fixed at construction.
 */
package com.peltalor.api;

/**
 * A field an exchange wants on its orders, sent inside one of the host's text fields (the STAS
 * field) at a fixed index and length.
 */
public class ExtraOrderField {

	private final String name;
	private final String stasField;
	private final int index;
	private final int length;
	private final String value;

	/**
	 * Nothing is checked here: index, length and value are stored as given, and no relation
	 * between the value's size and length is enforced.
	 */
	public ExtraOrderField(String name, String stasField, int index, int length, String value) {
		this.name = name;
		this.stasField = stasField;
		this.index = index;
		this.length = length;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getStasField() {
		return stasField;
	}

	public int getIndex() {
		return index;
	}

	public int getLength() {
		return length;
	}

	public String getValue() {
		return value;
	}
}
