/*
 * Mutable holder for the income and gain-loss block of a balances response. It carries interest
 * and dividend income, and realized and unrealized gain or loss each split into a short and a long
 * value. It also holds taxable and tax-exempt interest and dividend amounts, and one as-of date
 * for each of three groups. Every value is returned as stored, with no sums kept or computed.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.util.DateTime;

public final class IncomeGainLoss {
	/**
	 * Not summed from the four tax fields below; it holds only what its setter stored.
	 */
	private double interestDividendIncome;

	/**
	 * Short and long values are kept apart and no combined realized total exists; a caller wanting
	 * one adds the two.
	 */
	private double realizedGainLossShortValue;
	private double realizedGainLossLongValue;
	/**
	 * Unrealized values are separate from realized ones and have their own as-of date.
	 */
	private double unrealizedGainLossShortValue;
	private double unrealizedGainLossLongValue;

	/**
	 * Each date belongs to one group, so updating realized values leaves the unrealized and income
	 * dates unchanged.
	 */
	private DateTime realizedGainLossAsOfDate;
	private DateTime unrealizedGainLossAsOfDate;
	private DateTime interestDividendIncomeAsOfDate;
	
	/**
	 * Four independent amounts: setting taxableInterest to 100 and taxableDividends to 50 leaves
	 * interestDividendIncome at its own stored value, not 150.
	 */
	private double taxExemptInterest;
	private double taxExemptDividends;
	private double taxableInterest;
	private double taxableDividends;

	public final double getInterestDividendIncome() {
		return interestDividendIncome;
	}

	public final void setInterestDividendIncome(double interestDividendIncome) {
		this.interestDividendIncome = interestDividendIncome;
	}

	public final double getRealizedGainLossShortValue() {
		return realizedGainLossShortValue;
	}

	public final void setRealizedGainLossShortValue(double realizedGainLossShortValue) {
		this.realizedGainLossShortValue = realizedGainLossShortValue;
	}

	public final double getRealizedGainLossLongValue() {
		return realizedGainLossLongValue;
	}

	public final void setRealizedGainLossLongValue(double realizedGainLossLongValue) {
		this.realizedGainLossLongValue = realizedGainLossLongValue;
	}

	public final double getUnrealizedGainLossShortValue() {
		return unrealizedGainLossShortValue;
	}

	public final void setUnrealizedGainLossShortValue(double unrealizedGainLossShortValue) {
		this.unrealizedGainLossShortValue = unrealizedGainLossShortValue;
	}

	public final double getUnrealizedGainLossLongValue() {
		return unrealizedGainLossLongValue;
	}

	public final void setUnrealizedGainLossLongValue(double unrealizedGainLossLongValue) {
		this.unrealizedGainLossLongValue = unrealizedGainLossLongValue;
	}

	public final DateTime getRealizedGainLossAsOfDate() {
		return realizedGainLossAsOfDate;
	}

	public final void setRealizedGainLossAsOfDate(DateTime realizedGainLossAsOfDate) {
		this.realizedGainLossAsOfDate = realizedGainLossAsOfDate;
	}

	public final DateTime getUnrealizedGainLossAsOfDate() {
		return unrealizedGainLossAsOfDate;
	}

	public final void setUnrealizedGainLossAsOfDate(DateTime unrealizedGainLossAsOfDate) {
		this.unrealizedGainLossAsOfDate = unrealizedGainLossAsOfDate;
	}

	public final DateTime getInterestDividendIncomeAsOfDate() {
		return interestDividendIncomeAsOfDate;
	}

	public final void setInterestDividendIncomeAsOfDate(DateTime interestDividendIncomeAsOfDate) {
		this.interestDividendIncomeAsOfDate = interestDividendIncomeAsOfDate;
	}

	public final double getTaxExemptInterest() {
		return taxExemptInterest;
	}

	public final void setTaxExemptInterest(double taxExemptInterest) {
		this.taxExemptInterest = taxExemptInterest;
	}

	public final double getTaxExemptDividends() {
		return taxExemptDividends;
	}

	public final void setTaxExemptDividends(double taxExemptDividends) {
		this.taxExemptDividends = taxExemptDividends;
	}

	public final double getTaxableInterest() {
		return taxableInterest;
	}

	public final void setTaxableInterest(double taxableInterest) {
		this.taxableInterest = taxableInterest;
	}

	public final double getTaxableDividends() {
		return taxableDividends;
	}

	public final void setTaxableDividends(double taxableDividends) {
		this.taxableDividends = taxableDividends;
	}
}
