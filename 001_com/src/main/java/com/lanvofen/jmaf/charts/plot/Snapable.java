package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;

import java.awt.Point;

/**
 * A plot that drawing tools can snap points to.
 */
public interface Snapable {
    /**
     * The point (x, y) moves to, given the snap points setting of the chart space (which prices
     * of a bar attract); the point itself when nothing attracts it.
     */
    public Point snap(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper, String snapPoints);
}
