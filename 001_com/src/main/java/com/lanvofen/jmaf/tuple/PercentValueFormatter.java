/*
 * Formats a record's double field as a percentage with two decimals, optionally signed, and gives
 * "" when Price.isValid rejects the value.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.util.Price;

import java.text.DecimalFormat;

public final class PercentValueFormatter {

	private static DecimalFormat signedPercent2 = new DecimalFormat("+##0.00%;-##0.00%");
	
	private static DecimalFormat percent2 = new DecimalFormat("##0.00%;-##0.00%");

	private static DecimalFormat signedPercent3 = new DecimalFormat("+##0.000%;-##00.00%");
	
	private static DecimalFormat percent3 = new DecimalFormat("##0.000%;-##00.00%");
	
	PercentValueFormatter() {
		super();
	}

	public static String formatPercent(ActiveRecord record, ActiveField field, boolean signed) {
		String pct = "";
		double value = record.readDoubleField(field);
		if (Price.isValid(value)) {
			// DecimalFormat's % multiplies by 100, so 0.0123 becomes "+1.23%" when signed and
			// "1.23%" when not.
			pct = signed ? signedPercent2.format(value) : percent2.format(value);
		}
		return pct;
	}

	
	
}
