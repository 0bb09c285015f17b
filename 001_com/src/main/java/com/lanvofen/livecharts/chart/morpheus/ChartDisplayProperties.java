/*
 * Holds a chart's display settings as public mutable colors, fonts, flags and sizes, all given
 * defaults by the constructor. The eight-entry plotColors array is rebuilt by the two plot-color
 * setters, which keep its first two entries equal to primaryPlotColor and secondaryPlotColor.
 * Per-plot settings for the six named metadata plots live in metadataPlots and are found by name
 * through findMetadataPlot. clone starts from a fresh default instance and overwrites every field
 * from this one.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.livecharts.ui.LCLineStroke;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

import java.awt.Color;
import java.awt.Font;

public final class ChartDisplayProperties extends DefaultProperties
{
	public Color backgroundColor;
	public Color foregroundColor;
	public Font font;
	public Color highlightColor;

	public Color gridColor;
	public Color axisColor;
	public Color primaryPlotColor;	
	public Color secondaryPlotColor;
	/**
	 * Assigning primaryPlotColor or secondaryPlotColor directly does not update entries 0 and 1
	 * here; only the setters and clone rebuild the array from those fields. clone reads indexes 2
	 * to 7, so an array shorter than eight throws ArrayIndexOutOfBoundsException there.
	 */
	public Color[] plotColors;
	public Color positiveColor;
	public Color negativeColor;
	public Color increaseColor;
	public Color decreaseColor;
	public Color labelColor;
	public Font labelFont;
	public Color tickColor;
	public Color crosshairColor;
	public Color selectionColor;
        public Font titleFont;
	
	public boolean showLegend;
	public boolean showAxes;
	public boolean showValues;
	
	public LCLineStroke gridStroke;
	public Color borderColor;

	public boolean showMarkers = false;
	public boolean showLabels;
	/**
	 * Private, and only ever set to false by the constructor or copied by clone.
	 */
	private boolean locked;
	public int lineWidth;
	public int pointWidth;
	public int rotationAngle;
	public int marginTop;
	public int marginLeft;
	public boolean autoScale;
	// Second pane background (LayerGroup.setBackgroundColors) and the color of the data bar.
	public Color secondBackgroundColor;
	public Color dataBarColor;
	// Level plot colors for raw data and studies, and the line color of new plots.
	public Color rawDataLevelColor;
	public Color studyLevelColor;
	public Color defaultLineColor;
	
    private static final class MySelectedObjectColorListener implements LivePropertyListener
    {
		/**
		 * Constructs the listener given an owner.
		 *
		 * @param p_owner The owner object that contains this listener
		 */
		MySelectedObjectColorListener( ChartDisplayProperties p_owner )
        {
        	m_owner = p_owner;
        }
        
		/**
		 * Invoked when the property changes
		 */
		public void onPropertyChanged( LiveProperty imageProperty )
		{
			if ( Debug.enabled )
			{
				// With debugging enabled, the property passed in must be null or the assertion
				// fails.
				Debug.assertTrue( imageProperty == null );
			}
			ChartDisplayProperties owner = m_owner;
		}

        private ChartDisplayProperties m_owner;
    }

	public ChartDisplayProperties()
	{
		backgroundColor = Color.white;
		foregroundColor = Color.black;
		font = new Font( "SansSerif", Font.PLAIN, 10 );
		highlightColor = Color.yellow;
		gridColor = new Color( 220, 220, 220 );
		axisColor = Color.black;
		primaryPlotColor = Color.black;
		secondaryPlotColor = new Color( 255, 0, 0 );	
		plotColors = new Color[] {
				primaryPlotColor, secondaryPlotColor,
				new Color( 0, 0, 255 ),
				new Color( 0, 170, 0 ),
				new Color( 162, 110, 7 ),
				new Color( 255, 128, 0 ),
				new Color( 0, 192, 192 ),
				new Color( 153, 0, 153 )
		};
		positiveColor = Color.green;
		negativeColor = Color.red;
		increaseColor = Color.green;
		decreaseColor = Color.red;
		labelColor = new Color( 0, 128, 0 );
		labelFont = new Font( "SansSerif", Font.PLAIN, 11 );
		tickColor = Color.black;
		crosshairColor = Color.red;
		selectionColor = Color.green;
		titleFont = new Font("Tahoma", Font.BOLD, 11);
		
		// Six entries, all with an orange bar, black text and highlighting off, differing only in
		// plotName. clone relies on every instance getting this same length and order.
		metadataPlots = new MetadataPlotDisplayProperties[] { 
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "split"),
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "opinion"),
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "dividend"),
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "earnings"),
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "yearlyhigh"),
			new MetadataPlotDisplayProperties(Color.orange, Color.black, false, "yearlylow"),
		};


		showLegend = false;
		showAxes = true;
		showValues = true;
		
		gridStroke = new LCLineStroke( "1,2" );
		borderColor = new Color( 220, 220, 220 );

		showMarkers = false;
		showLabels = true;
		locked = false;
		lineWidth = 1;
		pointWidth = 1;
		rotationAngle = 0;
		marginTop = 0;
		marginLeft = 0;
		autoScale = false;
		secondBackgroundColor = Color.white;
		dataBarColor = Color.lightGray;
		rawDataLevelColor = Color.black;
		studyLevelColor = Color.red;
		defaultLineColor = Color.green;

		// create the selected object colour listener
		new FastVector();
		new MySelectedObjectColorListener( this );
	}

	/**
	 * Set the primary plot color.
	 * 
	 * @param p_primaryPlotColor the primary plot color
	 */
	public final void setPrimaryPlotColor( Color p_primaryPlotColor )
	{
		primaryPlotColor = p_primaryPlotColor;
		// The secondary color and entries 2 to 7 are reset to the constructor defaults, so a list
		// set earlier through setPlotColorList is lost. For example, after setPlotColorList(a, b,
		// c, ...) then setPrimaryPlotColor(x), the array is x, red, then the default blue, green
		// and so on.
		secondaryPlotColor = new Color( 255, 0, 0 );	
		plotColors = new Color[] {
				primaryPlotColor, secondaryPlotColor,
				new Color( 0, 0, 255 ),
				new Color( 0, 170, 0 ),
				new Color( 162, 110, 7 ),
				new Color( 255, 128, 0 ),
				new Color( 0, 192, 192 ),
				new Color( 153, 0, 153 )
		};
	}
	
	/**
	 * Set list of plot colors.
	 * 
	 * @param p_primaryPlotColor primary color
	 * @param p_secondaryPlotColor secondary color
	 * @param p_color3 tertiary color
	 */
	public final void setPlotColorList( Color p_primaryPlotColor, Color p_secondaryPlotColor, Color p_color3, Color p_color4, Color p_color5, Color p_color6, Color p_color7, Color p_color8 )
	{
		primaryPlotColor = p_primaryPlotColor;
		secondaryPlotColor = p_secondaryPlotColor;
		// Always exactly eight entries in argument order. The arguments are stored as given,
		// without any null check.
		plotColors = new Color[] {
				primaryPlotColor, secondaryPlotColor,
				p_color3, p_color4, p_color5, p_color6, p_color7, p_color8 
		};
	}
	
	/**
	 * Display settings for one metadata plot.
	 */
	public final class MetadataPlotDisplayProperties {
		public Color barColor;
		public Color textColor;
		public boolean highlighted;
		public String plotName;
		public MetadataPlotDisplayProperties(Color color1, Color color2, boolean isHighlighted, String name) {
			barColor = color1;
			textColor = color2;
			highlighted = isHighlighted;
			plotName = name;
		}
	}
	
	public MetadataPlotDisplayProperties[] metadataPlots;

	public final MetadataPlotDisplayProperties findMetadataPlot(String name) {
		// Linear scan that returns the first entry whose plotName matches, ignoring case, so
		// "Dividend" finds "dividend". A null name throws NullPointerException, and an unknown
		// name returns null.
		for(MetadataPlotDisplayProperties mdp : metadataPlots) {
			if(name.equalsIgnoreCase(mdp.plotName)) {
				return mdp;
			}
		}
		return null;
	}

	/**
	 * Copies all settings into a new instance. The plot color array and the metadata plot
	 * settings are copied; other members are shared by simple assignment.
	 *
	 * @return the copy
	 */
	@Override
	public final Object clone()
	{
		// Because this is a new default instance, clone already gets six metadata plots with the
		// right names, so only their colors and highlight flags need copying below.
		ChartDisplayProperties cloned = new ChartDisplayProperties();

		cloned.backgroundColor = backgroundColor;
		cloned.foregroundColor = foregroundColor;
		cloned.font = font;
		cloned.highlightColor = highlightColor;
		
		cloned.gridColor = gridColor;
		cloned.axisColor = axisColor;
		cloned.primaryPlotColor = primaryPlotColor;
		cloned.secondaryPlotColor = secondaryPlotColor;
		// A new array, so changing entries in the clone's array leaves this one unchanged,
		// although the Color objects themselves are shared. Entries 0 and 1 come from the fields
		// rather than plotColors[0] and [1]. If primaryPlotColor was assigned directly, the
		// clone's array picks up the new value even though this object's array still holds the old
		// one.
		cloned.plotColors = new Color[] {
				primaryPlotColor, secondaryPlotColor,
				plotColors[2],
				plotColors[3],
				plotColors[4],
				plotColors[5],
				plotColors[6],
				plotColors[7]
		};
		cloned.positiveColor = positiveColor;
		cloned.negativeColor = negativeColor;
		cloned.increaseColor = increaseColor;
		cloned.decreaseColor = decreaseColor;
		cloned.labelColor = labelColor;
		cloned.labelFont = labelFont;
		cloned.showAxes = showAxes;
		cloned.showValues = showValues;

		cloned.gridStroke = gridStroke;
		cloned.borderColor = borderColor;
		cloned.tickColor = tickColor;
		cloned.crosshairColor = crosshairColor;
		cloned.selectionColor = selectionColor;
		
		cloned.showLabels = showLabels;
		cloned.locked = locked;
		cloned.lineWidth = lineWidth;
		cloned.pointWidth = pointWidth;
		cloned.rotationAngle = rotationAngle;
		cloned.marginTop = marginTop;
		cloned.marginLeft = marginLeft;
		cloned.autoScale = autoScale;
		cloned.secondBackgroundColor = secondBackgroundColor;
		cloned.dataBarColor = dataBarColor;
		cloned.rawDataLevelColor = rawDataLevelColor;
		cloned.studyLevelColor = studyLevelColor;
		cloned.defaultLineColor = defaultLineColor;
		cloned.showMarkers = showMarkers;
		
		// Indexes the clone's array by position, which works only while both arrays have the same
		// length and order. plotName is not copied because the constructor already sets identical
		// names.
		for(int i = 0; i < metadataPlots.length; i++) {
			cloned.metadataPlots[i].barColor = metadataPlots[i].barColor;
			cloned.metadataPlots[i].textColor = metadataPlots[i].textColor;
			cloned.metadataPlots[i].highlighted = metadataPlots[i].highlighted;
		}
		
		cloned.titleFont = titleFont;
                cloned.showLegend = showLegend;

		return cloned;
	}
}
