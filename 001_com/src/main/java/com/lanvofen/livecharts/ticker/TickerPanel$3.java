package com.lanvofen.livecharts.ticker;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TickerPanel$3 extends MouseAdapter {

	final TickerPanel tickerPanel;

	TickerPanel$3(TickerPanel tickerPanel) {
		super();
		this.tickerPanel = tickerPanel;
	}

	public final void mouseEntered(MouseEvent mouseEvent) {
		// While a popup menu is open, enter and exit leave highlight and scrolling alone. The
		// popup listener restores them when the menu closes.
		if (this.tickerPanel.popupMenu == null) {
			this.tickerPanel.highlightItemAt(mouseEvent.getPoint());
			this.tickerPanel.scrolling = false;
		}
	}

	public final void mouseExited(MouseEvent mouseEvent) {
		if (this.tickerPanel.popupMenu == null) {
			this.tickerPanel.clearHighlight();
			this.tickerPanel.scrolling = true;
		}
	}

	public final void mouseClicked(MouseEvent mouseEvent) {
		// The popup trigger is checked on both click and release because platforms differ in which
		// event carries it.
		if (GuiUtil.isPopupTrigger(mouseEvent))
			showPopup(mouseEvent);
		else
			this.tickerPanel.itemClicked(mouseEvent);
	}

	public final void mouseReleased(MouseEvent mouseEvent) {
		if (GuiUtil.isPopupTrigger(mouseEvent))
			showPopup(mouseEvent);
	}

	private void showPopup(MouseEvent mouseEvent) {
		this.tickerPanel.highlightItemAt(mouseEvent.getPoint());
		this.tickerPanel.popupMenu = this.tickerPanel.createPopupMenu (
			this.tickerPanel.getItemAtPos(mouseEvent.getX()), mouseEvent.getPoint());
		// Scrolling stops while the menu is shown. The listener is attached only when
		// createPopupMenu() returns a menu.
		this.tickerPanel.scrolling = false;
		if (this.tickerPanel.popupMenu != null)
			this.tickerPanel.popupMenu.addPopupMenuListener (new TickerPanel$3$1(this));
	}
}
