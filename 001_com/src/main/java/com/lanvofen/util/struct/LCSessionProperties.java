/*
 * Stores string settings in a Properties table and adds typed setters and getters that write
 * numbers, booleans, colors, sizes, points, fonts and date-times as text and parse them back,
 * falling back to a default when text is missing or malformed. Every typed setter and the string
 * constructors go through setProperty, which trims keys and ignores a null key or value. Besides
 * the inherited load and store, two extra text forms exist: a one-line form where entries are
 * separated by '#' (getPropertiesAsStateString, read back by the string constructor), and a tabbed
 * form. In the tabbed form, storeHierarchical writes sorted keys with shared leading '.' parts
 * replaced by tabs, and loadPreservingOrder with LCLineReader rebuilds the full keys. The table
 * itself is the only shared state; several loading, storing and setting methods are synchronized
 * on the instance.
 */
package com.lanvofen.util.struct;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringOutputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class LCSessionProperties extends Properties {

	private static final char[] HEX_DIGITS =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public LCSessionProperties() {
	}

	public LCSessionProperties( String s, String s1 ) {
		this();
		// Goes through the overridden setProperty, so a null key or value leaves the table empty
		// and the key is trimmed.
		setProperty( s, s1 );
	}

	public LCSessionProperties( InputStream inputstream ) {
		// Reads the standard properties format; an IOException is only logged, so the instance
		// keeps whatever entries were read before the failure.
		try {
			load( inputstream );
		} catch ( IOException ioe ) {
			Debug.logUnwrapped( ioe );
		}
	}

	public LCSessionProperties ( InputStream is, boolean preserve ) {
		try {
			// True selects the tabbed loader that matches storeHierarchical; false uses the
			// standard Properties loader.
			if ( preserve ) {
				loadPreservingOrder(is);
			} else {
				load(is);
			}
		} catch ( IOException ioe ) {
			Debug.logUnwrapped( ioe );
		}
	}

	/**
	* Loader for the format written by storeHierarchical(): leading tabs on a key
	* stand for the leading "." separated parts of the previous key.  Keys that
	* start with "." are stored as they are.
	*/
	synchronized private void loadPreservingOrder(InputStream is ) throws IOException {
		// Scratch buffer handed to unescape for each key and value; unescape allocates its own
		// larger array when a line part is longer.
		char[] convtBuf = new char[1024];
		LCLineReader lr = new LCLineReader(is);
		// Index n holds the full prefix, with trailing '.', that a key with n+1 leading tabs gets
		// prepended.
		List currentKeyPerTabCount = new ArrayList();
		int lastTabCount = 0;
		// Holds the previous line's key as written, without its tabs or rebuilt prefix, so it
		// contains only the parts that line added.
		String unconcatenatedLastKey = "";

		int limit;
        while ((limit = lr.readLine()) >= 0) {
            int keyLen = 0;
            int valueStart = limit;
            boolean hasSep = false;

            boolean precedingBackslash = false;
            // Key ends at the first unescaped '=', ':', space or form feed; a tab does not end it,
            // which keeps the leading tabs inside the key.
            while (keyLen < limit) {
                char c = lr.lineChars[keyLen];
                //need check if escaped.
                if ((c == '=' || c == ':') && !precedingBackslash) {
                    valueStart = keyLen + 1;
                    hasSep = true;
                    break;
                } else if ((c == ' ' || c == '\f') && !precedingBackslash) {
                    valueStart = keyLen + 1;
                    break;
                }
                if (c == '\\') {
                    precedingBackslash = !precedingBackslash;
                } else {
                    precedingBackslash = false;
                }
                keyLen++;
            }
            // Skips spaces and form feeds before the value, plus at most one '=' or ':' when the
            // key was ended by whitespace, so "k = v" and "k v" both give value "v".
            while (valueStart < limit) {
                char c = lr.lineChars[valueStart];
                if (c != ' ' && c != '\f') {
                    if (!hasSep && (c == '=' || c == ':')) {
                        hasSep = true;
                    } else {
                        break;
                    }
                }
                valueStart++;
            }
            String key = unescape(lr.lineChars, 0, keyLen, convtBuf);
            String value = unescape(lr.lineChars, valueStart, limit - valueStart, convtBuf);

            int keyChars = key.length();
            boolean onlyKey = keyChars > 0 && key.charAt(0) == '.';

            // Keys starting with '.' are stored unchanged and reset the depth to zero, so the next
            // tabbed line builds its prefix from this key's parts.
            if (onlyKey) {
                // key starts with ".", just save the key as it is
                put(key, value);
                lastTabCount = 0;
                unconcatenatedLastKey = key;
            } else {
                // count number of tabs
                int tabCnt = 0;
                while ((tabCnt < keyChars) && (key.charAt(tabCnt) == '\t')) tabCnt++;

                key = key.substring(tabCnt);

                // more tabs than last time?
                if (tabCnt > lastTabCount) {
                    // get the previous key, and use it as prefix

                    String keyPrefix = "";
                    if (unconcatenatedLastKey.length() > 0) {
                        keyPrefix = unconcatenatedLastKey;
                    }

                    String[] prevKeys = new String[0];
                    // Example: previous line "a.b.c", this line "\t\td": prevKeys is [a, b, c],
                    // two levels get "a." and "a.b.", and the stored key is "a.b.d".
                    if (keyPrefix.length() > 0) {
                        prevKeys = CommonUtils.split(keyPrefix, ".");
                    }

                    StringBuffer newPrefix = new StringBuffer();
                    int endCnt = tabCnt;
                    // Example continued: after "\tx" (stored as "a.x", depth 1), a line "\t\ty"
                    // starts from level 0's "a.", appends "x." to form "a.x.", and stores "a.x.y".
                    if (lastTabCount > 0) {
                        newPrefix.append((String)currentKeyPerTabCount.get(lastTabCount - 1));
                    }
                    int j = lastTabCount;
                    for (int i = 0; (i < prevKeys.length) && (j < endCnt); i++, j++) {
                        newPrefix.append(prevKeys[i]).append(".");
                        // Overwrites a prefix left over from an earlier branch at the same depth,
                        // or grows the list when this depth is reached for the first time.
                        if (j < currentKeyPerTabCount.size()) {
                            currentKeyPerTabCount.set(j, newPrefix.toString());
                        } else {
                            currentKeyPerTabCount.add(newPrefix.toString());
                        }
                    }

                    // j is the deepest level actually filled; it can be lower than tabCnt when the
                    // previous key has fewer parts than the added tabs.
                    lastTabCount = j;
                    put((String)currentKeyPerTabCount.get(j - 1) + key, value);

                } else {
                    // Same or shallower depth reuses the stored prefix for that many tabs, so
                    // siblings and returns to an outer level need no rebuilding.
                    if (tabCnt > 0) {
                        put((String)currentKeyPerTabCount.get(tabCnt - 1) + key, value);
                    } else {
                        put(key, value);
                    }
                    lastTabCount = tabCnt;
                }
                // Saved without the rebuilt prefix so a deeper next line only appends this line's
                // own parts.
                unconcatenatedLastKey = key;
            }
        }
    }

	/**
	 * Splits the byte stream into logical lines for loadPreservingOrder, decoding each byte as one
	 * ISO-8859-1 char. Unlike the whitespace skipping of standard properties loading, tabs are
	 * kept so the tab depth survives.
	 */
	final class LCLineReader {
		private byte[] inputBuffer = new byte[8192];
		/**
		 * Read directly by loadPreservingOrder after each readLine; only the first count chars
		 * returned by readLine are valid.
		 */
		char[] lineChars = new char[1024];
		private int bufferLength = 0;
		private int bufferPos = 0;

		private InputStream input;

		public LCLineReader(InputStream is) {
            input = is;
        }

		/**
		 * Returns the length of the next logical line in lineChars, or -1 at end of input; blank
		 * lines and lines starting with '#' or '!' are skipped, and a backslash before a line
		 * break joins the next line.
		 */
		final int readLine() throws IOException {
			int cnt = 0;

			boolean skipWhiteSpace = true;
			boolean skipLine = false;
			boolean last = true;
			boolean appendedLineBegin = false;
			boolean precedingBackslash = false;
			// Set after a continued CR so the LF of a CRLF pair is dropped rather than read as an
			// empty line.
			boolean skipLF = false;

			while(true) {
				// check if buffer needs filling
				if (bufferPos >= bufferLength) {
					bufferLength = input.read(inputBuffer);
					bufferPos = 0;
					// At end of input, a partly read line that is not a comment is still returned;
					// otherwise -1 ends the caller's loop.
					if (bufferLength <= 0) {
						// if we are in the process of reading a line,
						// return whats read so far.
						if (cnt != 0 && !skipLine) {
							return cnt;
						}
						return -1;
					}
				}
				// get next byte in buffer
				char c = (char)(0xff & inputBuffer[bufferPos++]);

				// if we are set to skip the LF char, skip it.
				if (skipLF) {
					skipLF = false;
					if (c == '\n') {
						continue;
					}
				}

				if (skipWhiteSpace) {
					// Only spaces and form feeds are skipped at line start, never tabs; after a
					// continuation, appendedLineBegin keeps an immediate line break from being
					// skipped so it ends the line.
					if (c == ' ' || c == '\f' || (!appendedLineBegin && (c == '\r' || c == '\n'))) {
						continue;
					} else {
						skipWhiteSpace = false;
						appendedLineBegin = false;
					}
				}
				if (last) {
					last = false;
					// first char is comment char.
					if (c == '#' || c == '!') {
						skipLine = true;
						continue;
					}
				}

				if (c == '\n' || c == '\r') {
					// A terminator after real content either ends the line or, after an odd
					// backslash, is a continuation; a terminator on an empty or comment line
					// resets state for the next line.
					if ( !skipLine && cnt != 0) {
						// if escape is true, we want to ignore the newline
						if (bufferPos >= bufferLength) {
							bufferLength = input.read(inputBuffer);
							bufferPos = 0;
							if (bufferLength <= 0) {
								return cnt;
							}
						}
						if (precedingBackslash) {
							// ignore this char and continue on
							cnt--;
							skipWhiteSpace = true;
							appendedLineBegin = true;
							precedingBackslash = false;

							if (c == '\r') {
								// ignore if LF too
								skipLF = true;
							}
						} else {
							return cnt;
						}
					} else {
						// keep skipping if we see at the beginning of the line
						last = true;
						skipLine = false;
						skipWhiteSpace = true;
						cnt = 0;
					}
				} else {
					lineChars[cnt++] = c;
					// Doubles the line buffer when full; if doubling overflows int, the size is
					// clamped to Integer.MAX_VALUE.
					if (cnt == lineChars.length) {
						int newLength = lineChars.length * 2;
						if (newLength < 0) {
							newLength = Integer.MAX_VALUE;
						}
						char[] temp = new char[newLength];
						System.arraycopy(lineChars, 0, temp, 0, lineChars.length);
						lineChars = temp;
					}
					// Tracks backslash parity: "\\\\" is a literal backslash, so a newline after
					// it ends the line instead of continuing it.
					if (c == '\\') {
						precedingBackslash = !precedingBackslash;
					} else {
						precedingBackslash = false;
					}
				}
			}
		}
	}


	private static String unescape(char[] theString, int off, int len, char[] convtBuf) {
	    if (convtBuf.length < len) {
	        // Replaces only the local reference, so the caller's buffer stays at its size and the
	        // next call may allocate again.
	        convtBuf = new char[len];
	    }
	    char aChar;
	    char[] out = convtBuf;
	    int outLen = 0;
	    int end = off + len;

	    while (off < end) {
	        aChar = theString[off++];
	        if (aChar == '\\') {
	            aChar = theString[off++];
	            if(aChar == 'u') {
	                // Read the xxxx
	                int value = 0;
	                for (int i = 0; i < 4; i++) {
	                    aChar = theString[off++];
	                    switch (aChar) {
	                      case '0': case '1': case '2': case '3': case '4':
	                      case '5': case '6': case '7': case '8': case '9':
	                         value = (value << 4) + aChar - '0';
	                         break;
	                      case 'a': case 'b': case 'c':
	                      case 'd': case 'e': case 'f':
	                         value = (value << 4) + 10 + aChar - 'a';
	                         break;
	                      case 'A': case 'B': case 'C':
	                      case 'D': case 'E': case 'F':
	                         value = (value << 4) + 10 + aChar - 'A';
	                         break;
	                      default:
	                              throw new IllegalArgumentException(
	                                           "Malformed \\uxxxx encoding.");
	                    }
	                }
	                out[outLen++] = (char)value;
	            } else {
	                if (aChar == 't') aChar = '\t';
	                else if (aChar == 'r') aChar = '\r';
	                else if (aChar == 'n') aChar = '\n';
	                else if (aChar == 'f') aChar = '\f';
	                out[outLen++] = aChar;
	            }
	        } else {
	            out[outLen++] = aChar;
	        }
	    }
	    return new String (out, 0, outLen);
	}

	public LCSessionProperties ( String loadString ) {
		loadFromString ( loadString );
	}

	/**
	 * Returns a new sorted Vector copy of the keys in natural String order; every key must be a
	 * String or the cast fails.
	 */
	synchronized public Collection getSortedKeys ( ) {
		Enumeration en = super.keys ( );
		Vector vec = new Vector ( );
		while ( en.hasMoreElements ( ) ) {
			String key = ( String ) en.nextElement ( );
			vec.add ( key );
		}
		Collections.sort ( vec );
		return vec;
	}

	private void loadFromString ( String _loadString ) {
		if ( _loadString == null )
			return;
		// Splits on '#' and keeps only tokens whose first '=' is past index 0; "a=1#b=x%23y" gives
		// a=1 and b=x#y, while tokens like "=v" or "text" are skipped.
		StringTokenizer _elements = new StringTokenizer ( _loadString, "#" );
		while ( _elements.hasMoreTokens ( ) ) {
			String element = _elements.nextToken ( );
			int equalIndex = element.indexOf ( '=' );
			if ( equalIndex > 0 ) {
				setProperty ( element.substring ( 0, equalIndex ), element.substring ( equalIndex + 1 ).replaceAll ( "%23", "#" ) );
			}
		}
	}

	@Override
	synchronized public Object setProperty ( String _key, String _value ) {
		// Null key or value is ignored and returns null, which also avoids the
		// NullPointerException Hashtable would throw.
		if ( _key == null || _value == null ) {
			return null;
		} else {
			// Only the key is trimmed; values keep their spaces, and the getters trim them on read
			// instead.
			_key = _key.trim ( );
			return super.setProperty ( _key, _value );
		}
	}

	public final void setDouble ( String key, double value ) {
		setProperty ( key, String.valueOf ( value ) );
	}

	public final void setFloat ( String key, float value ) {
		setProperty ( key, String.valueOf ( value ) );
	}

	public final void setInt ( String key, int value ) {
		setProperty ( key, String.valueOf ( value ) );
	}

	public final void setLong ( String key, long value ) {
		setProperty ( key, String.valueOf ( value ) );
	}

	public final void setBoolean ( String key, boolean value ) {
		setProperty ( key, String.valueOf ( value ) );
	}

	public final void setColor ( String key, Color color ) {
		if ( color != null ) {
			// Writes "(r,g,b)"; alpha is not stored.
			setProperty ( key, "(" + color.getRed ( ) + "," + color.getGreen ( ) + "," + color.getBlue ( ) + ")" );
		}
	}

	public final void setDimension ( String key, Dimension dim ) {
		if ( dim != null ) {
			// Written as "width,height", the form getDimension expects.
			setProperty ( key, dim.width + "," + dim.height );
		}
	}

	public final void setPoint ( String key, Point point ) {
		if ( point != null ) {
			setProperty ( key, point.x + "," + point.y );
		}
	}

	public final void setFont ( String key, Font font ) {
		if ( font != null ) {
			// Style is Font.getStyle's int, so a bold 12-point "Dialog" font is written as
			// "Dialog,1,12".
			setProperty ( key, font.getName ( ) + "," + font.getStyle ( ) + "," + font.getSize ( ) );
		}
	}

	public final void setDateTime ( String key, DateTime dateTime ) {
		if ( dateTime != null ) {
			// Date and time are written as two comma-separated parts, the shape getDateTime splits
			// and parses with the same patterns.
			DateTimeFormat format = new DateTimeFormat ( "MM/DD/YYYY", "HH:MM:SS" );
			setProperty ( key, format.formatDate ( dateTime ) + "," + format.formatTime ( dateTime ) );
		}
	}

	public final void setObject ( String key, Object value ) {
		if ( value != null ) {
			setProperty ( key, String.valueOf ( value ) );
		}
	}

	public final double getDouble ( String key, double defaultValue ) {
		// Missing or unparsable values, after trimming, return defaultValue; the same holds for
		// getFloat, getInt and getLong.
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			try {
				return Double.parseDouble ( value );
			} catch ( NumberFormatException e ) {}
		}
		return defaultValue;
	}

	public final float getFloat ( String key, float defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			try {
				return Float.parseFloat ( value );
			} catch ( NumberFormatException e ) {}
		}
		return defaultValue;
	}

	public final int getInt ( String key, int defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			try {
				return Integer.parseInt ( value );
			} catch ( NumberFormatException e ) {}
		}
		return defaultValue;
	}

	public final long getLong ( String key, long defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			try {
				return Long.parseLong ( value );
			} catch ( NumberFormatException e ) {}
		}
		return defaultValue;
	}

	public final boolean getBoolean ( String key ) {
		String value = getTrimmedProperty ( key );
		// Only "true", "yes" or "1" in any case count as true; any other text or a missing key
		// gives false.
		return ( "true".equalsIgnoreCase ( value ) || "yes".equalsIgnoreCase ( value ) || "1".equalsIgnoreCase ( value ) );
	}

	public final boolean getBoolean ( String key, boolean defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			// A present but unrecognized value gives false, not defaultValue; the default only
			// applies when the key is missing.
			return ( "true".equalsIgnoreCase ( value ) || "yes".equalsIgnoreCase ( value ) || "1".equalsIgnoreCase ( value ) );
		} else {
			return ( defaultValue );
		}
	}

	public final Color getColor ( String key, Color defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			try {
				// A plain integer such as "16711680" is read as packed RGB through Color(int),
				// which makes the color opaque.
				int i = Integer.parseInt ( value );
				return new Color ( i );
			} catch ( NumberFormatException nfe ) {
				// Not a plain number, let StringToColor parse it
				try {
					// Any exception from StringToColor falls through to defaultValue.
					return StringToColor.parseColor ( value );
				} catch ( Exception e ) {}
			}
		}
		return defaultValue;
	}

	public final Dimension getDimension ( String key, Dimension defaultValue ) {
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			String[] vals = CommonUtils.split ( value, "," );
			// Needs exactly two comma-separated parts that both pass CommonUtils.isInteger, as
			// setDimension writes them.
			if ( vals.length == 2 ) {
				if ( CommonUtils.isInteger ( ( Object ) vals[0] ) && CommonUtils.isInteger ( ( Object ) vals[1] ) ) {
					return new Dimension ( CommonUtils.toInt ( ( Object ) vals[0], 0 ), CommonUtils.toInt ( ( Object ) vals[1], 0 ) );
				}
			}
		}
		return defaultValue;
	}

	public final Point getPoint ( String key ) {
		// There is no caller default here; a missing or malformed value gives a new Point(0, 0).
		Point defaultPoint = new Point ( 0, 0 );
		String value = getTrimmedProperty ( key );
		if ( value != null ) {
			String[] vals = CommonUtils.split ( value, "," );
			if ( vals.length == 2 ) {
				if ( CommonUtils.isInteger ( ( Object ) vals[0] ) && CommonUtils.isInteger ( ( Object ) vals[1] ) ) {
					return new Point ( CommonUtils.toInt ( ( Object ) vals[0], 0 ), CommonUtils.toInt ( ( Object ) vals[1], 0 ) );
				}
			}
		}
		return defaultPoint;
	}

	public final Font getFont ( String key, Font defaultValue ) {
		String value = getTrimmedProperty ( key );
		// The trimmed value may be null when the key is missing; FontManager decides whether
		// defaultValue is returned.
		return FontManager.getInstance ( ).parseFont ( value, defaultValue );
	}

	public final DateTime getDateTime ( String key, DateTime defaultValue ) {
		String value = getTrimmedProperty ( key );
		String[] vals = CommonUtils.split ( value, "," );
		// Only the date and time format exceptions are caught; in those cases, or without exactly
		// two parts, defaultValue is returned.
		if ( ( vals != null ) && vals.length == 2 ) {
			DateTimeFormat format = new DateTimeFormat ( "MM/DD/YYYY", "HH:MM:SS" );
			try {
				return DateTimeParser.parse ( vals[0], vals[1], format );
			} catch ( DateTimeParser.DateFormatException dfe ) {
			} catch ( DateTimeParser.TimeFormatException tfe ) {
			}
		}
		return defaultValue;
	}

	/**
	 * Convert a nibble to a hex character
	 * @param   nibble  the nibble to convert.
	 */
	private static char toHexDigit ( int nibble ) {
		// Masks to the low four bits, so any int maps to one of the 16 digits.
		return HEX_DIGITS[nibble & 0xF];
	}

    /**
     * Writes key or value text so the loaders read it back unchanged: chars 62 to 126 pass except
     * the backslash, which is doubled, and separators, comment marks, control chars and non-ASCII
     * chars get backslash escapes.
     */
    private static String escape ( String key, boolean isKey ) {
		int len = key.length ( );
		// Starts with room for every char to be escaped once; if len*2 overflows, capacity is
		// clamped to Integer.MAX_VALUE.
		int bufLen = len * 2;
		if ( bufLen < 0 ) {
			bufLen = Integer.MAX_VALUE;
		}
		StringBuffer outBuffer = new StringBuffer ( bufLen );

		for ( int x = 0; x < len; x++ ) {
			char aChar = key.charAt ( x );
			// Handle common case first, selecting largest block that
			// avoids the specials below
			if ( ( aChar > 61 ) && ( aChar < 127 ) ) {
				if ( aChar == '\\' ) {
					outBuffer.append ( '\\' );
					outBuffer.append ( '\\' );
					continue;
				}
				outBuffer.append ( aChar );
				continue;
			}
			switch ( aChar ) {
				case ' ':
					// A space is escaped everywhere in a key, but in a value only at index 0,
					// where the loader would otherwise skip it as leading whitespace.
					if ( ( x == 0 ) || isKey ) {
						outBuffer.append ( '\\' );
					}
					outBuffer.append ( ' ' );
					break;
				case '\t':
					outBuffer.append ( '\\' );
					outBuffer.append ( 't' );
					break;
				case '\n':
					outBuffer.append ( '\\' );
					outBuffer.append ( 'n' );
					break;
				case '\r':
					outBuffer.append ( '\\' );
					outBuffer.append ( 'r' );
					break;
				case '\f':
					outBuffer.append ( '\\' );
					outBuffer.append ( 'f' );
					break;
				case '=': // Fall through
				case ':': // Fall through
				case '#': // Fall through
				case '!':
					outBuffer.append ( '\\' );
					outBuffer.append ( aChar );
					break;
				default:
					if ( ( aChar < 0x0020 ) || ( aChar > 0x007e ) ) {
						outBuffer.append ( '\\' );
						outBuffer.append ( 'u' );
						outBuffer.append ( toHexDigit ( ( aChar >> 12 ) & 0xF ) );
						outBuffer.append ( toHexDigit ( ( aChar >> 8 ) & 0xF ) );
						outBuffer.append ( toHexDigit ( ( aChar >> 4 ) & 0xF ) );
						outBuffer.append ( toHexDigit ( aChar & 0xF ) );
					} else {
						outBuffer.append ( aChar );
					}
			}
		}
		return outBuffer.toString ( );
	}

