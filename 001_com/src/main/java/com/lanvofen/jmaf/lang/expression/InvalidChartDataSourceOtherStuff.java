/*
 * A single object that fills the ergonomic name, live format definition and time zone offset roles
 * for an invalid expression. It is shared by reference counting: the count starts at 1 for its
 * creator, clone increments it and returns this instead of a copy, and dispose decrements it. Its
 * status is always 2, with a fixed description, a fixed format definition and a zero UTC offset.
 * The listener methods for format, name and time zone do nothing, since none of these values ever
 * change.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.i18n.LanguageManager;

final class InvalidChartDataSourceOtherStuff implements ErgonomicName, 
							LiveFormatDef, 
							TimeZoneOffset
	{
        /**
         * One LanguageManager shared by all instances, used only to format the short name.
         */
        private static LanguageManager languageManager = LanguageManager.getInstance();
	private int refCount = 1;
	private String name;
	private FastVector statusListeners = new FastVector();
	private final OpinionInfoListener statusDescription = new SimpleStatusDescription ("Invalid Expression");
	private final FormatDefinition formatDefinition = new FormatDefinition (2, 1, 1);
	
	InvalidChartDataSourceOtherStuff (String name)
		{
		this.name = name;
		}
		
	// Shared instance with reference counting
	
	@Override
	public final Object clone ()
		{
		++refCount;
		return this;
		}
		
	public final void dispose ()
		{
		--refCount;
		}
	
	// LiveFormatDef implementation
	
	public final FormatDefinition getFormatDefinition ()
		{
		return formatDefinition;
		}
		
	public final void addFormatDefinitionUpdateListener (FormatDefinitionUpdateListener l)
		{
		}
		
	public final void removeFormatDefinitionUpdateListener (FormatDefinitionUpdateListener l)
		{
		}
	
	// Status implementation

	public final int getStatus ()
		{
		return 2;
		}

	public final OpinionInfoListener getStatusDescription ()
		{
		return statusDescription;
		}

	public final void addStatusListener(StatusListener l)
		{
		statusListeners.addUnique(l);
		// A newly added listener is told of status 2 at once, because the status never changes
		// later.
		l.onStatusSet(this, 2);
		}
		
	public final void removeStatusListener(StatusListener l)
		{
		statusListeners.removeItem(l);
		// onStatusCleared is called even when l was never registered.
		l.onStatusCleared(this, 2);
		}
		
	// ErgonomicName implementation
		
	public final String getShortName ()
		{
		// Formats the "common.invexpr" message with the name as its only argument; getLongName
		// returns the same text.
		return languageManager.format3 ("common.invexpr", new Object[]{ name }); 
		}
		
	public final String getLongName () 
                {
		return getShortName(); 
                }
		
	public final void addErgonomicNameListener(ErgonomicNameListener l) 
                {
		}
		
	public final void removeErgonomicNameListener(ErgonomicNameListener l) 
                {
		}
		
	// TimeZoneOffset implementation, with no time zone adjustments
	
	public final int getOffsetFromUTCInMinutes ()
		{
		return 0;
		}	
	
	public final void addTimeZoneOffsetListener (TimeZoneOffsetListener l)
		{
		}
		
	public final void removeTimeZoneOffsetListener (TimeZoneOffsetListener l)
		{
		}
	}
