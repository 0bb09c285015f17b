/*
 * Formats a portfolio share count with two to four decimals, prefixing "-" when the position's
 * long indicator reads 1.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.util.Price;

import java.text.DecimalFormat;

public final class PositionSharesFormatter {
	
	private static DecimalFormat sharesFormat = new DecimalFormat("0.00##");
	
	PositionSharesFormatter() {
		
	}
	
	public static String formatShares(ActiveRecord record, ActiveField field) {
		double shares = record.readDoubleField(field);
		if (Double.isNaN(shares) || Double.isInfinite(shares))
			return "";
			
		// "0.00##" gives 12.5 as "12.50" and 3.14159 as "3.1416".
		String descr = sharesFormat.format(shares);
        
		// The field must be a StandardPortfolioActiveField; the shared static portfolioLong is
		// re-pointed at its position before being read.
		StandardActiveFields.portfolioLong.setPortfolioPosition(((StandardPortfolioActiveField)field).getPortfolioPosition());
		int lValue = record.readIntField(StandardActiveFields.portfolioLong);
		
		return (Price.isDefined(lValue) && lValue == 1) ? "-" + descr : descr;
	}
	
}