/**
	 * Write a line
	 */
	private static void writeLine ( BufferedWriter bw, String line ) throws IOException {
		bw.write ( line );
		bw.newLine ( );
	}

	/**
		 * Sort the keys and write as a hierarchy, keeping track of tabs / prefixes
	 */
	synchronized private void storeHierarchical( OutputStream out, String header ) throws IOException {
		BufferedWriter bw = new BufferedWriter ( new OutputStreamWriter ( out, "8859_1" ) );
		// The timestamp line starts with '#', so LCLineReader skips it as a comment.
		writeLine (bw,  "#" + new Date ( ).toString ( ) );
		// Parts of the previous key, compared with the current key to count shared leading parts;
		// grown below when a key has more parts.
		String previousKeys[] = new String[10];
		int previousKeyCnt = 0;
		// Sorting places keys with a common prefix next to each other, which lets the shared parts
		// be written as tabs.
		Collection sortedKeys = getSortedKeys ( );
		for ( Iterator it = sortedKeys.iterator ( ); it.hasNext ( ); ) {
			String _key = ( String ) it.next ( );
			String key = LCSessionProperties.escape ( _key, true );
			boolean startWithTab = ( key.length ( ) > 0 && key.charAt ( 0 ) == '.' );
			String value = CommonUtils.stringOrDefault ( get ( _key ), "" );
			value = LCSessionProperties.escape ( value, false );
			// Splitting happens after escaping, which does not touch '.', so parts are cut at
			// every dot of the raw key.
			String[] keys = CommonUtils.split ( key, "." );
			int i = 0;
			StringBuffer tabKeys = new StringBuffer ( );
			// One tab is added for each leading part equal to the same part of the previous key;
			// "a.b.d" after "a.b.c" gives two tabs and only "d" is written.
			while ( ( ( i < previousKeyCnt ) && ( i < keys.length ) ) && ( keys[i].equals ( previousKeys[i] ) ) ) {
				tabKeys.append ( '\t' );
				i++;
			}
			previousKeyCnt = keys.length;
			if( previousKeys.length < previousKeyCnt ) {
				// Grows to the new part count plus ten and copies the old parts, since the loop
				// below stores this key's parts for the next comparison.
				String tempKeys [] = new String [previousKeyCnt + 10];
				System.arraycopy ( previousKeys, 0, tempKeys, 0, previousKeys.length );
				previousKeys = tempKeys;
			}
			int firstNewPart = i;
			while ( i < previousKeyCnt ) {
				previousKeys[i] = keys[i];
				// A dot goes between written parts, not before the first one, except that a key
				// starting with '.' keeps its leading dot so the loader stores it as it is.
				if ( i > firstNewPart || ( startWithTab && i == 0 ) ) {
					tabKeys.append ( '.' );
				}
				tabKeys.append ( keys[i] );
				i++;
			}
			key = tabKeys.toString ( );
			writeLine ( bw, key + "=" + value );
		}
		bw.flush ( );
	}

	public final String toHierarchicalString ( ) {
		try {
			StringOutputStream output = new StringOutputStream ( );
			// Writes into an in-memory stream; on IOException the error is logged and an empty
			// string is returned.
			storeHierarchical ( output, null );
			return output.toString ( );
		} catch ( IOException ioe ) {
			Debug.logUnwrapped ( ioe );
		}
		return "";
	}

	public final String toStoreString ( ) {
		try {
			StringOutputStream output = new StringOutputStream ( );
			// Uses the inherited store, so the result is the standard escaped properties format
			// with its timestamp comment.
			store ( output, null );
			return output.toString ( );
		} catch ( IOException ioe ) {
			Debug.logUnwrapped ( ioe );
		}
		return "";
	}

	/** Returns a new instance with all keys that start with 'prefix' and
		 * are thus cut of of part of the key that matches.
	 */
	public final LCSessionProperties getSubProperties ( String prefix ) {
		LCSessionProperties _newProperties = new LCSessionProperties ( );
		Set _keyValuePairs = entrySet ( );
		Iterator _iterator = _keyValuePairs.iterator ( );
		int _prefixLength = prefix.length ( );
		while ( _iterator.hasNext ( ) ) {
			Map.Entry _entry = ( Map.Entry ) _iterator.next ( );
			String _key = ( String ) _entry.getKey ( );
			// Matching keys lose the prefix: with prefix "win.", "win.width" becomes "width", and
			// a key equal to the prefix becomes the empty key.
			if ( _key.startsWith ( prefix ) ) {
				String value = ( String ) _entry.getValue ( );
				// Goes through setProperty, so the shortened key is also trimmed.
				_newProperties.setProperty ( _key.substring ( _prefixLength ), value );
			}
		}
		return _newProperties;
	}

	/** Returns the values of all keys that end with 'suffix'.
	 */
	public final Collection getValuesWithSuffix ( String suffix ) {
		ArrayList _newProperties = new ArrayList ( );
		Set _keyValuePairs = entrySet ( );
		Iterator _iterator = _keyValuePairs.iterator ( );
		// Values come in the table's iteration order, which is not sorted.
		while ( _iterator.hasNext ( ) ) {
			Map.Entry _entry = ( Map.Entry ) _iterator.next ( );
			String _key = ( String ) _entry.getKey ( );
			if ( _key.endsWith ( suffix ) ) {
				String value = ( String ) _entry.getValue ( );
				_newProperties.add ( value );
			}
		}
		return _newProperties;
	}


	public final LCSessionProperties copy() {
		LCSessionProperties copy = new LCSessionProperties();
		// A new table over the same key and value objects; putAll skips setProperty, so keys are
		// copied without trimming.
		copy.putAll( this );
		return copy;
	}

	public final void addAll ( Properties props ) {
		// Puts entries directly, skipping the trimming and null filtering of setProperty.
		putAll ( props );
	}

	public final void addAllWithPrefix ( Properties props, String prefix ) {
		//test, do we have properties to enter?
		if ( props != null ) {
			for ( Iterator it = props.entrySet ( ).iterator( ); it.hasNext ( ); ) {
				Map.Entry entry = ( Map.Entry ) it.next ( );
				// Each key is prefixed and then trimmed by setProperty; values are stored through
				// toString.
				setProperty ( prefix + entry.getKey ( ), entry.getValue ( ).toString ( ) );
			}

		}
	}

	@Override
	public final boolean equals ( Object obj ) {
		if ( obj instanceof LCSessionProperties ) {
			LCSessionProperties objProperties = (LCSessionProperties) obj;

			// Equal when both hold the same number of entries and each key here maps to an equal
			// value there, which with equal sizes means the same mapping.
			if ( entrySet ( ).size ( ) == objProperties.entrySet ( ).size ( ) ) {
				for ( Iterator it = entrySet ( ).iterator ( ); it.hasNext ( ); ) {

					Map.Entry pair = ( Map.Entry ) it.next ( );

					String pairKey = ( String ) pair.getKey ( );
					String pairValue = ( String ) pair.getValue ( );

					if ( objProperties.containsKey ( pairKey ) ) {
						if ( pairValue != null && pairValue.equals ( objProperties.get ( pairKey ) ) ) {
							continue;
						}

						return false;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	public final void removeProperty ( String key ) {
		remove ( key );
	}

	public void removeKeysWithPrefix ( String prefix ) {
		Iterator it = entrySet ( ).iterator ( );
		while ( it.hasNext ( ) ) {
			Map.Entry e = ( Map.Entry ) it.next ( );
			String key = (String ) e.getKey ( );
			if ( key.startsWith ( prefix ) ) {
				// Removing through the iterator keeps the iteration valid while entries are
				// deleted.
				it.remove ( );
			}
		}
	}

	public String getTrimmedProperty(String key) {
		String value = super.getProperty( key );
		// Trims the value but not the key lookup; a missing key returns null.
		if( value != null ) return value.trim();
		return value;
	}

	public String getPropertiesAsString() {
		Set keys = keySet();
		// TreeSet sorts the keys so output order does not depend on the hash table's order.
		Set sortedKeys = new TreeSet();
		for( Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
			sortedKeys.add(iterator.next());
		}
		StringBuffer buf = new StringBuffer();
		for( Iterator iterator = sortedKeys.iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			// Values are written as they are, with no escaping, one "key=value" line each.
			buf.append(key).append("=").append(get(key)).append("\n");
		}
		return buf.toString();
	}

	public String getPropertiesAsStateString() {
		String str = getPropertiesAsString();
		// '#' is replaced before newlines, so the '#' added as line separators is not escaped;
		// "a=x#y\nb=2\n" becomes "a=x%23y#b=2#", which loadFromString reads back.
		str = str.replaceAll("#","%23").replaceAll("\n", "#");
		return str;
	}

	public final Set getSetProperty(String key) {
		// LinkedHashSet keeps first-seen order and drops repeats, so "a,b,a" gives [a, b].
		Set strSet = new LinkedHashSet();
		if( containsKey(key) ) {
			String valuesStr = getProperty(key);
			// Parts are not trimmed, and String.split drops trailing empty parts, so "a,b," gives
			// [a, b].
			String[] values = valuesStr.split(",");
			for( String value : values)
				strSet.add(value);
		}
		return strSet;
	}

}
