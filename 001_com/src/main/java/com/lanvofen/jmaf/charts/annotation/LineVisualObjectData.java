/*
 * Holds one line's screen endpoints, per-end extension flags and optional end labels, filled by a
 * data source and read back for drawing and value lookups. Either setter marks the holder enabled,
 * and LineVisualObject clears the package-visible flag before each refill. Coordinate and
 * extension getters assert the flag when Debug asserts are on; the label getters do not.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.Debug;

public final class LineVisualObjectData {
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private boolean extend1;
    private boolean extend2;
    /**
     * Package-visible so LineVisualObject can reset it; only the two setters turn it on.
     */
    boolean enabled = false;
    private String p1Text;
    private String p2Text;


    public final void setCoordinates(int x1, int y1, int x2, int y2, boolean extend1, boolean
            extend2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.extend1 = extend1;
        this.extend2 = extend2;
        // Labels are cleared here so text from an earlier setCoordinatesWithText does not linger.
        p1Text = null;
        p2Text = null;
        enabled = true;
    }

    public final void setCoordinatesWithText(int x1, int y1, int x2, int y2, boolean extend1, boolean
            extend2, String p1Text, String p2Text) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.extend1 = extend1;
        this.extend2 = extend2;
        this.p1Text = p1Text;
        this.p2Text = p2Text;
        enabled = true;
    }

    public final int getX1() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return x1;
    }
    public final int getY1() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return y1;
    }
    public final int getX2() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return x2;
    }
    public final int getY2() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return y2;
    }
    public final boolean getExtend1() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return extend1;
    }
    public final boolean getExtend2() {
        if (Debug.assertsEnabled) Debug.assertTrue(enabled);
        return extend2;
    }
    /**
     * Not guarded by the enabled flag; null means no label is drawn at point 1.
     */
    public final String getP1Text() {
        return p1Text;
    }
    public final String getP2Text() {
        return p2Text;
    }

    public final boolean isEnable() {
        return enabled;
    }
}
