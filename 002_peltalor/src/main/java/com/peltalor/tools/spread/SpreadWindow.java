/*
 * Asks the exchange gateway to build a strategy from a bought and a sold leg, then follows that
 * strategy. submit registers a strategy listener and submits the two tradables. The answer comes
 * back through invokeLater to show, which stores the strategy, labels it and hands it to the leg
 * table. From then on a 500 ms timer rebuilds the price line and repaints the legs until the
 * window closes.
 */
package com.peltalor.tools.spread;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.peltalor.api.ApiException;
import com.peltalor.api.ExchangeGateway;
import com.peltalor.api.Price;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.synthtemplates.LegTable;
import com.peltalor.strategy.StrategyDescriptor;
import com.peltalor.tools.TradingTools;

/**
 * Synthetic spreads: the two legs typed are submitted to the session's exchange gateway (the
 * first bought, the second sold); the strategy the host answers with is shown with its kind, its
 * own bid and offer, the spread quoted from the legs' last prices, and its legs.
 */
public class SpreadWindow extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * This is static, so ids keep rising across all spread windows. The id is taken before the
	 * call, so a failed submit still uses one up.
	 */
	private static int nextId = 1;

	private final JTextField leg1 = new JTextField(12);
	private final JTextField leg2 = new JTextField(12);
	private final JLabel strategyLabel = new JLabel(" ");
	private final JLabel quoteLabel = new JLabel(" ");
	private final SpreadLegTableModel legs = new SpreadLegTableModel();
	private final Timer timer;
	/**
	 * Null until the host answers, and showPrices does nothing before then.
	 */
	private volatile Strategy strategy;
	/**
	 * The legs of the last submit, used for the legs' quote.
	 */
	private Tradable[] submitted;

	public SpreadWindow() {
		super(new BorderLayout(3, 3));
		JButton create = new JButton("Create spread");
		create.addActionListener(e -> submit());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Buy"));
		top.add(leg1);
		top.add(new JLabel("Sell"));
		top.add(leg2);
		top.add(create);
		JPanel info = new JPanel(new java.awt.GridLayout(2, 1));
		info.add(strategyLabel);
		info.add(quoteLabel);
		JPanel north = new JPanel(new BorderLayout());
		north.add(top, BorderLayout.NORTH);
		north.add(info, BorderLayout.CENTER);
		JScrollPane scroll = new JScrollPane(new LegTable(legs));
		scroll.setPreferredSize(new Dimension(480, 90));
		add(north, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
		timer = new Timer(500, e -> showPrices());
		timer.start();
	}

	/** Asks the host for the spread of the two legs; an unknown leg is told to the user. */
	boolean submit() {
		Tradable a = TradingTools.findTradable(this, leg1.getText());
		// The second leg is looked up only when the first is found, so at most one lookup fails
		// per click.
		Tradable b = a == null ? null : TradingTools.findTradable(this, leg2.getText());
		if (a == null || b == null)
			return false;
		ExchangeGateway gateway = SessionContext.getInstance().getSession().getExchangeGateway();
		submitted = new Tradable[] { a, b };
		try {
			// invokeLater moves the answer onto the event thread before any label or table
			// changes.
			gateway.setStrategyListener(s -> SwingUtilities.invokeLater(() -> show(s)));
			gateway.submitTradables(nextId++, 0, submitted);
		} catch (ApiException e) {
			TradingTools.showError(this, e.getLocalizedMessage());
			return false;
		}
		strategyLabel.setText("Asked for " + a.getId() + " - " + b.getId() + " ...");
		return true;
	}

	private void show(Strategy s) {
		strategy = s;
		TradingTools.findTradable(this, s.getId());
		StrategyDescriptor d = SessionContext.getInstance().getSession().getExchangeGateway().getStrategyFor(s);
		// A missing descriptor gives "?", and any kind other than the two constants counts as
		// front end.
		String kind = d == null ? "?" : d.getKind() == ExchangeGateway.EXCHANGE_SUPPORTED ? "exchange" : d.getKind() == ExchangeGateway.PRISM ? "prism" : "front end";
		strategyLabel.setText("Spread " + (d == null ? s.getId() : d.getName()) + " (" + kind + " strategy)");
		legs.setStrategy(s);
		showPrices();
	}

	/** The spread's own market and its quote from the legs. */
	void showPrices() {
		Strategy s = strategy;
		if (s == null)
			return;
		// A missing price shows as "-", for example "Bid 10  Offer -  Legs' quote ...".
		StringBuilder sb = new StringBuilder("Bid " + text(s.getPrice(0)) + "  Offer " + text(s.getPrice(1)) + "  Legs' quote ");
		try {
			List<Tradable> l = Arrays.asList(submitted);
			// A quote failure is shown in the line in place of the quote, so the timer keeps
			// running.
			sb.append(SessionContext.getInstance().getSession().getExchangeGateway().getQuote(l, 0, 0).getDisplayString());
		} catch (ApiException e) {
			sb.append("- (").append(e.getLocalizedMessage()).append(')');
		}
		quoteLabel.setText(sb.toString());
		legs.refresh();
	}

	private static String text(Price p) {
		return p == null ? "-" : p.getDisplayString();
	}

	public static SpreadWindow open() {
		SpreadWindow w = new SpreadWindow();
		TradingTools.show("Spreads", w).addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				// This stops the refresh timer only; nothing else is released.
				w.timer.stop();
			}
		});
		return w;
	}
}
