/*
 * A JButton that exposes two flags through PrinterFriendlyActiveComponent: printerFriendly, which
 * is set from outside, and printing, which only print raises around the Swing print path. Both
 * start false, so ordinary screen painting sees neither flag.
 */
package com.lanvofen.livecharts.print.swing;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button that knows whether it is being printed: the UI delegates read isPrinting and
 * isPrinterFriendly to paint it in print colors.
 */
public class PrinterFriendlyButton extends JButton implements PrinterFriendlyActiveComponent {

    /**
     * True only while print runs on this button, so paint code reached from super.print can tell a
     * print from a screen paint.
     */
    private boolean printing = false;

    private boolean printerFriendly = false;

    public PrinterFriendlyButton() {super();}

    public PrinterFriendlyButton(Action a) {super(a);}

    public PrinterFriendlyButton(Icon icon) {super(icon);}

    public PrinterFriendlyButton(String text, Icon icon) {super(text, icon);}

    public PrinterFriendlyButton(String text) {super(text);}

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
     * Raises the printing flag for the duration of the print; the finally resets it even if
     * printing throws.
     */
    public void print(Graphics g) {
        printing = true;
        try {
            super.print(g);
        } finally {
            printing = false;
        }
    }
}
