package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A Textual Vertical Ornament is used to display an ornament
 * which contains the exact value of the VisualObject this
 * ornament is associated with. The recommended background
 * color used with this ornament is the background
 * of the VisualObject's graph's DataViewControl.
 * Additionally, the colors are inverted based on where
 * this ornament is drawn in the Layer. For example, an ornament
 * drawn where the VisualObject's data is drawn, should
 * have the primaryColor as a foreground color and the secondary
 * color as the background color. conversely, if the ornament
 * is drawn outside of the VisualObject's data area, ie
 * the zone on the opposite side of the DataViewControl and the
 * VerticalScaleControl, the colors should be reversed. See {@link #invertColors}.
 */
public final class TextualVerticalScaleOrnament implements VerticalScaleOrnament {
    /**
     * Static FormatDefinition used for formatting
     * percents.
     */
    private static FormatDefinition percentFormat = new FormatDefinition(2, 1, 1);
    /**
     * The colors which are swapped for
     * foreground and background
     * colors depending on the ornaments
     * location in the layer's data area.
     *
     */
    private Color secondaryColor,
            /**
             * See secondaryColor.
             */
            primaryColor;
    /**
     * Used for the plain text of the ordinate and never checked for null, so it must be set
     * whenever the value is not shown as a percent.
     */
    private FormatDefinition format;
    private VisualObject visualObject;
    /**
     * The value of this Ornament.
     */
    private double ordinate;
    /**
     * The colors usually need to be swapped for foreground
     * and background colors depending on the ornaments
     * location in the layer's data area.
     */
    private boolean invertColors = true;

    /**
     * Creates a TextualVerticalScalOrnamentObject.
     * The primaryColor and secondary color arguments
     * need to be the same as the VisualObject and
     * the secondary colors values for the ornament
     * to be ideal.
     *
     * @param vo             The owner of this ornament.
     * @param format         The format used for generating
     *                       our textual ordinate.
     * @param ordinate       The ordinate this ornament aligns itself with.
     * @param invertColors   Whether the colors are swapped when drawing.
     * @param primaryColor   The colour this ornament uses.
     * @param secondaryColor The colour this ornament uses.
     */
    public TextualVerticalScaleOrnament(VisualObject vo, FormatDefinition format,
                                        double ordinate, boolean invertColors, Color primaryColor, Color secondaryColor) {
        // These checks run only when Debug assertions are enabled; format is not checked at all.
        if (Debug.assertsEnabled) {
            Debug.assertTrue(vo != null);
            Debug.assertTrue(primaryColor != null);
            Debug.assertTrue(secondaryColor != null);
        }
        this.visualObject = vo;
        this.format = format;
        this.ordinate = ordinate;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.invertColors = invertColors;
    }

    /**
     * Creates an ornament without owner, format or colors.
     */
    public TextualVerticalScaleOrnament() {}

    /**
     * Implement to allow VerticalScaleControl to determine the
     * minimum amount to expand the width to display this ornament.
     *
     * @param g          Graphics used for providing useful
     *                   information about the graphics that can be used to draw our ornament.
     * @param tsrc       Specifies the rendering context as
     *                   sized by the vertical scale margin.
     * @param xMapper    Specifies the x mappings from time-units to screen coordinates
     *                   along the time scale as sized by the dataview margin.
     * @param yMapper    Specifies the y mappings from ordinates to screen coordinates.
     * @return int The width this Ornament wants reserved for itself.
     */
    public final int measureWidth(Graphics g, TimeScaleRenderingContext tsrc,
                                  XCoordinateMapper xMapper, YCoordinateMapper yMapper) {
        String ordinateString;
        // A NaN ordinate is measured as 0, so width is still reserved although draw paints nothing
        // for NaN.
        double ordinate = (Double.isNaN(this.ordinate)) ? 0 : this.ordinate;
        // Requires an owner with a layer; an instance built with the no-argument constructor fails
        // here.
        Layer layer = visualObject.getOwner().getLayer();
        FontMetrics fm = g.getFontMetrics();
        // Percent text is used only when the layer is in relative-strength mode and the object
        // supports it; otherwise the plain format applies.
        if (layer.isRelativeStrength() && visualObject instanceof RelativeStrengthable) {
            RelativeStrengthable rsable = (RelativeStrengthable) visualObject;
            double relativeValue = layer.resolveRelativeStrength(layer.getTimeScale().firstVisibleTimeIn(tsrc, xMapper), rsable);
            RelativeStrengthYCoordinateMapperWrapper wrappedYMapper =
                    new RelativeStrengthYCoordinateMapperWrapper(yMapper, relativeValue);
            // Without a defined reference value the text falls back to the plain format, as in
            // draw.
            if (wrappedYMapper.isReferenceValueDefined()) {
                ordinate = wrappedYMapper.toRelativeValue(ordinate);
                ordinateString = percentFormat.format(ordinate) + " %";
            } else {
                ordinateString = format.format(ordinate);
            }
        } else {
            ordinateString = format.format(ordinate);
        }
        // Only the text width is reserved; the box margins painted by draw are not added.
        return fm.stringWidth(ordinateString);
    }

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
    public final void draw(Graphics g, TimeScaleRenderingContext tsrc,
                           XCoordinateMapper xMapper,
                           YCoordinateMapper yMapper, int width, int rightEdgeOffset) {
        String ordinateString;
        double ordinate = this.ordinate;
        // NaN ordinates draw nothing at all.
        if (Double.isNaN(ordinate)) {
            return;
        }
        Layer layer = visualObject.getOwner().getLayer();
        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        if (layer.isRelativeStrength() && visualObject instanceof RelativeStrengthable) {
            RelativeStrengthable rsable = (RelativeStrengthable) visualObject;
            double relativeValue = layer.resolveRelativeStrength(layer.getTimeScale().firstVisibleTimeIn(tsrc, xMapper), rsable);
            RelativeStrengthYCoordinateMapperWrapper wrappedYMapper =
                    new RelativeStrengthYCoordinateMapperWrapper(yMapper, relativeValue);
            if (wrappedYMapper.isReferenceValueDefined()) {
                ordinateString = percentFormat.format(wrappedYMapper.toRelativeValue(this.ordinate)) + " %";
                // With placement 1 the text start moves left by the width of " %", plus the width
                // of "-" when the text starts with one, so the added characters take space on the
                // left.
                if (layer.getVerticalScale().getPlacement() == 1) {
                    rightEdgeOffset -= (fm.stringWidth(" %") + (ordinateString.startsWith("-") ? fm.stringWidth("-") : 0));
                }
            } else {
                ordinateString = format.format(this.ordinate);
            }
            // The wrapped mapper positions the box even when no reference value is defined.
            yMapper = wrappedYMapper;
        } else {
            ordinateString = format.format(this.ordinate);
        }
        int ordinateYCoordinate = yMapper.getYCoordinate(this.ordinate);
        // The box is centred on the ordinate. For example, ascent 12, descent 3 and y 100 give y1
        // 93, y2 110, height 17 and text baseline 106.
        int y1 = ordinateYCoordinate - ascent / 2 - 1;
        int y2 = ordinateYCoordinate + ascent / 2 + descent + 1;
        int height = y2 - y1;
        // Printer-friendly printing converts the primary colour and forces a white secondary
        // colour.
        Color c1 = ((tsrc.isPrinting() && tsrc.isPrinterFriendly()) ? PrintUtils.toPrinterFriendlyColor(primaryColor) : primaryColor);
        Color c2 = ((tsrc.isPrinting() && tsrc.isPrinterFriendly()) ? PrintUtils.white : secondaryColor);
        Graphics2D gg = (Graphics2D) g;
        // The hint is saved so it can be restored after drawing. g must be a Graphics2D or the
        // cast throws ClassCastException.
        Object oldValue = gg.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        GuiUtil.setActiveTextAntialiasing(gg);
        // With invertColors the primary colour fills the box and the secondary colour draws the
        // outline and text; otherwise the roles swap.
        g.setColor(((invertColors) ? c1 : c2));
        g.fillRect(1, y1, width - 1, height);
        g.setColor(((invertColors) ? c2 : c1));
        // drawRect covers one pixel more than its width and height, so width - 2 and height - 1
        // make the outline cover exactly the filled area.
        g.drawRect(1, y1, width - 2, height - 1);
        g.drawString(ordinateString, rightEdgeOffset, ordinateYCoordinate + ascent / 2);
        // Restores the caller's hint so later drawing on the same Graphics is unaffected.
        gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldValue);
    }
}
