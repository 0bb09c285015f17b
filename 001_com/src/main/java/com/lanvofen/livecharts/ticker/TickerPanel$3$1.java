package com.lanvofen.livecharts.ticker;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class TickerPanel$3$1 implements PopupMenuListener {

	private TickerPanel$3 outer;

	TickerPanel$3$1 (TickerPanel$3 outer) {
		this.outer = outer;
	}

	public final void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
	}

	public final void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
		// Reacts only to the panel's current popup menu. A listener left on an earlier menu does
		// nothing.
		if (popupMenuEvent.getSource() == outer.tickerPanel.popupMenu) {
			outer.tickerPanel.scrolling = true;
			outer.tickerPanel.clearHighlight();
			outer.tickerPanel.repaint ();
			// Clearing popupMenu lets mouse enter and exit handling resume highlighting and
			// scrolling.
			this.outer.tickerPanel.popupMenu = null;
		}
	}

	public final void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
	}

}
