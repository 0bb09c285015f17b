/*
 * Password field that uses the LC controls border and reports a preferred height of 16 pixels,
 * while keeping the width JPasswordField computes from its columns or text.
 */
package com.lanvofen.livecharts.common;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

/** 
 * Password field with the LC controls border and a fixed height.
 */
public final class LCPasswordField extends JPasswordField {
	public LCPasswordField() {
		initComponent();
	}

	public LCPasswordField(final int i) {
		super(i);
		initComponent();
	}

	public LCPasswordField(final String s) {
		super(s);
		initComponent();
	}

	public LCPasswordField(final String s, final int i) {
		super(s, i);
		initComponent();
	}

	/**
	 * Runs last in each of the four constructors, after the JPasswordField setup, so every
	 * instance gets the border.
	 */
	private void initComponent() {
		setBorder(new LCControlsBorder());

		addKeyListener(new KeyAdapter() {
			public final void keyPressed(final KeyEvent keyevent) {
				keyevent.getKeyCode();
			}
		});		
	}

	public final Dimension getPreferredSize() {
        final Dimension dimension = super.getPreferredSize();
        return new Dimension(dimension.width, 16);		
	}
}
