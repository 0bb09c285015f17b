/*
 * Pairs a scale control with the context it is drawn through, so size comes from that context
 * (screen or print target) while font metrics measure the control's own font.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;

import java.awt.Dimension;
import java.awt.FontMetrics;

final class EmptyVerticalScaleRenderingContext {
    private EmptyVerticalScaleControl control;
    private RenderingContext inner;

    public EmptyVerticalScaleRenderingContext(EmptyVerticalScaleControl control, RenderingContext inner) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(control != null);
            Debug.requireTrue(inner != null);
        }
        this.control = control;
        this.inner = inner;
    }

    public final FontMetrics getFontMetrics() {
        return inner.getFontMetrics2(control.getFont());
    }

    public final Dimension getSize() {
        return inner.getSize();
    }

    public final RenderingContext getRenderingContext() {
        return inner;
    }
}
