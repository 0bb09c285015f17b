/*
 * A text field that accepts only text CommonUtils.isLong accepts, up to maxLength characters. It
 * does this by swapping in a PlainDocument that filters each insertion. The initial text is set
 * after the swap, so it passes the same filter.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.common.CommonUtils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public final class LCIntegerField extends LCTextField {

	private Document document;

	public LCIntegerField() {
		this("", 10, 10);
	}

	public LCIntegerField(final int columns) {
		this("", columns, 10);
	}

	public LCIntegerField(final String text) {
		this(text, 10, 10);
	}

	public LCIntegerField(String text, int columns, final int maxLength) {
		super(text, columns);

		getDocument();
		// drops input rejected by CommonUtils and truncates to maxLength
		document = new PlainDocument() {

			public final void insertString(final int offs, String str, final AttributeSet a)
					throws BadLocationException {

				if (!CommonUtils.isLong((Object) str)) {
					str = "";
				} else if (getLength() + str.length() > maxLength) {
					// For example, with maxLength 10, 8 characters present and "123" inserted,
					// only "12" is kept.
					str = str.substring(0, maxLength - getLength());
				}

				super.insertString(offs, str, a);
			}
		};

		if (getDocument() != document) {
			setDocument(document);
		}
		setText(text);
	}
}
