/*
 * Provides the bar count and each bar's time that TickTraverser navigates.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;

public interface TickTraverserDataSupplier {
    public int getBarCount();
    public ConstDateTime getDateTimeOf(int index);
}
