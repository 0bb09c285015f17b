/*
 * A one-pixel BasicStroke with butt caps and bevel joins, whose dash pattern is parsed from a
 * comma-separated string that getDashes returns unchanged.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.util.common.CommonUtils;

import java.awt.BasicStroke;

/**
 * Line stroke.
 */
public final class LCLineStroke extends BasicStroke {
    private String dashes;

    /**
     * Each entry becomes a non-negative length: it is parsed with 0 as the default and negatives
     * are raised to 0, so "4,-2" gives {4, 0}. If no length is positive, {1, 0} is used instead, a
     * solid line, because BasicStroke rejects all-zero dashes.
     */
    private static float[] parseDashes(String dashes) {
        String[] dashes1 = CommonUtils.split(dashes, ",");

        float[] result = new float[dashes1.length];
        boolean zeroDashes = true;
        for (int i = 0; i < dashes1.length; i++) {
            result[i] = Math.max(CommonUtils.toInt((Object) dashes1[i], 0), 0);
            if (result[i] > 0) {
                zeroDashes = false;
            }
        }

        if (zeroDashes) {
            result = new float[]{1.0f, 0.0f};
        }
        return result;
    }

    public LCLineStroke(String dashes) {
        super(1.0f, CAP_BUTT, JOIN_BEVEL, 1.0f, parseDashes(dashes), 1.0f);
        this.dashes = dashes;
    }

    /**
     * Returns dashes in natural form.
     *
     * @return dashes in natural form.
     */
    public String getDashes() {
        return dashes;
    }

    public String toString() {
        return " ";
    }
}
