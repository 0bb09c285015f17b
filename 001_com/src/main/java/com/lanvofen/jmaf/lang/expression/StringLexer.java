/*
 * Splits an expression string into tokens one at a time. The constructor strips one leading '=',
 * zero-pads decimals such as '.5', and reads the first token; each advance() then replaces the
 * current token and its type code. The fields pos, token and tokenType are the cursor state shared
 * by advance, the getters, dump and the number lookahead. Type codes are 0 identifier, 1 number, 2
 * single-character command, 3 string and 4 end of input.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;

import java.io.PrintWriter;

public class StringLexer implements Lexer {
	private Logger log = Logger.getLogger(StringLexer.class);

	/**
	 * Holds the padded text, so dump prints and counts columns against it rather than against the
	 * caller's string.
	 */
	private String text;

	/**
	 * Index of the next unread character; after advance it points just past the current token.
	 */
	private int pos;

	private String token;

	private int tokenType;

	public StringLexer(String text) {
		this.pos = 0;
		this.text = padLeadingDecimals(text);
		advance();
	}

	/**
	 * Inserts '0' before each '.' that is not preceded by a letter or digit and is followed by a
	 * digit, e.g. '=.5+x.5' becomes '0.5+x.5' while the '.' after 'x' is left alone.
	 */
	private static String padLeadingDecimals(String text) {
		String paddedText = text;
		if (paddedText.startsWith("="))
			paddedText = paddedText.substring(1);
		int decimalOffset = paddedText.indexOf('.');
		while (decimalOffset >= 0) {
			if (!(decimalOffset != 0 && Character
					.isLetterOrDigit(paddedText.charAt(decimalOffset - 1)))
					&& paddedText.length() > decimalOffset + 1
					&& Character.isDigit(paddedText.charAt(decimalOffset + 1))) {
				paddedText = paddedText.substring(0, decimalOffset) + '0'
						+ paddedText.substring(decimalOffset);
				// Moves onto the shifted '.', so the next search starts after it rather than
				// finding the same '.' again.
				decimalOffset++;
			}
			decimalOffset = paddedText.indexOf('.', decimalOffset + 1);
		}
		return (paddedText);
	}

	public final void advance() {
		while (pos != text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;

		// At the end of the text the token is empty with type 4, and later advance calls keep
		// returning that.
		if (pos == text.length()) {
			tokenType = 4; // end of input
			token = "";
		} else {
			char firstChar = text.charAt(pos++);
			token = "" + firstChar;

			// pos is already past firstChar here, so the lookahead starts at the next character:
			// '12+' lexes as a number, but '12abc' falls through to the identifier branch.
			if (isNumberPrefix(firstChar)) {
				tokenType = 1; // number
				while (pos != text.length() && Character.isDigit(text.charAt(pos)))
					token += text.charAt(pos++);
				// Only one '.' is taken, so '1.2.3' yields '1.2' and leaves '.3' for the following
				// tokens.
				if (pos != text.length() && text.charAt(pos) == '.') {
					token += '.';
					pos++;
					while (pos != text.length() && Character.isDigit(text.charAt(pos)))
						token += text.charAt(pos++);
				}
			} else if (firstChar == '\'') {
				// The quotes are dropped from the token and there is no escape, so a quoted
				// identifier cannot contain a quote.
				tokenType = 0; // identifier
				token = "";
				while (pos != text.length() && text.charAt(pos) != '\'')
					token += text.charAt(pos++);
				if (pos == text.length())
					throw new InterpreterException("Unterminated quoted identifier constant",
							this);
				// Skips the closing quote.
				pos++;
			} else if (Character.isLetterOrDigit(firstChar) || firstChar == '%'
					|| firstChar == '$') {
				boolean isPersistentVar = false;
				if (firstChar == '$')
					isPersistentVar = true;
				tokenType = 0; // identifier
				// A digit is included only when its digit run is followed by a letter, so 'a1b'
				// stays whole while 'abc12' stops at '1'.
				while (pos != text.length()
						&& (((Character.isLetterOrDigit(text.charAt(pos)) && !isNumberPrefix(text
								.charAt(pos))) || text.charAt(pos) == '\'')))
					token += text.charAt(pos++);
				// Collect the trailing digits and count them
				int dateOffsetCount = 0;
				// For 'abc12' this adds '12' with a count of 2.
				while (pos != text.length() && Character.isDigit(text.charAt(pos))) {
					token += text.charAt(pos++);
					dateOffsetCount++;
				}
				// A '!' suffix is only taken after at most two trailing digits
				if (dateOffsetCount <= 2)
					if (pos != text.length() && text.charAt(pos) == '!') {
						// 'abc12!' keeps the '!', while 'abc123!' leaves '!' to be lexed as a
						// separate command token.
						token += text.charAt(pos);
						pos++;
					}
				// Optional ';' clause of letters, digits and semicolons
				if (pos != text.length() && text.charAt(pos) == ';') {
					token += text.charAt(pos);
					pos++;
					while (pos != text.length()
							&& (Character.isDigit(text.charAt(pos))
									|| Character.isLetter(text.charAt(pos)) || text.charAt(pos) == ';'))
						token += text.charAt(pos++);
				}
				// '$' identifiers take one more character and the letters and
				// digits after it
				if (pos != text.length() && isPersistentVar) {
					// The next character is taken whatever it is, so '$x.y' lexes as one token
					// '$x.y'.
					token += text.charAt(pos);
					pos++;
					while (pos != text.length()
							&& (Character.isDigit(text.charAt(pos))
									|| Character.isLetter(text.charAt(pos))))
						token += text.charAt(pos++);
				}
			} else if (firstChar == '"') {
				// Quotes are stripped and there are no escapes; an unterminated string throws.
				tokenType = 3; // string
				token = "";
				while (pos != text.length() && text.charAt(pos) != '"')
					token += text.charAt(pos++);
				if (pos == text.length())
					throw new InterpreterException("Unterminated string constant", this);
				pos++;
			} else
				tokenType = 2; // single-character command
		}
	}

	/**
	 * token is set by the constructor's advance call, so the assertion holds from construction on.
	 */
	public String getCurrentToken() {
		if (Debug.assertsEnabled)
			Debug.assertTrue(token != null);
		return (token);
	}

	public int getCurrentTokenType() {
		if (Debug.assertsEnabled)
			Debug.assertTrue(token != null);
		return (tokenType);
	}

	public final void dump(PrintWriter optionalWriter) {
		// The start column is pos minus the stored token length; after lexing 'a+bc' the token
		// 'bc' with pos 4 gives column 2.
		int itemStartPos = pos - token.length();
		StringBuilder buf = new StringBuilder();

		buf.append("Column: " + itemStartPos).append('\n');
		buf.append(text).append('\n');
		for (int i = 0; i < itemStartPos; i++)
			buf.append(' ');
		buf.append('^');

		if (optionalWriter != null)
			optionalWriter.println(buf);
		else
			log.info(buf.toString());
	}

	/**
	 * Returns true only if c is a digit and the digits following it are not
	 * directly followed by a letter.
	 */
	private boolean isNumberPrefix(char c) {
		if (Character.isDigit(c)) {
			// Scans from pos, not from c's own index: in advance pos is just past c, and in the
			// identifier loop pos is c itself.
			for (int i = pos; i < text.length(); i++) {
				char lookAhead = text.charAt(i);
				if (Character.isLetter(lookAhead))
					return (false);
				if (!Character.isDigit(lookAhead))
					return (true);
			}
			// A digit run that reaches the end of the text counts as a number.
			return (true);
		}
		return (false);
	}

}
