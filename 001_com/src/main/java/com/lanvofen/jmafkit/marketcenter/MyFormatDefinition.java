/*
 * Number format that prints between one and maxDecimals fraction digits, fewer as the value grows;
 * formatAlternate returns the same text.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.util.FormatDefinition;

import java.text.DecimalFormat;

final class MyFormatDefinition extends FormatDefinition
{
	private int maxDecimals;

	MyFormatDefinition(int maxDecimals)
	{
		super(maxDecimals, 1, 1);
		this.maxDecimals = maxDecimals;
	}

	public int getMaxDecimals()
	{
		return maxDecimals;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MyFormatDefinition)
		{
			MyFormatDefinition format = (MyFormatDefinition) obj;
			return format.getMaxDecimals() == this.getMaxDecimals();
		}
		return false;
	}
	
	@Override
	public String format(double value)
	{
		if (Double.isNaN(value))
		{
			return "";
		}
		// The value is scaled by 10^maxDecimals and compared with 10^9, 10^8 and so on, each
		// smaller step adding a digit. Example: maxDecimals 4 and value 0.5 scale to 5000 and end
		// at four digits; value 1000000 scales to 1e10 and keeps one.
		int significantDigits = 1;
		double tempValue = value * Math.pow(10, maxDecimals);
		for (int magnitude = 1000000000; significantDigits < maxDecimals && !(tempValue >= magnitude); ++significantDigits, magnitude /= 10);
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingUsed(false);
		formatter.setMinimumFractionDigits(significantDigits);
		formatter.setMaximumFractionDigits(significantDigits);
		return formatter.format(value);
	}

	@Override
	public String formatAlternate(double value)
	{
		return format(value);
	}
}
