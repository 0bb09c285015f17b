package com.lanvofen.livecharts.print.component;

/**
 * The interface indicates that component is printer friendly. you need to
 * implement <code>setPrinterFriendly</code> method to check if printing is
 * active and apply your own frame logic to enable and disable printing feature
 * gracefully. Also you need to call this method for correct
 * creation/disposing of shared resources which depend on printing context.
 *
 */
public interface PrinterFriendlyComponent {
    /**
     * Notifies component that is going to print or to restore it states to the state
     * before printing(Default state)
     *
     * @param errors set true to restore color scheme, and apply appropriate actions to restructure implemented
     */
    void setPrinterFriendly(boolean errors);

    /**
     * Reports the state last set through setPrinterFriendly, so callers can tell whether the
     * component is in its printing state.
     */
    boolean isPrinterFriendly();
}
