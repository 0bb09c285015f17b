/*
 * Separator that always paints as a horizontal groove: a grey line with a white line directly
 * beneath it.
 */
package com.lanvofen.livecharts.common;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * Horizontal line to separate items. 
 */
public final class LCSeparator extends JSeparator {
    
    /**
     * Default constructor 
     */
    public LCSeparator() {
        initUi();        
    }
    
    /**
     * Constructor 
     * @param i orientation
     */
    public LCSeparator(final int i) {
        super(i);
        initUi();        
    }

    /**
     * Set UI for separator
     */
    private void initUi() {
		// The instance initializer sets the colours that BasicSeparatorUI keeps in its protected
		// fields. paint() then draws at y=2 and y=3 across the full width, whatever the
		// orientation.
		setUI(new BasicSeparatorUI() {
            {
                highlight = new Color(255, 255, 255);
                shadow = new Color(145, 145, 145);
            }

            public void paint(final Graphics g, final JComponent c) {
				final int w = c.getWidth();
				g.setColor(shadow);
				g.drawLine(0, 2, w - 1, 2);
				g.setColor(highlight);
				g.drawLine(0, 3, w - 1, 3);
			}
		});
    }    
}
