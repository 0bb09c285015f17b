/*
 * Calls that ChameleonPanel forwards for painting, sizing, refresh and disposal.
 */
package com.lanvofen.util.awt;

import com.lanvofen.util.Disposable;

import java.awt.Dimension;
import java.awt.Graphics;

public interface PanelImpl extends Disposable {
	void paint2(Graphics g);

	Dimension getPreferredSizeImpl();
	
	Dimension getMinimumSizeImpl();
	
	void refresh();
}
