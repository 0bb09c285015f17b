package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.util.FindSmallerOrEqual;

final class TickTraverser$Finder extends FindSmallerOrEqual {

    private TickTraverser owner;

    private ConstDateTime target;

    TickTraverser$Finder(TickTraverser owner) {
        super();
        this.owner = owner;
    }

    /**
     * Returns 1 when the bar is earlier than the target, 2 when it is later, and 0 on an exact
     * match. setTarget must be called first.
     */
    @Override
    protected int compareAt(int index) {
        ConstDateTime bar = owner.supplier.getDateTimeOf(index);
        if (bar.millis < target.millis) return 1;
        else if (bar.millis > target.millis) return 2;
        else return 0;
    }

    public void setTarget(ConstDateTime target) {
        this.target = target;
    }
}
