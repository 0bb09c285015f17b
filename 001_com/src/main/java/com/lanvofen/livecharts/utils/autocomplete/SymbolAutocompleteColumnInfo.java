/*
 * Describes one suggestion-list column: a MessageFormat pattern, its configured width, style and
 * grayed flag, and a neededWidth that fitColumns sets after measuring results.
 */
package com.lanvofen.livecharts.utils.autocomplete;

public final class SymbolAutocompleteColumnInfo {

	private int width = 120;
	private int style = 0;
	private boolean grayed = false;
	private String text;
	/**
	 * Starts at 120, the field default, not the width passed to the constructor, until
	 * setNeededWidth is called.
	 */
	private int neededWidth = width;
	
	public SymbolAutocompleteColumnInfo(String text, int width, int style, boolean grayed) {
		this.text = text;
		this.width = width;
		this.style = style;
		this.grayed = grayed;
	}

	public final String getText() {
		return text;
	}

	public final int getWidth() {
		return width;
	}

	public final int getStyle() {
		return style;
	}

	public final boolean isGrayed() {
		return grayed;
	}

	public final int getNeededWidth() {
		return neededWidth;
	}

	public final void setNeededWidth(int width) {
		this.neededWidth = width;
	}
}
