/*
 * Shows the live bid and offer of the order handler's selected tradable. The panel listens to the
 * handler for tradable changes and to the tradable for price changes, and moves its price listener
 * whenever the tradable changes. Both paths end in refresh, which also caches the prices used when
 * a label is clicked.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.orders.OrderHandler;

/**
 * The live best bid and offer of the order handler's tradable (with or without implied prices).
 * Clicking a price fires "priceSelected" with that price.
 */
public class LivePricePanel extends JPanel implements PriceChangeListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	public static final String PRICE_SELECTED = "priceSelected";
	/**
	 * The side indexes passed to Tradable.getPrice.
	 */
	private static final int BID = 0, OFFER = 1;

	private final JLabel bidLabel = new JLabel(" ", SwingConstants.CENTER);
	private final JLabel offerLabel = new JLabel(" ", SwingConstants.CENTER);
	private OrderHandler orderHandler;
	private Tradable tradable;
	private boolean impliedPrices;
	private Price bid, offer;

	public LivePricePanel() {
		super(new GridLayout(1, 2, 3, 3));
		add(bidLabel);
		add(offerLabel);
		bidLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click with no cached price does nothing. The old value is null, so every click
				// with a price fires the event.
				if (bid != null)
					firePropertyChange(PRICE_SELECTED, null, bid);
			}
		});
		offerLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (offer != null)
					firePropertyChange(PRICE_SELECTED, null, offer);
			}
		});
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// setForeground can be called from the superclass constructor, before the label fields are
		// assigned, hence the null check.
		if (bidLabel != null) {
			bidLabel.setForeground(fg);
			offerLabel.setForeground(fg);
		}
	}

	/**
	 * Follows the handler's selected tradable from now on.
	 */
	public void setOrderHandler(OrderHandler handler) {
		// The old handler is detached, so only the latest handler drives the panel.
		if (orderHandler != null)
			orderHandler.removePropertyChangeListener("selectedTradable", this);
		orderHandler = handler;
		handler.addPropertyChangeListener("selectedTradable", this);
		setTradable(handler.getSelectedTradable());
	}

	public boolean isImpliedPrices() {
		return impliedPrices;
	}

	public void setImpliedPrices(boolean implied) {
		impliedPrices = implied;
		refresh();
	}

	/**
	 * The price listener moves from the old tradable to the new one, and a null tradable shows "-"
	 * on both sides.
	 */
	private void setTradable(Tradable t) {
		if (tradable != null)
			tradable.removePriceChangeListener(this);
		tradable = t;
		if (tradable != null)
			tradable.addPriceChangeListener(this);
		refresh();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		setTradable(orderHandler.getSelectedTradable());
	}

	public void priceChange(PriceChangeEvent evt) {
		// Price events may come from another thread, so refresh runs on the event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		bid = tradable == null ? null : tradable.getPrice(BID, impliedPrices);
		offer = tradable == null ? null : tradable.getPrice(OFFER, impliedPrices);
		bidLabel.setText(text(bid));
		offerLabel.setText(text(offer));
	}

	private static String text(Price p) {
		// A price that is missing or has no value shows as "-"; otherwise the text is volume, then
		// "@", then the display string.
		return p == null || !p.hasValue() ? "-" : p.getVolume() + " @ " + p.getDisplayString();
	}
}
