package com.lanvofen.livecharts.print.component;

/**
 * Printer friendly components expose a printing technique to print chart correctly.
 * isPrinting method apply for a single thread, multiple instances of same component(printable) need to be separately synchronized.
 *
 */
public interface PrinterFriendlyActiveComponent extends PrinterFriendlyComponent {

    /**
     * Reports whether a print is currently in progress for this component.
     */
    public boolean isPrinting();
}
