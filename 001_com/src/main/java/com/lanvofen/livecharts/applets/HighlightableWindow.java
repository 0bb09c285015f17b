/*
 * Lets a window hand out the HighlightGlassPane that draws its drop highlights.
 */
package com.lanvofen.livecharts.applets;

public interface HighlightableWindow {
    public HighlightGlassPane getHighlightGlassPane();
}
