package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.property.PropertyListener;

/**
 * Refreshes the annotation's layer whenever a control point changes.
 */
final class SolidAnnotation$MyControlPointListener implements PropertyListener {
    private SolidAnnotation annotation;

    SolidAnnotation$MyControlPointListener(SolidAnnotation anno) {
        this.annotation = anno;
    }

    final public void onChanged() {
        // Changes made while not attached to a layer are ignored. Otherwise the layer is
        // invalidated and given minTime and maxTime as its time range.
        if (annotation.layer2 != null) {
            annotation.layer2.invalidate();
            annotation.layer2.updateTimeRange(annotation.minTime, annotation.maxTime);
        }
    }
}
