/*
 * Holds the detailed quote's display settings as public mutable fields with defaults, which the
 * properties dialog reads and writes directly. The constructor only fills in the status flag
 * defaults: a set of selected flag indexes and one colour per indicator.
 */
package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.jmaf.genericchart.ChartProperties;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;

import java.awt.Color;
import java.awt.Font;
import java.util.Set;
import java.util.TreeSet;

public final class DetailedQuoteProperties extends DefaultProperties {
    public Color     backgroundColor 	  	   = Color.white;
    public Color     foregroundColor 	  	   = Color.black;
	public Color     labelColor			  	   = new Color(120, 120, 120);
    public Font      font            	  	   = new Font("Tahoma", Font.PLAIN, 11);
    public Color     symbolColor              = Color.black;
    public Color     upColor                  = new Color(0, 128, 0);
    public Color     downColor                = new Color(128, 0, 0);
    public Color     zeroColor                = Color.black;
    public FieldHighlightPolicy highlightPolicy = new FieldHighlightPolicy("netchange", "change");
    public boolean   showMonthName            = true;
    public boolean   showFullPrec             = false;
    public boolean   showFullPricePrec        = true;
    public boolean   showShortField			  = false;
	public boolean	 showInstrumentFields     = false;
	public boolean   keepFieldPos             = false;
	public boolean   rightAlignValue 		  = false;
    public int       cellPadding              = 2;
    public boolean   showLabels               = true;
    public boolean   showGrid                 = false;
	public Color	 gridColor				  = new Color(192, 192, 192);
    public Color     selectionBackground      = new Color(169, 178, 202);
    public Color     selectionForeground      = Color.black;
    /**
     * Raw sorted set of status flag indexes, filled by autoboxed ints in the constructor; on
     * confirm the dialog assigns it from its flag grid.
     */
    public Set	    checkedFlags			  = new TreeSet();
	/**
	 * One colour slot per status indicator; the slots start as null, and the constructor sets each
	 * one to black.
	 */
	public Color[]	flagColors				  = new Color[StatusFlags.getNumberOfIndicators()];
    /**
     * Holds the numeric value of an option in the dialog's header list. There the value 3 sits at
     * list index 4, not 3.
     */
    public int       headerType               = 3;
    /**
     * Left null here, but the dialog reads its fields whenever the header chart is enabled, so it
     * must be set before then.
     */
    public ChartProperties chartProperties    = null;
    public int       barCount                 = 100;
	
	public DetailedQuoteProperties() {
		// status flags checked by default
		checkedFlags.add(0);
		checkedFlags.add(2);
		checkedFlags.add(4);
		checkedFlags.add(5);
		for(int i = 0;i < flagColors.length;++i)
			flagColors[i] = Color.black;
	}
}
