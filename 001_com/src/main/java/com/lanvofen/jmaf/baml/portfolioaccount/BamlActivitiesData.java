/*
 * Response bean for one page of account activity. It holds the activity groups with an as-of date,
 * a from and to date range, a page count and a total amount. The message and exception
 * constructors pass through to BamlSoapResponseBean. The no-argument constructor leaves every
 * field null or 0 until the setters fill it.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.util.DateTime;

import java.util.List;

public class BamlActivitiesData extends BamlSoapResponseBean {

	private DateTime asOfDate;
	private String quid;
	private int totalPages;
	/**
	 * Stored as set; it is not summed from the activities in activityGroups.
	 */
	private double totalAmount;
	private DateTime fromDate;
	private DateTime toDate;
	/**
	 * Raw List holding whatever the filler stored; this class does not check element types.
	 */
	private List activityGroups;

	public BamlActivitiesData() {
		super();
	}

	public BamlActivitiesData(String message, Exception cause) {
		super(message, cause);
	}

	public BamlActivitiesData(String message) {
		super(message);
	}

	public BamlActivitiesData(Exception cause) {
		super(cause);
	}

	public DateTime getAsOfDate() {
		return asOfDate;
	}

	public void setAsOfDate(DateTime asOfDate) {
		this.asOfDate = asOfDate;
	}

	public String getQuid() {
		return quid;
	}

	public void setQuid(String quid) {
		this.quid = quid;
	}

	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * Stored as given; nothing here relates it to the number of groups held.
	 */
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public DateTime getFromDate() {
		return fromDate;
	}

	public void setFromDate(DateTime fromDate) {
		this.fromDate = fromDate;
	}

	public DateTime getToDate() {
		return toDate;
	}

	public void setToDate(DateTime toDate) {
		this.toDate = toDate;
	}

	public List getActivityGroups() {
		return activityGroups;
	}

	public void setActivityGroups(List activityGroups) {
		this.activityGroups = activityGroups;
	}
}
