/*
 * Mutable holder for an arc's bounding box and its start and sweep angles, filled by a data source
 * through setGeometry. The valid flag is set there and cleared by ArcVisualObject before each
 * computation. Each getter asserts it when Debug.assertsEnabled is on, so reads must follow a
 * setGeometry call.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.Debug;

public final class ArcVisualObjectData {
    private int pointX;
    private int pointY;
    private int pointWidth;
    private int pointHeight;
    private int pointStartAngle;
    private int pointArcAngle;

    /**
     * Package-private so ArcVisualObject can clear it before each compute.
     */
    boolean valid = false;

    public final void setGeometry(final int geometryX, final int geometryY, final int geometryWidth, final int geometryHeight,
                                  final int geometryStartAngle, final int geometryArcAngle) {
        pointX = geometryX;
        pointY = geometryY;
        pointWidth = geometryWidth;
        pointHeight = geometryHeight;
        pointStartAngle = geometryStartAngle;
        pointArcAngle = geometryArcAngle;
        // Set last, after every field has been written.
        valid = true;
    }

    public final int getX() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointX;
    }

    public final int getY() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointY;
    }

    public final int getWidth() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointWidth;
    }

    public final int getHeight() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointHeight;
    }

    public final int getStartAngle() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointStartAngle;
    }

    public final int getArcAngle() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(valid);
        }
        return pointArcAngle;
    }
}
