/*
 * Paints the chart-space background behind a component.
 */
package com.lanvofen.jmaf.charts;

import java.awt.Component;
import java.awt.Graphics;

public interface BackgroundPainter {
    void paint(Graphics g, Component owner, ChartSpace chartSpace, RenderingContext rc);
}
