/*
 * A JPanel with the same printing and printerFriendly flags as the printer-friendly button, plus a
 * replacement background that print swaps in when printerFriendly is set. The replacement starts
 * as PrintUtils.background and can be changed through setPrinterFriendlyBackground.
 */
package com.lanvofen.livecharts.print.swing;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that paints its printer-friendly background instead of the theme one while it is printed
 * in printer-friendly mode.
 */
public class PrinterFriendlyPanel extends JPanel implements PrinterFriendlyActiveComponent {

    private boolean printing = false;

    private boolean printerFriendly = false;

    /**
     * Used only while a print runs with printerFriendly true; at every other time the panel keeps
     * its own background.
     */
    private Color printerFriendlyBackground = PrintUtils.background;

    public PrinterFriendlyPanel() {super();}

    public PrinterFriendlyPanel(LayoutManager layout) {super(layout);}

    public void setPrinterFriendlyBackground(Color color) {
        printerFriendlyBackground = color;
    }

    public boolean isPrinting() {
        return printing;
    }

    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    /**
     * Swaps in the printer-friendly background for the print only; the finally restores the theme
     * background even if printing throws.
     */
    public void print(Graphics g) {
        printing = true;
        // Captured before the swap, so the finally block can put back exactly the color the panel
        // had.
        Color normal = getBackground();
        if (printerFriendly) setBackground(printerFriendlyBackground);
        try {
            super.print(g);
        } finally {
            if (printerFriendly) setBackground(normal);
            printing = false;
        }
    }
}
