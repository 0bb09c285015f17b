/*
 * Base for symbol autocomplete managers: it declares request, cancel, feedback and instrument-type
 * operations and holds the suggestion columns. initColumns loads the columns from session
 * properties, and fitColumns selects and sizes the ones with content for a given result set.
 */
package com.lanvofen.livecharts.utils.autocomplete;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.FontMetrics;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public abstract class SymbolAutocompleteManager {

	/**
	 * Null until initColumns runs; fitColumns iterates it directly, so a subclass must call
	 * initColumns first, as StandardSymbolAutocompleteManager's constructor does.
	 */
	protected SymbolAutocompleteColumnInfo[] columns = null;
	
	public abstract void autocomplete(String symbol, 
			String instrumentType, SymbolAutocompleteCommand command);
	public abstract void cancelAutocomplete(SymbolAutocompleteCommand command);

	/**
	 * Keeps a column only if at least one result formats to non-empty text and sets its
	 * neededWidth on the shared column object.
	 */
	public SymbolAutocompleteColumnInfo[] fitColumns(SymbolAutocompleteInfo[] results, FontMetrics metrics) {
		ArrayList activeColumns = new ArrayList();
		for (SymbolAutocompleteColumnInfo column: columns) {
			boolean foundContents = false;
			int neededWidth = column.getWidth();
			for (SymbolAutocompleteInfo info: results) {
				String value = info.format2(column.getText());
				if (CommonUtils.isEmpty(value))
					continue;
				
				foundContents = true;
				if (metrics != null) 
					neededWidth = Math.max(neededWidth, SwingUtilities.computeStringWidth(metrics, value) + 10);
			}
			
			// A column with no content is left out, and its neededWidth keeps whatever value it
			// had before.
			if (foundContents) {
				column.setNeededWidth(neededWidth);
				activeColumns.add(column);
			}
		}
		
		return (SymbolAutocompleteColumnInfo[]) activeColumns.toArray(
				new SymbolAutocompleteColumnInfo[activeColumns.size()]);
	}
	
	public abstract void sendFeedback(String symbol, String instrumentType);
	public abstract String[] getInstrumentTypes();
	public abstract String getInstrumentTypeName(String instType);
	public abstract boolean isEnabled();
	
	/**
	 * A colcount of zero or less gives two default columns: "{0}" (symbol) at 100 and "{1}"
	 * (description) at 250. Otherwise column i defaults to text "{0}", width 150, style 0 and not
	 * grayed.
	 */
	protected void initColumns() {
		LCPadContainer pad = LiveChartState.getInstance().getLcPadContainer();
		LCSessionProperties defaultSessionProps = pad.getDefaultSessionProperties();
		int columnCount = defaultSessionProps.getInt("symautocomplete.colcount", 0);
		if (columnCount <= 0) {
			columns = new SymbolAutocompleteColumnInfo[] { 
					new SymbolAutocompleteColumnInfo("{0}", 100, 0, false),
					new SymbolAutocompleteColumnInfo("{1}", 250, 0, false),
			};
			
		} else {
			columns = new SymbolAutocompleteColumnInfo[columnCount];
			for (int i = 0; i < columns.length; i++) {
				// Column i reads its settings from keys such as "symautocomplete.col0.width" for i
				// = 0.
				String prefix = "symautocomplete.col" + i + ".";
				String text = defaultSessionProps.getProperty(prefix+"text", "{0}");
				int width = defaultSessionProps.getInt(prefix+"width", 150);
				int style = defaultSessionProps.getInt(prefix+"style", 0);
				boolean grayed = defaultSessionProps.getBoolean(prefix+"grayed", false);
				
				columns[i] = new SymbolAutocompleteColumnInfo(text, width, style, grayed);
			}
		}
		
	}
}
