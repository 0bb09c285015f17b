package com.lanvofen.jmaf.util;

import com.lanvofen.util.Debug;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Formats a DateTime through text templates. Tokens are case-insensitive because templates are
 * upper-cased before substitution.
 */
public final class DateTimeFormat implements Serializable {

	private final static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	private final static DecimalFormat fourDigitFormat = new DecimalFormat("0000");

	private static final String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	private static final String[] monthAbbreviations = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	private String dateTemplate;
	private String timeTemplate;

	/**
	 * Creates a Date Class that uses the default date format: MM/DD/YY
	 * and the default time format: HH:MM AM
	 */
	public DateTimeFormat() {
		dateTemplate = "MM/DD/YY";
		timeTemplate = "HH:MM AM";
	}

	/**
	 * Creates a Date Class that uses the date format as provided
	 */
	public DateTimeFormat(String dateFormat, String timeFormat) {
		// A null template is rejected only while parameter checks are on.
		if (Debug.parametersChecked) {
			Debug.requireTrue(dateFormat != null);
			Debug.requireTrue(timeFormat != null);
		}

		timeFormat = timeFormat.trim();
		dateFormat = dateFormat.trim();

		// At least one template must be non-empty. An empty one drops that part from format.
		if (Debug.parametersChecked) Debug.requireTrue(!(dateFormat.length() == 0 && timeFormat.length() == 0));

		this.dateTemplate = dateFormat;
		this.timeTemplate = timeFormat;
	}

	/**
	 * Returns a string representation of the given date and time according to the format
	 * @return the formatted string
	 */
	public final String format(DateTime t) {
		if (Debug.parametersChecked) Debug.requireTrue(t != null);
		String display = "";

		if (dateTemplate.length() != 0) {
			display += formatDate(t);
		}

		if (timeTemplate.length() != 0) {
			// Date and time are joined by a single space only when both are present.
			if (display.length() > 0) display += " ";
			display += formatTime(t);
		}

		return display;
	}

	/**
	 * Returns a string representation of the given date according to the format
	 * @return the formatted date, or null if there is no date template
	 */
	public final String formatDate(DateTime t) {
		if (Debug.parametersChecked) Debug.requireTrue(t != null);

		if (dateTemplate.length() == 0) return null;		

		if (dateTemplate.length() != 0) {
			StringBuffer dateBuffer = new StringBuffer(dateTemplate.toUpperCase());

			// Longer tokens must be replaced before their shorter prefixes. If YY went first,
			// "YYYY" would become "24YY".
			replaceToken(dateBuffer, "YYYY", fourDigitFormat.format(t.getYear()));
			replaceToken(dateBuffer, "YY", twoDigitFormat.format(t.getYear() % 100));
			// Month names are inserted with their original case. None of them contains "MM" or
			// "DD", so the later replacements leave them alone.
			replaceToken(dateBuffer, "MMMM", monthNames[t.getMonth() - 1]);
			replaceToken(dateBuffer, "MMM", monthAbbreviations[t.getMonth() - 1]);
			replaceToken(dateBuffer, "MM", twoDigitFormat.format(t.getMonth()));
			replaceToken(dateBuffer, "DD", twoDigitFormat.format(t.getDay()));

			return dateBuffer.toString();
		} else
			return "";
	}

	/**
	 * Replaces only the first occurrence. A repeated token keeps its later copies. Null or empty
	 * arguments leave the buffer unchanged.
	 */
	private static void replaceToken(StringBuffer buffer, String token, String replacement) {
		if (buffer == null || token == null || replacement == null) return;
		if (buffer.length() == 0 || token.length() == 0 || replacement.length() == 0) return;

		int idx = buffer.indexOf(token);
		if (idx == -1) return;

		buffer.replace(idx, idx + token.length(), replacement);
	}

	/**
	 * Returns a string representation of the given time according to the format
	 * @return the formatted time, or null if there is no time template
	 */
	public final String formatTime(DateTime t) {
		if (Debug.parametersChecked) Debug.requireTrue(t != null);

		if (timeTemplate.length() == 0) return null;

		StringBuffer timeBuffer = new StringBuffer(timeTemplate.toUpperCase());

		if (timeBuffer.indexOf("AM") != -1 || timeBuffer.indexOf("PM") != -1) {
			// 12-hr format
			int hour12 = t.getHour() % 12;
			if (hour12 == 0) hour12 = 12; // noon or midnight is 12:00
			replaceToken(timeBuffer, "HH", "" + twoDigitFormat.format(hour12));

			String dayPartIndicator = (t.getHour() < 12 ? "AM" : "PM");
			// Whichever marker the template holds is replaced. Putting "PM" over "PM" changes
			// nothing.
			replaceToken(timeBuffer, "AM", dayPartIndicator);
			replaceToken(timeBuffer, "PM", dayPartIndicator);
		} else {
			// 24 hr format
			replaceToken(timeBuffer, "HH", twoDigitFormat.format(t.getHour()));
		}

		// HH is already substituted, so MM can only mean minutes here.
		replaceToken(timeBuffer, "MM", twoDigitFormat.format(t.getMinute()));
		replaceToken(timeBuffer, "SS", twoDigitFormat.format(t.getSecond()));

		return timeBuffer.toString();
	}

	/**
	 * @return a clone of this object (not dependent on the initial object)
	 */
	public final Object clone() {
		DateTimeFormat output = new DateTimeFormat();
		output.dateTemplate = this.dateTemplate;
		output.timeTemplate = this.timeTemplate;
		return output;
	}


	/**
	 * Return a date template that may look like the following: <br>
	 *  i.e. MM/DD/YY, MM/DD/YYYY, DD MMMM, YYYY, or MMM YYYY <br>
	 *  Tokens are defined as follows: MM = two digit month, YY = two digit year, DD = two digit day,
	 *  YYYY = 4 digit year, MMMM = full month name, MMM = abbreviated month name
	 *  Please note that this method returns the template as it was supplied to the constructor,
	 *  trimmed.
	 */
	public final String getDateTemplate() {
		return dateTemplate;
	}

	/**
	 * Return a time template that may look like the following: <br>
	 *  i.e. HH:MM, MM:SS, HH:MM PM, HH:MM:SS. <br>
	 *  Tokens are defined as follows: HH = two digit hour (24 or 12 depending on definition),
	 *  MM = two digit minute, SS = two digit second, AM/PM = A.M./P.M indicator
	 *  Please note that this method returns the template as it was supplied to the constructor,
	 *  trimmed.
	 */
	public final String getTimeTemplate() {
		return timeTemplate;
	}
}
