/*
 * Single-method mapping interface: valueToY, getYCoordinate and toYCoordinate all delegate to
 * mapToY, so an implementation needs only mapToY, and all four names return the same result.
 */
package com.lanvofen.jmaf.charts;

/**
 * Maps values to y coordinates of a pane (the counterpart of XCoordinateMapper).
 */
public interface YCoordinateMapper {
    /**
     * The y coordinate of a value, Integer.MIN_VALUE for NaN.
     */
    public int mapToY(double value);

    /**
     * Same as mapToY.
     */
    public default int valueToY(double value) {
        return mapToY(value);
    }

    /**
     * Same as mapToY.
     */
    public default int getYCoordinate(double value) {
        return mapToY(value);
    }

    /**
     * Same as mapToY.
     */
    public default int toYCoordinate(double value) {
        return mapToY(value);
    }
}
