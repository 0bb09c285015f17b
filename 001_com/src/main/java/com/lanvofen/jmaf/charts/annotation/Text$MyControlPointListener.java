package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.property.PropertyListener;

final class Text$MyControlPointListener implements PropertyListener {
    private Text text;

    Text$MyControlPointListener(Text text) {
        this.text = text;
    }

    /**
     * On an anchor change, repaints and recomputes the time range. Does nothing while detached.
     */
    public final void onChanged() {
        if (text.layer3 != null) {
            text.layer3.invalidate();
            text.layer3.resetTimeRange();
        }
    }
}
