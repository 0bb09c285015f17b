/*
 * Declares three constants, allbars, newbar and currentbar, with no fields or methods.
 */
package com.lanvofen.jmaf.charts.study.common;

public enum BarState {
    allbars,
    newbar,
    currentbar;
}
