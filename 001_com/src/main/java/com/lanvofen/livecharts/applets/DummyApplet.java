/*
 * Swing applet whose getWidth returns the superclass width unchanged.
 */
package com.lanvofen.livecharts.applets;

import javax.swing.JApplet;

public class DummyApplet extends JApplet {
	@Override
	public int getWidth() {
	    int w = super.getWidth();
		return w;
	}
}
