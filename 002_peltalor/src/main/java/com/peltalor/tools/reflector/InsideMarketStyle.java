/*
 * Two choices of where the best bid and offer appear.
 */
package com.peltalor.tools.reflector;

/**
 * Where a reflector shows the inside market (best bid and offer): in pop-ups or in a side panel.
 */
public enum InsideMarketStyle {
	IN_POPUPS, IN_SIDE_PANEL
}
