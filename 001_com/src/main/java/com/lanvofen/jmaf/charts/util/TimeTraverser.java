/*
 * Steps a DateTime in place; each method returns a cookie that callers pass back on the next step.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

public interface TimeTraverser {
    public int next(DateTime io_dateTime, int cookie);
    public int previous(DateTime io_dateTime, int cookie);
    public int alignTo(DateTime io_dateTime, ConstDateTime dateTime);
}
