package com.lanvofen.livecharts.print;

import java.awt.Dimension;

/**
 * A printing context can provide information regarding of how <code>Graphics</code> of
 * <code>JComponent</code> need to be printed.
 *
 */
public final class PrintingContext {
     /**
      * Size the component should lay itself out for while printing; null when built with the
      * no-argument constructor.
      */
     private Dimension printDimension;

    public PrintingContext() {
    }

    public PrintingContext(Dimension printDimension) {
        this.printDimension = printDimension;
    }

    public final Dimension getPrintDimension() {
        return printDimension;
    }

    public final void setPrintDimension(Dimension printDimension) {
        this.printDimension = printDimension;
    }
}
