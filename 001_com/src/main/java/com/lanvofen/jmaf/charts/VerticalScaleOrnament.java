package com.lanvofen.jmaf.charts;

import java.awt.Graphics;

/**
 * measureWidth reserves room before draw paints, so an implementation should measure the same text
 * it draws; TextualVerticalScaleOrnament builds its string the same way in both. draw gets the
 * whole control width plus a separate text x offset.
 */
public interface VerticalScaleOrnament {

    /**
     * Implement to allow VerticalScaleControl to determine the
     * minimum amount to expand the width to display this ornament.
     *
     * @param g         Graphics used for providing useful
     *                  information about the graphics that can be used to draw our ornament.
     * @param tsrc      Specifies the rendering context as
     *                  sized by the vertical scale margin.
     * @param xMapper   Specifies the x mappings from time-units to screen coordinates
     *                  along the time scale as sized by the dataview margin.
     * @param yMapper   Specifies the y mappings from ordinates to screen coordinates.
     * @return int The width this Ornament wants reserved for itself.
     */
    public int measureWidth(Graphics g, TimeScaleRenderingContext tsrc,
                            XCoordinateMapper xMapper, YCoordinateMapper yMapper
    );

    /**
     * Implement to draw an instance of the Ornament
     * for this VerticalScale's owner.
     *
     * @param g               Graphics used for drawing our ornament.
     * @param tsrc            Specifies the rendering context as
     *                        sized by the vertical scale margin.
     * @param xMapper         Specifies the x mappings from time-units to screen coordinates
     *                        along the time scale as sized by the dataview margin.
     * @param yMapper         Specifies the y mappings from ordinates to screen coordinates.
     * @param width           The width of the parent ScalePane (Vertical) control.
     * @param rightEdgeOffset The x offset at which the text is drawn.
     **/
    public void draw(Graphics g, TimeScaleRenderingContext tsrc,
                     XCoordinateMapper xMapper, YCoordinateMapper yMapper,
                     int width, int rightEdgeOffset);

}
