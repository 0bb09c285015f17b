/*
 * Gives a print strategy the Swing component, the size used for printing it, and the method that
 * draws it.
 */
package com.lanvofen.livecharts.print.component;

import com.lanvofen.livecharts.print.PrintingContext;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * <p>The printable component specification.</p>
 *
 */
public interface PrintableComponent extends PrinterFriendlyComponent {
    JComponent getComponent();

    Dimension getComponentPrintSize();

    /**
     * PrintStrategy.printWithoutDoubleBuffering always passes true for isRestricted.
     */
    void printComponent2(Graphics g, PrintingContext printingContext, boolean isRestricted);
}
