/*
 * AlgoTag pairs a tag name with an optional order field, and that field decides how createValue
 * turns text into a typed AlgoValue. Instances are immutable, and toString gives the bare tag
 * name.
 */
package com.peltalor.api;

/**
 * The definition of one tag of an algo order type. A tag may stand for one of the order's own
 * fields (lots, first or second price); its values are then kept in step with that field.
 */
public class AlgoTag {

	/**
	 * The order field a tag carries.
	 */
	public enum PatsField {
		LOTS_FIELD, PRICE1_FIELD, PRICE2_FIELD
	}

	private final String tag;
	private final PatsField patsField;

	public AlgoTag(String tag, PatsField patsField) {
		this.tag = tag;
		this.patsField = patsField;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The order field the tag carries, or null for a tag of its own.
	 */
	public PatsField getPatsField() {
		return patsField;
	}

	/**
	 * A value of this tag from its text: lots become an Integer, prices are parsed by the
	 * tradable's price format, and any other tag keeps the text.
	 *
	 * @throws AlgoException when the text is no valid value for the tag
	 */
	public AlgoValue<?> createValue(String text, Tradable tradable) throws AlgoException {
		if (patsField == PatsField.LOTS_FIELD) {
			try {
				// The text is trimmed first, so " 5 " gives 5. A non-number becomes an
				// AlgoException naming the text and the tag.
				return new AlgoValue<Integer>(this, Integer.valueOf(text.trim()));
			} catch (NumberFormatException e) {
				throw new AlgoException("Invalid lots '" + text + "' for tag " + tag);
			}
		}
		if (patsField == PatsField.PRICE1_FIELD || patsField == PatsField.PRICE2_FIELD) {
			// The tradable is used only for price tags, so other tags may be given a null
			// tradable. A null result from the parse is reported as an AlgoException.
			Price price = tradable.getPriceFormat().parse(text);
			if (price == null) {
				throw new AlgoException("Invalid price '" + text + "' for tag " + tag);
			}
			return new AlgoValue<Price>(this, price);
		}
		// A tag with no order field keeps the text unchanged, with no trimming or checks.
		return new AlgoValue<String>(this, text);
	}

	@Override
	public String toString() {
		return tag;
	}
}
