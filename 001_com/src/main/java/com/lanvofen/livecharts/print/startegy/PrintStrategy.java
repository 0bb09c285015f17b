/*
 * Base class for Printable strategies that each draw one PrintableComponent. Subclasses choose the
 * paging and transforms, then call printWithoutDoubleBuffering to do the drawing.
 */
package com.lanvofen.livecharts.print.startegy;

import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.Printable;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * <p>Base class of all abstract print strategies.</p>
 *
 */
public abstract class PrintStrategy implements Printable {

    /**
     * Set by the constructor or by setPrintableComponent and read on every print call, so
     * replacing it changes what later pages draw.
     */
    protected PrintableComponent component;

    //--------------------------------------------------------------------------
    //  Constructor(s)
    //--------------------------------------------------------------------------

    protected PrintStrategy(PrintableComponent component) {
        this.component = component;
    }

    protected final void printWithoutDoubleBuffering(Graphics g, PrintingContext printingContext) {
        JComponent jComponent = component.getComponent();
        // Nothing is drawn when getComponent returns null.
        if (jComponent != null) {
            RepaintManager currentManager = RepaintManager.currentManager((Component) jComponent);
            // The current state is remembered, so buffering is switched back on afterwards only if
            // it was on before. A manager that was already disabled is left as it was.
            boolean doubleBufferingEnabled = currentManager.isDoubleBufferingEnabled();
            if (doubleBufferingEnabled) {
                currentManager.setDoubleBufferingEnabled(false);
            }

            // With buffering off, painting goes directly to the given Graphics, which may be the
            // printer or an image.
            component.printComponent2(g, printingContext, true);

            if (doubleBufferingEnabled) {
                RepaintManager.currentManager((Component) jComponent).setDoubleBufferingEnabled(true);
            }
        }
    }

    //--------------------------------------------------------------------------
    //  Accessors
    //--------------------------------------------------------------------------

    public PrintableComponent getPrintableComponent() {
        return component;
    }

    public void setPrintableComponent(PrintableComponent component) {
        this.component = component;
    }
}
