/*
 * Converts between fonts and their property text through one shared instance whose methods are
 * synchronized, so the cache and the default font are touched only under its lock. The default
 * starts as null, so until configure runs, the one-argument parseFont returns null for unreadable
 * text. Each parse first looks the text up in the cache. On a miss it trims, strips the
 * parentheses, splits, builds the Font and stores it.
 */
package com.lanvofen.util;

import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes fonts in the text form of the properties files: "(name, style, size)" or
 * "name,style,size", the separator ',' or ';' (';' where the font sits inside a comma-separated
 * value), the style a Font style number or PLAIN, BOLD, ITALIC, BOLDITALIC. Parsed fonts are cached
 * by their text. configure takes the session's DEFAULT_FONT, which stands in for a font text that
 * cannot be read.
 */
public final class FontManager
{
	private static final FontManager instance = new FontManager();

	private final Map fontCache = new HashMap();

	private Font defaultFont = null;

	private FontManager()
	{
	}

	public static FontManager getInstance()
	{
		return instance;
	}

	/**
	 * Takes the global DEFAULT_FONT (key ".DEFAULT_FONT") from the session properties and forgets
	 * the fonts read before.
	 */
	public synchronized void configure(LCSessionProperties properties)
	{
		fontCache.clear();
		// Parsed with a null default, so an absent or unreadable DEFAULT_FONT leaves the default
		// null. The cache was cleared first, so the default's own text is cached afresh.
		defaultFont = parseFont(properties.getTrimmedProperty(".DEFAULT_FONT"), null);
	}

	/** Forgets the fonts read before, so the next reads follow the current properties. */
	public synchronized void reload()
	{
		fontCache.clear();
	}

	/** The font the text describes, or the configured default font when it cannot be read. */
	public Font parseFont(String value)
	{
		return parseFont(value, defaultFont);
	}

	/**
	 * The font the text describes (see the class comment). Returns defaultValue for null, empty
	 * or malformed text.
	 */
	public synchronized Font parseFont(String value, Font defaultValue)
	{
		if (value == null || value.trim().length() == 0)
		{
			return defaultValue;
		}
		// The cache key is the text as given, untrimmed, so " Dialog,1,12" and "Dialog,1,12" are
		// parsed and cached separately.
		Font font = (Font) fontCache.get(value);
		if (font != null)
		{
			return font;
		}
		String text = value.trim();
		if (text.startsWith("(") && text.endsWith(")"))
		{
			text = text.substring(1, text.length() - 1);
		}
		// Both separators split, so "(Dialog, BOLD, 12)" yields Dialog, BOLD and 12 after
		// trimming. A name that itself holds a comma gives more than three parts, and the call
		// returns the default.
		String[] parts = text.split("[,;]");
		if (parts.length != 3)
		{
			return defaultValue;
		}
		try
		{
			font = new Font(parts[0].trim(), parseStyle(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		}
		catch (NumberFormatException e)
		{
			// This also catches a style that is neither a known name nor a number. Nothing is
			// cached for bad text, so it is parsed again on every call.
			return defaultValue;
		}
		fontCache.put(value, font);
		return font;
	}

	private static int parseStyle(String style)
	{
		// Names match in any case, so "bold" gives Font.BOLD; any other text is read as a style
		// number.
		String name = style.toUpperCase();
		if (name.equals("PLAIN")) return Font.PLAIN;
		if (name.equals("BOLD")) return Font.BOLD;
		if (name.equals("ITALIC")) return Font.ITALIC;
		if (name.equals("BOLDITALIC")) return Font.BOLD | Font.ITALIC;
		return Integer.parseInt(style);
	}

	/** The text form of the font with the given separator, e.g. "Dialog;1;12". */
	public String formatFont(Font font, char separator)
	{
		// The style is written as its number, for example 3 for bold italic, which parseStyle
		// reads back.
		return font.getName() + separator + font.getStyle() + separator + font.getSize();
	}
}
