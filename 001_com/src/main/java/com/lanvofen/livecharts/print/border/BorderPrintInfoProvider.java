package com.lanvofen.livecharts.print.border;

/**
 * Classes marked by this interface will provide information needed to print decorations
 * around a page.
 *
 */
public interface BorderPrintInfoProvider {
    /**
     * Returns the header content used to decorate printed pages.
     */
    BorderPrintInfo getBorderPrintInfo();
}
