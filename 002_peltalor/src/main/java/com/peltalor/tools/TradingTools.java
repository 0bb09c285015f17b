/*
 * Registers the trading tools as actions on the main menu and an optional toolbar, each action
 * running a static open method of its tool. It also owns shared tool state: the conditional order
 * manager created at registration, and a counter that cascades new tool windows across the main
 * frame's screen. Tools look up tradables through the logged-in session's price source and report
 * errors through one dialog helper.
 */
package com.peltalor.tools;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Tradable;
import com.peltalor.eetrader.ui.toolbar.ToolbarRegistry;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.swingext.DialogPane;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderManager;

/**
 * The trading tools of the desktop: each has a menu item and a toolbar button of the main frame
 * and opens in a window of its own on the logged-in session.
 */
public final class TradingTools {

	/**
	 * Null until addTo runs; each addTo call replaces it with a fresh manager.
	 */
	private static ConditionalOrderManager conditionalOrderManager;
	/**
	 * Counts the tool windows shown so far and is used only for the cascade offset.
	 */
	private static int opened;

	private TradingTools() {
	}

	/** The manager of the session's conditional orders (brackets, protected orders). */
	public static ConditionalOrderManager getConditionalOrderManager() {
		return conditionalOrderManager;
	}

	/** One entry per tool, in the order they are offered. */
	public static void addTo(JMenu menu, JToolBar toolBar) {
		conditionalOrderManager = new ConditionalOrderManager();
		// The menu item and toolbar button of a tool share one action, so both follow its enabled
		// state; tools are listed in this order.
		add(menu, toolBar, "Order ticket", () -> com.peltalor.tools.wholesale.CrossTicket.open());
		add(menu, toolBar, "Ladder", () -> com.peltalor.tools.reflector.LadderWindow.open());
		add(menu, toolBar, "Conditional orders", () -> com.peltalor.tools.conditional.ConditionalOrdersWindow.open());
		add(menu, toolBar, "Positions", () -> com.peltalor.tools.position.PositionWindow.open());
		add(menu, toolBar, "Ticker", () -> com.peltalor.tools.ticker.TickerWindow.open());
		add(menu, toolBar, "Spreads", () -> com.peltalor.tools.spread.SpreadWindow.open());
		add(menu, toolBar, "Message log replay", () -> com.peltalor.tools.replay.ReplayWindow.open());
		add(menu, toolBar, "Koala fill", () -> com.peltalor.tools.koala.KoalaFillWindow.open());
	}

	private static void add(JMenu menu, JToolBar toolBar, String name, Runnable open) {
		Action action = new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				open.run();
			}
		};
		menu.add(action);
		// A null toolbar leaves the tool in the menu only.
		if (toolBar != null)
			toolBar.add(action);
	}

	/** A window of a tool, shown over the main frame and registered with the toolbar windows. */
	public static JFrame show(String title, JComponent content) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setContentPane(content);
		frame.pack();
		// Tool windows open in a cascade from the top left corner of the main frame's screen.
		Component main = DesktopController.getInstance().getMainFrame().getComponent();
		java.awt.Rectangle screen = main == null ? new java.awt.Rectangle() : main.getGraphicsConfiguration().getBounds();
		// Offsets repeat every eight windows in 40-pixel steps: the first window sits at the
		// corner, the eighth at 280,280, and the ninth back at the corner. With no main component,
		// the cascade starts at 0,0.
		frame.setLocation(screen.x + 40 * (opened % 8), screen.y + 40 * (opened % 8));
		opened++;
		ToolbarRegistry.getInstance().register(frame);
		frame.setVisible(true);
		return frame;
	}

	/**
	 * The session's tradable of the id typed, its prices subscribed at the price feed; an unknown
	 * id is told to the user and gives null.
	 */
	public static Tradable findTradable(Component parent, String id) {
		// The id must be non-null. Surrounding whitespace is trimmed both for the lookup and in
		// the error text.
		Tradable tradable = SessionContext.getInstance().getSession().getPriceSource().getTradable(id.trim());
		if (tradable == null)
			showError(parent, "Unknown contract: " + id.trim());
		else
			tradable.subscribePrices(PRICES);
		return tradable;
	}

	/** Keeps the tools' subscriptions; the tools listen to the tradables themselves. */
	private static final PriceChangeListener PRICES = new PriceChangeListener() {
		public void priceChange(PriceChangeEvent e) {
		}
	};

	public static void showError(Component parent, String message) {
		// All tool errors use the wrapping DialogPane with the same title, and the call blocks
		// until the dialog closes.
		DialogPane.showMessageDialog(parent, message, "Trading tools", JOptionPane.ERROR_MESSAGE);
	}
}
