/*
 * Mutable holder for the available-funds block of a balances response. It carries cash, purchasing
 * power, trade limits, margin and requirement figures, two as-of timestamps and a map of pending
 * activities. Each figure is read back exactly as stored; none is computed from another here.
 * Totals such as netTotal or pendingActivitiesTotal therefore keep whatever the setter stored,
 * even when they disagree with the parts. Doubles default to 0 and DateTime fields to null before
 * their setters run.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.util.DateTime;

public final class BrokerageAvailableFunds {
	private double cashBalance;
	private double moneyAccounts;
	private double purchasingPower;
	private double maxTradeValue;
	/**
	 * Kept apart from maxTradeValue; setting one leaves the other unchanged.
	 */
	private double marketOrderMaxTradeValue;
	private double totalOutstandingCommitments;
	private double availableCredit;
	private double spendingLimit;
	private double firmMaintenanceExcess;
	private double marginEquity;
	private double minimumMarginEquityRequirement;
	private double marginOptionEquity;
	/**
	 * Not summed from pendingActivities; both are set independently.
	 */
	private double pendingActivitiesTotal;
	private DateTime asOfDateTime;
	/**
	 * Separate from asOfDateTime, so the activity figures can carry a different as-of time from
	 * the balances.
	 */
	private DateTime activityAsOfDateTime;
	/**
	 * The only field with a non-null default, so getPendingActivities returns a fresh map before
	 * any setter runs.
	 */
	private PendingActivityMap pendingActivities = new PendingActivityMap();
	private double longMarketValue;
	private double shortMarketValue;
	private double shortPutRequirementValue;
	private double smaRegTCallValue;
	private double minMarginOptionEquityReq;
	private double whenIssuedRequirementAmt;
	private double courtesyTradingAdjValue;
	/**
	 * Stored as given, not derived from the market values or requirements around it.
	 */
	private double netTotal;
	/**
	 * Independent of firmMaintenanceExcess; updating one does not touch the other.
	 */
	private double mtvFirmMaintenanceExcess;

	public final double getCashBalance() {
		return cashBalance;
	}

	public final void setCashBalance(double cashBalance) {
		this.cashBalance = cashBalance;
	}

	public final double getMoneyAccounts() {
		return moneyAccounts;
	}

	public final void setMoneyAccounts(double moneyAccounts) {
		this.moneyAccounts = moneyAccounts;
	}

	public final double getPurchasingPower() {
		return purchasingPower;
	}

	public final void setPurchasingPower(double purchasingPower) {
		this.purchasingPower = purchasingPower;
	}

	public final double getMaxTradeValue() {
		return maxTradeValue;
	}

	public final void setMaxTradeValue(double maxTradeValue) {
		this.maxTradeValue = maxTradeValue;
	}

	public final double getMarketOrderMaxTradeValue() {
		return marketOrderMaxTradeValue;
	}

	public final void setMarketOrderMaxTradeValue(double marketOrderMaxTradeValue) {
		this.marketOrderMaxTradeValue = marketOrderMaxTradeValue;
	}

	public final double getTotalOutstandingCommitments() {
		return totalOutstandingCommitments;
	}

	public final void setTotalOutstandingCommitments(double totalOutstandingCommitments) {
		this.totalOutstandingCommitments = totalOutstandingCommitments;
	}

	public final double getAvailableCredit() {
		return availableCredit;
	}

	public final void setAvailableCredit(double availableCredit) {
		this.availableCredit = availableCredit;
	}

	public final double getSpendingLimit() {
		return spendingLimit;
	}

	public final void setSpendingLimit(double spendingLimit) {
		this.spendingLimit = spendingLimit;
	}

	public final double getFirmMaintenanceExcess() {
		return firmMaintenanceExcess;
	}

	public final void setFirmMaintenanceExcess(double firmMaintenanceExcess) {
		this.firmMaintenanceExcess = firmMaintenanceExcess;
	}

	public final double getMarginEquity() {
		return marginEquity;
	}

	public final void setMarginEquity(double marginEquity) {
		this.marginEquity = marginEquity;
	}

	public final double getMinimumMarginEquityRequirement() {
		return minimumMarginEquityRequirement;
	}

	public final void setMinimumMarginEquityRequirement(double minimumMarginEquityRequirement) {
		this.minimumMarginEquityRequirement = minimumMarginEquityRequirement;
	}

	public final double getMarginOptionEquity() {
		return marginOptionEquity;
	}

	public final void setMarginOptionEquity(double marginOptionEquity) {
		this.marginOptionEquity = marginOptionEquity;
	}

	public final double getPendingActivitiesTotal() {
		return pendingActivitiesTotal;
	}

	public final void setPendingActivitiesTotal(double pendingActivitiesTotal) {
		this.pendingActivitiesTotal = pendingActivitiesTotal;
	}

	public final DateTime getAsOfDateTime() {
		return asOfDateTime;
	}

	public final void setAsOfDateTime(DateTime asOfDateTime) {
		this.asOfDateTime = asOfDateTime;
	}

	public final DateTime getActivityAsOfDateTime() {
		return activityAsOfDateTime;
	}

	public final void setActivityAsOfDateTime(DateTime activityAsOfDateTime) {
		this.activityAsOfDateTime = activityAsOfDateTime;
	}

	public final PendingActivityMap getPendingActivities() {
		// Returns the held map itself, so changes made through it are seen by every holder of this
		// object.
		return pendingActivities;
	}

	public final double getLongMarketValue() {
		return longMarketValue;
	}

	public final void setLongMarketValue(double longMarketValue) {
		this.longMarketValue = longMarketValue;
	}

	public final double getShortMarketValue() {
		return shortMarketValue;
	}

	public final void setShortMarketValue(double shortMarketValue) {
		this.shortMarketValue = shortMarketValue;
	}

	public final double getShortPutRequirementValue() {
		return shortPutRequirementValue;
	}

	public final void setShortPutRequirementValue(double shortPutRequirementValue) {
		this.shortPutRequirementValue = shortPutRequirementValue;
	}

	public final double getSmaRegTCallValue() {
		return smaRegTCallValue;
	}

	public final void setSmaRegTCallValue(double smaRegTCallValue) {
		this.smaRegTCallValue = smaRegTCallValue;
	}

	public final double getMinMarginOptionEquityReq() {
		return minMarginOptionEquityReq;
	}

	public final void setMinMarginOptionEquityReq(double minMarginOptionEquityReq) {
		this.minMarginOptionEquityReq = minMarginOptionEquityReq;
	}

	public final double getWhenIssuedRequirementAmt() {
		return whenIssuedRequirementAmt;
	}

	public final void setWhenIssuedRequirementAmt(double whenIssuedRequirementAmt) {
		this.whenIssuedRequirementAmt = whenIssuedRequirementAmt;
	}

	public final double getCourtesyTradingAdjValue() {
		return courtesyTradingAdjValue;
	}

	public final void setCourtesyTradingAdjValue(double courtesyTradingAdjValue) {
		this.courtesyTradingAdjValue = courtesyTradingAdjValue;
	}

	public final double getNetTotal() {
		return netTotal;
	}

	public final void setNetTotal(double netTotal) {
		this.netTotal = netTotal;
	}

	public final double getMtvFirmMaintenanceExcess() {
		return mtvFirmMaintenanceExcess;
	}

	public final void setMtvFirmMaintenanceExcess(double mtvFirmMaintenanceExcess) {
		this.mtvFirmMaintenanceExcess = mtvFirmMaintenanceExcess;
	}

	public final void setPendingActivities(PendingActivityMap pendingActivities) {
		// Replaces the default map; passing null makes getPendingActivities return null.
		this.pendingActivities = pendingActivities;
	}
}
