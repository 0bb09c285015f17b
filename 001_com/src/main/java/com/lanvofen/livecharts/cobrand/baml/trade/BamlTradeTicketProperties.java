/*
 * Holds the trade ticket's fonts and colours as public, mutable fields with fixed defaults: Tahoma
 * plain 11-point fonts and RGB colours for text, borders, buy and sell.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import java.awt.Color;
import java.awt.Font;

public final class BamlTradeTicketProperties
{
    /**
     * Plain, at 11 points.
     */
    public Font labelFont = new Font("Tahoma", Font.PLAIN, 11);

    public Font valueFont = new Font("Tahoma", Font.PLAIN, 11);

    public Font headerFont = new Font("Tahoma", Font.PLAIN, 11);

    public Color darkTextColor = new Color(34, 34, 34);

    public Color blackColor = new Color(0, 0, 0);

    public Color borderColor = new Color(71, 71, 71);

    public Color disabledColor = new Color(170, 170, 170);

    public Color whiteColor = new Color(255, 255, 255);

    public Color separatorColor = new Color(170, 170, 170);

    public Color backgroundColor = new Color(255, 255, 255);

    /**
     * buyColor and positiveColor share one RGB value, as do sellColor and negativeColor.
     */
    public Color buyColor = new Color(21, 194, 21);

    public Color sellColor = new Color(255, 40, 40);

    /** Quote and holdings areas: captions, values and their font; up/down changes in buy/sell colours. */
    public Font textFont = new Font("Tahoma", Font.PLAIN, 11);

    public Color captionColor = new Color(34, 34, 34);

    public Color valueColor = new Color(0, 0, 0);

    public Color positiveColor = new Color(21, 194, 21);

    public Color negativeColor = new Color(255, 40, 40);
}
