/*
 * Holds the quote ticker's display settings as public fields with defaults: fonts, colours, which
 * quote values to show, scroll speed, link behaviour and the starting symbol list.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.livecharts.applets.PadUtils;

import java.awt.Color;
import java.awt.Font;

public final class QuoteTickerProperties
{
    public Font symbolFont = new Font("Tahoma", Font.BOLD, 11);
    public Font tickerFont = new Font("Tahoma", Font.PLAIN, 11);
    public Font headerFont = new Font("Tahoma", Font.BOLD, 11);
    public Color borderColor = new Color(180, 180, 180);
    public Color backgroundColor = new Color(240, 240, 240);
    public boolean showChange = true;

    public Color upColor = Color.BLACK;
    public Color downColor = Color.BLACK;
    public Color neutralColor = Color.BLACK;
    public Color textColor = Color.BLACK;

    public Color gainColor = new Color(0, 128, 0);
    public Color lossColor = Color.RED;

    public Color labelColor = new Color(112, 112, 112);
    public int scrollSpeed = 50;

    public boolean showVolume = false;
    public boolean showHigh = false;
    public boolean showLow = false;
    public boolean showOpen = false;
    public boolean showName = true;

    /**
     * Decided once per instance: "detailedquote" when PadUtils reports user-defined defaults for
     * that mode, otherwise "link".
     */
    public String displayMode = PadUtils.hasUserDefinedDefaults("detailedquote") ? "detailedquote" : "link";
    public boolean linkEnabled = true;
    public String linkTarget = "link";
    /**
     * Default symbols as a single comma-separated string.
     */
    public String symbols = "$INDU,$COMPQ,$SPX,MSFT,IBM,GOOG";
}
