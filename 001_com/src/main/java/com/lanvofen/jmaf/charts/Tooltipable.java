package com.lanvofen.jmaf.charts;

/**
 * Supports objects which can have tooltips.
 */
public interface Tooltipable {
    /**
     * Returns a tooltip active at the x,y position.
     * If no active tooltipable area exists, should
     * return null.
     *
     * @param x              The x screen position.
     * @param y              The y screen position.
     * @param xMapper        The XCoordinateMapper specifying the time -> screen coordinate mappings.
     * @param yMapper        The YCoordinateMapper specifying the ordinate -> screen coordinate mappings.
     * @param barWidthSupplier Specifies the width to be allocated the a time in time scale units (ie points).
     * @return String
     */
    public String getTooltip(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper,
                             BarWidthSupplier2 barWidthSupplier);
}
