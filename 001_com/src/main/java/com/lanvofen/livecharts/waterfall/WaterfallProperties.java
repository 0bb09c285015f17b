/*
 * Holds the waterfall panel and renderer's display and filter settings as public mutable fields.
 * dateTimeFormat is built from the two pattern fields during construction, which depends on those
 * fields being declared before it. It does not follow later pattern changes until
 * updateDateTimeFormat is called.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.util.DateTimeFormat;

import java.awt.Color;
import java.awt.Font;

public final class WaterfallProperties
{
	public Color background = Color.WHITE;
	public Color foreground = Color.BLACK;
	public Color selectionColor = new Color( 64, 128, 255 );
	public Font font = new Font( "Tahoma", Font.PLAIN, 11 );

	public boolean showHorizontalLines = true;
	public boolean showVerticalLines = true;
	public Color gridColor = new Color( 192, 192, 192 );

	public boolean showDate = true;
	public boolean showTime = true;

	public String dateFormatPattern = "MM/DD/YY";
	public String timeFormatPattern = "HH:MM:SS";

	public boolean colorByNetChange = true;
	public Color upColor = new Color( 0, 128, 0 );
	public Color downColor = Color.RED;

	public boolean showLinks = true;
	public String linkStyle = "link";

	public boolean blockTradesOnly = false;
	public String filterText = null;

	public static final int IDENTYFY_BY_SIGN = 1;
	public static final int IDENTIFY_BY_ARROW = 2;
	/**
	 * The renderer compares this mode with the two constants above. Any other value shows no trend
	 * marker.
	 */
	public int trendIndicatorMode = IDENTIFY_BY_ARROW;

	public DateTimeFormat dateTimeFormat = new DateTimeFormat( dateFormatPattern, timeFormatPattern );

	/**
	 * Call this after changing either pattern so dateTimeFormat reflects the new values.
	 */
	public final void updateDateTimeFormat()
	{
		dateTimeFormat = new DateTimeFormat( dateFormatPattern, timeFormatPattern );
	}
}
