package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Custom implementation of JPanel which inherits the
 * look and feel and configuration of other LC controls.
 */
public class LCPanel extends JPanel implements PrinterFriendlyComponent {
	/**
	 * property to remember if component is currently being printed
	 */
	boolean printing = false;

	/**
	 * Property to control if the component control should adhere 
	 * to printerFriendly background.
	 */
	protected boolean printerFriendly = false;
	
	/**
	 * Property to hold the printerFriendly background color that should be
	 * used when printerfriendly is enabled.
	 */
	protected Color printerFriendlyBackground = PrintUtils.white;

	/**
	 * constructor
	 */
	public LCPanel() {
		// Every constructor installs the custom UI, so the background always comes from the
		// panel's own colour rules.
		onAction();
	}

	/** constructor */
	public LCPanel(final boolean blk) {
		super(blk);
		onAction();
	}

	/** constructor */
	public LCPanel(final LayoutManager layoutmanager, final boolean blk) {
		super(layoutmanager, blk);
		onAction();
	}

	/** constructor */
	public LCPanel(final LayoutManager layoutmanager) {
		super(layoutmanager);
		onAction();
	}
	
	/**
     * Expects a boolean value to indicate whether this component is printer
     * friendly or not. If it is set to printerfriendly, the background colour
     * will change to the specified colour when printing.
     * 
     * @param isPrinterFriendly true to print with the printer friendly background
     */
	public void setPrinterFriendly(boolean isPrinterFriendly) {
		this.printerFriendly = isPrinterFriendly;
	}
	
	/**
     * Returns whether this component is to be printed with the
     * printer friendly setting on.
     * 
     * @return true if the component is printerfriendly, false if not
     */
	public boolean isPrinterFriendly() {
		return printerFriendly;
	}
	
	/**
     * Gets the background colour used when the component is set to be printer
     * friendly.
     * 
     * @return Background colour
     */
	public Color getPrinterFriendlyBackground() {
		return printerFriendlyBackground;
	}
	
	/**
     * Sets the background colour to be used when the component is set to be printer
     * friendly.
     * 
     * @param bgcolor Background colour
     */
	public void setPrinterFriendlyBackground(Color bgcolor) {
		this.printerFriendlyBackground=bgcolor;
	}

	/**
	 * return panel background of dialogs
	 */
	protected Color getBackgroundColor() {
		// Read on every paint, so a theme change takes effect on the next repaint.
		LCProperties lcproperties = LCProperties.getInstance();
		return lcproperties.getColor("UI_DIALOG_BG");
	}

	/**
	 * Set custom UI.
	 */
	private void onAction() {
		setUI(new BasicPanelUI() {
			public void update(final Graphics g, final JComponent c) {
				if (c.isOpaque()) {
					// The printer-friendly colour is used only during printComponent and only when
					// printerFriendly is set. Otherwise the dialog colour from LCProperties is
					// used and getBackground() is ignored.
					Color bgC = (printing && printerFriendly)?printerFriendlyBackground:getBackgroundColor();					
					g.setColor(bgC);
					g.fillRect(0, 0, c.getWidth(), c.getHeight());
				}
				paint(g, c);
			}
		});
	}
	
	 /**
     * To support printerfriendly printing, the background colour is
     * temporarily replaced by the printer friendly background while printing.
     * 
     * @param g Graphics object, handles drawing for print.
     */
    protected void printComponent(Graphics g)
    {
    	// Set before painting so the UI delegate's update picks the printer-friendly colour.
    	printing = true;
        // Captured before the swap so the finally block can restore it even if printing throws.
        Color cbackground = this.getBackground();
        if (printerFriendly) {	        	
        	this.setBackground(this.printerFriendlyBackground);
        }
    	try {
            super.printComponent(g);        	
        }
        finally {
        	if(printerFriendly) {        	
        		this.setBackground(cbackground);
        	}
        	// Cleared in finally so a failed print does not leave screen painting in printer
        	// colours.
        	printing = false;
        }
    }
}
